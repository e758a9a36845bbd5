package com.hg.android.cocos2dx.nativegame;

import com.hg.android.cocos2dx.hgutil.NativeMessageHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native game stand-in: records NativeMessageHandler's native call under "manager/event", with
 * the arguments (manager, event, module, strings, data).
 */
@Implements(NativeMessageHandler.class)
public class ShadowNativeMessageHandler {

	@Implementation
	protected static void jniFireNativeCallback(String managerName, String eventName, String moduleIdentifier, String[] strings, byte[] data) {
		// Strings and data land at elements 3 and 4, where Call.strings and Call.data read them.
		NativeGame.record(managerName + "/" + eventName, managerName, eventName, moduleIdentifier, strings, data);
	}
}
