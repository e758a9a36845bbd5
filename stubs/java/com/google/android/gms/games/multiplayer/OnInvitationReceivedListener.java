package com.google.android.gms.games.multiplayer;

/** Stand-in for Google Play Games services (in memory, see README): hears the player's invitations. */
public interface OnInvitationReceivedListener {
	void onInvitationReceived(Invitation invitation);
	void onInvitationRemoved(String invitationId);
}
