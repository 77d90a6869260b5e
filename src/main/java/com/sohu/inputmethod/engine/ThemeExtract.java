/*
 * Java side of a native theme extractor: methods to open theme data from bytes, a path or a file
 * descriptor, set output paths, extract, check and release.
 */
package com.sohu.inputmethod.engine;

import java.io.FileDescriptor;

public class ThemeExtract {
	static {
		try {
			System.loadLibrary("themeextractor_v7");
		} catch (UnsatisfiedLinkError ule) {
			ule.printStackTrace();
		}
	}
	
    public static native boolean nativeOpenThemeData(
    		byte[] data, long size, long width, long height);
    public static native boolean nativeOpenThemePackage(String path, long width, long height);
    public static native boolean nativeOpenThemeData(FileDescriptor fd, long offset, long length, int totalCount, int lastSize);
    
    public static native boolean nativeSetTargetPath(String themePath, String imagePath);
    
    public static native boolean nativeBeginExtract();
    public static native boolean nativeThemeIsOK();
    public static native void nativeRelease();
}
