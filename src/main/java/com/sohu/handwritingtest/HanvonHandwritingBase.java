/*
 * Plugin service that, on install, creates the handwriting input object from the base context and
 * registers it as the stroke listener. On start it hands that object the candidate manager proxy,
 * if the host supplied one. getTypeInfoByName fills the map only for the stroke listener type and
 * returns an empty map for any other type.
 */
package com.sohu.handwritingtest;

import android.util.Log;

import com.evrovan.inputmethod.plugin.SogouPluginBase;
import com.evrovan.inputmethod.plugin.manager.SogouCandidateManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hanvon handwriting recognize plugin
 */
public class HanvonHandwritingBase extends SogouPluginBase {

	private HanvonHandwritingIME mIME;
	private HashMap<Integer, String> mPluginInfo = new HashMap<Integer, String>();
	

	@Override
	public boolean onPluginInstall() {
		// Install must come before start, because onPluginStart dereferences mIME.
		mIME = new HanvonHandwritingIME(getBaseContext());
		try {
			// A registration error is printed, and install still reports success.
			this.setSogouStrokePluginListener(mIME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onPluginStop() {
		Log.d("HanvonHandwritingBase", "onPluginStop");
		return true;
	}

	@Override
	public boolean onPluginUninstall() {
		return true;
	}

	@Override
	public HashMap<Integer, String> getTypeInfoByName(String type) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		if (type.equals("SogouStrokePluginListener")) {
			map.put(6, "HanvonHandwriting");// TYPE_NAME
			map.put(8, "1.0");// VERSION
			map.put(7, "Hanvon handwriting plugin");// DESC
		}
		return map;
	}

	@Override
	public void onStartSettings() {

	}

	@Override
	public boolean onPluginStart(ArrayList<String> reserved) {
		Log.d("HanvonHandwritingBase", "onPluginStart");

		Object service = getSogouService("SogouCandidateManager");
		if (service != null)
			mIME.setCandidateInterface((SogouCandidateManager) service);

		return true;
	}



}
