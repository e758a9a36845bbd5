package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** Stand-in for Google Play Games services (in memory, see README): an open snapshot's bytes. */
public class SnapshotContents {
	byte[] mData;
	boolean mClosed;

	SnapshotContents(byte[] data) {
		mData = data;
	}

	public byte[] readFully() throws IOException {
		if (mClosed) {
			throw new IOException("snapshot closed");
		}
		return mData.clone();
	}

	/**
	 * Writes to a closed snapshot are dropped silently, unlike the real method, which returns a
	 * success flag.
	 */
	public void writeBytes(byte[] data) {
		if (!mClosed) {
			mData = data.clone();
		}
	}
}
