package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

/** Stand-in for Google Play Games services (in memory, see README): the player's loaded matches. */
public class LoadMatchesResponse {
	private final InvitationBuffer mInvitations;
	private final TurnBasedMatchBuffer mMyTurnMatches;

	public LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurnMatches) {
		mInvitations = invitations;
		mMyTurnMatches = myTurnMatches;
	}

	public InvitationBuffer getInvitations() {
		return mInvitations;
	}

	public TurnBasedMatchBuffer getMyTurnMatches() {
		return mMyTurnMatches;
	}

	/** Closes the response's buffers. */
	public void release() {
		mInvitations.close();
		mMyTurnMatches.close();
	}
}
