package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for Google Play Games services' turn-based multiplayer (a game's server, in memory; see
 * README). The matches of all players live here, shared by every client; each call acts for the
 * client's account and answers on the main looper with the match as that player sees it. Players
 * hear of the others' moves through their registered listeners. A test or the example plays
 * another player's part with playAs.
 */
public class TurnBasedMultiplayer {

	public interface InitiateMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface UpdateMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface LeaveMatchResult extends Result {
		TurnBasedMatch getMatch();
	}

	public interface CancelMatchResult extends Result {
		String getMatchId();
	}

	public interface LoadMatchesResult extends Result {
		LoadMatchesResponse getMatches();
	}

	/** Extra of the inbox intent: the signed-in player's matches, for the inbox screen to show. */
	public static final String EXTRA_MATCHES = "matches";

	private static final LinkedHashMap<String, ServerMatch> sMatches = new LinkedHashMap<String, ServerMatch>();
	private static final HashMap<String, OnTurnBasedMatchUpdateReceivedListener> sMatchListeners = new HashMap<String, OnTurnBasedMatchUpdateReceivedListener>();
	private static final HashMap<String, OnInvitationReceivedListener> sInvitationListeners = new HashMap<String, OnInvitationReceivedListener>();

	/** Test-facing: forgets every match and listener. */
	public static void reset() {
		sMatches.clear();
		sMatchListeners.clear();
		sInvitationListeners.clear();
	}

	/**
	 * Test-facing: another player acts, as from their own device. With no match id they start a
	 * match with the invitees first; in an auto-matching match they take an open seat first. Then
	 * they take their turn with the data and pass it to the next seat, so that the invitees hear of
	 * the invitation and the joined players of the move. Returns the match id, null if refused.
	 */
	public static String playAs(String playerId, String matchId, byte[] data, String... invitees) {
		try {
			ServerMatch match = matchId == null ? create(playerId, Arrays.asList(invitees), 0, null) : find(matchId);
			Seat seat = match.seatOf(playerId);
			if (seat == null) {
				check(match.status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING, GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
				seat = match.add(playerId, Participant.STATUS_JOINED, true);
				match.openSlots--;
				match.pending = seat.id;
				match.status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
			}
			match.turn(seat, data, match.seats.get((match.seats.indexOf(seat) + 1) % match.seats.size()).id);
			return match.id;
		} catch (Refusal e) {
			return null;
		}
	}

	/** For Invitations: the player's invitation listener; null removes it. */
	public static void setInvitationListener(String playerId, OnInvitationReceivedListener listener) {
		sInvitationListeners.put(playerId, listener);
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		sMatchListeners.put(client.getAccount(), listener);
	}

	public void unregisterMatchUpdateListener(GoogleApiClient client) {
		sMatchListeners.remove(client.getAccount());
	}

	/** The select-opponents screen (host UI); it answers with the players picked. */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		// The player counts and allowAutomatch are ignored here, while the real screen limits the
		// picks by them.
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
	}

	/** The inbox screen (host UI), showing the player's matches; it answers with the one picked. */
	public Intent getInboxIntent(GoogleApiClient client) {
		// The matches are copied in as of this call, while the real inbox screen loads them
		// itself.
		return new Intent("com.google.android.gms.games.SHOW_INBOX").putParcelableArrayListExtra(EXTRA_MATCHES, matchesOf(client.getAccount()));
	}

