/*
 * Holds the composing text and committed text of the input in progress, filled from a
 * ComposingSource. update() copies the committed length and cursor from the source and lets the
 * source rewrite both builders in place. It then returns one of four state codes by comparing the
 * composing length before and after. setCursor forwards straight to the source, so setSource must
 * be called before it.
 */
package com.sohu.inputmethod.sogoupad;

public class ComposingInfo {
    private static final String TAG = "ComposingInfo";

    public static final int STATE_EMPTY = 0;
    public static final int STATE_BEING_EMPTY = 1;
    public static final int STATE_BEING_AVAIL = 2;
    public static final int STATE_AVAIL = 3;

    /**
     * Labels indexed by the STATE_ values 0 to 3.
     */
    private static final String[] STATE_TEXT = {
        "Empty",  "-> Empty",  "-> Avail",  "Avail"
    };

    private int mCommittedLength;
    private int mCursor;
    
    private ComposingSource mSource;

    public StringBuilder mComposingText = new StringBuilder();
    public StringBuilder mCommittedText = new StringBuilder();

    /**
     * Returns the live builder rather than a copy, so callers see later updates through it.
     */
    public CharSequence getComposingText() {
        return mComposingText;
    }
    
    public CharSequence getCommittedText() {
        return mCommittedText;
    }

    public int getCommittedLength() {
        return mCommittedLength;
    }
    
    public int getCursor() {
        return mCursor;
    }
    
    public boolean isEmpty() {
        return mComposingText.length() == 0;
    }

    public void setSource(ComposingSource source) {
        mSource = source;
    }
    
    public void setComposingText(CharSequence str) {
        mComposingText.setLength(0);
        mComposingText.append(str);
    }
    
    /**
     * Only the source is changed here; getCursor reports the new position only after the next
     * update().
     */
    public void setCursor(int pos) {
        mSource.setCursor(pos);
    }

    /**
     * Clears the cached values and both builders but keeps the source.
     */
    public void reset() {
        mCommittedLength = 0;
        mCursor = 0;
        mComposingText.setLength(0);
        mCommittedText.setLength(0);
    }

    /**
     * Example: old length 0, source writes "ni" gives STATE_BEING_AVAIL; a later "nih" gives
     * STATE_AVAIL; an emptied text gives STATE_BEING_EMPTY. Without a source it returns
     * STATE_EMPTY and changes nothing.
     */
    public int update() {
        int state = STATE_EMPTY;
        
        if (mSource != null) {
            mCommittedLength = mSource.getCommittedLength();
            mCursor = mSource.getCursor();
            // The old length must be read before updateText, because the source rewrites the same
            // builder.
            int oldLen = mComposingText.length();
            mSource.updateText(mComposingText, mCommittedText);
            int newLen = mComposingText.length();

            if (newLen > 0) {
                if (oldLen > 0) {
                    state = STATE_AVAIL;
                } else {
                    state = STATE_BEING_AVAIL;
                }
            } else {
                if (oldLen > 0) {
                    state = STATE_BEING_EMPTY;
                } else {
                    state = STATE_EMPTY;
                }
            }
        }

        return state;
    }

    /**
     * updateText is handed the two builders owned by ComposingInfo to fill.
     */
    public static interface ComposingSource {
        int getCommittedLength();
        int getCursor();
        void setCursor(int pos);
        void updateText(StringBuilder composingText, StringBuilder committedText);
    }

}
