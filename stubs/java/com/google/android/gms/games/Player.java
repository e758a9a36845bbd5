package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Google Play Games services (in memory, see README): a player, named by the account
 * signed in; the display name is the account, and players have no avatar image here.
 */
public class Player {
	private final String mPlayerId;

	public Player(String playerId) {
		mPlayerId = playerId;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	/**
	 * The account id doubles as the display name here; a real Player has a display name of its
	 * own.
	 */
	public String getDisplayName() {
		return mPlayerId;
	}

	public Uri getIconImageUri() {
		return null;
	}
}
