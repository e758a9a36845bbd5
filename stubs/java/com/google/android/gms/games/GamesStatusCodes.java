package com.google.android.gms.games;

/** Stand-in for Google Play services (in memory, see README): the status codes the code reads. */
public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;
	public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
	public static final int STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE = 6500;
	public static final int STATUS_MATCH_ERROR_INVALID_MATCH_STATE = 6502;
	public static final int STATUS_MATCH_NOT_FOUND = 6506;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_COMMIT_FAILED = 4002;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	public static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;
}
