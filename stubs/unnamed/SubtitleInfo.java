/*
 * Stand-in for the device-control library's subtitle description (its callers import it as
 * unnamed.SubtitleInfo): the subtitle's URL, label, language and type, made through its Builder.
 */
package unnamed;

/**
 * Fields are copied from the Builder at build(); the URL comes from its constructor, and unset
 * label, language or MIME type stay null.
 */
public class SubtitleInfo {
    private final String url;
    private final String label;
    private final String language;
    private final String mimeType;

    private SubtitleInfo(Builder builder) {
        url = builder.url;
        label = builder.label;
        language = builder.language;
        mimeType = builder.mimeType;
    }

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUrl() {
        return url;
    }

    public static class Builder {
        private final String url;
        private String label;
        private String language;
        private String mimeType;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public SubtitleInfo build() {
            return new SubtitleInfo(this);
        }
    }
}
