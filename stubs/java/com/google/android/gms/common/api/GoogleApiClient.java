package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (in memory, see README): the connection of one signed-in
 * account, the player id that the game services act for.
 */
public class GoogleApiClient {
	private String mAccount;

	/**
	 * Connects at once here, while the real connect is asynchronous.
	 */
	public void connect(String account) {
		mAccount = account;
	}

	public void disconnect() {
		mAccount = null;
	}

	public boolean isConnected() {
		return mAccount != null;
	}

	/** The signed-in account, or null. */
	public String getAccount() {
		return mAccount;
	}
}
