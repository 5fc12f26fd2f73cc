/*
 * Carries a resource's name, url and count through plain getters and setters, plus a standalone
 * XOR string helper.
 */
package com.bytedance.sdk.openadsdk.core.model;

public class ResourceInfo {
    private String name;

    private String url;

    private int count;

    /**
     * Uses the same transform as AdConfig.xorDecode: the character at position 0 is unchanged and
     * the one at position 2 has its bit worth 2 flipped, so calling it twice restores the input.
     */
    public static String xorDecode(String de) {
        char[] chars = de.toCharArray();
        // Each char is XORed with its index.
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ i);
        }
        return new String(chars);
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCount() {
        return count;
    }
}
