/*
 * Captures the parameters of one interaction, such as gesture ranges, scale and rotation values,
 * press and release times, click statistics and recorded touch points, and serializes them to a
 * JSONObject. Callers fill an AdConfigBuilder through chained setters and call build(), whose
 * private constructor copies the builder's values into the instance by reference. toJson writes
 * range pairs only for two-element arrays and skips a non-positive source type and a null extra
 * object. It hands the touch points and pointType to touchPointsToJson. The static xorDecode
 * helper stands apart from this flow and shares no state with it.
 */
package com.bytedance.sdk.openadsdk.core.model;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.component.reward.ObfuscatedKeys;
import com.bytedance.sdk.openadsdk.component.reward.RewardHelper.StringDecoder;
import com.bytedance.sdk.openadsdk.core.interaction.click.ClickPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    /**
     * Each range array is stored exactly as the caller passed it, and toJson reads only arrays of
     * exactly two entries, writing the first and second under separate keys.
     */
    private final int[] rotateRange;
    private final int[] scaleRange;
    private final int[] moveRange;
    private final int[] tiltRange;
    private final float scaleX;
    private final float scaleY;
    private final float rotateAngle;
    private final float tiltAngle;
    private final long upTime;
    private final long downTime;
    private final int clickWidth;
    private final int clickType;
    private final int clickCount;
    private final int pointType;
    /**
     * This is the only field not marked final, and it holds the caller's SparseArray itself, so
     * points added to that array after build() still show up in a later toJson call.
     */
    private SparseArray<ClickPoint> touchPoints;
    private final String extra;
    private final int sourceType;
    private final JSONObject extraJson;

    /**
     * Reachable only through AdConfigBuilder.build(). Arrays, the SparseArray and the JSONObject
     * are assigned by reference, so later mutation of those objects is visible here, while calling
     * a setter again affects only later builds.
     */
    private AdConfig(@NonNull AdConfigBuilder builder) {
        this.rotateRange = builder.rotateRange;
        this.scaleRange = builder.scaleRange;
        this.moveRange = builder.moveRange;
        this.tiltRange = builder.tiltRange;
        this.scaleX = builder.scaleX;
        this.scaleY = builder.scaleY;
        this.rotateAngle = builder.rotateAngle;
        this.tiltAngle = builder.tiltAngle;
        this.downTime = builder.downTime;
        this.upTime = builder.upTime;
        this.clickWidth = builder.clickWidth;
        this.clickType = builder.clickType;
        this.clickCount = builder.clickCount;
        this.pointType = builder.pointType;
        this.touchPoints = builder.touchPoints;
        this.extra = builder.extra;
        this.sourceType = builder.sourceType;
        this.extraJson = builder.extraJson;
    }

    /**
     * Builds a fresh JSONObject on each call. Every key comes from a decode call, and putOpt
     * leaves out any entry whose key or value is null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Both keys of a range are written together or not at all: a null array, or one such
            // as {5} or {1, 2, 3}, adds nothing.
            if (rotateRange != null && rotateRange.length == 2) {
                jsonObject.putOpt(ObfuscatedKeys.decode(""), rotateRange[0]).putOpt(KeyDecoder.decode(""), rotateRange[1]);
            }
            if (scaleRange != null && scaleRange.length == 2) {
                jsonObject.putOpt(ObfuscatedKeys.decode(""), scaleRange[0]).putOpt(ObfuscatedKeys.decode(""), scaleRange[1]);
            }
            if (tiltRange != null && tiltRange.length == 2) {
                jsonObject.putOpt(ObfuscatedKeys.decode(""), tiltRange[0]).putOpt(ObfuscatedKeys.decode(""), tiltRange[1]);
            }
            if (moveRange != null && moveRange.length == 2) {
                jsonObject.putOpt(ObfuscatedKeys.decode(""), moveRange[0]).putOpt(ObfuscatedKeys.decode(""), moveRange[1]);
            }
            // The four float values are written as strings, so a scaleX of 1.5f becomes "1.5",
            // while times and click counters stay numeric. A null extra string or a null
            // touch-point result is skipped by putOpt.
            jsonObject.putOpt(ObfuscatedKeys.decode(""), Float.toString(scaleX))
                    .putOpt(ObfuscatedKeys.decode(""), Float.toString(scaleY))
                    .putOpt(ObfuscatedKeys.decode(""), Float.toString(rotateAngle))
                    .putOpt(ObfuscatedKeys.decode(""), Float.toString(tiltAngle))
                    .putOpt(ObfuscatedKeys.decode(""), downTime)
                    .putOpt(ObfuscatedKeys.decode(""), upTime)
                    .putOpt(ObfuscatedKeys.decode(""), clickWidth)
                    .putOpt(ObfuscatedKeys.decode(""), clickType)
                    .putOpt(ObfuscatedKeys.decode(""), clickCount)
                    .putOpt(ObfuscatedKeys.decode(""), touchPointsToJson(touchPoints, pointType))
                    .putOpt(ObfuscatedKeys.decode(""), extra);
            // A sourceType of zero, which is the builder default, or a negative value leaves this
            // key out entirely.
            if (sourceType > 0) {
                jsonObject.putOpt(ObfuscatedKeys.decode(""), sourceType);
            }
            if (extraJson != null) {
                jsonObject.putOpt(ObfuscatedKeys.decode(""), extraJson);
            }
        } catch (Exception e) {
            // ignored
        }
        // Never null: if any put throws, the exception is swallowed and the object is returned
        // with whatever entries were added before the failure.
        return jsonObject;
    }

    /**
     * Produces an object holding clickAreaType and an array of per-point objects, taking points in
     * the SparseArray's index order, which is ascending key order. Null entries are skipped, and a
     * null or empty input yields an empty object. Null is returned only when a JSONException is
     * raised.
     */
    public static JSONObject touchPointsToJson(SparseArray<ClickPoint> touchPoints, int clickAreaType) {
        try {
            JSONObject result = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            if (touchPoints != null) {
                for (int i = 0; i < touchPoints.size(); i++) {
                    ClickPoint point = touchPoints.valueAt(i);
                    if (point != null) {
                        JSONObject jsonObject = new JSONObject();
                        // Each point object carries y first, then x, then the point type and its
                        // time.
                        jsonObject.putOpt(StringDecoder.decode(""), point.y).putOpt(StringDecoder.decode(""), point.x)
                                .putOpt(StringDecoder.decode(""), point.type).putOpt(StringDecoder.decode(""), point.time);
                        jsonArray.put(jsonObject);
                        // These two keys are written after each non-null point, so they appear
                        // only once at least one point exists. Repeated puts replace the values
                        // with the same clickAreaType and the same growing array.
                        result.putOpt(StringDecoder.decode(""), clickAreaType).putOpt(StringDecoder.decode(""), jsonArray);
                    }
                }
            }
            return result;
        } catch (JSONException ignore) {
        }
        return null;
    }

    /**
     * The transform reverses itself, since XOR with the same index undoes itself. For example,
     * "ab" becomes "ac" because 'b' ^ 1 is 'c', and passing "ac" back in returns "ab". A null
     * argument throws NullPointerException at toCharArray.
     */
    public static String xorDecode(String de) {
        char[] chars = de.toCharArray();
        // Each char is XORed with its index.
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ i);
        }
        return new String(chars);
    }

    /**
     * Every field starts at zero or null, so build() with no setters gives null ranges, zero
     * numbers and no touch points. Each setter stores its argument unchanged and returns this for
     * chaining.
     */
    public static class AdConfigBuilder {
        private int[] rotateRange;
        private int[] scaleRange;
        private int[] moveRange;
        private int[] tiltRange;
        private float scaleX;
        private float scaleY;
        private float rotateAngle;
        private float tiltAngle;
        private long upTime;
        private long downTime;
        private int clickWidth;
        private int clickType;
        private int clickCount;
        private int pointType;
        float rotateX;
        float rotateY;
        private SparseArray<ClickPoint> touchPoints;
        private String extra;

        private int sourceType;
        private JSONObject extraJson;

        int clickAreaType;

        public AdConfigBuilder() {}

        public AdConfigBuilder setRotateRange(int[] rotateRange) {
            this.rotateRange = rotateRange;
            return this;
        }

        public AdConfigBuilder setScaleRange(int[] scaleRange) {
            this.scaleRange = scaleRange;
            return this;
        }

        public AdConfigBuilder setMoveRange(int[] moveRange) {
            this.moveRange = moveRange;
            return this;
        }

        public AdConfigBuilder setScaleX(float scaleX) {
            this.scaleX = scaleX;
            return this;
        }

        public AdConfigBuilder setScaleY(float scaleY) {
            this.scaleY = scaleY;
            return this;
        }

        public AdConfigBuilder setRotateX(float rotateX) {
            this.rotateX = rotateX;
            return this;
        }

        public AdConfigBuilder setRotateY(float rotateY) {
            this.rotateY = rotateY;
            return this;
        }

        public AdConfigBuilder setRotateAngle(float rotateAngle) {
            this.rotateAngle = rotateAngle;
            return this;
        }

        public AdConfigBuilder setTiltAngle(float tiltAngle) {
            this.tiltAngle = tiltAngle;
            return this;
        }

        public AdConfigBuilder setUpTime(long upTime) {
            this.upTime = upTime;
            return this;
        }

        public AdConfigBuilder setDownTime(long downTime) {
            this.downTime = downTime;
            return this;
        }

        public AdConfigBuilder setClickWidth(int clickWidth) {
            this.clickWidth = clickWidth;
            return this;
        }

        public AdConfigBuilder setClickType(int clickType) {
            this.clickType = clickType;
            return this;
        }

        public AdConfigBuilder setClickCount(int clickCount) {
            this.clickCount = clickCount;
            return this;
        }

        public AdConfigBuilder setPointType(int pointType) {
            this.pointType = pointType;
            return this;
        }

        /**
         * The SparseArray is kept, not copied, and is passed on to every AdConfig built
         * afterwards.
         */
        public AdConfigBuilder setTouchPoints(SparseArray<ClickPoint> touchPoints) {
            this.touchPoints = touchPoints;
            return this;
        }

        public AdConfigBuilder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public AdConfigBuilder setSourceType(int sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public AdConfigBuilder setExtraJson(JSONObject extraJson) {
            this.extraJson = extraJson;
            return this;
        }

        public AdConfigBuilder setTiltRange(int[] tiltRange) {
            this.tiltRange = tiltRange;
            return this;
        }

        public AdConfigBuilder setClickAreaType(int clickAreaType) {
            this.clickAreaType = clickAreaType;
            return this;
        }

        /**
         * Can be called repeatedly. Each call creates a separate AdConfig, yet all of them share
         * the array and object references the builder holds at that moment.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
