package com.hg.android.cocos2dx.nativegame;

import com.hg.android.cocos2dx.hgutil.ApkExpansionFiles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native game stand-in: records ApkExpansionFiles' native call. */
@Implements(ApkExpansionFiles.class)
public class ShadowApkExpansionFiles {

	/**
	 * Robolectric runs this instead of ApkExpansionFiles' own method.
	 */
	@Implementation
	protected static void jniFireOnExpansionFileAvailable(String moduleId, String path) {
		NativeGame.record("jniFireOnExpansionFileAvailable", moduleId, path);
	}
}
