/*
 * Unit tests for INIFile parsing and its typed lookups, using files written into a JUnit temporary
 * folder. load writes the text as UTF-8 and parses a new INIFile from that path, while
 * missingFileIsEmpty goes through Builder.build with a path that does not exist. The cases cover a
 * byte order mark, comment lines, trimming, hex and decimal numbers, null for missing or
 * unparsable values, and keeping section and property names in file order.
 */
package com.sohu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class INIFileTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private INIFile load(String text) throws Exception {
        File file = mTemp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new INIFile(file.getPath());
    }

    @Test
    public void typedLookups() throws Exception {
        // The text starts with a byte order mark and has comment lines beginning with ';' and '#'.
        // The spaces around COLOR's key and value must be trimmed.
        INIFile ini = load("\uFEFF; comment\n"
                + "[Key]\n"
                + "# another comment\n"
                + "  COLOR = 0xff112233  \n"
                + "CODE=-5\n"
                + "HEX=0x1F\n"
                + "WIDE=0xffffffff\n"
                + "DEC=4279312947\n"
                + "RATIO=0.25\n"
                + "FLAG=TRUE\n"
                + "LIST=a, b,c\n"
                + "NAME=名字\n");
        assertEquals(Long.valueOf(0xff112233L), ini.getLongProperty("Key", "COLOR"));
        // 0xff112233 read as the long 4279312947 narrows to the negative int literal 0xff112233.
        assertEquals(0xff112233, ini.getLongProperty("Key", "COLOR").intValue());
        assertEquals(Long.valueOf(4279312947L), ini.getLongProperty("Key", "DEC"));
        assertEquals(Integer.valueOf(-5), ini.getIntegerProperty("Key", "CODE"));
        assertEquals(Long.valueOf(-5), ini.getLongProperty("Key", "CODE"));
        assertEquals(Integer.valueOf(31), ini.getIntegerProperty("Key", "HEX"));
        // Hex 0xffffffff read as an integer wraps to -1, but the decimal 4279312947 exceeds the
        // int range and gives null.
        assertEquals(Integer.valueOf(-1), ini.getIntegerProperty("Key", "WIDE"));
        assertNull(ini.getIntegerProperty("Key", "DEC"));
        assertEquals(0.25, ini.getDoubleProperty("Key", "RATIO"), 0);
        assertEquals(0.25f, ini.getFloatProperty("Key", "RATIO"), 0);
        assertEquals(Boolean.TRUE, ini.getBooleanProperty("Key", "FLAG"));
        // List values come back as the raw string, inner spaces kept.
        assertEquals("a, b,c", ini.getStringProperty("Key", "LIST"));
        assertEquals("名字", ini.getStringProperty("Key", "NAME"));
    }

    @Test
    public void missingOrUnparsableGivesNull() throws Exception {
        INIFile ini = load("[A]\nX=abc\nEMPTY=\nCODE=010\n");
        assertNull(ini.getStringProperty("B", "X"));
        assertNull(ini.getStringProperty("A", "Y"));
        // Every typed getter returns null for a missing section, a missing key, or text that fails
        // to parse. An empty value is null as an integer but "" as a string.
        assertNull(ini.getLongProperty("A", "X"));
        assertNull(ini.getIntegerProperty("A", "EMPTY"));
        assertNull(ini.getDoubleProperty("A", "X"));
        assertNull(ini.getFloatProperty("B", "X"));
        assertNull(ini.getBooleanProperty("A", "X"));
        assertEquals("", ini.getStringProperty("A", "EMPTY"));
        // A leading zero is decimal, not octal.
        assertEquals(Integer.valueOf(10), ini.getIntegerProperty("A", "CODE"));
        assertTrue(ini.containSection("A"));
        assertFalse(ini.containSection("B"));
        // A missing section yields an empty iterable, not null.
        assertFalse(ini.getPropertyNames("B").iterator().hasNext());
    }

    @Test
    public void namesKeepFileOrder() throws Exception {
        INIFile ini = load("[Info]\nNAME=x\n[Zeta]\nC=1\nA=2\nB=3\n[Alpha]\n");
        // Sections keep file order, including the empty Alpha. Zeta's keys come back as C, A, B,
        // unsorted.
        assertArrayEquals(new String[] {"Info", "Zeta", "Alpha"}, ini.getAllSectionNames());
        List<String> names = new ArrayList<String>();
        for (String name : ini.getPropertyNames("Zeta")) {
            names.add(name);
        }
        assertEquals(List.of("C", "A", "B"), names);
    }

    @Test
    public void missingFileIsEmpty() {
        // Building from a path that does not exist gives an empty INIFile instead of throwing: no
        // sections, null lookups and no sections found.
        INIFile ini = INIFile.Builder.build(new File(mTemp.getRoot(), "none.ini").getPath());
        assertEquals(0, ini.getAllSectionNames().length);
        assertNull(ini.getStringProperty("ThemeInfo", "NAME"));
        assertFalse(ini.containSection("Advance"));
    }
}
