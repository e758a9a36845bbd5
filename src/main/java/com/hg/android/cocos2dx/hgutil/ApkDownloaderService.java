/*
 * getPublicKey reads a static field, so every service instance uses the last key stored there, and
 * null before any store.
 */
package com.hg.android.cocos2dx.hgutil;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The download service of the expansion files (declared in the manifest). The backend puts the
 * app's public licence key in sPublicKey before it starts the service; the licence request sends
 * it.
 */
public class ApkDownloaderService extends DownloaderService {
	public static String sPublicKey;

	@Override
	public String getPublicKey() {
		return sPublicKey;
	}
}
