/*
 * Asked in registration order; the first true stops the rest.
 */
package com.hg.android.cocos2dx.hgutil;

public interface IBackkeyListener {
	/** Returns true when the key was consumed. */
	public boolean onBackPressed();
}
