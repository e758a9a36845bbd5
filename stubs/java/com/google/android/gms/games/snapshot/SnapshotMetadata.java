package com.google.android.gms.games.snapshot;

import java.io.Serializable;

/**
 * Stand-in for Google Play Games services (in memory, see README): what the server tells of one
 * snapshot. Serializable, as it travels in the picker's result intent.
 */
public class SnapshotMetadata implements Serializable {
	String mUniqueName;
	String mDescription;
	long mPlayedTime;
	long mLastModified = -1;
	String mCoverImageUrl;

	SnapshotMetadata(String uniqueName) {
		mUniqueName = uniqueName;
	}

	public String getUniqueName() {
		return mUniqueName;
	}

	public String getDescription() {
		return mDescription;
	}

	/** Played time in milliseconds. */
	public long getPlayedTime() {
		return mPlayedTime;
	}

	/** -1 while the snapshot was never committed. */
	public long getLastModifiedTimestamp() {
		return mLastModified;
	}

	/** A file: URL of the cover image, or null. */
	public String getCoverImageUrl() {
		return mCoverImageUrl;
	}

	/** A copy that stays as it is. */
	public SnapshotMetadata freeze() {
		SnapshotMetadata copy = new SnapshotMetadata(mUniqueName);
		copy.mDescription = mDescription;
		copy.mPlayedTime = mPlayedTime;
		copy.mLastModified = mLastModified;
		copy.mCoverImageUrl = mCoverImageUrl;
		return copy;
	}
}
