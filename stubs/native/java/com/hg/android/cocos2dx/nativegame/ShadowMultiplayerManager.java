package com.hg.android.cocos2dx.nativegame;

import com.hg.android.cocos2dx.hgutil.MultiplayerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native game stand-in: records each of MultiplayerManager's native calls. */
@Implements(MultiplayerManager.class)
public class ShadowMultiplayerManager {

	/**
	 * Robolectric runs each of these in place of MultiplayerManager's method of the same
	 * signature, so that method's own body never runs and the event is only recorded under the
	 * method's name, arguments in parameter order.
	 */
	@Implementation
	protected static void jniFireOnLogin(String moduleId, String accountIdentifier) {
		NativeGame.record("jniFireOnLogin", moduleId, accountIdentifier);
	}

	@Implementation
	protected static void jniFireOnFailedToLogin(String moduleId) {
		NativeGame.record("jniFireOnFailedToLogin", moduleId);
	}

	@Implementation
	protected static void jniFireOnLogout(String moduleId) {
		NativeGame.record("jniFireOnLogout", moduleId);
	}

	@Implementation
	protected static void jniFireOnClosedUI(String moduleId) {
		NativeGame.record("jniFireOnClosedUI", moduleId);
	}

	@Implementation
	protected static void jniFireOnTurnbasedGameInitialized(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnTurnbasedGameInitialized", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnFailedToInitializeTurnbasedMatch(String moduleId, boolean canceled) {
		NativeGame.record("jniFireOnFailedToInitializeTurnbasedMatch", moduleId, canceled);
	}

	@Implementation
	protected static void jniFireOnResumableMatchesLoaded(String moduleId, int matchCount) {
		NativeGame.record("jniFireOnResumableMatchesLoaded", moduleId, matchCount);
	}

	@Implementation
	protected static void jniFireOnFailedToLoadResumableMatches(String moduleId) {
		NativeGame.record("jniFireOnFailedToLoadResumableMatches", moduleId);
	}

	@Implementation
	protected static void jniFireOnTurnDataSent(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnTurnDataSent", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnFailedToSendTurnData(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnFailedToSendTurnData", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnResumeTurnBasedGame(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnResumeTurnBasedGame", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnFailedToResumeGame(String moduleId, boolean canceled) {
		NativeGame.record("jniFireOnFailedToResumeGame", moduleId, canceled);
	}

	@Implementation
	protected static void jniFireOnFailedToInitializeRematch(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnFailedToInitializeRematch", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnRematchInitialized(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnRematchInitialized", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnFinishedMatch(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnFinishedMatch", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnFailedToFinishedMatch(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnFailedToFinishedMatch", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnLeftMatch(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnLeftMatch", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnFailedToLeftMatch(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnFailedToLeftMatch", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnCancelledMatch(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnCancelledMatch", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnFailedToCancelMatch(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnFailedToCancelMatch", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnTurnbasedMatchReceived(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnTurnbasedMatchReceived", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnTurnbasedMatchRemoved(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnTurnbasedMatchRemoved", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniFireOnInvitationReceived(String moduleId, String inviterIdentifier) {
		NativeGame.record("jniFireOnInvitationReceived", moduleId, inviterIdentifier);
	}

	@Implementation
	protected static void jniFireOnInvitationRemoved(String moduleId, String matchIdentifier) {
		NativeGame.record("jniFireOnInvitationRemoved", moduleId, matchIdentifier);
	}

	@Implementation
	protected static void jniCreateTurnbasedMatch(String moduleId, String matchIdentifier, String[] activeAccountIdentifiers, int activePlayer, int status, byte[] matchData, int matchDataLength, boolean isDataFromPreviousMatch) {
		// The arrays are recorded as passed, not copied, so a test reading the call sees any later
		// change to them.
		NativeGame.record("jniCreateTurnbasedMatch", moduleId, matchIdentifier, activeAccountIdentifiers, activePlayer, status, matchData, matchDataLength, isDataFromPreviousMatch);
	}

	@Implementation
	protected static void jniCreateMultiplayerParticipant(String multiplayerModuleId, String matchIdentifier, String accountIdentifier, String participantIdentifier, String accountDisplayName, String avatarURL) {
		NativeGame.record("jniCreateMultiplayerParticipant", multiplayerModuleId, matchIdentifier, accountIdentifier, participantIdentifier, accountDisplayName, avatarURL);
	}

	@Implementation
	protected static void jniFireOnAvatarLoaded(String moduleId, String participantIdentifier, byte[] bitmapData) {
		NativeGame.record("jniFireOnAvatarLoaded", moduleId, participantIdentifier, bitmapData);
	}
}
