package com.dolby.dap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Dolby audio processing library (the device's service, see README): holds the
 * enabled state and profile it is given and whether its session is suspended. It connects after
 * creation and reports each change to its listener, both on the main looper, as the service does;
 * after release it reports nothing more.
 */
public class DolbyAudioProcessing {
	public enum PROFILE { MOVIE, MUSIC, GAME, VOICE }

	private static DolbyAudioProcessing sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final OnDolbyAudioProcessingEventListener mListener;
	// the device's audio processing is on until an app turns it off
	private boolean mEnabled = true;
	private PROFILE mProfile;
	private boolean mSuspended;
	private boolean mReleased;

	public static DolbyAudioProcessing getDolbyAudioProcessing(Context context, PROFILE profile, OnDolbyAudioProcessingEventListener listener) {
		final DolbyAudioProcessing instance = new DolbyAudioProcessing(profile, listener);
		instance.report(new Runnable() {
			@Override
			public void run() {
				instance.mListener.onDolbyAudioProcessingClientConnected();
			}
		});
		sInstance = instance;
		return instance;
	}

	/** The instance created last (test-facing). */
	public static DolbyAudioProcessing getInstance() {
		return sInstance;
	}

	private DolbyAudioProcessing(PROFILE profile, OnDolbyAudioProcessingEventListener listener) {
		mProfile = profile;
		mListener = listener;
	}

	public void restartSession() {
		mSuspended = false;
	}

	public void suspendSession() {
		mSuspended = true;
	}

	public void release() {
		mReleased = true;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(final boolean enabled) {
		mEnabled = enabled;
		report(new Runnable() {
			@Override
			public void run() {
				mListener.onDolbyAudioProcessingEnabled(enabled);
			}
		});
	}

	public void setProfile(final PROFILE profile) {
		mProfile = profile;
		report(new Runnable() {
			@Override
			public void run() {
				mListener.onDolbyAudioProcessingProfileSelected(profile);
			}
		});
	}

	/** The selected profile (test-facing). */
	public PROFILE getProfile() {
		return mProfile;
	}

	/** Whether the session is suspended (test-facing). */
	public boolean isSessionSuspended() {
		return mSuspended;
	}

	private void report(final Runnable event) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mReleased) {
					event.run();
				}
			}
		});
	}
}
