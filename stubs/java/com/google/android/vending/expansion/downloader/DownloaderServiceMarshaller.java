package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the APK expansion downloader library (see README): the download service's calls
 * as messages, sent in this process.
 */
public class DownloaderServiceMarshaller {
	private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
	private static final int MSG_SET_DOWNLOAD_FLAGS = 2;
	private static final int MSG_REQUEST_CLIENT_UPDATE = 3;

	/** The service as a client talks to it: each call is a message to the service's messenger. */
	public static IDownloaderService CreateProxy(final Messenger messenger) {
		// Only three calls are carried, unlike the real IDownloaderService, which also has abort,
		// pause and download-status requests.
		return new IDownloaderService() {
			public void setDownloadFlags(int flags) {
				send(messenger, MSG_SET_DOWNLOAD_FLAGS, flags, null);
			}

			public void requestContinueDownload() {
				send(messenger, MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
			}

			public void onClientUpdated(Messenger clientMessenger) {
				send(messenger, MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
			}
		};
	}

	/** The service's messenger: hands each message to the service on the main looper. */
	public static Messenger CreateStub(final IDownloaderService service) {
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SET_DOWNLOAD_FLAGS:
					service.setDownloadFlags(msg.arg1);
					break;
				case MSG_REQUEST_CONTINUE_DOWNLOAD:
					service.requestContinueDownload();
					break;
				case MSG_REQUEST_CLIENT_UPDATE:
					service.onClientUpdated((Messenger) msg.obj);
					break;
				}
			}
		});
	}

	/** Sends a message within this process; the real library parcels it to the service's. */
	static void send(Messenger messenger, int what, int arg, Object obj) {
		try {
			messenger.send(Message.obtain(null, what, arg, 0, obj));
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}
}
