/*
 * Checks the Application activity that AppTestBase starts, and PluginRegistry, which passes
 * activity events on to plug-ins. Activity results are routed by request code: each registration
 * returns a new code, and only the listener under that code hears a result. Lifecycle events go to
 * every registered listener in registration order. The back key goes to back-key listeners in
 * order until one returns true, and if none does the activity finishes. Registrations outlast the
 * activity, so listeners still registered also hear a second activity's onCreate.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, and the activity's hand-over to the plug-ins through PluginRegistry. */
public class StartTest extends AppTestBase {

	@Test
	public void activityStartsWithTheGlViewInItsLayout() {
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layout);
		// The GL view is the first child of R.id.layout, and the activity is what both
		// Application.getInstance and Cocos2dxActivity.getContext return.
		assertSame(activity.getGLView(), layout.getChildAt(0));
		assertSame(activity, Application.getInstance());
		assertSame(activity, Cocos2dxActivity.getContext());
	}

	@Test
	public void resultReachesOnlyTheListenerOfItsRequestCode() {
		final List<String> heard = new ArrayList<String>();
		IActivityResultListener first = (requestCode, resultCode, data) -> heard.add("first " + requestCode + " " + resultCode);
		IActivityResultListener second = (requestCode, resultCode, data) -> heard.add("second " + requestCode + " " + resultCode);
		int firstCode = PluginRegistry.registerActivityResultListener(first);
		// Registering the same listener twice gives two distinct codes.
		int secondCode = PluginRegistry.registerActivityResultListener(first);
		int otherCode = PluginRegistry.registerActivityResultListener(second);
		assertTrue(firstCode != secondCode && secondCode != otherCode);

		Intent screen = new Intent("pick");
		activity.startActivityForResult(screen, secondCode);
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent());
		// Only the listener under secondCode hears, once, with that code.
		assertEquals(List.of("first " + secondCode + " " + Activity.RESULT_OK), heard);

		// Once unregistered, a result for its code reaches no listener, so heard stays at one
		// entry.
		PluginRegistry.unregisterActivityResultListener(otherCode);
		activity.startActivityForResult(screen, otherCode);
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertEquals(1, heard.size());
	}

	@Test
	public void lifecycleReachesEveryListener() {
		final List<String> heard = new ArrayList<String>();
		PluginRegistry.registerActivityLifecycleListener(new Recorder("a", heard));
		PluginRegistry.registerActivityLifecycleListener(new Recorder("b", heard));
		// Each event reaches a then b; restart is followed by start and resume.
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(List.of("a onPause", "b onPause", "a onStop", "b onStop", "a onRestart", "b onRestart",
				"a onStart", "b onStart", "a onResume", "b onResume", "a onPause", "b onPause",
				"a onStop", "b onStop", "a onDestroy", "b onDestroy"), heard);

		heard.clear();
		// c is registered and removed before the new activity, so only a and b, still registered,
		// hear its onCreate.
		Recorder late = new Recorder("c", heard);
		PluginRegistry.registerActivityLifecycleListener(late);
		PluginRegistry.unregisterActivityLifecycleListener(late);
		controller = Robolectric.buildActivity(Application.class).create();
		assertEquals(List.of("a onCreate", "b onCreate"), heard);
	}

	@Test
	public void backKeyGoesToTheListenersAndFinishesWhenNoneConsumesIt() {
		final List<String> heard = new ArrayList<String>();
		// add returns true, so && false records the call and then returns false, leaving the key
		// unconsumed; consuming returns add's true.
		IBackkeyListener passing = () -> heard.add("passing") && false;
		IBackkeyListener consuming = () -> heard.add("consuming");
		PluginRegistry.registerBackkeyListener(passing);
		PluginRegistry.registerBackkeyListener(consuming);
		activity.onBackPressed();
		assertEquals(List.of("passing", "consuming"), heard);
		// consuming returns true, so the activity stays open.
		assertFalse(activity.isFinishing());

		PluginRegistry.unregisterBackkeyListener(consuming);
		activity.onBackPressed();
		// Only passing is left and it returns false, so the activity finishes.
		assertTrue(activity.isFinishing());
	}

	/**
	 * Writes its name and the event into a list shared by all recorders, so the order across
	 * listeners shows.
	 */
	private static class Recorder implements IActivityLifecycleListener {
		private final String mName;
		private final List<String> mHeard;

		Recorder(String name, List<String> heard) {
			mName = name;
			mHeard = heard;
		}

		public void onCreate() { mHeard.add(mName + " onCreate"); }
		public void onStart() { mHeard.add(mName + " onStart"); }
		public void onRestart() { mHeard.add(mName + " onRestart"); }
		public void onResume() { mHeard.add(mName + " onResume"); }
		public void onPause() { mHeard.add(mName + " onPause"); }
		public void onStop() { mHeard.add(mName + " onStop"); }
		public void onDestroy() { mHeard.add(mName + " onDestroy"); }
	}
}
