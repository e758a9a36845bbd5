package com.google.android.gms.games.multiplayer.turnbased;

/** Stand-in for Google Play Games services (in memory, see README): hears other players' moves. */
public interface OnTurnBasedMatchUpdateReceivedListener {
	void onTurnBasedMatchReceived(TurnBasedMatch match);
	void onTurnBasedMatchRemoved(String matchId);
}
