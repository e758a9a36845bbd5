package com.google.android.gms.games.multiplayer;

/** Stand-in for Google Play Games services (in memory, see README): a participant's outcome. */
public class ParticipantResult {
	public static final int MATCH_RESULT_WIN = 0;
	public static final int MATCH_RESULT_LOSS = 1;
	public static final int MATCH_RESULT_TIE = 2;
	public static final int MATCH_RESULT_NONE = 3;

	private final String mParticipantId;
	private final int mResult;
	private final int mPlacing;

	public ParticipantResult(String participantId, int result, int placing) {
		mParticipantId = participantId;
		mResult = result;
		mPlacing = placing;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public int getResult() {
		return mResult;
	}

	public int getPlacing() {
		return mPlacing;
	}
}
