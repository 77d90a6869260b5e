/*
 * Activity that copies the bundled recognition data file to external storage and creates the
 * shared engine. It also offers static helpers that copy a stream to a file and extract a zip
 * stream into a directory. outputFile and UnZipFile both prepare the target with checkDirectory
 * and write through doOutputFile, which reads into the one static buffer. Both catch any
 * exception, print its trace and return false.
 */
package com.sohu.handwritingtest;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sohu.handwriting.engine.HWIMEInterface;
import com.sohu.inputmethod.sogoupad.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HanvonHandwritingTestActivity extends Activity {  
	private static final int BUFFER_SIZE = 8192;
	protected static byte[] buf = new byte[BUFFER_SIZE];
	private short[] aPenData =  {16,16,32,16,-1,0,16,32,32,32,-1,0,16,48,32,48,-1,0,-1,-1};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        outputFile(getResources().openRawResource(R.raw.kpenirs), "/sdcard/kpentest/", "kpenirs.irs");
        HWIMEInterface mHWInterface = HWIMEInterface.getInterface();
        // A new char array holds zeros, so each logged entry is the zero character.
        char[] result = new char[16];
        for (int i = 0; i < 16; i++) {
        	Log.d("HandWritingTest","result,+ " + i + ":"+ result[i]);
		}

        
    }  
    /**
     * Returns false without copying if any argument is null or empty. The target is copyLocation +
     * fileName joined directly, e.g. "/a/" + "b" gives "/a/b". The stream is closed only on
     * success.
     */
    public static boolean outputFile(InputStream is, String copyLocation, String fileName){
		boolean isSucc = false;
		if(is != null && copyLocation != null && !copyLocation.equals("") && fileName != null && !fileName.equals("")){
			try {
				checkDirectory(copyLocation);
				doOutputFile(is, copyLocation + fileName);				
				is.close();
				isSucc = true;
			} catch (Exception e) {
				Log.d("HanvonHandwritingTest", "outputfile");
				e.printStackTrace();
			}			
		}
		return isSucc;
	}
    private static boolean checkDirectory(String path) {
		File temp = new File(path);
		boolean isnotexists = false;
		// An existing non-directory at the path is deleted and nothing is created in its place;
		// the method returns true only when the path did not exist.
		if (temp.exists()) {
			if (!temp.isDirectory()) {
				temp.delete();
			}
		} else {
			isnotexists = true;
			if (!temp.exists()) {
				temp.mkdirs();
			}
		}
		return isnotexists;
	}
    private static void doOutputFile(InputStream is, String name) throws IOException, FileNotFoundException {
		FileOutputStream out = new FileOutputStream(name);
		/* 缓冲输出流 */
		BufferedOutputStream fos = new BufferedOutputStream(out, BUFFER_SIZE);
		try {
			int count;
			// Copies in chunks of up to 8192 bytes until read returns 0 or less.
			while ((count = is.read(buf, 0, BUFFER_SIZE)) > 0) {
				fos.write(buf, 0, count);
			}
			fos.flush();
		} finally {
			// Closing in finally releases the file even when a read or write fails; the input
			// stream is left open for the caller.
			fos.close();
			out.close();
		}
	}
    public static boolean UnZipFile(InputStream is, String zipLocation,
			String zipName) {
		boolean isSucc = false;
		// Unlike outputFile, zipName may be null, and then no entry is skipped by name.
		if (is != null && zipLocation != null && !zipLocation.equals("")) {
			try {
				checkDirectory(zipLocation);
				extZipFile(is, zipLocation, zipName);
				is.close();
				isSucc = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSucc;
	}

	private static void extZipFile(InputStream is, String zipLocation,
			String zipName) throws IOException {
		/* 取得InputStream构造ZipInputStream */
		ZipInputStream in = new ZipInputStream(is);
		ZipEntry z;
		String name = "";
		// An IOException ends extraction, leaving partial output, and UnZipFile reports failure.
		try {
			String basePath = new File(zipLocation).getCanonicalPath() + File.separator;
			/* 将ZipEntry取出，用以构造输出流 */
			while ((z = in.getNextEntry()) != null) {
				if (zipName != null) {
					if (z.getName().startsWith(zipName)) {
						continue;
					}
				}
				// zipLocation is joined directly, so it needs a trailing separator: "/a/" +
				// "b.txt" gives "/a/b.txt".
				name = zipLocation + z.getName();
				// skip entries that would land outside the target directory
				if (!new File(name).getCanonicalPath().startsWith(basePath)) {
					continue;
				}
				// Only directory entries create folders, so a file entry whose parent folder does
				// not exist yet fails to open.
				if (z.isDirectory()) {
					File f = new File(name);
					f.mkdirs();
				} else {
					// doOutputFile reads only to the end of the current entry, and closeEntry then
					// moves past it.
					doOutputFile(in, name);
					in.closeEntry();
				}
			}
		} catch (IOException e) {
			throw e;
		}
	}

}
