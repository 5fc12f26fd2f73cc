// Stand-in for Pangle SDK's ad parser (not served). The files blank every response key, so this stand-in reads its own
// form: {"creatives":[{"id":n,"title":s,"icon":{url,width,height},"images":[...],"video":url}]}.
package com.bytedance.sdk.openadsdk.core;

import android.util.Pair;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.AdRequestExtra;
import com.bytedance.sdk.openadsdk.core.model.ImageInfo;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdParser {
    public static Pair<AdInfo, ArrayList<Integer>> parse(JSONObject data, AdSlot adSlot, AdRequestExtra extra) {
        JSONArray creatives = data.optJSONArray("creatives");
        if (creatives == null) {
            return null;
        }
        AdInfo adInfo = new AdInfo();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < creatives.length(); i++) {
            JSONObject c = creatives.optJSONObject(i);
            MaterialMeta ad = new MaterialMeta();
            ad.id = c.optInt("id");
            ad.title = c.optString("title");
            JSONArray images = c.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                ad.getImageList().add(image(images.optJSONObject(j)));
            }
            ad.icon = image(c.optJSONObject("icon"));
            ad.videoInfo = c.has("video") ? new MaterialMeta.VideoInfo(c.optString("video")) : null;
            adInfo.getAds().add(ad);
            ids.add(ad.id);
        }
        return new Pair<>(adInfo, ids);
    }

    private static ImageInfo image(JSONObject json) {
        if (json == null) {
            return null;
        }
        ImageInfo info = new ImageInfo();
        info.setUrl(json.optString("url"));
        info.setWidth(json.optInt("width"));
        info.setHeight(json.optInt("height"));
        return info;
    }
}
