package com.hg.android.cocos2dx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.hgutil.CCDevicePlatform;
import com.hg.android.cocos2dx.hgutil.DolbyAudioProcessingHelper;
import com.hg.android.cocos2dx.hgutil.Utility;
import com.hg.android.cocos2dx.nativegame.NativeGame;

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
	public void start() {
		NativeGame.setListener(call -> System.out.println("native <- " + call));
		Application activity = Robolectric.buildActivity(Application.class).setup().get();
		System.out.println("started " + activity.getLocalClassName() + " " + CCDevicePlatform.getVersionNumber()
				+ " on " + CCDevicePlatform.getVendorName() + " " + CCDevicePlatform.getDeviceName()
				+ ", SDK " + CCDevicePlatform.getSDKVersion() + ", locale " + CCDevicePlatform.getCurrentLocale());
		System.out.println("install id " + Utility.getUuid() + ", vibration " + CCDevicePlatform.isVibraSupported());

		DolbyAudioProcessingHelper.initialize(1, true);
		shadowOf(Looper.getMainLooper()).idle(); // the audio service connects
		System.out.println("audio processing enabled " + DolbyAudioProcessingHelper.isEnabled() + ", profile " + DolbyAudioProcessingHelper.getProfile());
	}
}
