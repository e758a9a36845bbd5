/*
 * Keeps every account's slots in one static map that each call changes at once, so they last only
 * as long as the process or until reset(); the library keeps app state on Google's servers.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

/**
 * Stand-in for Google Play services' app state (a game's server; in memory, see README): numbered
 * slots of bytes per signed-in account, each with a version that every write moves on.
 */
public final class AppStateManager {

	public interface StateResult extends Result {
		StateLoadedResult getLoadedResult();
		StateConflictResult getConflictResult();
	}

	public interface StateLoadedResult extends Result {
		int getStateKey();
		byte[] getLocalData();
	}

	public interface StateConflictResult extends Result {
		int getStateKey();
		byte[] getLocalData();
		byte[] getServerData();
		String getResolvedVersion();
	}

	private static final int STATUS_OK = 0;
	private static final int STATUS_CONFLICT = 2000;
	private static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
	/** A slot out of range, or more bytes than a slot holds. */
	private static final int STATUS_LIMIT_EXCEEDED = 2003;

	private static final int MAX_NUM_KEYS = 4;
	private static final int MAX_STATE_SIZE = 256 * 1024;

	private static class Slot {
		byte[] data;
		int version;
	}

	/** One answer; a conflict when it carries a version. */
	private static class Answer implements StateResult, StateLoadedResult, StateConflictResult {
		private final Status mStatus;
		private final int mKey;
		private final byte[] mLocalData;
		private final byte[] mServerData;
		private final String mVersion;

		Answer(int statusCode, int key, byte[] localData, byte[] serverData, String version) {
			mStatus = new Status(statusCode);
			mKey = key;
			mLocalData = localData;
			mServerData = serverData;
			mVersion = version;
		}

		public Status getStatus() { return mStatus; }
		public StateLoadedResult getLoadedResult() { return mVersion == null ? this : null; }
		public StateConflictResult getConflictResult() { return mVersion != null ? this : null; }
		public int getStateKey() { return mKey; }
		public byte[] getLocalData() { return mLocalData; }
		public byte[] getServerData() { return mServerData; }
		public String getResolvedVersion() { return mVersion; }
	}

	/** Slots by account. */
	private static final HashMap<String, HashMap<Integer, Slot>> sAccounts = new HashMap<String, HashMap<Integer, Slot>>();

	/** Test-facing: forgets every account's slots. */
	public static void reset() {
		sAccounts.clear();
	}

	/**
	 * Answers this fixed count whatever the client's state, where the library asks the service for
	 * it; getMaxStateSize below does the same with its fixed size.
	 */
	public static int getMaxNumKeys(GoogleApiClient client) {
		return MAX_NUM_KEYS;
	}

	public static int getMaxStateSize(GoogleApiClient client) {
		return MAX_STATE_SIZE;
	}

	public static PendingResult<StateResult> load(GoogleApiClient client, int key) {
		Slot slot = slots(client).get(key);
		if (slot == null) {
			return answer(STATUS_STATE_KEY_NOT_FOUND, key, null, null, null);
		}
		return answer(STATUS_OK, key, slot.data, null, null);
	}

	public static PendingResult<StateResult> updateImmediate(GoogleApiClient client, int key, byte[] data) {
		return write(client, key, null, data);
	}

	/** Writes when version is the slot's current one; otherwise answers a conflict with it. */
	public static PendingResult<StateResult> resolve(GoogleApiClient client, int key, String version, byte[] data) {
		return write(client, key, version, data);
	}

	private static PendingResult<StateResult> write(GoogleApiClient client, int key, String version, byte[] data) {
		if (key < 0 || key >= MAX_NUM_KEYS || data.length > MAX_STATE_SIZE) {
			return answer(STATUS_LIMIT_EXCEEDED, key, null, null, null);
		}
		Slot slot = slots(client).get(key);
		if (slot == null) {
			slot = new Slot();
			slots(client).put(key, slot);
		} else if (version != null && !version.equals(String.valueOf(slot.version))) {
			return answer(STATUS_CONFLICT, key, data, slot.data, String.valueOf(slot.version));
		}
		slot.data = data.clone();
		slot.version++;
		return answer(STATUS_OK, key, slot.data, null, null);
	}

	private static HashMap<Integer, Slot> slots(GoogleApiClient client) {
		HashMap<Integer, Slot> slots = sAccounts.get(client.getAccount());
		if (slots == null) {
			slots = new HashMap<Integer, Slot>();
			sAccounts.put(client.getAccount(), slots);
		}
		return slots;
	}

	private static PendingResult<StateResult> answer(int statusCode, int key, byte[] localData, byte[] serverData, String version) {
		return new PendingResult<StateResult>(new Answer(statusCode, key, localData, serverData, version));
	}
}
