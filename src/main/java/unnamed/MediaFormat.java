/*
 * The media formats a device type can play, each one bit of a mask.
 */
package unnamed;

import java.util.Locale;

public enum MediaFormat {
    UNKNOWN(0, ""), MP4(1, "mp4"), M3U8(1 << 1, "m3u8"), WEBM(1 << 2, "webm"), MPD(1 << 3, "mpd"), GIF(1 << 4, "gif"),
    JPEG(1 << 5, "jpeg"), JPG(1 << 6, "jpg"), MP3(1 << 7, "mp3"), PNG(1 << 8, "png"), WEBP(1 << 9, "webp"),
    M4A(1 << 10, "m4a"), TS(1 << 11, "ts");

    private final int mask;
    private final String extension;

    MediaFormat(int mask, String extension) {
        this.mask = mask;
        this.extension = extension;
    }

    public int getMask() {
        return mask;
    }

    /** The format of a file extension (without the dot, any case); UNKNOWN when none matches. */
    public static MediaFormat forExtension(String extension) {
        for (MediaFormat format : values()) {
            if (format != UNKNOWN && extension != null && format.extension.equals(extension.toLowerCase(Locale.ROOT))) return format;
        }
        return UNKNOWN;
    }

    /** Whether this format's bit is set in the mask. */
    public boolean containsMask(int formats) {
        return (formats & mask) != 0;
    }
}
