package com.google.android.vending.licensing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play licence server and the library's licence check (see README): it
 * refuses every request, on the main looper as the server's answer arrives. It keeps the public
 * key each request was sent with.
 */
public class LicenseChecker {
	/** Reason of a refusal: the user holds no licence for the app. */
	public static final int NOT_LICENSED = 0x0231;

	private static final List<String> sRequests = new ArrayList<String>();

	public interface Callback {
		void dontAllow(int reason);
	}

	private final String mPublicKey;

	/**
	 * The library's checker also takes a context and a policy and answers through a three-method
	 * callback.
	 */
	public LicenseChecker(String publicKey) {
		mPublicKey = publicKey;
	}

	public void checkAccess(final Callback callback) {
		sRequests.add(mPublicKey);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	/** The public keys of the requests so far, oldest first (a test may clear it). */
	public static List<String> requests() {
		return sRequests;
	}
}
