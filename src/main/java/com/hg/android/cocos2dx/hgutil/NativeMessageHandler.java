/*
 * Both overloads end in one native method; the string-only form passes null as the payload, which
 * native code receives as no data.
 */
package com.hg.android.cocos2dx.hgutil;

/**
 * Hands a manager's event to the native side: the manager's name, the event's name, the module,
 * the event's strings and, where it has one, its byte payload.
 */
public class NativeMessageHandler {

	public static void fireNativeCallback(String managerName, String eventName, String moduleIdentifier, String[] strings) {
		jniFireNativeCallback(managerName, eventName, moduleIdentifier, strings, null);
	}

	/**
	 * Events with bytes, such as cover images, use this form.
	 */
	public static void fireNativeCallback(String managerName, String eventName, String moduleIdentifier, String[] strings, byte[] data) {
		jniFireNativeCallback(managerName, eventName, moduleIdentifier, strings, data);
	}

	private static native void jniFireNativeCallback(String managerName, String eventName, String moduleIdentifier, String[] strings, byte[] data);
}
