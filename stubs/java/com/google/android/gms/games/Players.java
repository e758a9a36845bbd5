package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Play Games services (in memory, see README): the signed-in player. */
public class Players {

	/** The player of the signed-in account, or null when signed out. */
	public Player getCurrentPlayer(GoogleApiClient client) {
		return client.isConnected() ? new Player(client.getAccount()) : null;
	}

	public String getCurrentPlayerId(GoogleApiClient client) {
		return client.getAccount();
	}
}
