/*
 * Animates a swap between two off-screen bitmaps by drawing the outgoing and incoming frames
 * through a paired set of push animations. The owner sizes the buffers with setSize and paints the
 * next frame into getBuffer(true). It then picks a direction with loadAnimation, calls
 * startAnimation, and calls drawCanvas each frame until it returns false. stopAnimation drops the
 * current pair, after which drawCanvas only copies the current buffer. Each direction's animations
 * are loaded from resources on first use and cached for later flips.
 */
package com.sohu.inputmethod.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.sohu.inputmethod.sogoupad.R;

public class FlipperAnimation {
    private static final String TAG = "FlipperAnimation";
    private String mName;
    /**
     * A single Transformation is reused for both animations on every frame. Each getTransformation
     * call overwrites it just before its matrix is read.
     */
    private Transformation mTransformation = new Transformation();

    private Animation mInAnimPushLeft;
    private Animation mInAnimPushRight;
    private Animation mInAnimPushUp;
    private Animation mInAnimPushDown;
    private Animation mInAnimInUse;
    
    private Animation mOutAnimPushLeft;
    private Animation mOutAnimPushRight;
    private Animation mOutAnimPushUp;
    private Animation mOutAnimPushDown;
    private Animation mOutAnimInUse;
    
    /**
     * Two bitmaps of the same size. mBufferIndex marks the incoming frame, and the other slot
     * holds the outgoing one.
     */
    private Bitmap[] mBuffer = new Bitmap[2];
    private int mBufferIndex = 0;
    private int mWidth;
    private int mHeight;
    private Context mContext;

    public FlipperAnimation(Context context) {
        mContext = context;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    /**
     * Zeroing the stored size means that the next setSize call with any positive size reallocates
     * the buffers.
     */
    public void reset() {
        mWidth = mHeight = 0;
        if( mBuffer[0] != null )
            mBuffer[0].recycle();
        if( mBuffer[1] != null )
            mBuffer[1].recycle();
        mBuffer[0] = mBuffer[1] = null;
    }
    
    public void setSize(int width, int height) {
        // Buffers are reallocated only on a real size change, so repeated calls keep the drawn
        // content. For example, calling setSize(800, 300) twice creates the pair once. A zero or
        // negative dimension leaves both buffers null, and drawCanvas then draws nothing.
        if( width != mWidth || height != mHeight ) {
            mWidth = width;
            mHeight = height;
            if( mBuffer[0] != null )
                mBuffer[0].recycle();
            if( mBuffer[1] != null )
                mBuffer[1].recycle();
            if( width > 0 && height > 0 ) {
                mBuffer[0] = Bitmap.createBitmap(width, height, Config.ARGB_8888);
                mBuffer[1] = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            } else
                mBuffer[0] = mBuffer[1] = null;
        }
    }

    /**
     * A direction other than LEFT, RIGHT, TOP or BOTTOM keeps the previous pair. If no pair was
     * ever chosen, or stopAnimation has run, the listener call below throws NullPointerException.
     */
    public void loadAnimation(int direction, AnimationListener listener) {
        switch( direction ) {
        case Gravity.LEFT:
            if( mInAnimPushLeft == null ) {
                mInAnimPushLeft = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_left_in);
                mOutAnimPushLeft = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_left_out);
            }
            mInAnimInUse = mInAnimPushLeft;
            mOutAnimInUse = mOutAnimPushLeft;
            break;
        case Gravity.RIGHT:
            if( mInAnimPushRight == null ) {
                mInAnimPushRight = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_right_in);
                mOutAnimPushRight = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_right_out);
            }
            mInAnimInUse = mInAnimPushRight;
            mOutAnimInUse = mOutAnimPushRight;
            break;
        case Gravity.TOP:
            if( mInAnimPushUp == null ) {
                mInAnimPushUp = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_up_in);
                mOutAnimPushUp = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_up_out);
            }
            mInAnimInUse = mInAnimPushUp;
            mOutAnimInUse = mOutAnimPushUp;
            break;
        case Gravity.BOTTOM:
            if( mInAnimPushDown == null ) {
                mInAnimPushDown = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_down_in);
                mOutAnimPushDown = AnimationUtils.loadAnimation(mContext,
                        R.anim.push_down_out);
            }
            mInAnimInUse = mInAnimPushDown;
            mOutAnimInUse = mOutAnimPushDown;
            break;
        }
        // Only the incoming animation reports to the listener, so its callbacks mark the progress
        // of the whole flip.
        mInAnimInUse.setAnimationListener(listener);
    }
    
    /**
     * Maps the two flags onto a gravity and delegates: (true, true) gives LEFT, (true, false)
     * gives RIGHT, (false, true) gives TOP, and (false, false) gives BOTTOM.
     */
    public void loadAnimation(boolean horizontal, boolean dir1,
            AnimationListener listener) {
        int direction;
        if( horizontal ) {
            if( dir1 )
                direction = Gravity.LEFT;
            else
                direction = Gravity.RIGHT;
        } else {
            if( dir1 )
                direction = Gravity.TOP;
            else
                direction = Gravity.BOTTOM;
        }
        loadAnimation(direction, listener);
    }

    /**
     * This must follow loadAnimation, because both in-use animations must be non-null here.
     */
    public void startAnimation() {
        initAnimation(mOutAnimInUse);
        initAnimation(mInAnimInUse);
    }

    private void initAnimation(Animation animation) {
        animation.reset();
        // Timing starts at the first drawn frame rather than now.
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        // Each cached animation is initialized once, with the current buffer width and height as
        // both its own size and its parent's.
        if( !animation.isInitialized() )
            animation.initialize(mWidth, mHeight, mWidth, mHeight);
    }
    
    public void stopAnimation() {
        mInAnimInUse = mOutAnimInUse = null;
    }
    
    /**
     * When next is true, the index flips first, so the caller gets the other bitmap to paint as
     * the new incoming frame. For example, index 0 becomes 1 and mBuffer[1] is returned, and
     * drawCanvas then animates mBuffer[0] out.
     */
    public Bitmap getBuffer(boolean next) {
        if( next )
            mBufferIndex = (mBufferIndex + 1) % 2;
        return mBuffer[mBufferIndex];
    }
    
    public boolean drawCanvas(Canvas canvas) {
        Bitmap bufferIn = mBuffer[mBufferIndex];
        Bitmap bufferOut = mBuffer[(mBufferIndex + 1) % 2];
        boolean more = false;
        
        // Nothing is drawn until setSize has allocated both buffers.
        if( bufferIn == null || bufferOut == null )
            return false;
        
        // The outgoing frame is drawn first, so the incoming frame paints over it.
        if( mOutAnimInUse != null ) {
            more |= drawAnimation(canvas, mOutAnimInUse, bufferOut);
        }

        if( mInAnimInUse != null ) {
            more |= drawAnimation(canvas, mInAnimInUse, bufferIn);
        } else {
            canvas.drawBitmap(bufferIn, 0, 0, null);
        }
        
        return more;
    }
    
    private boolean drawAnimation(Canvas canvas, Animation a, Bitmap buffer) {
        long time = AnimationUtils.currentAnimationTimeMillis();
        // This returns true while the animation has frames left. drawCanvas ORs these results so
        // that it keeps reporting more frames while either animation is still running.
        boolean more = a.getTransformation(time, mTransformation);
        canvas.drawBitmap(buffer, mTransformation.getMatrix(), null);
        return more;
    }
}
