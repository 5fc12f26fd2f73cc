// Stand-in for Pangle SDK's dislike reason (not served).
package com.bytedance.sdk.openadsdk;

public class FilterWord {
    private final String id;

    public FilterWord(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
