// Stand-in for Pangle SDK's touch point (not served).
package com.bytedance.sdk.openadsdk.core.interaction.click;

public class ClickPoint {
    public final float x;
    public final float y;
    public final int type;
    public final long time;

    public ClickPoint(float x, float y, int type, long time) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.time = time;
    }
}
