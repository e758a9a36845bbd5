package com.google.android.gms.games.multiplayer;

import java.util.List;

/** Stand-in for Google Play Games services (in memory, see README): loaded invitations. */
public class InvitationBuffer {
	private final List<Invitation> mInvitations;

	public InvitationBuffer(List<Invitation> invitations) {
		mInvitations = invitations;
	}

	public int getCount() {
		return mInvitations.size();
	}

	/**
	 * Does nothing here, while closing a real buffer releases its data.
	 */
	public void close() {
	}
}
