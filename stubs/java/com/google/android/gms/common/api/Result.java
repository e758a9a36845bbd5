package com.google.android.gms.common.api;

/** Stand-in for Google Play services (in memory, see README): the outcome of a call. */
public interface Result {
	Status getStatus();
}
