// Stand-in for Pangle SDK's load report (not served): reported to the log; decode is a pass-through of the hidden strings.
package com.bytedance.sdk.openadsdk.core.model;

import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;

import java.util.ArrayList;

public class LoadInfo {
    private AdSlot adSlot;
    private int code;
    private int type;
    private String content;
    private ArrayList<Integer> ids;

    public static String decode(String s) {
        return s;
    }

    public static void report(LoadInfo info) {
        Log.i("PangleLoad", "code " + info.code + " type " + info.type + " ids " + info.ids);
    }

    public void setAdSlot(AdSlot adSlot) {
        this.adSlot = adSlot;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIds(ArrayList<Integer> ids) {
        this.ids = ids;
    }
}
