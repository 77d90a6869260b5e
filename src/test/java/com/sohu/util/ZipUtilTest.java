/*
 * Exercises ZipUtil against real files in a JUnit temporary folder. The round-trip test zips a
 * folder tree into an archive inside that same tree. It unpacks the archive by path, then by path
 * with one entry name to skip, then from a stream, and finally deletes the source tree. A second
 * test checks that an entry whose name climbs above the target is not written, while an ordinary
 * entry still is. A third checks that writing a stream to a file creates missing parent folders.
 */
package com.sohu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilTest {

    /**
     * Gives each test its own fresh folder, which JUnit deletes afterwards, so tests never see one
     * another's files.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        // Creates missing parents so callers can name nested paths such as sub/cell.bin.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipAndUnzipRoundTrip() throws Exception {
        File dict = mTemp.newFolder("dict");
        write(new File(dict, "sgim_usr.bin"), "user");
        write(new File(dict, "sgim_ex.bin"), "remote ex");
        write(new File(dict, "sub/cell.bin"), "cell");
        // The archive sits inside the zipped folder and must not contain itself.
        File zip = new File(dict, "upload.zip");
        ZipUtil.makeDirectoryToZip(dict, zip, null, Deflater.BEST_COMPRESSION);

        File all = mTemp.newFolder("all");
        assertTrue(ZipUtil.UnZipFile(zip.getPath(), all.getPath() + "/"));
        assertEquals("user", read(new File(all, "sgim_usr.bin")));
        assertEquals("remote ex", read(new File(all, "sgim_ex.bin")));
        assertEquals("cell", read(new File(all, "sub/cell.bin")));
        assertFalse(new File(all, "upload.zip").exists());

        // The named entry is skipped, so the existing local file survives.
        File kept = mTemp.newFolder("kept");
        write(new File(kept, "sgim_ex.bin"), "local ex");
        assertTrue(ZipUtil.UnZipFile(zip.getPath(), kept.getPath() + "/", "sgim_ex.bin"));
        assertEquals("local ex", read(new File(kept, "sgim_ex.bin")));
        // The entries that are not skipped, including the one in a subfolder, are still written
        // beside the kept file.
        assertEquals("user", read(new File(kept, "sgim_usr.bin")));
        assertEquals("cell", read(new File(kept, "sub/cell.bin")));

        // This folder does not exist before the call, so the stream variant has to create the
        // target itself.
        File fromStream = new File(mTemp.getRoot(), "stream/");
        InputStream in = new FileInputStream(zip);
        assertTrue(ZipUtil.UnZipFile(in, fromStream.getPath() + "/", null));
        // The caller opened the stream and closes it after unzipping.
        in.close();
        assertEquals("user", read(new File(fromStream, "sgim_usr.bin")));

        // The tree is not empty here: it still holds the nested sub folder and the archive itself.
        assertTrue(ZipUtil.deleteDir(dict));
        assertFalse(dict.exists());
    }

    @Test
    public void unzipSkipsEntriesOutsideTarget() throws Exception {
        File zip = mTemp.newFile("evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // A hand-built archive whose first entry names a path one level above the target, followed
        // by an ordinary entry.
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write(1);
        out.closeEntry();
        out.putNextEntry(new ZipEntry("ok.txt"));
        out.write(2);
        out.closeEntry();
        out.close();

        File target = mTemp.newFolder("target");
        // The return value is not checked; only where the files end up matters.
        ZipUtil.UnZipFile(zip.getPath(), target.getPath());
        assertTrue(new File(target, "ok.txt").exists());
        // The escaping entry would have landed in the temporary root, beside target, so its
        // absence shows it was skipped.
        assertFalse(new File(mTemp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void outputFileCreatesDirectory() throws Exception {
        // Neither a nor a/b exists before the call.
        File dir = new File(mTemp.getRoot(), "a/b");
        ZipUtil.outputFile(new ByteArrayInputStream("raw".getBytes(StandardCharsets.UTF_8)),
                dir.getPath() + "/", "gestures");
        // The third argument to outputFile becomes the file name inside the given folder.
        assertEquals("raw", read(new File(dir, "gestures")));
    }
}
