package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play Games services (in memory, see README): a snapshot opened from the
 * server at one of its versions.
 */
public class Snapshot {
	final SnapshotMetadata mMetadata;
	final SnapshotContents mContents;
	/** The server's version of the snapshot when it was opened. */
	final int mVersion;

	Snapshot(SnapshotMetadata metadata, byte[] data, int version) {
		mMetadata = metadata;
		mContents = new SnapshotContents(data.clone());
		mVersion = version;
	}

	public SnapshotMetadata getMetadata() {
		return mMetadata;
	}

	public SnapshotContents getSnapshotContents() {
		return mContents;
	}
}
