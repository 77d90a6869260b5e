/*
 * Splits a string on one delimiter character: init sets the text and resets a cursor, and
 * nextToken moves that cursor past each delimiter.
 */
package com.sohu.util;

/**
 * A lightweight tokenizer class that only handles individual char separators.
 */
public final class StringTokenizer {

    private static final String TAG = "StringTokenizer";
    private static final String EMPTY_TOKEN = "";

    private String string;
    /**
     * Held as an int so it can go straight to String.indexOf as a character code.
     */
    private int delimiter;
    private int position;

    public StringTokenizer() {

    }

    public StringTokenizer(String string, int delimiter) {

        init(string, delimiter);
    }

    public StringTokenizer init(String string, int delimiter) {
        this.string = string;
        this.delimiter = delimiter;
        position = 0;
        return this;
    }

    public int countTokens() {
        int count = 0;
        int pos = 0;
        while ((pos = string.indexOf(delimiter, pos)) != -1) {
            count++;
            pos++;
        }
        // There is one more token than delimiters, so "a,,b" gives 3 and "" gives 1.
        count++;
        return count;
    }

    public boolean hasMoreTokens() {
        return position < string.length();
    }

    /**
     * Returns the next token, or null at the end of the string or for an empty token.
     */
    public String nextToken() {
        String token = null;
        final int length = this.string.length();
        final int start = position;

        if (start >= length) {
            return null;
        } else {
            // For "a,b" from start 0, indexOf finds 1, so the token is "a".
            position = this.string.indexOf(delimiter, start);
            if (position == -1) {
                position = length;
            }

            // Adjacent delimiters leave start equal to position, so the empty token comes back as
            // null.
            token = (start == position) ? null : this.string.substring(start, position);
            // Skips the delimiter, so for "a,b" the next call starts at 2.
            position += 1;
        }

        return token;
    }
}
