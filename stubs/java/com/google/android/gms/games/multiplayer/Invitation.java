package com.google.android.gms.games.multiplayer;

/** Stand-in for Google Play Games services (in memory, see README): an invitation to a match. */
public class Invitation {
	private final Participant mInviter;

	public Invitation(Participant inviter) {
		mInviter = inviter;
	}

	public Participant getInviter() {
		return mInviter;
	}
}
