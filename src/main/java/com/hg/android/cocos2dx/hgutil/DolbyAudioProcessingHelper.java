/*
 * Manages one static DolbyAudioProcessing session. initialize creates it once, keeps the requested
 * enabled flag and profile, and registers a lifecycle listener that suspends the session on pause
 * and restarts it on resume. setEnabled and setProfile always store the new value but pass it to
 * the service only while the client-connected flag is set. The connection listener sets that flag
 * and replays the stored profile and enabled state. dispose releases the session and unregisters
 * the listener.
 */
package com.hg.android.cocos2dx.hgutil;

import android.util.Log;

import com.dolby.dap.DolbyAudioProcessing;
import com.dolby.dap.OnDolbyAudioProcessingEventListener;
import com.hg.android.cocos2dx.Application;

public class DolbyAudioProcessingHelper {
	/**
	 * Null means unavailable; every public method checks this before touching the service.
	 */
	private static DolbyAudioProcessing sDolbyAudioProcessing = null;
	private static boolean sIsEnabled = false;
	private static DolbyAudioProcessing.PROFILE sSelectedProfile = null;
	/**
	 * Set and cleared only by the event listener and dispose; gates every direct service call in
	 * the setters.
	 */
	private static boolean sClientConnected = false;

	private static IActivityLifecycleListener sLifecycleListener = new IActivityLifecycleListener() {
		
		@Override
		public void onStop() {
			// ignored
			
		}
		
		@Override
		public void onStart() {
			// ignored	
		}
		
		@Override
		public void onResume() {
	        if (sDolbyAudioProcessing != null) {
	        	sDolbyAudioProcessing.restartSession();
	        }		
		}
		
		@Override
		public void onRestart() {
			// ignored			
		}
		
		@Override
		public void onPause() {
	        if (sDolbyAudioProcessing != null) {
	        	sDolbyAudioProcessing.suspendSession();
	        }			
		}
		
		@Override
		public void onDestroy() {
			// ignored
		}
		
		@Override
		public void onCreate() {
			// ignored
		}
	};

	/**
	 * Once a session exists, further calls change nothing and return true. Any Error thrown during
	 * setup is caught and the call returns false.
	 */
	public static boolean initialize(int profile, boolean enabled) {
		if (sDolbyAudioProcessing == null) {
			try {
				sIsEnabled = enabled;
				sSelectedProfile = mapDolbyProfile(profile);
				sDolbyAudioProcessing = DolbyAudioProcessing.getDolbyAudioProcessing(
						Application.getInstance(), 
						mapDolbyProfile(profile), 
						new DolbyAudioEventListener());
				// Reached only if the session was created, so a failed setup never leaves a
				// registered listener.
				PluginRegistry.registerActivityLifecycleListener(sLifecycleListener);
			}
			catch(Error e) {
				Log.e("cocos2dx", "Exception initializing DolbyDigital Plugin: " + e.getMessage());
				sDolbyAudioProcessing = null;
			}
		}
		
		return sDolbyAudioProcessing != null; 
	}
	
	public static void dispose() {
		if (sDolbyAudioProcessing != null) {
			sDolbyAudioProcessing.release();
			sDolbyAudioProcessing = null;
			sClientConnected = false;
			
			PluginRegistry.unregisterActivityLifecycleListener(sLifecycleListener);
		}
	}

	public static boolean isAvailable() {
		return sDolbyAudioProcessing != null;
	}

	public static boolean isEnabled() {
		return sDolbyAudioProcessing != null ? sIsEnabled : false;
	}

	public static void setEnabled(boolean enabled) {
		if (sDolbyAudioProcessing != null) {
			sIsEnabled = enabled;
			
			// Before connection the value is only stored; onDolbyAudioProcessingClientConnected
			// applies it later.
			if (sClientConnected) {
				try {
					sDolbyAudioProcessing.setEnabled(sIsEnabled);
				}
				catch (RuntimeException e) {
					Log.e("DolbyAudioProcessingHelper", "DolbyAudioProcessing.setEnabled() not supported on this Device!");
					// After this, isAvailable returns false and the setters have no effect.
					dispose();
				}
			}
		}
	}

	public static int getProfile() {
		// Reports 2 (game) when no session exists.
		return sDolbyAudioProcessing != null ? mapNativeProfile(sSelectedProfile) : 2;
	}

	public static void setProfile(int profile) {
		if (sDolbyAudioProcessing != null) {
			sSelectedProfile = mapDolbyProfile(profile);
			
			if (sClientConnected) {
				sDolbyAudioProcessing.setProfile(sSelectedProfile);
			}
		}
	}
	
	// native profile values: 0 = movie, 1 = music, 2 = game, 3 = voice
	private static int mapNativeProfile(DolbyAudioProcessing.PROFILE profile) {
		// Maps MUSIC to 1 and sends GAME, or any other constant, to 2 through the default case.
		int nativeProfile = 2;
		
		switch (profile) {
		case MOVIE:
			nativeProfile = 0;
			break;
		case MUSIC:
			nativeProfile = 1;
			break;
		case VOICE:
			nativeProfile = 3;
			break;
		default:
			nativeProfile = 2;
			break;
		}
		
		return nativeProfile;
	}
	
	private static DolbyAudioProcessing.PROFILE mapDolbyProfile(int profile) {
		DolbyAudioProcessing.PROFILE mappedProfile = DolbyAudioProcessing.PROFILE.GAME;
		
		// Any value outside 0, 1 and 3, such as 2, 5 or -1, stays GAME.
		if (profile == 0) {
			mappedProfile = DolbyAudioProcessing.PROFILE.MOVIE;
		}
		else if (profile == 1) {
			mappedProfile = DolbyAudioProcessing.PROFILE.MUSIC;
		}
		else if (profile == 3) {
			mappedProfile = DolbyAudioProcessing.PROFILE.VOICE;
		}
		
		return mappedProfile;
	}
	
	/**
	 * Listener for the connection to the Dolby Audio Processing service.
	 */
	private static class DolbyAudioEventListener implements OnDolbyAudioProcessingEventListener {
		@Override
		public void onDolbyAudioProcessingClientConnected() {
			// Set first, because setEnabled below pushes the state only while this flag is true.
			sClientConnected = true;
			
	        if (sDolbyAudioProcessing != null) {
        		// re-select the current profile if the service is already enabled
        		if (sDolbyAudioProcessing.isEnabled()) {
        			sDolbyAudioProcessing.setProfile(sSelectedProfile);
                }
        		
        		// then update enable state
        		setEnabled(sIsEnabled);
        	}			
		}

		@Override
		public void onDolbyAudioProcessingClientDisconnected() {
			// From here on, setEnabled and setProfile only store values until the next connection.
			sClientConnected = false;			
		}

		@Override
		public void onDolbyAudioProcessingEnabled(boolean enabled) {
			// ignored
		}

		@Override
		public void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile) {
			// ignored
		}
	}
}
