package com.google.android.gms.games.snapshot;

import java.util.ArrayList;

/** Stand-in for Google Play Games services (in memory, see README): a listing of snapshots. */
public class SnapshotMetadataBuffer {
	private final ArrayList<SnapshotMetadata> mEntries;

	SnapshotMetadataBuffer(ArrayList<SnapshotMetadata> entries) {
		mEntries = entries;
	}

	public int getCount() {
		return mEntries.size();
	}

	public SnapshotMetadata get(int index) {
		return mEntries.get(index);
	}

	public void close() {
		mEntries.clear();
	}
}
