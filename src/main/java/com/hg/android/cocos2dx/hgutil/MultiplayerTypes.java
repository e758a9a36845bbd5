/*
 * Three enums for match results, participant states and match states, each starting with an
 * UNKNOWN constant at ordinal 0.
 */
package com.hg.android.cocos2dx.hgutil;

/**
 * Enums passed across the native bridge by ordinal, so native code keeps the same order.
 */
public class MultiplayerTypes {

	public static enum MultiplayerMatchResult {
		MATCH_RESULT_UNKNOWN,
		MATCH_RESULT_WIN,
		MATCH_RESULT_LOSS,
		MATCH_RESULT_TIE
	}

	/**
	 * Inserting a constant anywhere but at the end shifts the ordinals after it and breaks
	 * agreement with native code.
	 */
	public static enum MultiplayerParticipantState {
		PARTICIPANT_STATUS_UNKNOWN,
		PARTICIPANT_STATUS_NOT_INVITED_YET,
		PARTICIPANT_STATUS_INVITED,
		PARTICIPANT_STATUS_JOINED,
		PARTICIPANT_STATUS_DECLINED,
		PARTICIPANT_STATUS_LEFT,
		PARTICIPANT_STATUS_FINISHED,
		PARTICIPANT_STATUS_UNRESPONSIVE
	}

	public static enum MultiplayerMatchStatus {
		MATCH_STATUS_UNKNOWN,
		MATCH_STATUS_MY_TURN,
		MATCH_STATUS_THEIR_TURN,
		MATCH_STATUS_COMPLETE,
		MATCH_STATUS_CANCELED,
		MATCH_STATUS_EXPIRED
	}
}
