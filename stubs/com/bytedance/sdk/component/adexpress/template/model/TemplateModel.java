// Stand-in for Pangle SDK's template model (not served): the template JSON as fetched.
package com.bytedance.sdk.component.adexpress.template.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateModel {
    public final JSONObject json;

    private TemplateModel(JSONObject json) {
        this.json = json;
    }

    public static TemplateModel parse(String body) throws JSONException {
        return new TemplateModel(new JSONObject(body));
    }
}
