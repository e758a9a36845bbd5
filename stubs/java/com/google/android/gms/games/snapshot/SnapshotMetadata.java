package com.google.android.gms.games.snapshot;

/** Stand-in for Google Play Games services (in memory, see README). PLACEHOLDER */
public class SnapshotMetadata {
}
