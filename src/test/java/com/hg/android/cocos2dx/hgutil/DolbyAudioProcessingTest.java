/*
 * Drives DolbyAudioProcessingHelper and compares its own view, isEnabled and getProfile, with the
 * DolbyAudioProcessing instance that getInstance returns. The helper keeps the wanted enabled flag
 * and profile itself; they reach the device only once the connection begun by initialize is
 * completed by idle(), after which each setter goes straight through. dispose runs before and
 * after every test. After dispose, setters are ignored and reads give disabled and profile 2 until
 * initialize is called again, which produces a new device instance.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.dolby.dap.DolbyAudioProcessing;
import com.dolby.dap.DolbyAudioProcessing.PROFILE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DolbyAudioProcessingTest extends AppTestBase {

	/**
	 * Runs on both sides of each test, so helper state left by any test, even one that fails
	 * midway, cannot reach the next.
	 */
	@Before
	@After
	public void disposeHelper() {
		DolbyAudioProcessingHelper.dispose();
	}

	/**
	 * Looked up on every call rather than kept, because a second initialize yields a different
	 * instance.
	 */
	private static DolbyAudioProcessing device() {
		return DolbyAudioProcessing.getInstance();
	}

	@Test
	public void audioProcessingStartsWithTheGamesProfile() {
		assertTrue(DolbyAudioProcessingHelper.initialize(1, true));
		idle();
		assertTrue(DolbyAudioProcessingHelper.isEnabled());
		// Game profile 1 maps to PROFILE.MUSIC.
		assertEquals(1, DolbyAudioProcessingHelper.getProfile());
		assertTrue(device().isEnabled());
		assertEquals(PROFILE.MUSIC, device().getProfile());
	}

	@Test
	public void changesAreStoredUntilTheConnectionThenReachTheDevice() {
		DolbyAudioProcessingHelper.initialize(0, true);
		DolbyAudioProcessingHelper.setEnabled(false);
		DolbyAudioProcessingHelper.setProfile(3);
		assertFalse(DolbyAudioProcessingHelper.isEnabled());
		assertEquals(3, DolbyAudioProcessingHelper.getProfile());
		// Before idle the device keeps its own starting state, enabled and MOVIE; the helper's
		// stored false and 3 are applied on connection, giving disabled and VOICE.
		assertTrue(device().isEnabled());
		assertEquals(PROFILE.MOVIE, device().getProfile());

		idle();
		assertFalse(device().isEnabled());
		assertEquals(PROFILE.VOICE, device().getProfile());
		DolbyAudioProcessingHelper.setEnabled(true);
		DolbyAudioProcessingHelper.setProfile(1);
		assertTrue(device().isEnabled());
		assertEquals(PROFILE.MUSIC, device().getProfile());
	}

	@Test
	public void profilesMapBothWaysAndAnyOtherValueIsTheGameProfile() {
		DolbyAudioProcessingHelper.initialize(0, true);
		idle();
		// 0 to 3 map to MOVIE, MUSIC, GAME and VOICE; 4 and -1 are out of range, so the helper
		// reports 2 and the device gets GAME.
		int[] values = { 0, 1, 2, 3, 4, -1 };
		int[] mapped = { 0, 1, 2, 3, 2, 2 };
		PROFILE[] profiles = { PROFILE.MOVIE, PROFILE.MUSIC, PROFILE.GAME, PROFILE.VOICE, PROFILE.GAME, PROFILE.GAME };
		for (int i = 0; i < values.length; i++) {
			DolbyAudioProcessingHelper.setProfile(values[i]);
			assertEquals(mapped[i], DolbyAudioProcessingHelper.getProfile());
			assertEquals(profiles[i], device().getProfile());
		}
	}

	@Test
	public void pausingAndResumingTheActivitySuspendsAndRestartsTheSession() {
		DolbyAudioProcessingHelper.initialize(2, true);
		idle();
		// No helper call is made here: the helper follows the activity's pause and resume itself.
		controller.pause();
		assertTrue(device().isSessionSuspended());
		controller.resume();
		assertFalse(device().isSessionSuspended());
	}

	@Test
	public void afterDisposeNothingChangesUntilASecondInitializeWorksAgain() {
		// Before any initialize the setters do nothing and the reads give false and 2.
		DolbyAudioProcessingHelper.setEnabled(true);
		DolbyAudioProcessingHelper.setProfile(3);
		assertFalse(DolbyAudioProcessingHelper.isAvailable());
		assertFalse(DolbyAudioProcessingHelper.isEnabled());
		assertEquals(2, DolbyAudioProcessingHelper.getProfile());

		DolbyAudioProcessingHelper.initialize(1, true);
		idle();
		DolbyAudioProcessing first = device();
		DolbyAudioProcessingHelper.dispose();
		DolbyAudioProcessingHelper.setEnabled(false);
		DolbyAudioProcessingHelper.setProfile(0);
		// After dispose neither the setters nor the pause reach the old instance, which stays
		// enabled, on MUSIC and not suspended.
		controller.pause();
		assertFalse(DolbyAudioProcessingHelper.isAvailable());
		assertFalse(DolbyAudioProcessingHelper.isEnabled());
		assertEquals(2, DolbyAudioProcessingHelper.getProfile());
		assertTrue(first.isEnabled());
		assertEquals(PROFILE.MUSIC, first.getProfile());
		assertFalse(first.isSessionSuspended());

		assertTrue(DolbyAudioProcessingHelper.initialize(3, true));
		// Again a setter made before the connection is only stored; the new instance stays enabled
		// until idle.
		assertNotSame(first, device());
		DolbyAudioProcessingHelper.setEnabled(false);
		assertTrue(device().isEnabled());
		idle();
		assertFalse(device().isEnabled());
		assertEquals(PROFILE.VOICE, device().getProfile());
	}
}
