/*
 * Wraps the platform overlay so that listeners and getGesture deal in this package's Gesture. A
 * listener registered in the constructor converts the platform gesture each time a stroke ends and
 * keeps it in mGesture; setGesture keeps it too. The add methods wrap the given listener in a
 * platform one that passes this view and a converted gesture instead of the platform arguments.
 */
package com.sohu.inputmethod.gesture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The platform overlay handing out this package's Gesture. It keeps the last gesture drawn or set,
 * which the platform view drops once it has faded out.
 */
public class GestureOverlayView extends android.gesture.GestureOverlayView {
    /**
     * Set on every gesture end and on setGesture, and read only by getGesture; it is null until
     * the first of these.
     */
    private Gesture mGesture;

    public GestureOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnGestureListener(new android.gesture.GestureOverlayView.OnGestureListener() {
            public void onGestureStarted(android.gesture.GestureOverlayView overlay, MotionEvent event) {
            }

            public void onGesture(android.gesture.GestureOverlayView overlay, MotionEvent event) {
            }

            public void onGestureEnded(android.gesture.GestureOverlayView overlay, MotionEvent event) {
                // The parent's getGesture is called explicitly, since this class overrides it to
                // return mGesture.
                mGesture = Gesture.from(GestureOverlayView.super.getGesture());
            }

            public void onGestureCancelled(android.gesture.GestureOverlayView overlay, MotionEvent event) {
            }
        });
    }

    @Override
    public Gesture getGesture() {
        return mGesture;
    }

    @Override
    public void setGesture(android.gesture.Gesture gesture) {
        super.setGesture(gesture);
        // The parent receives the gesture as given, while mGesture may be a converted copy, so
        // getGesture need not return the very object passed in.
        mGesture = Gesture.from(gesture);
    }

    /**
     * Overloads rather than overrides the platform method, as the parameter is this class's
     * listener type; the wrapper replaces the platform's overlay argument with this view.
     */
    public void addOnGestureListener(final OnGestureListener listener) {
        super.addOnGestureListener(new android.gesture.GestureOverlayView.OnGestureListener() {
            public void onGestureStarted(android.gesture.GestureOverlayView overlay, MotionEvent event) {
                listener.onGestureStarted(GestureOverlayView.this, event);
            }

            public void onGesture(android.gesture.GestureOverlayView overlay, MotionEvent event) {
                listener.onGesture(GestureOverlayView.this, event);
            }

            public void onGestureEnded(android.gesture.GestureOverlayView overlay, MotionEvent event) {
                listener.onGestureEnded(GestureOverlayView.this, event);
            }

            public void onGestureCancelled(android.gesture.GestureOverlayView overlay, MotionEvent event) {
                listener.onGestureCancelled(GestureOverlayView.this, event);
            }
        });
    }

    public void addOnGesturePerformedListener(final OnGesturePerformedListener listener) {
        super.addOnGesturePerformedListener(new android.gesture.GestureOverlayView.OnGesturePerformedListener() {
            public void onGesturePerformed(android.gesture.GestureOverlayView overlay, android.gesture.Gesture gesture) {
                // Each performed gesture is converted again; a platform gesture therefore arrives
                // as a new object with seq and code at 0.
                listener.onGesturePerformed(GestureOverlayView.this, Gesture.from(gesture));
            }
        });
    }

    public static interface OnGestureListener {
        void onGestureStarted(GestureOverlayView overlay, MotionEvent event);

        void onGesture(GestureOverlayView overlay, MotionEvent event);

        void onGestureEnded(GestureOverlayView overlay, MotionEvent event);

        void onGestureCancelled(GestureOverlayView overlay, MotionEvent event);
    }

    public static interface OnGesturePerformedListener {
        void onGesturePerformed(GestureOverlayView overlay, Gesture gesture);
    }
}
