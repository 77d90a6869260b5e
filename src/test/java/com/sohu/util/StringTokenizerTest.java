/*
 * Pins down how StringTokenizer handles an empty field and the end of its input.
 */
package com.sohu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringTokenizerTest {

    @Test
    public void tokensThenNullPastTheEnd() {
        StringTokenizer tokens = new StringTokenizer("a,,b", ',');
        assertEquals("a", tokens.nextToken());
        // The empty field between the two adjacent commas gives null, not an empty string.
        assertNull(tokens.nextToken());
        assertEquals("b", tokens.nextToken());
        assertNull(tokens.nextToken());
    }
}
