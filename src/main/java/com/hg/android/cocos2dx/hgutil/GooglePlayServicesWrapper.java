/*
 * A lazily created singleton builds one GameHelper on the first attachClient, with itself as the
 * helper's listener, then relays each sign-in event to every attached client in attach order.
 * Detaching removes a client but keeps the helper, and attaching the same client twice has no
 * effect.
 */
package com.hg.android.cocos2dx.hgutil;

import com.google.games.GameHelper;

import java.util.ArrayList;

/**
 * One GameHelper shared by every Google Play backend. Each sign-in event reaches every attached
 * client.
 */
public class GooglePlayServicesWrapper implements GameHelper.GameHelperListener {
	private static GooglePlayServicesWrapper sInstance;

	private GameHelper mHelper;
	private ArrayList<GameHelper.GameHelperListener> mClients = new ArrayList<GameHelper.GameHelperListener>();

	public static GooglePlayServicesWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new GooglePlayServicesWrapper();
		}
		return sInstance;
	}

	/**
	 * Returns the shared helper whether or not the client was already attached.
	 */
	public GameHelper attachClient(GameHelper.GameHelperListener client) {
		if (!mClients.contains(client)) {
			mClients.add(client);
		}
		// Created once and reused, so every backend shares one sign-in state.
		if (mHelper == null) {
			mHelper = new GameHelper(this);
		}
		return mHelper;
	}

	public void detachClient(GameHelper.GameHelperListener client) {
		mClients.remove(client);
	}

	@Override
	public void onSignInSucceeded() {
		for (GameHelper.GameHelperListener client : clients()) {
			client.onSignInSucceeded();
		}
	}

	@Override
	public void onSignInFailed() {
		for (GameHelper.GameHelperListener client : clients()) {
			client.onSignInFailed();
		}
	}

	@Override
	public void onSignOut() {
		for (GameHelper.GameHelperListener client : clients()) {
			client.onSignOut();
		}
	}

	@Override
	public void onClosedUI() {
		for (GameHelper.GameHelperListener client : clients()) {
			client.onClosedUI();
		}
	}

	// a copy, so that a client may detach while it is called
	private ArrayList<GameHelper.GameHelperListener> clients() {
		return new ArrayList<GameHelper.GameHelperListener>(mClients);
	}
}
