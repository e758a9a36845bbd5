package com.google.android.gms.common.api;

/** Stand-in for Google Play services (in memory, see README): a call's status code. */
public class Status {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
