// Stand-in for Pangle SDK's template cache (not served): template ids by code id, templates by id, in memory.
package com.bytedance.sdk.component.adexpress.template.cache;

import com.bytedance.sdk.component.adexpress.template.model.TemplateInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TemplateCache {
    static final Map<String, Set<String>> ids = new ConcurrentHashMap<>();
    static final Map<String, TemplateInfo> templates = new ConcurrentHashMap<>();

    public static Set<String> getIds(String codeId) {
        return codeId == null ? null : ids.get(codeId);
    }

    public static TemplateInfo get(String id) {
        return templates.get(id);
    }
}
