/*
 * Installs a skin theme package when started with an intent of the install type, then broadcasts
 * the outcome. The package comes from a file path or from the app's assets. The native
 * ThemeExtract code opens it for a given screen resolution, is told the target directory, and
 * extracts it. The broadcast carries a boolean result and echoes the caller's install index so the
 * receiver can match it. Native state is released when the service is destroyed.
 */
package com.sohu.inputmethod.settings;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.util.Log;

import com.sohu.inputmethod.engine.ThemeExtract;
import com.sohu.util.ZipUtil;

import java.io.File;
import java.io.InputStream;

/**
 * 安装皮肤的服务。安装完成之后，发送广播给前台。
 */
public class InstallThemeService extends Service {
	private final static String TAG = "InstallThemeService";
	private static final boolean DEBUG = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOGD("    OnCreate");
	}

	/**
	 * Runs on the main thread, so extraction blocks it until it ends. An intent without the type,
	 * or missing the data string, target or resolution, ends with no broadcast.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LOGD("    onStart ");
		if (intent != null && intent.getType() != null) {
			if (intent.getType().equals(ThemeListManager.INSTALL_TYPE)) {
				LOGD("handle install msg");
				// get the source, target and resolution
				String source = intent.getDataString();
				String target = intent
						.getStringExtra(ThemeListManager.TARGET_PATH_KEY);
				String resolution = intent
						.getStringExtra(ThemeListManager.RESOLUTION_KEY);
				LOGD(" source = " + source + " target = " + target
						+ "  resolution = " + resolution);
				LOGD(" source = "
						+ source
						+ " target = "
						+ target
						+ "  resolution = "
						+ resolution
						+ " index = "
						+ intent.getIntExtra(ThemeListManager.INSTALL_INDEX,
								-1));
				if (source == null || target == null || resolution == null) {
					return;
				}
				boolean result = false;
				boolean isAssetTheme = intent
						.getBooleanExtra(ThemeListManager.IN_ASSETS, false);
				if (!isAssetTheme) {
					result = installThemePackage(source, target, resolution);
				} else {
					result = installAssetsThemePackage(source, target,
							resolution);
				}
				Intent res = new Intent(ThemeListManager.THEME_LIST_UI);
				res.putExtra(ThemeListManager.RESULT_KEY, result);
				// Set to -1 when the caller gave no index.
				res.putExtra(ThemeListManager.INSTALL_INDEX, intent.getIntExtra(
						ThemeListManager.INSTALL_INDEX, -1));
				LOGD("     send broadcast intent result");
				sendBroadcast(res);
			}
			LOGD(" after start ");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LOGD(" ------ onDestroy");
		ThemeExtract.nativeRelease();
	}

	/**
	 * Reads the whole asset into memory, sized by available(), but only for an AssetInputStream;
	 * for any other stream a null blob with size 0 goes to the native open.
	 */
	private boolean installAssetsThemePackage(String themeName, String target,
			String resolution) {
		LOGD(" install the theme package in assets = " + themeName);
		boolean result = false;
		InputStream in;
		try {
			in = getAssets().open(themeName);
			int size = 0;
			byte[] assetsBlob = null;
			if (in instanceof AssetManager.AssetInputStream) {
				size = in.available();
				assetsBlob = new byte[size];
				in.read(assetsBlob, 0, size);
			}
			in.close();
			// Resolution is width x height: "480x800" splits into 480 and 800. A malformed string
			// throws, and the catch returns false.
			String[] split = resolution.split("x");
			if (!ThemeExtract.nativeOpenThemeData(assetsBlob, size,
					Integer.valueOf(split[0]).intValue(),
					Integer.valueOf(split[1]).intValue())) {
				ThemeExtract.nativeRelease();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		ThemeExtract.nativeSetTargetPath(getFilesDir().getAbsolutePath(),
				target);
		// begin extract the zip
		if (!ThemeExtract.nativeBeginExtract()) {
			LOGD("******* begin extract = false , delete the target =  *********"
					+ target);
			// A failed extraction deletes the target directory if it exists, so no partial theme
			// is left; the result stays false either way.
			File f = new File(target);
			if (f.exists()) {
				ZipUtil.deleteDir(f);
				result = false;
			}
		} else {
			LOGD("******* begin extract = true *********");
			result = true;
		}
		return result;
	}

	/**
	 * Same flow as the asset path, but the package is opened by file path; a missing file returns
	 * false without calling the native code.
	 */
	private boolean installThemePackage(String theme, String target,
			String resolution) {
		LOGD(" install the theme package in sdcard = " + theme);
		long previousTime = System.currentTimeMillis();
		boolean result = false;
		if (new File(theme).exists()) {
			LOGD(" target path = " + target + "  resolution = " + resolution);
			try {
				// use jni to extract the zip

				String[] split = resolution.split("x");
				if (!ThemeExtract.nativeOpenThemePackage(theme,
						Integer.valueOf(split[0]).intValue(),
						Integer.valueOf(split[1]).intValue())) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			ThemeExtract.nativeSetTargetPath(getFilesDir().getAbsolutePath(),
					target);
			LOGD(" ***** after set target = " + target);
			// begin extract the zip
			if (!ThemeExtract.nativeBeginExtract()) {
				LOGD("******* begin extract = false , delete the target =  *********"
						+ target);
				File f = new File(target);
				if (f.exists()) {
					ZipUtil.deleteDir(f);
					result = false;
				}
			} else {
				LOGD("******* begin extract = true *********");
				result = true;
			}
			LOGD("************ end try jni parser *********************");
		} else {
			LOGD("------ file " + theme + " is not exist --------");
		}
		long currentTime = System.currentTimeMillis();
		LOGD(">>>>> extract the theme :  <<<<<<< cost time: "
				+ (currentTime - previousTime));
		return result;
	}
	
	private static void LOGD( String msg) {
		if (DEBUG) Log.d(TAG, msg);
	}
}
