package com.google.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

/**
 * Stand-in for the Google Play Games sign-in helper (a sign-in service, not rebuilt; see README).
 * Signing in picks the account that a test or the example names with setUserAccount, as the user
 * would pick it in the sign-in screen; with none named, sign-in fails. A sign-in hint (a snapshot
 * or a match the game was opened with) is named with setConnectionHint.
 */
public class GameHelper {

	public interface GameHelperListener {
		void onSignInSucceeded();
		void onSignInFailed();
		void onSignOut();
		void onClosedUI();
	}

	private static String sUserAccount;
	private static SnapshotMetadata sHintSnapshot;
	private static boolean sHintSnapshotIsNew;
	private static TurnBasedMatch sHintMatch;

	/** The account the user picks at the next sign-in; null: the user cancels it. */
	public static void setUserAccount(String account) {
		sUserAccount = account;
	}

	/** What the game was opened with from the Play Games app, handed over at sign-in. */
	public static void setConnectionHint(SnapshotMetadata snapshot, boolean isNewSnapshot, TurnBasedMatch match) {
		sHintSnapshot = snapshot;
		sHintSnapshotIsNew = isNewSnapshot;
		sHintMatch = match;
	}

	private final GameHelperListener mListener;
	private final GoogleApiClient mApiClient = new GoogleApiClient();

	public GameHelper(GameHelperListener listener) {
		mListener = listener;
	}

	/**
	 * Calls the listener before returning, whereas a real sign-in answers later, once the
	 * connection or sign-in screen ends.
	 */
	public void beginUserInitiatedSignIn() {
		if (sUserAccount == null) {
			mListener.onSignInFailed();
			return;
		}
		mApiClient.connect(sUserAccount);
		mListener.onSignInSucceeded();
	}

	/** Signs out as the app asks; the listener hears of a sign-out made in the service's UI only. */
	public void signOut() {
		mApiClient.disconnect();
	}

	public boolean isSignedIn() {
		return mApiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return mApiClient;
	}

	public boolean hasSnapshot() {
		return isSignedIn() && sHintSnapshot != null;
	}

	public SnapshotMetadata getSnapshot() {
		return isSignedIn() ? sHintSnapshot : null;
	}

	public boolean isNewSnapshot() {
		return sHintSnapshotIsNew;
	}

	public TurnBasedMatch getTurnBasedMatch() {
		return isSignedIn() ? sHintMatch : null;
	}
}
