/*
 * Keeps one shared handwriting engine, created lazily by getInterface and initialised once from a
 * fixed data file path. recognize passes a point array to the engine, writes candidates into the
 * caller's array and returns the candidate count. release uninitialises the engine and clears the
 * shared reference, so the next getInterface builds and initialises a new engine. The ALC
 * constants are bit flags combined with OR.
 */
package com.sohu.handwriting.engine;

import android.graphics.Path;
import android.util.Log;

import com.kpen.kPenTest;

public class HWIMEInterface {
	private static final String TAG = "HWIMEInterface";
	private static final boolean DEBUG = false;

	private kPenTest mHWInterface;
	private Path mpath;
	private byte[] dbpath;
	private char[] psses;
	private char[] words;
	private int res;
	private int range;
	private static HWIMEInterface sInterface = null;


	public static final int ALC_SC_COMMON     = 0x0001;
	public static final int ALC_SC_RARE       = 0x0002;
	public static final int ALC_SC_GBK34      = 0x0004;
	public static final int ALC_SC_GB18030EX  = 0x0008;
	public static final int ALC_TC_TO_SC      = 0x0020;
	/**
	 * ALC_GBK is 0x0001 | 0x0002 | 0x0004 = 0x0007, and ALC_GB18030 adds 0x0008 to give 0x000F.
	 */
	public static final int ALC_GBK           = ALC_SC_COMMON | ALC_SC_RARE | ALC_SC_GBK34;
	public static final int ALC_GB18030       = ALC_GBK | ALC_SC_GB18030EX;
	public static final int ALC_HONGKONG      = 0x0010;
	public static final int ALC_NUMERIC       = 0x0100;
	public static final int ALC_UCALPHA       = 0x0200;
	public static final int ALC_LCALPHA       = 0x0400;
	public static final int ALC_SC_RADICAL    = 0x0080;
	public static final int ALC_PUNC_COMMON   = 0x0800;
	public static final int ALC_PUNC_RARE     = 0x1000;
	public static final int ALC_SYM_COMMON    = 0x2000;
	public static final int ALC_SYM_RARE      = 0x4000;
	public static final int ALC_GESTURE       = 0x8000;
	public static final int ALC_CS_CURSIVE    = 0x10000;


	private HWIMEInterface(){
		mHWInterface = new kPenTest();
		mpath = new Path();
		// The path is stored as single bytes followed by a zero byte, so it must be under 256
		// characters; this path has 28.
		dbpath = new byte[256];
		psses = new char[64];
		words = new char[64];
		String filepath = "/sdcard/kpentest/kpenirs.irs";
		for(int i = 0; i < filepath.length(); i++){
			dbpath[i] = (byte)filepath.charAt(i);
		}
		dbpath[filepath.length()] = 0;
		// A negative result is only logged, and the object is still created and returned.
		res = mHWInterface.KpenInit(dbpath);
		if(res < 0){
			Log.d(TAG, "====== KpenInit ====== res =" + res);
		}
		range = 127;
	}

	public static HWIMEInterface getInterface(){
		if (sInterface == null) {
			sInterface = new HWIMEInterface();
		}
		return sInterface;
	}

	public void release(){
		if (sInterface != null) {
			mHWInterface.KpenUnInit();
			sInterface = null;
		}
	}

	public int recognize(short[] points, char[] result) {

		Log.d(TAG, "====== KpenRecognize ====== length =" + points.length);
		int candnb = mHWInterface.KpenRecognize(points, points.length, result, psses, 16, range);
		Log.d(TAG, "====== KpenRecognize ====== candnb =" + candnb + "result =" + result.toString());
		return candnb;
	}


	private static final void LOGD(String text){
		if(DEBUG){
			Log.d(TAG, text);
		}
	}
}
