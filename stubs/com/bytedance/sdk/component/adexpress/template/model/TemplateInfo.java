// Stand-in for Pangle SDK's template id and version (not served).
package com.bytedance.sdk.component.adexpress.template.model;

public class TemplateInfo {
    private final String id;
    private final String version;

    public TemplateInfo(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
