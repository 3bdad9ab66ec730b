// Stand-in for ML Kit face detection (not served here): one landmark's position.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {

    public static final int LEFT_EYE = 1;
    public static final int RIGHT_EYE = 2;

    private final PointF position;

    FaceLandmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
