package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/** Stand-in for Google Play Games services (in memory, see README): what a commit changes. */
public class SnapshotMetadataChange {
	String mDescription;
	Long mPlayedTimeMillis;
	Bitmap mCoverImage;

	public static class Builder {
		private final SnapshotMetadataChange mChange = new SnapshotMetadataChange();

		public Builder setDescription(String description) {
			mChange.mDescription = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			mChange.mPlayedTimeMillis = playedTimeMillis;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			mChange.mCoverImage = coverImage;
			return this;
		}

		/**
		 * Gives the builder's own object, so later setter calls still change it; the library's
		 * build makes a new one.
		 */
		public SnapshotMetadataChange build() {
			return mChange;
		}
	}
}
