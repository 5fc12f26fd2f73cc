/*
 * Subtitles for the device: fetch() reads a subtitle (a web address or a local file), converts it
 * to the format the player takes (WebVTT or SRT) and keeps it; the mount /subtitle/* serves it.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class SubtitleFetcher extends HttpServlet {
    private static final String PREFIX = "/subtitle/";
    /** The full local address of the subtitle fetched last. */
    public static volatile String lastUrl;

    /**
     * Fetches the subtitle with the headers and returns its local address (absolute: with the
     * server's address): WebVTT when the player takes it or takes no SRT, else SRT.
     */
    public static String fetch(String url, Map<String, String> headers, boolean webVtt, boolean srt, boolean absolute) throws IOException {
        String text = read(url, headers);
        boolean isVtt = text.startsWith("WEBVTT");
        boolean toVtt = webVtt || !srt;
        if (toVtt != isVtt) {
            text = toVtt ? srtToVtt(text) : vttToSrt(text);
        }
        File dir = new File(AppUtils.getApplication().getCacheDir(), "subtitles");
        dir.mkdirs();
        String name = Long.toHexString(UrlEncoder.toId(url)) + (toVtt ? ".vtt" : ".srt");
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        lastUrl = AppUtils.getApplication().toAbsoluteUrl(PREFIX + name);
        return absolute ? lastUrl : PREFIX + name;
    }

    private static String read(String url, Map<String, String> headers) throws IOException {
        byte[] bytes;
        if (url.startsWith("http")) {
            Request request = new Request.Builder().url(url)
                    .headers(Headers.of(headers != null ? headers : Collections.<String, String>emptyMap())).build();
            try (Response response = CookieUtils.createClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Subtitle " + url + " answered " + response.code());
                }
                bytes = response.body().bytes();
            }
        } else {
            bytes = Files.readAllBytes(new File(url.startsWith("file://") ? url.substring(7) : url).toPath());
        }
        String text = new String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n");
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    static String srtToVtt(String srt) {
        return "WEBVTT\n\n" + srt.replaceAll("(\\d\\d:\\d\\d:\\d\\d),(\\d\\d\\d)", "$1.$2");
    }

    /** Cues only (header, NOTE and STYLE blocks dropped), numbered, with full "hh:mm:ss,ttt" times and no cue settings. */
    static String vttToSrt(String vtt) {
        StringBuilder srt = new StringBuilder();
        int number = 0;
        for (String block : vtt.split("\n\\s*\n")) {
            String[] lines = block.trim().split("\n");
            int timing = 0;
            while (timing < lines.length && !lines[timing].contains("-->")) {
                timing++;
            }
            if (timing == lines.length) {
                continue;
            }
            String[] times = lines[timing].split("-->");
            srt.append(++number).append('\n')
                    .append(srtTime(times[0])).append(" --> ").append(srtTime(times[1].trim().split("\\s+")[0])).append('\n');
            for (int i = timing + 1; i < lines.length; i++) {
                srt.append(lines[i]).append('\n');
            }
            srt.append('\n');
        }
        return srt.toString();
    }

    private static String srtTime(String time) {
        String t = time.trim().replace('.', ',');
        return t.length() == 9 ? "00:" + t : t;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String info = req.getPathInfo();
        String name = info == null ? "" : new File(info).getName();
        File file = new File(new File(AppUtils.getApplication().getCacheDir(), "subtitles"), name);
        ResponseUtils.serveFile(req, res, file, name.endsWith(".vtt") ? "text/vtt; charset=utf-8" : "application/x-subrip; charset=utf-8");
    }
}
