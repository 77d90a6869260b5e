/*
 * Gives a GestureLibrary backed by one file, whose save and load open that file and pass the
 * stream to the stream-based save and load of GestureLibrary.
 */
package com.sohu.inputmethod.gesture;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class GestureLibraries {
    private GestureLibraries() {
    }

    public static GestureLibrary fromFile(File path) {
        return new FileGestureLibrary(path);
    }

    private static class FileGestureLibrary extends GestureLibrary {
        private final File mPath;

        public FileGestureLibrary(File path) {
            mPath = path;
        }

        @Override
        public boolean save() {
            try {
                // FileOutputStream replaces any existing file, so a failed write can leave it
                // shorter than before, yet the in-memory store is untouched.
                OutputStream out = new FileOutputStream(mPath);
                try {
                    save(out);
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException e) {
                Log.d(GestureConstants.LOG_TAG, "Could not save the gesture library in " + mPath, e);
                return false;
            }
        }

        @Override
        public boolean load() {
            try {
                // A missing file throws FileNotFoundException, an IOException, so load reports
                // false and the library keeps its current entries.
                InputStream in = new FileInputStream(mPath);
                try {
                    load(in);
                } finally {
                    in.close();
                }
                return true;
            } catch (IOException e) {
                Log.d(GestureConstants.LOG_TAG, "Could not load the gesture library from " + mPath, e);
                return false;
            }
        }
    }
}
