/*
 * Stroke listener that turns a point array into candidate strings through the shared engine. The
 * constructor first copies the bundled raw data file to the path the engine loads, then obtains
 * the engine. onHandleStroke recognises into a fixed buffer and returns one single-character
 * string for each candidate.
 */
package com.sohu.handwritingtest;

import android.content.Context;
import android.util.Log;

import com.evrovan.inputmethod.plugin.interfacetype.SogouStrokePluginListener;
import com.evrovan.inputmethod.plugin.manager.SogouCandidateManager;
import com.sohu.handwriting.engine.HWIMEInterface;
import com.sohu.inputmethod.sogoupad.R;

import java.util.ArrayList;
import java.util.List;

public class HanvonHandwritingIME implements SogouStrokePluginListener {
	
	private SogouCandidateManager mSogouCandInterface;
	private short[] aPenData =  {16,16,32,16,-1,0,16,32,32,32,-1,0,16,48,32,48,-1,0,-1,-1};
	private static final int RESULT_NUM= 512;
	private char[] mRecognizedResult = new char[RESULT_NUM]; 
	private ArrayList<CharSequence> mCandidateWords = new ArrayList<CharSequence>();
	private HWIMEInterface mInterface;
	private Context mContext;


	public HanvonHandwritingIME(Context packageContext) {
		// The copy must come before getInterface, because the engine reads this file when it is
		// first created.
		HanvonHandwritingTestActivity.outputFile(packageContext.getResources().openRawResource(R.raw.kpenirs),
				"/sdcard/kpentest/", "kpenirs.irs");
		mInterface = HWIMEInterface.getInterface();
		mContext = packageContext;
	}

	public ArrayList<CharSequence> onHandleStroke(short[] points){
		int resultNum = mInterface.recognize(points, mRecognizedResult);
		Log.d("HanvonHandWritingInputmethod", "resultNum:"+resultNum);
		
		mCandidateWords.clear();
		splitCandidates_hw(mRecognizedResult, resultNum, mCandidateWords, 0);
		// The same list object is returned each time and cleared on the next stroke, so a caller
		// that keeps it sees its contents change.
		return mCandidateWords;		
	}
	
	// one candidate per recognized character; stops at the end of the buffer
	private void splitCandidates_hw(char[] token, int n, List<CharSequence> ListFinal, int reserved) {
		try {
			for (int i = 0; i < n; i++) {
				String tmpStr = String.valueOf(token[i]);
				ListFinal.add(i, tmpStr);
			}
		} catch (IndexOutOfBoundsException e) {
		}
	}

	public void setCandidateInterface(SogouCandidateManager in) {
		mSogouCandInterface = in;
	}


}
