package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class SineInOut90 implements Interpolator {
    private static final float[][] segments;

    static {
        segments = new float[][]{new float[]{0.0f, 0.0f, 0.247f}, new float[]{0.247f, 0.48f, 0.72f}, new float[]{0.72f, 0.835f, 0.905f}, new float[]{0.905f, 0.955f, 0.978f}, new float[]{0.978f, 0.9999f, 1.0f}};
    }

    public SineInOut90() {
    }

    public SineInOut90(Context context, AttributeSet attrs) {
    }

    public float getInterpolation(float input) {
        float t = input / 1.0f;
        int len = segments.length;
        // An input of 1.0 gives segment 5, which is clamped to the last one. Local t then becomes
        // 1, so the result is exactly s[2].
        int seg = (int) Math.floor(len * t);
        if (seg >= segments.length) {
            seg = segments.length - 1;
        }
        t -= seg * (1.0f / len);
        t *= len;
        float[] s = segments[seg];
        // This is a quadratic Bézier within the segment, with s[1] as the control point. For
        // example, input 0.5 gives segment 2 with local t 0.5, so the result is 0.82375.
        return 0.0f + (s[0] + ((((s[1] - s[0]) * 2.0f) * (1.0f - t)) + ((s[2] - s[0]) * t)) * t) * 1.0f;
    }
}
