/*
 * Before each test, empties every static map and collection of the plug-in managers and the
 * registry, drops the shared Google Play helper, clears sign-in state and recorded native calls,
 * and only then builds a resumed activity.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.nativegame.NativeGame;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game's activity for each test, with the static registries of the previous test
 * emptied and no native calls recorded yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<Application> controller;
	protected Application activity;

	@Before
	public void startApplication() throws Exception {
		for (Class<?> owner : new Class<?>[] { PluginRegistry.class, CloudStorageManager.class, MultiplayerManager.class, ApkExpansionFiles.class }) {
			for (Field field : owner.getDeclaredFields()) {
				// Only maps and collections are emptied; other static fields, such as flags and
				// PluginRegistry's request counter, keep their values from the previous test.
				if (!Modifier.isStatic(field.getModifiers())) continue;
				field.setAccessible(true);
				Object value = field.get(null);
				if (value instanceof Map) ((Map<?, ?>) value).clear();
				if (value instanceof Collection) ((Collection<?>) value).clear();
			}
		}
		Field wrapper = GooglePlayServicesWrapper.class.getDeclaredField("sInstance");
		wrapper.setAccessible(true);
		// A null singleton makes the next attachClient build a fresh GameHelper.
		wrapper.set(null, null);
		// No account means a login fails until a test picks one.
		GameHelper.setUserAccount(null);
		GameHelper.setConnectionHint(null, false, null);
		NativeGame.clear();

		// Built after the reset, so listeners of the previous test's activity receive none of this
		// activity's events.
		controller = Robolectric.buildActivity(Application.class).setup();
		activity = controller.get();
	}

	/** Runs what was posted to the main looper, such as the results of the game services. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
