package com.google.android.gms.games.multiplayer.turnbased;

import java.util.List;

/**
 * Stand-in for Google Play Games services (in memory, see README): loaded matches, readable until
 * the buffer is closed.
 */
public class TurnBasedMatchBuffer {
	private final List<TurnBasedMatch> mMatches;
	private boolean mClosed;

	public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
		mMatches = matches;
	}

	public int getCount() {
		return mMatches.size();
	}

	public TurnBasedMatch get(int index) {
		return mMatches.get(index).readFrom(this);
	}

	public void close() {
		mClosed = true;
	}

	boolean isClosed() {
		return mClosed;
	}
}
