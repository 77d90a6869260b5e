/*
 * Checks that the native theme extractor unpacks an archive only when it has a theme.ini at its
 * root. The test builds zip archives in memory and runs each one through the same sequence:
 * nativeOpenThemeData, then nativeSetTargetPath, then nativeBeginExtract. Opening succeeds for
 * both archives, so only the extract step tells them apart, and nativeRelease ends the session.
 */
package com.sohu.inputmethod.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeExtractTest {

    /**
     * Builds an archive in memory with one entry per given name, each holding the same
     * "[ThemeInfo]" line; ZipOutputStream throws ZipException if a name repeats.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            out.write("[ThemeInfo]\n".getBytes());
            out.closeEntry();
        }
        // Closing writes the central directory, and without it the bytes would not be a readable
        // archive.
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void packageExtractsOnlyWithThemeIni() throws Exception {
        String files = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        byte[] blob = zip("theme.ini", "layout/template.ini");
        assertTrue(ThemeExtract.nativeOpenThemeData(blob, blob.length, 480, 800));
        ThemeExtract.nativeSetTargetPath(files, files + "/themes/a");
        assertTrue(ThemeExtract.nativeBeginExtract());
        assertTrue(new File(files, "themes/a/layout/template.ini").exists());
        // This archive has the same layout entry but no theme.ini, so opening still succeeds and
        // only extraction must refuse it.
        blob = zip("layout/template.ini");
        assertTrue(ThemeExtract.nativeOpenThemeData(blob, blob.length, 480, 800));
        ThemeExtract.nativeSetTargetPath(files, files + "/themes/b");
        assertFalse(ThemeExtract.nativeBeginExtract());
        ThemeExtract.nativeRelease();
    }
}
