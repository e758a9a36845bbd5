package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for Google Play Games services (a game's server; in memory, see README): the entry
 * points of its APIs.
 */
public final class Games {
	public static final Snapshots Snapshots = new Snapshots();
	public static final Players Players = new Players();
	public static final Invitations Invitations = new Invitations();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
}
