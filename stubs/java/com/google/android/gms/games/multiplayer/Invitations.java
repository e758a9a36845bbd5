package com.google.android.gms.games.multiplayer;

/** Stand-in for Google Play Games services (in memory, see README). PLACEHOLDER */
public class Invitations {
}
