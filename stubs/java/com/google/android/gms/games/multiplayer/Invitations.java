package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

/**
 * Stand-in for Google Play Games services (in memory, see README): the signed-in player's listener
 * for invitations, which the turn-based server (TurnBasedMultiplayer) sends.
 */
public class Invitations {

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		TurnBasedMultiplayer.setInvitationListener(client.getAccount(), listener);
	}

	public void unregisterInvitationListener(GoogleApiClient client) {
		TurnBasedMultiplayer.setInvitationListener(client.getAccount(), null);
	}
}
