/*
 * Static helpers for zip archives and the files behind them. The UnZipFile overloads open a file
 * when needed and extract each entry through outputFile, skipping one chosen name and any entry
 * whose resolved path leaves the target directory. makeDirectoryToZip walks a directory
 * recursively through addToZip to write entries with relative paths. deleteDir removes a tree
 * depth first. All copying goes through copy with one 8192-byte buffer per call.
 */
package com.sohu.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final int BUFFER_SIZE = 8192;

    private ZipUtil() {
    }

    /**
     * Deletes a file or a directory tree. Symbolic links are removed, not followed. Returns true
     * when nothing is left at that path.
     */
    public static boolean deleteDir(File dir) {
        // A symbolic link to a directory also passes isDirectory, so it is excluded here to avoid
        // deleting the files it points to.
        if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        // The result of delete is ignored; success is judged by the check below.
        dir.delete();
        // exists() follows links and is false for a dangling link, so the link test is also needed
        // before calling the path gone.
        return !dir.exists() && !Files.isSymbolicLink(dir.toPath());
    }

    public static boolean UnZipFile(String zipPath, String dir) {
        return UnZipFile(zipPath, dir, null);
    }

    /**
     * Extracts every entry of the zip file into dir except the one called skipName, so an
     * existing file of that name is kept. A null skipName extracts everything.
     */
    public static boolean UnZipFile(String zipPath, String dir, String skipName) {
        InputStream in = null;
        try {
            in = new FileInputStream(zipPath);
            return UnZipFile(in, dir, skipName);
        } catch (IOException e) {
            return false;
        } finally {
            // The stream opened here is closed on every path, including the early return with a
            // result, and any error from close is ignored.
            closeQuietly(in);
        }
    }

    public static boolean UnZipFile(InputStream in, String dir) {
        return UnZipFile(in, dir, null);
    }

    /**
     * Same as the file form, reading the zip from in, which is left open. Entries that would
     * land outside dir are skipped. Returns false when reading or writing failed.
     */
    public static boolean UnZipFile(InputStream in, String dir, String skipName) {
        try {
            // Canonical form resolves "..", "." and links, so it can be compared with each entry's
            // canonical path.
            File base = new File(dir).getCanonicalFile();
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                // Compared with the raw entry name, so "dir/a.txt" matches only that exact path
                // inside the archive.
                if (name.equals(skipName)) {
                    continue;
                }
                File target = new File(base, name).getCanonicalFile();
                // Appending the separator keeps a sibling such as "/data/xy" from passing for base
                // "/data/x". An entry like "../a" resolves outside and is skipped, and an entry
                // resolving to base itself is skipped too.
                if (!target.getPath().startsWith(base.getPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Writing through the target's parent directory creates missing folders even
                    // when the archive has no entries for them.
                    outputFile(zin, target.getParent(), target.getName());
                }
            }
            // Still true when entries were skipped; only an IOException makes the result false,
            // for example a truncated archive.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in to the file name in dir, creating dir first. in is read to its end but not
     * closed.
     */
    public static void outputFile(InputStream in, String dir, String name) throws IOException {
        File parent = new File(dir);
        // isDirectory is checked first, because mkdirs returns false when the directory already
        // exists.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // An existing file of that name is overwritten.
        OutputStream out = new FileOutputStream(new File(parent, name));
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the files under dir, accepted by filter (null takes all), into the zip file with
     * paths relative to dir, so unzipping into dir restores them. The zip file itself is left
     * out when it lies under dir. level is a Deflater level.
     */
    public static void makeDirectoryToZip(File dir, File zip, FileFilter filter, int level)
            throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            out.setLevel(level);
            // Passed in canonical form so addToZip can match the archive being written against
            // each file's canonical path.
            addToZip(out, dir, "", filter, zip.getCanonicalFile());
        } finally {
            out.close();
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix, FileFilter filter,
            File zip) throws IOException {
        // The filter is applied at every level, so rejecting a directory leaves out its whole
        // subtree; a directory that cannot be listed is skipped quietly.
        File[] files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Directory entries end in '/' and are written before their contents, so empty
                // directories survive a round trip.
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addToZip(out, file, name + "/", filter, zip);
            } else if (!file.getCanonicalFile().equals(zip)) {
                out.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
