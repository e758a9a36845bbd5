package com.google.android.gms.games.snapshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Stand-in for Google Play Games services' saved games (a game's server; in memory, see README):
 * snapshots by unique name per signed-in account. A commit from a snapshot opened before the last
 * commit conflicts; the next open reports both copies until the conflict is resolved.
 */
public class Snapshots {

	/** The picker's result extra holding the chosen snapshot's metadata. */
	public static final int DISPLAY_LIMIT_NONE = -1;
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";

	public interface OpenSnapshotResult extends Result {
		Snapshot getSnapshot();
		Snapshot getConflictingSnapshot();
		String getConflictId();
	}

	public interface LoadSnapshotsResult extends Result {
		SnapshotMetadataBuffer getSnapshots();
	}

	public interface CommitSnapshotResult extends Result {
	}

	public interface DeleteSnapshotResult extends Result {
	}

	private static class Answer implements OpenSnapshotResult, LoadSnapshotsResult, CommitSnapshotResult, DeleteSnapshotResult {
		private final Status mStatus;
		Snapshot mSnapshot;
		Snapshot mConflictingSnapshot;
		String mConflictId;
		SnapshotMetadataBuffer mSnapshots;

		Answer(int statusCode) {
			mStatus = new Status(statusCode);
		}

		public Status getStatus() { return mStatus; }
		public Snapshot getSnapshot() { return mSnapshot; }
		public Snapshot getConflictingSnapshot() { return mConflictingSnapshot; }
		public String getConflictId() { return mConflictId; }
		public SnapshotMetadataBuffer getSnapshots() { return mSnapshots; }
	}

	/** The server's copy of one snapshot, with the copy that conflicted with it, if any. */
	private static class Entry {
		SnapshotMetadata mMetadata;
		byte[] mData = new byte[0];
		int mVersion;
		String mConflictId;
		Snapshot mConflict;

		Snapshot open() {
			return new Snapshot(mMetadata.freeze(), mData, mVersion);
		}
	}

	/** Snapshots by unique name, by account. */
	private static final HashMap<String, LinkedHashMap<String, Entry>> sAccounts = new HashMap<String, LinkedHashMap<String, Entry>>();
	private static int sConflictCount;

	/** Test-facing: forgets every account's snapshots. */
	public static void reset() {
		sAccounts.clear();
		sConflictCount = 0;
	}

	/** Test-facing: the metadata the Play Games app or the picker shows for a snapshot, or null. */
	public static SnapshotMetadata find(String account, String uniqueName) {
		Entry entry = sAccounts.containsKey(account) ? sAccounts.get(account).get(uniqueName) : null;
		return entry != null ? entry.mMetadata.freeze() : null;
	}

