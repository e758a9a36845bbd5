package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;

/**
 * Stand-in for Google Play Games services (in memory, see README): a match as one player sees it
 * at one moment (the turn status is that player's). Parcelable: the inbox screen hands it back in
 * its result intent. A match read from a TurnBasedMatchBuffer can be read only until the buffer
 * is closed; freeze() gives a copy that stays.
 */
public class TurnBasedMatch implements Parcelable {
	public static final int MATCH_STATUS_AUTO_MATCHING = 0;
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_EXPIRED = 3;
	public static final int MATCH_STATUS_CANCELED = 4;

	public static final int MATCH_TURN_STATUS_INVITED = 0;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	private final String mMatchId;
	private final int mStatus;
	private final int mTurnStatus;
	private final String mPendingParticipantId;
	private final byte[] mData;
	private final byte[] mPreviousMatchData;
	private final boolean mCanRematch;
	private final int mAvailableAutoMatchSlots;
	private final ArrayList<Participant> mParticipants;
	private final int mVariant;
	// the buffer the match is read from; null for a match of its own
	private final TurnBasedMatchBuffer mBuffer;

	public TurnBasedMatch(String matchId, int status, int turnStatus, String pendingParticipantId, byte[] data,
			byte[] previousMatchData, boolean canRematch, int availableAutoMatchSlots, ArrayList<Participant> participants, int variant) {
		this(matchId, status, turnStatus, pendingParticipantId, data, previousMatchData, canRematch, availableAutoMatchSlots, participants, variant, null);
	}

	private TurnBasedMatch(String matchId, int status, int turnStatus, String pendingParticipantId, byte[] data,
			byte[] previousMatchData, boolean canRematch, int availableAutoMatchSlots, ArrayList<Participant> participants, int variant,
			TurnBasedMatchBuffer buffer) {
		mMatchId = matchId;
		mStatus = status;
		mTurnStatus = turnStatus;
		mPendingParticipantId = pendingParticipantId;
		mData = data;
		mPreviousMatchData = previousMatchData;
		mCanRematch = canRematch;
		mAvailableAutoMatchSlots = availableAutoMatchSlots;
		mParticipants = participants;
		mVariant = variant;
		mBuffer = buffer;
	}

	/** This match as read from the buffer. */
	TurnBasedMatch readFrom(TurnBasedMatchBuffer buffer) {
		return new TurnBasedMatch(mMatchId, mStatus, mTurnStatus, mPendingParticipantId, mData, mPreviousMatchData, mCanRematch,
				mAvailableAutoMatchSlots, mParticipants, mVariant, buffer);
	}

	/** A copy that stays readable after its buffer is closed. */
	public TurnBasedMatch freeze() {
		return valid().readFrom(null);
	}

	private TurnBasedMatch valid() {
		if (mBuffer != null && mBuffer.isClosed()) {
			throw new IllegalStateException("Buffer is closed");
		}
		return this;
	}

	public String getMatchId() {
		return valid().mMatchId;
	}

	public int getStatus() {
		return valid().mStatus;
	}

	public int getTurnStatus() {
		return valid().mTurnStatus;
	}

	/** Null while the turn is with an open auto-match slot, or after the match ended. */
	public String getPendingParticipantId() {
		return valid().mPendingParticipantId;
	}

	public byte[] getData() {
		return valid().mData;
	}

	/** The data of the match this one is a rematch of, or null. */
	public byte[] getPreviousMatchData() {
		return valid().mPreviousMatchData;
	}

	public boolean canRematch() {
		return valid().mCanRematch;
	}

	public int getAvailableAutoMatchSlots() {
		return valid().mAvailableAutoMatchSlots;
	}

	public ArrayList<Participant> getParticipants() {
		return valid().mParticipants;
	}

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Participant p : mParticipants) {
			ids.add(p.getParticipantId());
		}
		return ids;
	}

	/** Null when no participant has this id. */
	public Participant getParticipant(String participantId) {
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(participantId)) {
				return p;
			}
		}
		return null;
	}

	/** A game's own variant (1 and up), or -1 for the default one. */
	public int getVariant() {
		return valid().mVariant;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mMatchId);
		out.writeInt(mStatus);
		out.writeInt(mTurnStatus);
		out.writeString(mPendingParticipantId);
		out.writeByteArray(mData);
		out.writeByteArray(mPreviousMatchData);
		out.writeInt(mCanRematch ? 1 : 0);
		out.writeInt(mAvailableAutoMatchSlots);
		out.writeInt(mVariant);
		out.writeInt(mParticipants.size());
		for (Participant p : mParticipants) {
			ParticipantResult result = p.getResult();
			out.writeString(p.getParticipantId());
			out.writeString(p.getPlayer() == null ? null : p.getPlayer().getPlayerId());
			out.writeInt(p.getStatus());
			out.writeInt(result == null ? -1 : result.getResult());
			out.writeInt(result == null ? 0 : result.getPlacing());
		}
	}

	public static final Parcelable.Creator<TurnBasedMatch> CREATOR = new Parcelable.Creator<TurnBasedMatch>() {
		@Override
		public TurnBasedMatch createFromParcel(Parcel in) {
			String matchId = in.readString();
			int status = in.readInt();
			int turnStatus = in.readInt();
			String pending = in.readString();
			byte[] data = in.createByteArray();
			byte[] previous = in.createByteArray();
			boolean canRematch = in.readInt() == 1;
			int slots = in.readInt();
			int variant = in.readInt();
			ArrayList<Participant> participants = new ArrayList<Participant>();
			for (int i = in.readInt(); i > 0; i--) {
				String id = in.readString();
				String playerId = in.readString();
				int participantStatus = in.readInt();
				int result = in.readInt();
				int placing = in.readInt();
				participants.add(new Participant(id, playerId == null ? null : new Player(playerId), participantStatus,
						result < 0 ? null : new ParticipantResult(id, result, placing)));
			}
			return new TurnBasedMatch(matchId, status, turnStatus, pending, data, previous, canRematch, slots, participants, variant);
		}

		@Override
		public TurnBasedMatch[] newArray(int size) {
			return new TurnBasedMatch[size];
		}
	};
}
