/*
 * Parses a UTF-8 INI file once, in the constructor, into an ordered map of section name to an
 * ordered map of key to value, and then only answers lookups. load() walks the lines: it strips a
 * leading byte-order mark, skips blanks and comments, switches the current section on each header
 * and stores key=value pairs in it. Every typed getter goes through getStringProperty and turns
 * the raw string into its type. The integer getters share parseLong, which handles the sign and
 * the 0x prefix.
 */
package com.sohu.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Read-only INI file: [Section] headers, key=value lines, and comment lines starting with ';' or
 * '#'. Names are case-sensitive and kept in file order; a repeated key keeps the last value.
 * Lines before the first section or without '=' are ignored. A file that cannot be read gives
 * an empty INIFile. The typed getters return null when the section or key is missing or the
 * value does not parse.
 */
public class INIFile {

    /**
     * Outer and inner maps are LinkedHashMaps, so getAllSectionNames and getPropertyNames list
     * names in the order they first appear in the file.
     */
    private final LinkedHashMap<String, LinkedHashMap<String, String>> mSections =
            new LinkedHashMap<String, LinkedHashMap<String, String>>();

    public INIFile(String path) {
        try {
            load(path);
        } catch (IOException e) {
            // Drops any sections read before an I/O failure partway through the file, so a failed
            // read always leaves the object empty and never half filled.
            mSections.clear();
        }
    }

    /**
     * Only calls the constructor, so it behaves exactly like new INIFile(path).
     */
    public static class Builder {

        public static INIFile build(String path) {
            return new INIFile(path);
        }
    }

    private void load(String path) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            LinkedHashMap<String, String> section = null;
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                // Only the first line can start with a byte-order mark; it is removed before trim,
                // which would not strip it.
                if (first && line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                first = false;
                // Trimmed before the checks, so indented comments and headers are recognised and
                // keys and values lose their outer spaces.
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == ';' || line.charAt(0) == '#') {
                    continue;
                }
                if (line.charAt(0) == '[') {
                    // A line starting with '[' that has no ']' changes nothing, and later keys
                    // keep going to the previous section; "[]" yields a section with an empty
                    // name.
                    int end = line.indexOf(']');
                    if (end > 0) {
                        String name = line.substring(1, end).trim();
                        // A header seen again reuses its existing map, so the two parts merge and
                        // a key given in both keeps the later value.
                        section = mSections.get(name);
                        if (section == null) {
                            section = new LinkedHashMap<String, String>();
                            mSections.put(name, section);
                        }
                    }
                    continue;
                }
                int eq = line.indexOf('=');
                // eq > 0 means a line starting with '=' is dropped and keys are never empty; only
                // the first '=' splits, so "a = b=c" stores key "a" with value "b=c". Values may
                // be empty.
                if (section != null && eq > 0) {
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
    }

    public boolean containSection(String section) {
        return mSections.containsKey(section);
    }

    public String[] getAllSectionNames() {
        // A new array on each call, in file order; changing it does not affect this object.
        return mSections.keySet().toArray(new String[0]);
    }

    /**
     * The key names of section in file order; empty when the section is missing.
     */
    public Set<String> getPropertyNames(String section) {
        LinkedHashMap<String, String> properties = mSections.get(section);
        if (properties == null) {
            return Collections.<String>emptySet();
        }
        return Collections.unmodifiableSet(properties.keySet());
    }

    public String getStringProperty(String section, String key) {
        LinkedHashMap<String, String> properties = mSections.get(section);
        return properties == null ? null : properties.get(key);
    }

    /**
     * Decimal, or hex with a 0x prefix, either with an optional sign. 0xff112233 stays positive.
     */
    public Long getLongProperty(String section, String key) {
        return parseLong(getStringProperty(section, key));
    }

    /**
     * Like getLongProperty, but the value must fit in an int. A hex value up to 0xffffffff is
     * taken as its 32 bits, so 0xffffffff gives -1.
     */
    public Integer getIntegerProperty(String section, String key) {
        String value = getStringProperty(section, key);
        Long ret = parseLong(value);
        if (ret == null) {
            return null;
        }
        // Values inside the int range are returned as they are; for example "-5" and "0x7fffffff"
        // both fit.
        long v = ret.longValue();
        if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
            return Integer.valueOf((int) v);
        }
        // Only hex text gets 32-bit wrapping: "0xffffffff" parses to 4294967295 and the cast gives
        // -1, while decimal "4294967295" or "-0x80000001" give null.
        if (v > 0 && v <= 0xffffffffL && isHex(value)) {
            return Integer.valueOf((int) v);
        }
        return null;
    }

    public Double getDoubleProperty(String section, String key) {
        String value = getStringProperty(section, key);
        if (value == null) {
            return null;
        }
        try {
            // Double.valueOf also accepts Java literal forms such as "1e3", "NaN" or "Infinity";
            // getFloatProperty below behaves the same way.
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Float getFloatProperty(String section, String key) {
        String value = getStringProperty(section, key);
        if (value == null) {
            return null;
        }
        try {
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * true/false in any case, or 1/0.
     */
    public Boolean getBooleanProperty(String section, String key) {
        String value = getStringProperty(section, key);
        // A missing key gives null here, because equalsIgnoreCase and equals are false for a null
        // argument; "1" and "0" must match exactly.
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean isHex(String value) {
        String digits = value.startsWith("-") || value.startsWith("+") ? value.substring(1) : value;
        return digits.startsWith("0x") || digits.startsWith("0X");
    }

    private static Long parseLong(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        boolean negative = value.charAt(0) == '-';
        String digits = negative || value.charAt(0) == '+' ? value.substring(1) : value;
        int radix = 10;
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
            radix = 16;
        }
        // Rejects a second sign, as in "--5" or "0x-5", which Long.parseLong would otherwise
        // accept after the first sign was removed.
        if (digits.length() == 0 || digits.charAt(0) == '-' || digits.charAt(0) == '+') {
            return null;
        }
        try {
            // The digits are parsed unsigned and the sign applied after, so "-0x10" gives -16 and
            // "0xff112233" stays positive; hex above Long.MAX_VALUE throws and gives null.
            long v = Long.parseLong(digits, radix);
            return Long.valueOf(negative ? -v : v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
