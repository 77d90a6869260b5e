/*
 * Lists the installed plugins as preference rows that the user can enable, disable, configure or
 * uninstall. onStart reads the enabled package names from a ';'-joined default preference into
 * mEnablePluginPackageNameList. It then starts LoadRunnable, which scans PluginManager on a worker
 * thread and passes the built screen to mHandler. Row buttons confirm through dialogs, call
 * PluginManager and update the enabled set, and onDisablePlugin also removes names from it.
 * onPause writes the set back to the same preference key.
 */
package com.sohu.inputmethod.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.inputmethod.plugin.PluginManager;
import com.sohu.inputmethod.plugin.PluginManager.PluginInfo;
import com.sohu.inputmethod.plugin.PluginManager.PluginOperatorListener;
import com.sohu.inputmethod.sogoupad.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Registered with PluginManager in onCreate, so the manager can report disabled plugins through
 * onDisablePlugin.
 */
public class PluginSettings extends PreferenceActivity
	implements PluginOperatorListener{

	
	// for debugging
	private static final boolean DEBUG = false;

	private static final String TAG = "PluginSettings :: ";

	/**
	 * message constants
	 */
	private static final int REFRESHING_PLUGIN 			= 0;

	private static final int REFRESHING_PLUGIN_FINISH 	= 1;

	private static final int SET_PLUGIN_LIST			= 2;

	private static final int UNINSTALL_PLUGIN			= 3;

	private static final int RE_REFRESH_LIST			= 4;

	/**
	 * handle message
	 */
	private Handler mHandler = new Handler(){
		// Created during activity construction, so it runs on the UI thread. LoadRunnable builds
		// the screen off that thread and hands it over through SET_PLUGIN_LIST.
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESHING_PLUGIN:
				// The title-bar spinner works only because onCreate requests
				// FEATURE_INDETERMINATE_PROGRESS.
				PluginSettings.this.setProgressBarIndeterminateVisibility(true);
				break;

			case REFRESHING_PLUGIN_FINISH:
				PluginSettings.this.setProgressBarIndeterminateVisibility(false);
				break;
				
			case SET_PLUGIN_LIST:
				// Installs the screen that the worker built, then clears the spinner that
				// REFRESHING_PLUGIN turned on.
				PluginSettings.this.setPreferenceScreen(mPreScreen);
				PluginSettings.this.setProgressBarIndeterminateVisibility(false);
				break;
				
			case UNINSTALL_PLUGIN:
				// A message with no PluginInfo attached is ignored.
				if(msg.obj!=null){
					LOGD("((((((((((( uninstall the Plugin "+((PluginInfo) msg.obj).pluginPackageName);
					// The plugin is unloaded from the manager here, before the system uninstall
					// screen opens.
					gPluginManager.unloadPlugin(((PluginInfo) msg.obj).pluginPackageName);
					
					// The "package:" URI tells ACTION_DELETE which package to remove.
					Uri packageURI = Uri.parse("package:"+((PluginInfo) msg.obj).pluginPackageName);
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI); 
					startActivity(uninstallIntent);
				}
				break;
			case RE_REFRESH_LIST:
				// Starts another load, the same way onStart does.
				Thread loadThread = new Thread(new LoadRunnable());
				loadThread.start();
				break;
				
			default:
				break;
			}

		};
	};

	/**
	 * Written by the worker thread and read on the UI thread only after SET_PLUGIN_LIST.
	 */
	private PreferenceScreen mPreScreen;

	private PluginManager gPluginManager;

	private SharedPreferences mSharedPreferences;

	private Editor mEditor;

	/**
	 * Package names of the plugins to keep enabled. Being a set, repeated names collapse to one.
	 */
	private HashSet<String> mEnablePluginPackageNameList;

	/**
	 * Maps each PluginInfo to its row so onDisablePlugin can relabel the row. Lookups depend on
	 * PluginInfo's equals and hashCode, and each load overwrites equal keys. The map is cleared in
	 * onDestroy.
	 */
	private HashMap<PluginInfo, PluginPreference> mPluginPreferenceMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plugin_manager_list_view);
		// getListView needs the content view, so the animation is set only after setContentView.
		setAnimation();
		
		gPluginManager = PluginManager.getInstance(getApplicationContext());
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mSharedPreferences.edit();
		mEnablePluginPackageNameList = new HashSet<String>();
		mPluginPreferenceMap = new HashMap<PluginInfo, PluginPreference>();
		
		// From here on, the manager's disable events update this screen's enabled set and buttons.
		gPluginManager.setPluginOperatorListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The thread is created here but started only after the enabled set is filled from
		// preferences.
		Thread loadThread = new Thread(new LoadRunnable());
		
		// Example: a stored "a;b" adds "a" and "b". A stored "" adds one empty name. The set is
		// not cleared first, so names from earlier starts stay.
		String pluginList = mSharedPreferences.getString(getString(R.string.pref_plugin_enabled), null);
		if(pluginList != null){
			String[] plugins = pluginList.split(";");
			for(String onePlugin : plugins){
				mEnablePluginPackageNameList.add(onePlugin);
			}
		}
		dumpEnablePluginList();
		loadThread.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Example: {a, b} builds "a;b;" and the trailing ';' is cut, giving "a;b". An empty set
		// stores "". commit writes synchronously.
		StringBuilder enabledPlugins = new StringBuilder();
		for(String pluginPackageName : mEnablePluginPackageNameList){
			enabledPlugins.append(pluginPackageName);
			enabledPlugins.append(";");
		}
		if(enabledPlugins.length()>0){
			mEditor.putString(getString(R.string.pref_plugin_enabled), 
					enabledPlugins.substring(0, enabledPlugins.length()-1));
			mEditor.commit();
		}
		else{
			mEditor.putString(getString(R.string.pref_plugin_enabled), "");
			mEditor.commit();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mPluginPreferenceMap.clear();
	}

	/**
	 * Callback methods of PluginOperatorListener
	 * used to synchronize the plugin settings with plugin manager.
	 */
	@Override
	public void onDisablePlugin(PluginInfo info) {
		LOGD("on disable plugin : " + info.pluginPackageName);
		// The map is filled in createPreScreen. A plugin not listed there gives null and is
		// skipped. The package leaves the enabled set, so onPause stores it as disabled.
		mEnablePluginPackageNameList.remove(info.pluginPackageName);
		PluginPreference pre = mPluginPreferenceMap.get(info);
		if(pre != null){
			pre.mStartBt.setText(getString(R.string.btn_plugin_enable));
		}
	}

	private PreferenceScreen createPreScreen() {
		// Scanning first makes getInstalledPluginInfo reflect the current installs. The count is
		// only logged.
		int count = gPluginManager.scanInstalledPlugin();
		LOGD("find plugin count = " + count);
		
		// Each load builds a new screen instead of changing the one on display.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		
		Collection<PluginInfo> pluginlist = gPluginManager.getInstalledPluginInfo();
		
		for (PluginInfo info : pluginlist) {
			PluginPreference item = new PluginPreference(this, info);
			root.addPreference(item);
			// Registers the row so onDisablePlugin can find it by PluginInfo.
			mPluginPreferenceMap.put(info, item);
		}
		
		return root;
	}

	/**
	 * Runs off the UI thread. mPreScreen is written here and read only after SET_PLUGIN_LIST
	 * arrives.
	 */
	private class LoadRunnable implements Runnable{

		@Override
		public void run() {
			// UI changes go through the handler because this code runs off the UI thread.
			mHandler.sendEmptyMessage(REFRESHING_PLUGIN);
			
			mPreScreen = createPreScreen();
			
			mHandler.sendEmptyMessage(SET_PLUGIN_LIST);
		}
		
	}

	/**
	 * Rows fade in over 50 ms while sliding down from one row-height above over 100 ms. The 0.5
	 * delay starts each row half an animation duration after the previous one.
	 */
	private void setAnimation() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		getListView().setLayoutAnimation(controller);
	}

	private static void LOGD(String msg) {
		if (DEBUG)
			Log.d(TAG, msg);
	}

	/**
	 * The joined list is built only when DEBUG is true.
	 */
	private void dumpEnablePluginList(){
		if(DEBUG){
			StringBuilder enabledPlugins = new StringBuilder();
			for(String pluginPackageName : mEnablePluginPackageNameList){
				enabledPlugins.append(pluginPackageName);
				enabledPlugins.append(";");
			}
			LOGD("Enable plugin list :"+enabledPlugins.toString());
		}
	}
	
	/**
	 * One row per PluginInfo. It binds the plugin's details and wires the settings, uninstall and
	 * enable/disable buttons.
	 */
	private class PluginPreference extends Preference {

		private PluginInfo mInfo;
		
		private Context mContext;
		
		/**
		 * Reassigned on every bind, so it points at the most recently bound view of this row.
		 */
		private Button mSettingsBt,mStartBt;
		
		public PluginPreference(Context context, PluginInfo info) {
			super(context, null, 0);
			mContext = context;
			mInfo= info;
		}

		@Override
		protected View onCreateView(ViewGroup parent) {
			// Uses the custom plugin_item layout instead of the default preference view.
			return ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.plugin_item, parent, false);
		}

		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			LOGD("++++++ set a plugin settins item view ++++++");
			
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			// The icon is set only when the plugin has one. Version, author and description fall
			// back to "".
			if(mInfo.pluginIcon != null){
				icon.setBackgroundDrawable(mInfo.pluginIcon);
			}
			TextView tvVersion = (TextView) view.findViewById(R.id.version);
			String version = "";
			if(mInfo.pluginVersion != null){
				version = mInfo.pluginVersion;
			}
			tvVersion.setText(version);
			
			String name = mInfo.pluginName;
			TextView tvName = (TextView)view.findViewById(R.id.name);
			tvName.setText(name);
			
			TextView tvType = (TextView) view.findViewById(R.id.type);
			if (mInfo.pluginType != null) {
				StringBuilder str = new StringBuilder();
				for (String type : mInfo.pluginType.keySet()) {
					str.append(type);
					str.append(",");
				}
				// Example: type keys "a" and "b" give "a,b," and the last comma is cut to "a,b".
				// No keys give "".
				String s = str.length() > 1 ? str.substring(0, str.length() - 1)
						: str.toString();
				tvType.setText(getString(R.string.txt_plugin_types) + s);
			}
			String author = "";
			if(mInfo.pluginAuthor != null){
				author = mInfo.pluginAuthor;
			}
			TextView tvAuthor = (TextView) view.findViewById(R.id.author);
			tvAuthor.setText(getString(R.string.txt_plugin_author) + author);
			
			String description = "";
			if(mInfo.pluginDescription != null){
				description = mInfo.pluginDescription;
			}
			TextView tvDesp = (TextView) view.findViewById(R.id.description);
			tvDesp.setText(getString(R.string.txt_plugin_description)
					+ description);
			
			mSettingsBt = (Button) view.findViewById(R.id.preference);
			// The settings and uninstall buttons are optional in the layout, so both are
			// null-checked.
			if(mSettingsBt != null){
				mSettingsBt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gPluginManager.onSettings(mInfo);
					}
				});
			}
			
			Button uninstallBt = (Button) view.findViewById(R.id.uninstall);
			if (uninstallBt != null) {
				uninstallBt.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// After the user confirms, UNINSTALL_PLUGIN carries mInfo to the handler,
						// which unloads the plugin and opens the system uninstall screen.
						AlertDialog alertDialog = new AlertDialog.Builder(
								mContext).setIcon(R.drawable.logo)
								.setTitle(R.string.title_plugin_uninstall)
								.setMessage(R.string.sum_plugin_uninstall)
								.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												Message msg = new Message();
												msg.what = UNINSTALL_PLUGIN;
												msg.obj = mInfo;
												mHandler.sendMessage(msg);
											}
										})
								.setNegativeButton(
										R.string.cancel,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).create();
						alertDialog.show();
					}
				});
			}
			
			// Unlike the other buttons, this one is used without a null check, so plugin_item must
			// contain it.
			mStartBt = (Button) view.findViewById(R.id.enable);
			mStartBt.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Captured so the dialog listeners relabel the button that was clicked.
					final Button bt = (Button) v;
					DialogInterface.OnClickListener onStartlistener =new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							gPluginManager.enablePlugin(mInfo);
							// The name joins the enabled set, which onPause saves.
							mEnablePluginPackageNameList.add(mInfo.pluginPackageName);
							
							bt.setText(mContext
									.getString(R.string.btn_plugin_disable));
							dumpEnablePluginList();
						}
					};
					DialogInterface.OnClickListener onStoplistener =new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							gPluginManager.disablePlugin(mInfo);
							mEnablePluginPackageNameList.remove(mInfo.pluginPackageName);
							
							bt.setText(mContext
									.getString(R.string.btn_plugin_enable));
							dumpEnablePluginList();
						}
					};
					
					// Checked before the dialog is built, so the warning text reflects the state
					// at click time.
					boolean hasSameTypeStarted = gPluginManager.checkIfSameTypePluginStarted(mInfo);
					
					// The current label picks the action: the enable label opens the start dialog,
					// the disable label opens the stop dialog, and any other label does nothing.
					if (bt.getText().equals(
							mContext.getString(R.string.btn_plugin_enable))) {
						LOGD(" plugin settins enable plugin : "+mInfo.pluginPackageName);
						
						AlertDialog.Builder builder =new AlertDialog.Builder(
								mContext).setIcon(R.drawable.logo)
								.setTitle(R.string.title_plugin_start)
								.setMessage(
										R.string.sum_plugin_start)
								.setPositiveButton(R.string.ok, onStartlistener)
								.setNegativeButton(
										R.string.cancel, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog,
													int whichButton) {
											}
										});
						if(hasSameTypeStarted){
							 // When a plugin of the same type is already running, this warning
							 // replaces the normal start message.
							 builder.setMessage(getString(R.string.msg_plugin_start_alert));
						}
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						
					} else if (bt.getText().equals(
							mContext.getString(R.string.btn_plugin_disable))) {
						LOGD(" plugin settins disable plugin : "+mInfo.pluginPackageName);
						
						AlertDialog alertDialog = new AlertDialog.Builder(
								mContext).setIcon(R.drawable.logo)
								.setTitle(R.string.title_plugin_stop)
								.setMessage(
										R.string.sum_plugin_stop)
								.setPositiveButton(R.string.ok, onStoplistener)
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
						alertDialog.show();
					}
				}
			});
			
			// A row whose package is in the saved set enables the plugin if it is not running and
			// shows the disable label. Other rows keep the layout's default label.
			if(mEnablePluginPackageNameList.contains(mInfo.pluginPackageName)){
				mStartBt.setText(mContext.getString(R.string.btn_plugin_disable));
				if (!gPluginManager.isPluginEnabled(mInfo)) gPluginManager.enablePlugin(mInfo);
			}
		}
		
	}

}
