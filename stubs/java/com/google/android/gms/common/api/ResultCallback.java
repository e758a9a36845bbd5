package com.google.android.gms.common.api;

/** Stand-in for Google Play services (in memory, see README): receives a call's result. */
public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
