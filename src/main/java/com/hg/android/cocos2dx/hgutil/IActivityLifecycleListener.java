/*
 * PluginRegistry calls these from the activity's matching callbacks, in registration order.
 */
package com.hg.android.cocos2dx.hgutil;

public interface IActivityLifecycleListener {
	public void onCreate();
	public void onStart();
	public void onRestart();
	public void onResume();
	public void onPause();
	public void onStop();
	public void onDestroy();
}
