/*
 * Lists what one multiplayer module must support; canRematch, getParticipantStatus and
 * getPendingMatch answer directly, while the void calls report back later, if at all.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A multiplayer service behind MultiplayerManager. Results go back through MultiplayerManager's
 * fire methods.
 */
public interface MultiplayerBackend {
	public void init(String moduleIdentifier, HashMap<String, String> backendData);
	public void dispose();
	public void login();
	public void logout();
	public void startTurnBasedGame(boolean allowAutoMatch, int minOpponents, int maxOpponents, long exclusiveMask, int variantMask);
	public void checkGames();
	public void requestResumableMatches();
	public void sendTurnData(String matchId, String participantId, byte[] data);
	public void finishTurnBasedGame(String matchId, byte[] data, ArrayList<MultiplayerParticipantResult> resultList);
	public void leaveTurnBasedGame(String matchId);
	public void cancelTurnBasedGame(String matchId);
	public void requestAvatar(String playerIdentifier, String imageUrl, boolean loadFallbackAvatar);
	public boolean canRematch(String matchIdentifier);
	public void requestRematch(String matchIdentifier);
	/**
	 * The state is returned as MultiplayerTypes' enum, whose order native code shares.
	 */
	public MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId);
	public String getPendingMatch();
}
