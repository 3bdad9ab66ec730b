// Stand-in for ML Kit face detection (not served here): one contour's points.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public class FaceContour {

    public static final int LEFT_EYE = 1;
    public static final int RIGHT_EYE = 2;

    private final List<PointF> points;

    FaceContour(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
