/*
 * Keeps one expansion-file backend per module id in a static map: init instantiates a class by
 * name and registers it, check and dispose look it up by id, and an unknown id is quietly ignored.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Static registry of expansion-file backends keyed by module id. Calls from native code are
 * routed to the registered backend; the fire method passes backend events to native code.
 */
public class ApkExpansionFiles {
	public static boolean enableLogs = false;

	private static HashMap<String, ApkExpansionBackend> backends = new HashMap<>();

	/**
	 * @param moduleType Fully qualified class name of the backend; a new instance is created via reflection.
	 * @param moduleId Identifier the backend is registered under.
	 * @param backendData Configuration properties passed to the backend.
	 */
	public static void init(String moduleType, String moduleId, HashMap<String, String> backendData) {
		// The flag is static, so the module initialised last decides logging for every module.
		enableLogs = Utility.getBooleanProperty("apkexpansionfiles.debug.logs", backendData, true, false);

		ApkExpansionBackend backend = createBackend(moduleType);
		if (backend != null) {
			// Registered before its init runs, so a lookup by this module id already finds it
			// during init.
			backends.put(moduleId, backend);
			backend.init(moduleId, backendData);
		}
	}

	public static void dispose(String moduleId) {
		ApkExpansionBackend backend = backends.remove(moduleId);
		if (backend != null) {
			backend.dispose();
		}
	}

	public static void checkForExpansionFiles(String moduleId) {
		ApkExpansionBackend backend = backends.get(moduleId);
		if (backend != null) {
			backend.checkForExpansionFiles();
		}
	}

	public static void fireOnExpansionFileAvailable(String moduleId, String path) {
		jniFireOnExpansionFileAvailable(moduleId, path);
	}

	/**
	 * Returns null after printing the stack trace when the class is missing, is abstract, lacks an
	 * accessible no-argument constructor or does not implement ApkExpansionBackend; init then
	 * registers nothing.
	 */
	@SuppressWarnings("unchecked")
	private static ApkExpansionBackend createBackend(String className) {
		ApkExpansionBackend backend = null;
		try {
			Class<? extends ApkExpansionBackend> clazz = (Class<? extends ApkExpansionBackend>) Class.forName(className);
			backend = clazz.newInstance();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
		return backend;
	}

	private static native void jniFireOnExpansionFileAvailable(String moduleId, String path);
}
