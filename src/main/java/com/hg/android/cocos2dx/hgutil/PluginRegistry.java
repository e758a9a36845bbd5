/*
 * Holds three static registries: result listeners keyed by a request code the registry assigns,
 * and lifecycle and back-key listeners kept in registration order. The activity calls the dispatch
 * methods; a plug-in registers for results, uses the returned code when it starts an activity for
 * result, and gets that result back when the activity forwards it.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands the activity's results, lifecycle and back key to the plug-ins that registered for them.
 * Every result listener registration gets a request code of its own, and a result reaches only the
 * listener registered under its code.
 */
public class PluginRegistry {
	/**
	 * Only grows, from 1, so a code is never handed out twice even after unregistering; 0 and any
	 * unissued code reach nobody. Being an int rather than a collection, it also survives
	 * AppTestBase's reset.
	 */
	private static int sNextRequestCode = 1;
	private static HashMap<Integer, IActivityResultListener> sResultListeners = new HashMap<Integer, IActivityResultListener>();
	private static ArrayList<IActivityLifecycleListener> sLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
	private static ArrayList<IBackkeyListener> sBackkeyListeners = new ArrayList<IBackkeyListener>();

	/**
	 * Registering the same listener twice yields two codes, and it answers to both.
	 */
	public static int registerActivityResultListener(IActivityResultListener listener) {
		int requestCode = sNextRequestCode++;
		sResultListeners.put(requestCode, listener);
		return requestCode;
	}

	public static void unregisterActivityResultListener(int requestCode) {
		sResultListeners.remove(requestCode);
	}

	public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		if (!sLifecycleListeners.contains(listener)) {
			sLifecycleListeners.add(listener);
		}
	}

	public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
		sLifecycleListeners.remove(listener);
	}

	public static void registerBackkeyListener(IBackkeyListener listener) {
		if (!sBackkeyListeners.contains(listener)) {
			sBackkeyListeners.add(listener);
		}
	}

	public static void unregisterBackkeyListener(IBackkeyListener listener) {
		sBackkeyListeners.remove(listener);
	}

	// dispatch, called by the activity

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener stays registered after receiving a result, so it must unregister its code
		// itself when done.
		IActivityResultListener listener = sResultListeners.get(requestCode);
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Returns true when a listener consumed the key. */
	public static boolean onBackPressed() {
		// With no listener, or none returning true, the result is false and the activity handles
		// the key itself.
		for (IBackkeyListener listener : new ArrayList<IBackkeyListener>(sBackkeyListeners)) {
			if (listener.onBackPressed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Listeners run in registration order; one registered during this dispatch is not called until
	 * the next event, because the copy was taken before the loop.
	 */
	public static void onCreate() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onCreate();
		}
	}

	public static void onStart() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onStart();
		}
	}

	public static void onRestart() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onRestart();
		}
	}

	public static void onResume() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onResume();
		}
	}

	public static void onPause() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onPause();
		}
	}

	public static void onStop() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onStop();
		}
	}

	public static void onDestroy() {
		for (IActivityLifecycleListener listener : lifecycleListeners()) {
			listener.onDestroy();
		}
	}

	// a copy, so that a listener may unregister while it is called
	private static ArrayList<IActivityLifecycleListener> lifecycleListeners() {
		return new ArrayList<IActivityLifecycleListener>(sLifecycleListeners);
	}
}
