// Stand-in for ML Kit face detection (not served here): a face known by its two eyes.
package com.google.mlkit.vision.face;

import java.util.Map;

public class Face {

    private final Map<Integer, FaceLandmark> landmarks;
    private final Map<Integer, FaceContour> contours;

    Face(Map<Integer, FaceLandmark> landmarks, Map<Integer, FaceContour> contours) {
        this.landmarks = landmarks;
        this.contours = contours;
    }

    public FaceLandmark getLandmark(int type) {
        return landmarks.get(type);
    }

    public FaceContour getContour(int type) {
        return contours.get(type);
    }
}
