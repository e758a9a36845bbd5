/*
 * Plays turn-based matches through MultiplayerManager with the Google Play backend against
 * TurnBasedMultiplayer, whose server state is reset before each test, and checks the calls that
 * reach the native game as NativeGame records them. Screens the backend opens, select players or
 * inbox, are captured by open() into screen and answered by answer(), which delivers the result
 * and runs idle(). TurnBasedMultiplayer.playAs makes another player act on the server, either in
 * an existing match or by starting a new one with ME that arrives as an invitation. Checks read
 * the last recorded call of a name through last(), and match() returns the last match handed to
 * the game.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerMatchResult;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerMatchStatus;
import com.hg.android.cocos2dx.hgutil.MultiplayerTypes.MultiplayerParticipantState;
import com.hg.android.cocos2dx.nativegame.NativeGame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class MultiplayerTest extends AppTestBase {
	/**
	 * Module name given to every manager call; each recorded jni call echoes it as its first
	 * argument.
	 */
	private static final String MP = "multiplayer";
	/**
	 * Account name GameHelper reports as logged in; other players address new matches to it.
	 */
	private static final String ME = "me";

	/** The screen the backend opened last (select players or inbox), answered by answer(). */
	private Intent screen;

	@Before
	public void resetServer() {
		TurnBasedMultiplayer.reset();
	}

	@Test
	public void moduleLogsInAndOut() {
		// With no account set, login fails and only jniFireOnFailedToLogin is recorded.
		MultiplayerManager.init("com.hg.android.cocos2dx.hgutil.MultiplayerBackendGooglePlay", MP, new HashMap<String, String>());
		MultiplayerManager.login(MP);
		assertEquals(Arrays.asList("jniFireOnFailedToLogin"), NativeGame.names());
		GameHelper.setUserAccount(ME);
		MultiplayerManager.login(MP);
		assertArrayEquals(new Object[] { MP, "", ME, "", ME, "" }, last("jniCreateMultiplayerParticipant"));
		assertArrayEquals(new Object[] { MP, ME }, last("jniFireOnLogin"));
		MultiplayerManager.logout(MP);
		// After logout, starting a game opens no screen and fails at once.
		MultiplayerManager.startTurnBasedGame(MP, false, 1, 1, 0, 0);
		assertEquals(Arrays.asList("jniFireOnFailedToLogin", "jniCreateMultiplayerParticipant", "jniFireOnLogin", "jniFireOnLogout",
				"jniFireOnFailedToInitializeTurnbasedMatch"), NativeGame.names());
		MultiplayerManager.dispose(MP);
	}

	@Test
	public void matchIsPlayedFinishedAndRematched() {
		login();
		MultiplayerManager.startTurnBasedGame(MP, false, 1, 1, 0, 2);
		open();
		answer(Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] { MP, true }, last("jniFireOnFailedToInitializeTurnbasedMatch"));

		String id = start(0, "bob");
		// Participants are named p_1, p_2 in order with me first, and the starter holds the first
		// turn.
		assertArrayEquals(new String[] { "p_1", "p_2" }, (String[]) match()[2]);
		assertEquals(MultiplayerMatchStatus.MATCH_STATUS_MY_TURN.ordinal(), match()[4]);
		MultiplayerManager.sendTurnData(MP, id, "p_2", bytes(1));
		idle();
		assertArrayEquals(new Object[] { MP, id }, last("jniFireOnTurnDataSent"));
		// Naming p_2 hands the turn to bob at index 1.
		assertEquals(1, match()[3]);
		assertEquals(MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN.ordinal(), match()[4]);
		TurnBasedMultiplayer.playAs("bob", id, bytes(2));
		idle();
		// no participant named: the next one
		MultiplayerManager.sendTurnData(MP, id, "", bytes(3));
		idle();
		// The empty participant resolved to the one after me, bob at index 1 again.
		assertEquals(1, match()[3]);
		TurnBasedMultiplayer.playAs("bob", id, bytes(4));
		idle();

		// p_1 wins with placing 1, p_2 loses with placing 2.
		ArrayList<MultiplayerParticipantResult> results = new ArrayList<MultiplayerParticipantResult>();
		results.add(new MultiplayerParticipantResult("p_1", MultiplayerMatchResult.MATCH_RESULT_WIN.ordinal(), 1));
		results.add(new MultiplayerParticipantResult("p_2", MultiplayerMatchResult.MATCH_RESULT_LOSS.ordinal(), 2));
		MultiplayerManager.finishTurnBasedGame(MP, id, bytes(5), results);
		idle();
		assertArrayEquals(new Object[] { MP, id }, last("jniFireOnFinishedMatch"));
		assertEquals(MultiplayerMatchStatus.MATCH_STATUS_COMPLETE.ordinal(), match()[4]);
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED.ordinal(), MultiplayerManager.getParticipantStatus(MP, id, "p_1"));

		assertTrue(MultiplayerManager.canRematch(MP, id));
		MultiplayerManager.requestRematch(MP, id);
		idle();
		String rematch = (String) last("jniFireOnRematchInitialized")[1];
		// The rematch carries the finished match's last data, and argument 7 is true because it
		// comes from a previous match.
		assertArrayEquals(bytes(5), (byte[]) match()[5]);
		assertEquals(true, match()[7]);

		// the inbox: the rematch (only previous data) starts as one; the finished match resumes
		pick(rematch);
		assertArrayEquals(new Object[] { MP, rematch }, last("jniFireOnRematchInitialized"));
		TurnBasedMatch finished = inbox(id);
		// The server holds result code 0 with placing 1 for p_1 and 1 with placing 2 for p_2.
		assertEquals(Arrays.asList("0 1", "1 2"), resultsIn(finished));
		// the default variant, not the one of the cancelled launch
		assertEquals(-1, finished.getVariant());
		answer(Activity.RESULT_OK, new Intent().putExtra("turn_based_match", finished));
		assertArrayEquals(new Object[] { MP, id }, last("jniFireOnResumeTurnBasedGame"));

		// leaving on bob's turn
		MultiplayerManager.sendTurnData(MP, rematch, "", bytes(6));
		idle();
		// Leaving is allowed while it is bob's turn.
		MultiplayerManager.leaveTurnBasedGame(MP, rematch);
		idle();
		assertArrayEquals(new Object[] { MP, rematch }, last("jniFireOnLeftMatch"));

		String other = start(0, "carol");
		// A match can be cancelled straight after it starts.
		MultiplayerManager.cancelTurnBasedGame(MP, other);
		idle();
		assertArrayEquals(new Object[] { MP, other }, last("jniFireOnCancelledMatch"));
	}

	@Test
	public void otherPlayersMovesAndAvatarsReachTheGame() throws Exception {
		login();
		String id = start(0, "bob");
		MultiplayerManager.sendTurnData(MP, id, "", bytes(1));
		// carol starts a new match with me, which reaches the game as an invitation from carol.
		TurnBasedMultiplayer.playAs("carol", null, bytes(2), ME);
		idle();
		assertArrayEquals(new Object[] { MP, "carol" }, last("jniFireOnInvitationReceived"));
		TurnBasedMultiplayer.playAs("bob", id, bytes(3));
		idle();
		assertArrayEquals(new Object[] { MP, id }, last("jniFireOnTurnbasedMatchReceived"));
		// The received match carries bob's data and hands the turn back to me.
		assertArrayEquals(bytes(3), (byte[]) match()[5]);
		assertEquals(MultiplayerMatchStatus.MATCH_STATUS_MY_TURN.ordinal(), match()[4]);

		// A real 4x4 PNG is written so the avatar is loaded from an actual file; bytes 1 to 3 of
		// any PNG file are the ASCII letters PNG.
		File avatar = new File(activity.getFilesDir(), "bob.png");
		try (FileOutputStream out = new FileOutputStream(avatar)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MultiplayerManager.requestAvatar(MP, "bob", Uri.fromFile(avatar).toString(), false);
		// This file does not exist, so carol's callback carries null in place of bytes.
		MultiplayerManager.requestAvatar(MP, "carol", Uri.fromFile(new File(activity.getFilesDir(), "none.png")).toString(), true);
		idle();
		List<NativeGame.Call> loaded = NativeGame.calls("jniFireOnAvatarLoaded");
		byte[] png = (byte[]) loaded.get(0).args[2];
		// Callbacks arrive in request order: bob first, then carol.
		assertEquals("bob", loaded.get(0).args[1]);
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		assertArrayEquals(new Object[] { MP, "carol", null }, loaded.get(1).args);
	}

	@Test
	public void resumableMatchesCountMyTurnsAndInvitations() {
		login();
		String mine = start(0, "bob");
		MultiplayerManager.sendTurnData(MP, start(0, "carol"), "", bytes(1));
		TurnBasedMultiplayer.playAs("dave", null, bytes(2), ME);
		idle();
		MultiplayerManager.requestResumableMatches(MP);
		idle();
		assertArrayEquals(new Object[] { MP, 2 }, last("jniFireOnResumableMatchesLoaded"));
		MultiplayerManager.sendTurnData(MP, mine, "", bytes(3));
		idle();
		assertArrayEquals(new Object[] { MP, mine }, last("jniFireOnTurnDataSent"));

		// A connection hint holding a match makes it the pending match and hands it to the game.
		GameHelper.setConnectionHint(null, false, inbox(mine));
		assertEquals(mine, MultiplayerManager.getPendingMatch(MP));
		assertEquals(mine, match()[1]);
	}

	@Test
	public void unknownMatchIdsFail() {
		login();
		// Cleared so that only the failure callbacks remain, in the order of the requests.
		NativeGame.clear();
		MultiplayerManager.sendTurnData(MP, "nomatch", "", bytes(1));
		MultiplayerManager.leaveTurnBasedGame(MP, "nomatch");
		MultiplayerManager.cancelTurnBasedGame(MP, "nomatch");
		MultiplayerManager.requestRematch(MP, "nomatch");
		idle();
		assertEquals(Arrays.asList("jniFireOnFailedToSendTurnData", "jniFireOnFailedToLeftMatch", "jniFireOnFailedToCancelMatch",
				"jniFireOnFailedToInitializeRematch"), NativeGame.names());
		assertFalse(MultiplayerManager.canRematch(MP, "nomatch"));
		// An unknown match reports the unknown participant status and cannot be rematched.
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal(), MultiplayerManager.getParticipantStatus(MP, "nomatch", "p_1"));
	}

	@Test
	public void nextParticipantWrapsOnlyWhenNoAutoMatchSlotIsOpen() {
		login();
		String open = start(1);
		// With one open automatch slot the turn passes to that slot rather than back to me, so the
		// match is on their turn.
		MultiplayerManager.sendTurnData(MP, open, "", bytes(1));
		idle();
		assertArrayEquals(new Object[] { MP, open }, last("jniFireOnTurnDataSent"));
		assertEquals(MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN.ordinal(), match()[4]);

		String bobs = TurnBasedMultiplayer.playAs("bob", null, bytes(2), ME);
		pick(bobs);
		MultiplayerManager.sendTurnData(MP, bobs, "", bytes(3));
		idle();
		assertArrayEquals(new Object[] { MP, bobs }, last("jniFireOnTurnDataSent"));
		assertEquals(Arrays.asList(bobs, 0, MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN.ordinal()), Arrays.asList(match()[1], match()[3], match()[4]));
	}

	@Test
	public void matchIdPrefixOfParticipantsWithoutPlayerIsStripped() {
		login();
		String id = start(1);
		MultiplayerManager.sendTurnData(MP, id, "", bytes(1));
		TurnBasedMultiplayer.playAs("carol", id, bytes(2));
		idle();
		// carol fills the automatch slot with no named player, so her participant id arrives with
		// the match id in front, id plus p_2, and the name Anonymous p_2.
		assertArrayEquals(new Object[] { MP, id, id + "p_2", "p_2", "Anonymous p_2", "" }, last("jniCreateMultiplayerParticipant"));
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED.ordinal(), MultiplayerManager.getParticipantStatus(MP, id, id + "p_2"));
		// The prefixed id is accepted: the manager strips the match id and hands the turn to index
		// 1.
		MultiplayerManager.sendTurnData(MP, id, id + "p_2", bytes(3));
		idle();
		assertArrayEquals(new Object[] { MP, id }, last("jniFireOnTurnDataSent"));
		assertEquals(1, match()[3]);
	}

	@Test
	public void statusesAreMapped() {
		login();
		String id = start(0, "bob", "carol", "dave");
		// Before the first turn is sent, invitees are not yet invited.
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET.ordinal(), MultiplayerManager.getParticipantStatus(MP, id, "p_2"));
		MultiplayerManager.sendTurnData(MP, id, "p_4", bytes(1));
		TurnBasedMultiplayer.playAs("dave", id, bytes(2));
		idle();
		// Once the first turn is sent, p_2 is invited and dave, who played as p_4, has joined.
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED.ordinal(), MultiplayerManager.getParticipantStatus(MP, id, "p_2"));
		assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED.ordinal(), MultiplayerManager.getParticipantStatus(MP, id, "p_4"));
		ArrayList<MultiplayerParticipantResult> results = new ArrayList<MultiplayerParticipantResult>();
		for (MultiplayerMatchResult result : MultiplayerMatchResult.values()) {
			// One result per MultiplayerMatchResult value, for participant p_ plus ordinal plus 1.
			results.add(new MultiplayerParticipantResult("p_" + (result.ordinal() + 1), result.ordinal(), 1));
		}
		MultiplayerManager.finishTurnBasedGame(MP, id, null, results);
		idle();
		// On the server ordinal 0 becomes code 3 and every other ordinal shifts down by one: p_1
		// holds 3 and p_2 to p_4 hold 0, 1 and 2, all with placing 1.
		assertEquals(Arrays.asList("3 1", "0 1", "1 1", "2 1"), resultsIn(inbox(id)));

		// a match of which only I joined is cancelled instead; the inbox resumes it as cancelled
		String alone = start(0, "erin");
		// Results may be null.
		MultiplayerManager.finishTurnBasedGame(MP, alone, null, null);
		idle();
		assertArrayEquals(new Object[] { MP, alone }, last("jniFireOnFinishedMatch"));
		pick(alone);
		assertArrayEquals(new Object[] { MP, alone }, last("jniFireOnResumeTurnBasedGame"));
		assertEquals(MultiplayerMatchStatus.MATCH_STATUS_CANCELED.ordinal(), match()[4]);

		// an invitation picked in the inbox has no status of its own: nothing starts
		String invitation = TurnBasedMultiplayer.playAs("bob", null, bytes(3), ME);
		idle();
		NativeGame.clear();
		pick(invitation);
		assertEquals(Arrays.asList(), NativeGame.names());
	}

	private void login() {
		// The account is set before login, so login succeeds.
		GameHelper.setUserAccount(ME);
		MultiplayerManager.init("com.hg.android.cocos2dx.hgutil.MultiplayerBackendGooglePlay", MP, new HashMap<String, String>());
		MultiplayerManager.login(MP);
	}

	/** Starts a game; the select-players screen answers with the players and open slots. */
	private String start(int openSlots, String... players) {
		// An open automatch slot is requested only when openSlots is positive.
		MultiplayerManager.startTurnBasedGame(MP, openSlots > 0, 1, 3, 0, 0);
		open();
		// The answered screen lists the named players and sets both automatch minimum and maximum
		// to openSlots; the new match id is read from the initialization callback.
		answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList(players)))
				.putExtra("min_automatch_players", openSlots).putExtra("max_automatch_players", openSlots));
		return (String) last("jniFireOnTurnbasedGameInitialized")[1];
	}

	/** Opens the inbox; returns the match of this id as it shows it. */
	private TurnBasedMatch inbox(String matchId) {
		// checkGames opens the inbox, whose intent lists the server's matches; null is returned
		// when the id is not among them.
		MultiplayerManager.checkGames(MP);
		open();
		for (TurnBasedMatch match : screen.getParcelableArrayListExtra(TurnBasedMultiplayer.EXTRA_MATCHES, TurnBasedMatch.class)) {
			if (match.getMatchId().equals(matchId)) return match;
		}
		return null;
	}

	/** Opens the inbox and picks the match of this id. */
	private void pick(String matchId) {
		answer(Activity.RESULT_OK, new Intent().putExtra("turn_based_match", inbox(matchId)));
	}

	private void open() {
		// Takes the next screen started for a result; if the manager started none, the null result
		// makes this throw.
		screen = shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void answer(int resultCode, Intent data) {
		// Delivered to the activity under the request code screen was started with.
		shadowOf(activity).receiveResult(screen, resultCode, data);
		idle();
	}

	private static Object[] last(String name) {
		List<NativeGame.Call> calls = NativeGame.calls(name);
		// Null when the call was never made, so comparing it with an expected array fails.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1).args;
	}

	/** The match last given to the game: module, id, participants, active index, status, data, length, from previous. */
	private static Object[] match() {
		return last("jniCreateTurnbasedMatch");
	}

	/** The result code and placing the server holds for each participant. */
	private static List<String> resultsIn(TurnBasedMatch match) {
		List<String> results = new ArrayList<String>();
		for (Participant p : match.getParticipants()) {
			// Result code and placing joined by a space, e.g. 0 1.
			results.add(p.getResult().getResult() + " " + p.getResult().getPlacing());
		}
		return results;
	}

	private static byte[] bytes(int turn) {
		// One byte naming the turn, so data checks can tell turns apart.
		return new byte[] { (byte) turn };
	}
}
