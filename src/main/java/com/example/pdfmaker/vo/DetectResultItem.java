/*
 * Pairs a float array of points with an int result, exposed through getters and setters and
 * serializable as one object.
 */
package com.example.pdfmaker.vo;

import java.io.Serializable;

public class DetectResultItem implements Serializable {



    private float[] points;
    private int result;

    public float[] getPoints() {
        return points;
    }

    public int getResult() {
        return result;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
    public void setPoints(float[] points) {
        this.points = points;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
