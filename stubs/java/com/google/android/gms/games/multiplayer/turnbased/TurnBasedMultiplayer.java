package com.google.android.gms.games.multiplayer.turnbased;

/** Stand-in for Google Play Games services (in memory, see README). PLACEHOLDER */
public class TurnBasedMultiplayer {
}