	/** The picker screen (host UI); it answers with EXTRA_SNAPSHOT_METADATA and "...SNAPSHOT_NEW". */
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAdd, boolean allowDelete, int maxSnapshots) {
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
				.putExtra("allowAdd", allowAdd).putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots);
	}

	public SnapshotMetadata getSnapshotFromBundle(Bundle extras) {
		return (SnapshotMetadata) extras.getSerializable(EXTRA_SNAPSHOT_METADATA);
	}

	public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
		// forceReload is ignored here, unlike Play Games, where true skips locally cached data and
		// fetches from the server.
		LinkedHashMap<String, Entry> entries = entries(client);
		Answer answer = new Answer(entries == null ? GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED : GamesStatusCodes.STATUS_OK);
		if (entries != null) {
			ArrayList<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
			for (Entry entry : entries.values()) {
				list.add(entry.mMetadata.freeze());
			}
			answer.mSnapshots = new SnapshotMetadataBuffer(list);
		}
		return new PendingResult<LoadSnapshotsResult>(answer);
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound) {
		LinkedHashMap<String, Entry> entries = entries(client);
		Entry entry = entries != null ? entries.get(uniqueName) : null;
		if (entry == null && entries != null && createIfNotFound) {
			entry = new Entry();
			entry.mMetadata = new SnapshotMetadata(uniqueName);
			entries.put(uniqueName, entry);
		}
		if (entry == null) {
			return answer(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND);
		}
		Answer answer = new Answer(entry.mConflictId != null ? GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT : GamesStatusCodes.STATUS_OK);
		answer.mSnapshot = entry.open();
		answer.mConflictingSnapshot = entry.mConflict;
		answer.mConflictId = entry.mConflictId;
		return new PendingResult<OpenSnapshotResult>(answer);
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		Entry entry = entry(client, snapshot);
		if (entry == null || snapshot.mContents.mClosed) {
			return answer(GamesStatusCodes.STATUS_SNAPSHOT_COMMIT_FAILED);
		}
		SnapshotMetadata metadata = snapshot.mMetadata.freeze();
		if (change.mDescription != null) {
			metadata.mDescription = change.mDescription;
		}
		if (change.mPlayedTimeMillis != null) {
			metadata.mPlayedTime = change.mPlayedTimeMillis;
		}
		if (change.mCoverImage != null) {
			metadata.mCoverImageUrl = store(change.mCoverImage);
		}
		if (snapshot.mVersion != entry.mVersion) {
			// the snapshot stays open: the game may still read its bytes
			entry.mConflictId = "conflict-" + (++sConflictCount);
			entry.mConflict = new Snapshot(metadata, snapshot.mContents.mData, snapshot.mVersion);
			return answer(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT);
		}
		commit(entry, metadata, snapshot);
		return answer(GamesStatusCodes.STATUS_OK);
	}

	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		snapshot.mContents.mClosed = true;
	}

	public PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
		LinkedHashMap<String, Entry> entries = entries(client);
		boolean deleted = entries != null && entries.remove(metadata.getUniqueName()) != null;
		return answer(deleted ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND);
	}

	/** Keeps the chosen copy (either of the two the open reported) and opens the snapshot anew. */
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		Entry entry = snapshot != null ? entry(client, snapshot) : null;
		if (entry == null || !conflictId.equals(entry.mConflictId) || snapshot.mContents.mClosed) {
			return answer(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING);
		}
		commit(entry, snapshot.mMetadata.freeze(), snapshot);
		entry.mConflictId = null;
		entry.mConflict = null;
		Answer answer = new Answer(GamesStatusCodes.STATUS_OK);
		answer.mSnapshot = entry.open();
		return new PendingResult<OpenSnapshotResult>(answer);
	}

	private static void commit(Entry entry, SnapshotMetadata metadata, Snapshot snapshot) {
		metadata.mLastModified = System.currentTimeMillis();
		entry.mMetadata = metadata;
		entry.mData = snapshot.mContents.mData.clone();
		entry.mVersion++;
		snapshot.mContents.mClosed = true;
	}

	/** Writes the image where the server serves it from: a file: URL. */
	private static String store(Bitmap image) {
		try {
			File file = File.createTempFile("snapshot_cover", ".png");
			file.deleteOnExit();
			FileOutputStream out = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.toURI().toString();
		} catch (IOException e) {
			return null;
		}
	}

	/** The signed-in account's snapshots; null when the client is not connected. */
	private static LinkedHashMap<String, Entry> entries(GoogleApiClient client) {
		if (!client.isConnected()) {
			return null;
		}
		if (!sAccounts.containsKey(client.getAccount())) {
			sAccounts.put(client.getAccount(), new LinkedHashMap<String, Entry>());
		}
		return sAccounts.get(client.getAccount());
	}

	private static Entry entry(GoogleApiClient client, Snapshot snapshot) {
		LinkedHashMap<String, Entry> entries = entries(client);
		return entries != null ? entries.get(snapshot.mMetadata.getUniqueName()) : null;
	}

	private static <R extends Result> PendingResult<R> answer(int statusCode) {
		return new PendingResult<R>((R) new Answer(statusCode));
	}
}
