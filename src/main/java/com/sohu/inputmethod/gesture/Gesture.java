/*
 * Adds two ints to the platform gesture so that a saved shape can carry its action, and converts
 * any platform gesture into this type.
 */
package com.sohu.inputmethod.gesture;

import android.gesture.GestureStroke;

/**
 * The platform gesture with the position of its action in the action list (seq) and the action
 * code (KeyCode.GESTURE_CODE_*) it performs.
 */
public class Gesture extends android.gesture.Gesture {
    private int mSeq;
    private int mCode;

    public int getSeq() {
        return mSeq;
    }

    public void setSeq(int seq) {
        mSeq = seq;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    /**
     * Null gives null, and a gesture already of this type comes back as is, keeping its seq and
     * code; any other gesture becomes a new one with the same strokes and seq and code at 0.
     */
    static Gesture from(android.gesture.Gesture gesture) {
        if (gesture == null || gesture instanceof Gesture) {
            return (Gesture) gesture;
        }
        Gesture copy = new Gesture();
        for (GestureStroke stroke : gesture.getStrokes()) {
            copy.addStroke(stroke);
        }
        return copy;
    }
}
