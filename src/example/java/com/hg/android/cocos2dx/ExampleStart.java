/*
 * Starts the game activity under Robolectric, then drives cloud storage, turn-based multiplayer,
 * expansion files and audio processing in turn, printing every call that reaches native code. The
 * Google Play modules answer through the main looper, so each asynchronous step is followed by an
 * idle of that looper before the next step relies on its result. The module ids chosen at init
 * must be repeated in every later call for that module.
 */
package com.hg.android.cocos2dx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.games.GameHelper;
import com.hg.android.cocos2dx.hgutil.ApkExpansionFiles;
import com.hg.android.cocos2dx.hgutil.CCDevicePlatform;
import com.hg.android.cocos2dx.hgutil.CloudStorageManager;
import com.hg.android.cocos2dx.hgutil.DolbyAudioProcessingHelper;
import com.hg.android.cocos2dx.hgutil.MultiplayerManager;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.hg.android.cocos2dx.nativegame.NativeGame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example start: launches the game's activity under Robolectric and plays the native game's
 * part for a moment, printing what it gets back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

	@Test
	public void start() throws Exception {
		// Prints each call bound for native code with a "native <- " prefix, so the output shows
		// what every step below produced.
		NativeGame.setListener(call -> System.out.println("native <- " + call));
		// setup() runs create, start and resume, so the activity and its layout exist before any
		// module is initialised.
		Application activity = Robolectric.buildActivity(Application.class).setup().get();
		System.out.println("started " + activity.getLocalClassName() + " " + CCDevicePlatform.getVersionNumber()
				+ " on " + CCDevicePlatform.getVendorName() + " " + CCDevicePlatform.getDeviceName()
				+ ", SDK " + CCDevicePlatform.getSDKVersion() + ", locale " + CCDevicePlatform.getCurrentLocale());
		System.out.println("install id " + Utility.getUuid() + ", vibration " + CCDevicePlatform.isVibraSupported());

		GameHelper.setUserAccount("ann"); // the account the user picks at sign-in
		CloudStorageManager.init("com.hg.android.cocos2dx.hgutil.CloudStorageBackendGooglePlay", "cloud", new HashMap<String, String>());
		// Logging in needs an account already chosen, hence the line above; without one the login
		// is reported as failed.
		CloudStorageManager.login("cloud");
		CloudStorageManager.writeCloudData("cloud", 0, "level 3".getBytes());
		shadowOf(Looper.getMainLooper()).idle();
		// The idle above lets the write's result arrive first, so this fetch reads back the bytes
		// just written.
		CloudStorageManager.fetchCloudData("cloud", 0);
		shadowOf(Looper.getMainLooper()).idle();

		MultiplayerManager.init("com.hg.android.cocos2dx.hgutil.MultiplayerBackendGooglePlay", "multiplayer", new HashMap<String, String>());
		MultiplayerManager.login("multiplayer");
		MultiplayerManager.startTurnBasedGame("multiplayer", false, 1, 1, 0, 0);
		// Starting the game opens a player picker for result; this takes that started intent so it
		// can be answered.
		Intent selectPlayers = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(selectPlayers, Activity.RESULT_OK, // the user picks "bob"
				new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("bob"))));
		shadowOf(Looper.getMainLooper()).idle();

		HashMap<String, String> apk = new HashMap<String, String>();
		// Keys carry the module id "obb": the check expects main.<version>.<package>.obb of the
		// given size, so the 4-byte file written below under version 1 is the one it reports.
		apk.put("obb.apkexpansionfiles.obb.version", "1");
		apk.put("obb.apkexpansionfiles.obb.filesize", "4");
		String pkg = activity.getPackageName();
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
		obb.getParentFile().mkdirs();
		Files.write(obb.toPath(), new byte[4]);
		ApkExpansionFiles.init("com.hg.android.cocos2dx.hgutil.ApkExpansionFilesBackendGooglePlay", "obb", apk);
		ApkExpansionFiles.checkForExpansionFiles("obb");

		DolbyAudioProcessingHelper.initialize(1, true);
		shadowOf(Looper.getMainLooper()).idle(); // the audio service connects
		System.out.println("audio processing enabled " + DolbyAudioProcessingHelper.isEnabled() + ", profile " + DolbyAudioProcessingHelper.getProfile());
	}
}
