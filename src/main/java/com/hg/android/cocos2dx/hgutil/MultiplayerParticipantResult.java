/*
 * Immutable outcome of one participant, built from plain ints and passed in a list to
 * finishTurnBasedGame.
 */
package com.hg.android.cocos2dx.hgutil;

public class MultiplayerParticipantResult {
    private final String mParticipantId;
    private final MultiplayerTypes.MultiplayerMatchResult mResult;
    private final int mRank;

    public MultiplayerParticipantResult(String participantId, int result, int rank) {
        this.mParticipantId = participantId;
        // result indexes MultiplayerMatchResult.values(), e.g. 0 gives the first constant; an
        // out-of-range value throws.
        this.mResult = MultiplayerTypes.MultiplayerMatchResult.values()[result];
        this.mRank = rank;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public MultiplayerTypes.MultiplayerMatchResult getResult() {
        return mResult;
    }

    public int getRank() {
        return mRank;
    }
}
