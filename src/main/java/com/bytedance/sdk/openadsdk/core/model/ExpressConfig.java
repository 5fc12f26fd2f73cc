/*
 * Holds interaction settings such as sensitivity on two axes, a threshold, a minimum alpha, a
 * start and end time, size, a duration limit, orientation, title and a shake switch, together with
 * touch points and an extra JSONObject. An ExpressConfigBuilder collects the values through
 * chained setters, and build() hands them to the private constructor, which copies them into
 * public fields. Most fields are final, but displayType, sourceType, touchPoints and extra can be
 * reassigned by any code holding the instance.
 */
package com.bytedance.sdk.openadsdk.core.model;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.bytedance.sdk.component.adexpress.InteractionData;
import com.bytedance.sdk.openadsdk.core.interaction.click.ClickPoint;

import org.json.JSONObject;

public class ExpressConfig implements InteractionData {
    public final float sensitivityX;
    public final float sensitivityY;
    public final float threshold;
    public final float minAlpha;
    public final long startTime;
    public final long endTime;
    public final int width;
    public final int height;
    public final int maxDuration;
    public final String title;
    /**
     * This field is not final, unlike its neighbours, so it may be changed after build(). The same
     * holds for sourceType, touchPoints and extra below.
     */
    public int displayType;
    public final int orientation;
    public final boolean enableShake;
    public int sourceType;
    public SparseArray<ClickPoint> touchPoints;
    public JSONObject extra;

    /**
     * References are copied as they are, so the JSONObject and the SparseArray are the same
     * objects the builder held.
     */
    private ExpressConfig(@NonNull ExpressConfigBuilder builder) {
        this.sensitivityX = builder.sensitivityX;
        this.sensitivityY = builder.sensitivityY;
        this.threshold = builder.threshold;
        this.minAlpha = builder.minAlpha;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.width = builder.width;
        this.height = builder.height;
        this.maxDuration = builder.maxDuration;
        this.orientation = builder.orientation;
        this.title = builder.title;
        this.touchPoints = builder.touchPoints;
        this.enableShake = builder.enableShake;
        this.displayType = builder.displayType;
        this.extra = builder.extra;
        this.sourceType = builder.sourceType;
    }

    /**
     * Numeric fields default to zero, title and extra to null, and enableShake to false until
     * their setters run.
     */
    public static class ExpressConfigBuilder {
        private float sensitivityX;
        private float sensitivityY;
        private float threshold;
        private int displayType;
        private float minAlpha;
        private long startTime;
        private long endTime;
        private int width;
        private int height;
        private int maxDuration;
        private int orientation;
        private String title;
        private boolean enableShake;
        private JSONObject extra;
        private int sourceType;
        /**
         * Starts as an empty SparseArray, so a config built without setTouchPoints still has a
         * non-null container. This default is created once per builder, not once per build().
         */
        protected SparseArray<ClickPoint> touchPoints = new SparseArray<>();

        public ExpressConfigBuilder() {}

        public ExpressConfigBuilder setSensitivityX(float sensitivityX) {
            this.sensitivityX = sensitivityX;
            return this;
        }

        public ExpressConfigBuilder setSensitivityY(float sensitivityY) {
            this.sensitivityY = sensitivityY;
            return this;
        }

        public ExpressConfigBuilder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public ExpressConfigBuilder setMinAlpha(float minAlpha) {
            this.minAlpha = minAlpha;
            return this;
        }

        public ExpressConfigBuilder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public ExpressConfigBuilder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public ExpressConfigBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public ExpressConfigBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public ExpressConfigBuilder setMaxDuration(int maxDuration) {
            this.maxDuration = maxDuration;
            return this;
        }

        public ExpressConfigBuilder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public ExpressConfigBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ExpressConfigBuilder setDisplayType(int displayType) {
            this.displayType = displayType;
            return this;
        }

        public ExpressConfigBuilder setSourceType(int sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public ExpressConfigBuilder setEnableShake(boolean enableShake) {
            this.enableShake = enableShake;
            return this;
        }

        public ExpressConfigBuilder setExtra(JSONObject extra) {
            this.extra = extra;
            return this;
        }
        /**
         * Replaces the default container outright. Passing null leaves the built config with a
         * null touchPoints field.
         */
        public ExpressConfigBuilder setTouchPoints(SparseArray<ClickPoint> touchPoints) {
            this.touchPoints = touchPoints;
            return this;
        }

        /**
         * Configs built repeatedly from one builder share its SparseArray, so a point put into one
         * config's touchPoints also appears in the others.
         */
        public ExpressConfig build() {
            return new ExpressConfig(this);
        }
    }
}
