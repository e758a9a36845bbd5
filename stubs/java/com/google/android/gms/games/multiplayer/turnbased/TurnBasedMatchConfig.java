package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/** Stand-in for Google Play Games services (in memory, see README): how to set up a new match. */
public class TurnBasedMatchConfig {
	private final ArrayList<String> mInvitedPlayerIds;
	private final Bundle mAutoMatchCriteria;
	private final int mVariant;

	private TurnBasedMatchConfig(ArrayList<String> invitedPlayerIds, Bundle autoMatchCriteria, int variant) {
		mInvitedPlayerIds = invitedPlayerIds;
		mAutoMatchCriteria = autoMatchCriteria;
		mVariant = variant;
	}

	public static Builder builder() {
		return new Builder();
	}

	public ArrayList<String> getInvitedPlayerIds() {
		return mInvitedPlayerIds;
	}

	/** Null for a match of invited players only. */
	public Bundle getAutoMatchCriteria() {
		return mAutoMatchCriteria;
	}

	public int getVariant() {
		return mVariant;
	}

	public static class Builder {
		private final ArrayList<String> mInvitedPlayerIds = new ArrayList<String>();
		private Bundle mAutoMatchCriteria;
		private int mVariant = -1;

		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			mInvitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			mAutoMatchCriteria = autoMatchCriteria;
			return this;
		}

		/** A game's own variant (1 and up), or -1 for the default one. */
		public Builder setVariant(int variant) {
			if (variant == 0 || variant < -1) {
				throw new IllegalArgumentException("Invalid variant " + variant);
			}
			mVariant = variant;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(mInvitedPlayerIds, mAutoMatchCriteria, mVariant);
		}
	}
}
