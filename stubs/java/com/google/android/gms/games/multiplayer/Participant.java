package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

/**
 * Stand-in for Google Play Games services (in memory, see README): a seat in a match, as one player
 * sees it. A player auto-matched into the match shows to the others without a Player.
 */
public class Participant {
	public static final int STATUS_NOT_INVITED_YET = 0;
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_JOINED = 2;
	public static final int STATUS_DECLINED = 3;
	public static final int STATUS_LEFT = 4;
	public static final int STATUS_FINISHED = 5;
	public static final int STATUS_UNRESPONSIVE = 6;

	private final String mParticipantId;
	private final Player mPlayer;
	private final int mStatus;
	private final ParticipantResult mResult;

	public Participant(String participantId, Player player, int status, ParticipantResult result) {
		mParticipantId = participantId;
		mPlayer = player;
		mStatus = status;
		mResult = result;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	/** Null for a player auto-matched into the match, seen by another player. */
	public Player getPlayer() {
		return mPlayer;
	}

	public int getStatus() {
		return mStatus;
	}

	/** The outcome given when the match was finished, or null. */
	public ParticipantResult getResult() {
		return mResult;
	}

	public String getDisplayName() {
		return mPlayer != null ? mPlayer.getDisplayName() : "Anonymous " + mParticipantId;
	}

	public Uri getIconImageUri() {
		return mPlayer != null ? mPlayer.getIconImageUri() : null;
	}
}
