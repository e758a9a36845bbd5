/*
 * Receives only results whose request code PluginRegistry issued at registration.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

public interface IActivityResultListener {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
