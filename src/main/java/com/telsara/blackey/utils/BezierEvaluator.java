package com.telsara.blackey.utils;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

/**
 * A point on the cubic Bezier curve from the start value to the end value through the two control
 * points.
 */
public class BezierEvaluator implements TypeEvaluator<PointF> {
    private final PointF mControl1;
    private final PointF mControl2;

    public BezierEvaluator(PointF control1, PointF control2) {
        mControl1 = control1;
        mControl2 = control2;
    }

    @Override
    public PointF evaluate(float t, PointF start, PointF end) {
        float u = 1 - t;
        float a = u * u * u;
        float b = 3 * u * u * t;
        float c = 3 * u * t * t;
        float d = t * t * t;
        return new PointF(a * start.x + b * mControl1.x + c * mControl2.x + d * end.x,
                a * start.y + b * mControl1.y + c * mControl2.y + d * end.y);
    }
}
