/*
 * Stand-in for the device-control library's subtitle description (its callers import it as
 * unnamed.SubtitleInfo): the subtitle's URL, made through its Builder.
 */
package unnamed;

public class SubtitleInfo {
    private final String url;

    private SubtitleInfo(Builder builder) {
        url = builder.url;
    }

    public String getUrl() {
        return url;
    }

    public static class Builder {
        private final String url;

        public Builder(String url) {
            this.url = url;
        }

        public SubtitleInfo build() {
            return new SubtitleInfo(this);
        }
    }
}
