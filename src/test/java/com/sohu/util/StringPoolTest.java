/*
 * Unit tests for StringPool, which hands out StringBuilders and takes them back. words allocates
 * and fills one builder per text, so the lists hold pooled builders. collectGarbage reclaims the
 * whole list or a range of it, allocStringCompact reads a run of chars that ends at a zero char,
 * and getStringWide fills a builder the caller passes in.
 */
package com.sohu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StringPoolTest {

    private static List<CharSequence> words(StringPool pool, String... texts) {
        List<CharSequence> list = new ArrayList<CharSequence>();
        for (String text : texts) {
            StringBuilder builder = pool.allocString();
            builder.append(text);
            list.add(builder);
        }
        return list;
    }

    private static String join(List<CharSequence> list) {
        return String.join(",", list);
    }

    @Test
    public void rangedCollectClampsAtListEnd() {
        StringPool pool = new StringPool();
        List<CharSequence> list = words(pool, "a", "b", "c", "d", "e");
        // As in handlePageUp: num is the whole list size, starting part way in.
        assertEquals(2, pool.collectGarbage(list, 3, list.size()));
        assertEquals("a,b,c", join(list));
        assertEquals(0, pool.collectGarbage(list, 3, 2));
        assertEquals(2, pool.collectGarbage(list, 0, 2));
        assertEquals("c", join(list));
        assertEquals(1, pool.collectGarbage(list, 0, list.size()));
        assertEquals(0, list.size());
    }

    @Test
    public void collectedBuildersComeBackEmpty() {
        StringPool pool = new StringPool();
        List<CharSequence> list = words(pool, "x");
        StringBuilder first = (StringBuilder) list.get(0);
        // A plain empty String sits next to the pooled builder; collecting empties the whole list,
        // and the next allocString hands back that same builder with length 0.
        list.add("");
        pool.collectGarbage(list);
        assertEquals(0, list.size());
        StringBuilder again = pool.allocString();
        assertSame(first, again);
        assertEquals(0, again.length());
    }

    @Test
    public void compactSplitsOnZeroChars() {
        StringPool pool = new StringPool();
        char[] chars = {'a', 'b', 0, 0, 'c', 'd', 'e'};
        // Reading stops at the first zero char. From 0 it gives "ab", from 3, which holds a zero,
        // it gives "", from 4 it runs to the array end as "cde", and a start equal to the length
        // gives null.
        assertEquals("ab", pool.allocStringCompact(chars, 0).toString());
        assertEquals("", pool.allocStringCompact(chars, 3).toString());
        assertEquals("cde", pool.allocStringCompact(chars, 4).toString());
        assertNull(pool.allocStringCompact(chars, chars.length));

        StringBuilder builder = new StringBuilder("old");
        // getStringWide replaces the builder's old "old" contents with the run read from the given
        // offset.
        pool.getStringWide(builder, chars, 0);
        assertEquals("ab", builder.toString());
    }
}
