/*
 * Package-private constants for the gesture code: a log tag, a 32 KB I/O buffer and stroke buffer
 * sizes.
 */
package com.sohu.inputmethod.gesture;

interface GestureConstants {
    public static final String LOG_TAG = "Gestures";

    public static final int IO_BUFFER_SIZE = 32 * 1024; // 32 KB
    public static final int STROKE_POINT_BUFFER_SIZE = 100;
    public static final int STROKE_STRING_BUFFER_SIZE = 1024;
}