	/** A match of the player and the invitees (+ open auto-match seats), the player's turn first. */
	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		Bundle criteria = config.getAutoMatchCriteria();
		// Only the maximum is read here, while the real service also applies the minimum and the
		// exclusive bit mask when auto-matching.
		int slots = criteria == null ? 0 : criteria.getInt(RoomConfig.EXTRA_MAX_AUTOMATCH_PLAYERS);
		ServerMatch match = create(client.getAccount(), config.getInvitedPlayerIds(), slots, null);
		match.variant = config.getVariant();
		return new PendingResult<InitiateMatchResult>(new Answer(GamesStatusCodes.STATUS_OK, match.id, match.view(client.getAccount()), null));
	}

	/** The player's invitations and the matches where it is the player's turn, as asked for. */
	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] turnStatuses) {
		ArrayList<Invitation> invitations = new ArrayList<Invitation>();
		ArrayList<TurnBasedMatch> myTurn = new ArrayList<TurnBasedMatch>();
		// Only invitations and matches on the player's turn are gathered, so other turn statuses
		// asked for are dropped, while the real call returns those matches too.
		for (TurnBasedMatch match : matchesOf(client.getAccount())) {
			for (int turnStatus : turnStatuses) {
				if (turnStatus != match.getTurnStatus()) continue;
				if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) invitations.add(new Invitation(match.getParticipants().get(0)));
				if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) myTurn.add(match);
			}
		}
		LoadMatchesResponse response = new LoadMatchesResponse(new InvitationBuffer(invitations), new TurnBasedMatchBuffer(myTurn));
		return new PendingResult<LoadMatchesResult>(new Answer(GamesStatusCodes.STATUS_OK, null, null, response));
	}

	/** Stores the data and passes the turn (null: to an open auto-match seat). */
	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, final byte[] matchData, final String pendingParticipantId) {
		return move(client, matchId, (match, me) -> match.turn(me, matchData, pendingParticipantId));
	}

	/** Ends the match on the player's turn, or confirms the end of a match another player finished. */
	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, final byte[] matchData, final ParticipantResult... results) {
		return move(client, matchId, (match, me) -> {
			boolean active = match.status == TurnBasedMatch.MATCH_STATUS_ACTIVE;
			check(active ? me.id.equals(match.pending) : match.status == TurnBasedMatch.MATCH_STATUS_COMPLETE && me.status == Participant.STATUS_JOINED, GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
			List<ParticipantResult> given = results == null ? new ArrayList<ParticipantResult>() : Arrays.asList(results);
			for (ParticipantResult result : given) {
				check(match.seat(result.getParticipantId()) != null, GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
			}
			for (ParticipantResult result : given) {
				match.seat(result.getParticipantId()).result = result;
			}
			if (matchData != null) match.data = matchData;
			match.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
			match.pending = null;
			me.status = Participant.STATUS_FINISHED;
			match.tellOthers(me);
			return match;
		});
	}

	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		return move(client, matchId, (match, me) -> {
			check(match.isRunning(), GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
			match.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
			match.tellOthers(me);
			return match;
		});
	}

	/** Leaves a running match while it is another player's turn. */
	public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId) {
		return move(client, matchId, (match, me) -> {
			check(match.isRunning() && !me.id.equals(match.pending) && me.status != Participant.STATUS_LEFT, GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
			return match.leave(me);
		});
	}

	/** Leaves a match on the player's turn, passing the turn on. */
	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, final String pendingParticipantId) {
		return move(client, matchId, (match, me) -> {
			match.passTurn(me, pendingParticipantId);
			return match.leave(me);
		});
	}

	/** A new match of the same players, the player's turn first, carrying the finished one's data. */
	public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
		return move(client, matchId, (match, me) -> {
			check(match.status == TurnBasedMatch.MATCH_STATUS_COMPLETE && !match.rematched, GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
			match.rematched = true;
			ArrayList<String> others = new ArrayList<String>();
			for (Seat seat : match.seats) {
				if (seat != me) others.add(seat.playerId);
			}
			return create(me.playerId, others, 0, match.data);
		});
	}

	// server

	/** A seat in a match, held by a player; participant ids are p_1, p_2, ... in seat order. */
	private static class Seat {
		final String id;
		final String playerId;
		final boolean autoMatched;
		int status;
		ParticipantResult result;

		Seat(String id, String playerId, int status, boolean autoMatched) {
			this.id = id;
			this.playerId = playerId;
			this.status = status;
			this.autoMatched = autoMatched;
		}
	}

	private static class ServerMatch {
		final String id;
		final ArrayList<Seat> seats = new ArrayList<Seat>();
		int status = TurnBasedMatch.MATCH_STATUS_ACTIVE;
		int openSlots;
		int variant = -1;
		String pending;
		byte[] data;
		byte[] previousData;
		boolean rematched;

		ServerMatch(String id) {
			this.id = id;
		}

		Seat add(String playerId, int status, boolean autoMatched) {
			Seat seat = new Seat("p_" + (seats.size() + 1), playerId, status, autoMatched);
			seats.add(seat);
			return seat;
		}

		Seat seat(String participantId) {
			for (Seat seat : seats) {
				if (seat.id.equals(participantId)) return seat;
			}
			return null;
		}

		Seat seatOf(String playerId) {
			for (Seat seat : seats) {
				if (seat.playerId.equals(playerId)) return seat;
			}
			return null;
		}

		boolean isRunning() {
			return status == TurnBasedMatch.MATCH_STATUS_ACTIVE || status == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING;
		}

		/** Checks that it is the player's turn and passes it to the next participant or seat. */
		void passTurn(Seat me, String next) {
			check(status == TurnBasedMatch.MATCH_STATUS_ACTIVE && me.id.equals(pending), GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE);
			Seat target = next == null ? null : seat(next);
			check(next == null ? openSlots > 0 : target != null && target.status != Participant.STATUS_LEFT, GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
			pending = next;
			status = next == null ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE;
		}

		/** A turn joins an invited player; the creator's first turn sends the invitations. */
		ServerMatch turn(Seat me, byte[] newData, String next) {
			passTurn(me, next);
			data = newData;
			if (me.status == Participant.STATUS_INVITED) me.status = Participant.STATUS_JOINED;
			for (Seat seat : seats) {
				if (seat.status != Participant.STATUS_NOT_INVITED_YET) continue;
				seat.status = Participant.STATUS_INVITED;
				final OnInvitationReceivedListener listener = sInvitationListeners.get(seat.playerId);
				final Invitation invitation = new Invitation(view(seat.playerId).getParticipants().get(0));
				if (listener != null) post(() -> listener.onInvitationReceived(invitation));
			}
			tellOthers(me);
			return this;
		}

		ServerMatch leave(Seat me) {
			me.status = Participant.STATUS_LEFT;
			tellOthers(me);
			return this;
		}

		/** The joined players other than the one who moved hear of the match as they see it. */
		void tellOthers(Seat mover) {
			for (Seat seat : seats) {
				final OnTurnBasedMatchUpdateReceivedListener listener = sMatchListeners.get(seat.playerId);
				if (seat == mover || seat.status != Participant.STATUS_JOINED || listener == null) continue;
				final TurnBasedMatch seen = view(seat.playerId);
				post(() -> listener.onTurnBasedMatchReceived(seen));
			}
		}

		/** The match as a player in it sees it: its own turn status; auto-matched others without a Player. */
		TurnBasedMatch view(String viewer) {
			ArrayList<Participant> participants = new ArrayList<Participant>();
			for (Seat seat : seats) {
				Player player = seat.autoMatched && !seat.playerId.equals(viewer) ? null : new Player(seat.playerId);
				participants.add(new Participant(seat.id, player, seat.status, seat.result));
			}
			Seat mine = seatOf(viewer);
			int turn = TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE;
			if (isRunning()) {
				turn = mine.status == Participant.STATUS_INVITED ? TurnBasedMatch.MATCH_TURN_STATUS_INVITED
						: mine.id.equals(pending) ? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN : TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
			} else if (status == TurnBasedMatch.MATCH_STATUS_COMPLETE && mine.status == Participant.STATUS_JOINED) {
				turn = TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
			}
			return new TurnBasedMatch(id, status, turn, pending, data, previousData,
					status == TurnBasedMatch.MATCH_STATUS_COMPLETE && !rematched, openSlots, participants, variant);
		}
	}

	private static ServerMatch create(String creator, List<String> invitees, int openSlots, byte[] previousData) {
		ServerMatch match = new ServerMatch("match" + (sMatches.size() + 1));
		match.pending = match.add(creator, Participant.STATUS_JOINED, false).id;
		for (String invitee : invitees) {
			match.add(invitee, Participant.STATUS_NOT_INVITED_YET, false);
		}
		match.openSlots = openSlots;
		match.previousData = previousData;
		sMatches.put(match.id, match);
		return match;
	}

	private static ServerMatch find(String matchId) {
		ServerMatch match = sMatches.get(matchId);
		check(match != null, GamesStatusCodes.STATUS_MATCH_NOT_FOUND);
		return match;
	}

	private static ArrayList<TurnBasedMatch> matchesOf(String playerId) {
		ArrayList<TurnBasedMatch> matches = new ArrayList<TurnBasedMatch>();
		for (ServerMatch match : sMatches.values()) {
			if (match.seatOf(playerId) != null) matches.add(match.view(playerId));
		}
		return matches;
	}

	private interface Move {
		ServerMatch apply(ServerMatch match, Seat me);
	}

	/** Runs the player's move on a match; answers with the match it gives, as the player sees it. */
	@SuppressWarnings("unchecked")
	private static <R extends Result> PendingResult<R> move(GoogleApiClient client, String matchId, Move move) {
		String playerId = client.getAccount();
		Answer answer;
		try {
			ServerMatch match = find(matchId);
			Seat me = match.seatOf(playerId);
			check(me != null, GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE);
			answer = new Answer(GamesStatusCodes.STATUS_OK, matchId, move.apply(match, me).view(playerId), null);
		} catch (Refusal e) {
			answer = new Answer(e.statusCode, matchId, null, null);
		}
		return new PendingResult<R>((R) answer);
	}

	private static class Refusal extends RuntimeException {
		final int statusCode;

		Refusal(int statusCode) {
			this.statusCode = statusCode;
		}
	}

	private static void check(boolean ok, int statusCode) {
		if (!ok) throw new Refusal(statusCode);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static class Answer implements InitiateMatchResult, UpdateMatchResult, LeaveMatchResult, CancelMatchResult, LoadMatchesResult {
		private final Status mStatus;
		private final String mMatchId;
		private final TurnBasedMatch mMatch;
		private final LoadMatchesResponse mMatches;

		Answer(int statusCode, String matchId, TurnBasedMatch match, LoadMatchesResponse matches) {
			mStatus = new Status(statusCode);
			mMatchId = matchId;
			mMatch = match;
			mMatches = matches;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		@Override
		public String getMatchId() {
			return mMatchId;
		}

		@Override
		public TurnBasedMatch getMatch() {
			return mMatch;
		}

		@Override
		public LoadMatchesResponse getMatches() {
			return mMatches;
		}
	}
}
