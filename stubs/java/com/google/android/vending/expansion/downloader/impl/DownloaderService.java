package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Stand-in for the APK expansion downloader library's download service (see README). It runs in
 * the app's process, one at a time: it asks the licence server for the files' download URLs and
 * tells its client each state. The licence server always refuses, so nothing is downloaded.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
	private static DownloaderService sService;

	private final Messenger mMessenger = DownloaderServiceMarshaller.CreateStub(this);
	private IDownloaderClient mClient;
	private int mState = IDownloaderClient.STATE_IDLE;

	/** The app's public licence key (Base64), sent with the licence request. */
	public abstract String getPublicKey();

	/** The app's running service of this class, started if there is none. */
	public static DownloaderService get(Context context, Class<?> serviceClass) {
		Context app = context.getApplicationContext();
		if (sService == null || sService.getClass() != serviceClass || sService.getBaseContext() != app) {
			try {
				sService = (DownloaderService) serviceClass.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			sService.attachBaseContext(app);
		}
		return sService;
	}

	public Messenger getMessenger() {
		return mMessenger;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/** Nothing is downloaded, so the network flags change nothing. */
	public void setDownloadFlags(int flags) {
	}

	/** Asks the licence server for the download URLs, unless a request is under way. */
	public void requestContinueDownload() {
		if (mState == IDownloaderClient.STATE_FETCHING_URL) {
			return;
		}
		setState(IDownloaderClient.STATE_FETCHING_URL);
		new LicenseChecker(getPublicKey()).checkAccess(new LicenseChecker.Callback() {
			public void dontAllow(int reason) {
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
	}

	public void onClientUpdated(Messenger clientMessenger) {
		mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
		mClient.onDownloadStateChanged(mState);
	}

	private void setState(int state) {
		mState = state;
		if (mClient != null) {
			mClient.onDownloadStateChanged(state);
		}
	}
}
