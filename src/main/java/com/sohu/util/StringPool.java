/*
 * Keeps a stack of empty StringBuilders so candidate strings can be reused instead of allocated
 * again. allocString and allocStringCompact take from the stack, or make a new builder when it is
 * empty. The collectGarbage methods clear builders found in a candidate list and push them back,
 * removing the items from that list. There is no locking, so a pool shared between threads needs
 * outside synchronization.
 */
package com.sohu.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycles the StringBuilders used for candidate lists. Builders handed out are empty; lists
 * passed back may also hold plain Strings, which are dropped rather than pooled.
 */
public class StringPool {

    /**
     * Holds only builders that were emptied in recycle, so allocString never returns old text.
     */
    private final ArrayList<StringBuilder> mFree = new ArrayList<StringBuilder>();

    public StringPool() {
    }

    public StringBuilder allocString() {
        int size = mFree.size();
        if (size == 0) {
            return new StringBuilder();
        }
        // Takes from the end, so the most recently recycled builder is reused first and removal
        // costs no shifting.
        return mFree.remove(size - 1);
    }

    /**
     * Returns a builder holding the chars from pos up to the first 0 char, or up to the end of
     * the array when there is none. An empty string gives an empty builder, so its length plus
     * one is still the distance to the next entry. Returns null only when pos lies outside pool.
     */
    public StringBuilder allocStringCompact(char[] pool, int pos) {
        // pos equal to pool.length is rejected as well, so a builder is handed out only when at
        // least one char can be read.
        if (pool == null || pos < 0 || pos >= pool.length) {
            return null;
        }
        StringBuilder builder = allocString();
        getStringWide(builder, pool, pos);
        return builder;
    }

    /**
     * Replaces the contents of builder with the chars from pos up to the first 0 char or the end
     * of the array.
     */
    public void getStringWide(StringBuilder builder, char[] chars, int pos) {
        builder.setLength(0);
        int end = pos;
        while (end < chars.length && chars[end] != 0) {
            end++;
        }
        // end - pos is 0 when chars[pos] is already 0, which leaves the builder empty.
        builder.append(chars, pos, end - pos);
    }

    /**
     * Takes back every builder in the list and empties the list.
     */
    public void collectGarbage(List<CharSequence> list) {
        for (CharSequence item : list) {
            recycle(item);
        }
        list.clear();
    }

    /**
     * Removes up to num items starting at start, stopping at the end of the list, and takes back
     * the builders among them. Returns how many items were removed.
     */
    public int collectGarbage(List<CharSequence> list, int start, int num) {
        int size = list.size();
        if (start < 0) {
            start = 0;
        }
        if (num <= 0 || start >= size) {
            return 0;
        }
        // Comparing num with size - start keeps start + num from overflowing; for example start 8
        // and num 5 on a list of 10 give end 10 and remove 2 items.
        int end = num > size - start ? size : start + num;
        List<CharSequence> range = list.subList(start, end);
        for (CharSequence item : range) {
            recycle(item);
        }
        // Clearing the subList view removes those items from list itself and shifts the later
        // items down.
        range.clear();
        return end - start;
    }

    /**
     * Strings and other CharSequences are not pooled, and they are still removed from the list by
     * the callers.
     */
    private void recycle(CharSequence item) {
        if (item instanceof StringBuilder) {
            StringBuilder builder = (StringBuilder) item;
            builder.setLength(0);
            mFree.add(builder);
        }
    }
}
