package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Stand-in for the APK expansion downloader library (see README): the client's connection to the
 * download service, which runs in this process (impl.DownloaderService). A client hears the
 * service on the main looper, and only while its stub is connected.
 */
public class DownloaderClientMarshaller {
	/**
	 * The real library also defines DOWNLOAD_REQUIRED (2), which nothing here ever returns.
	 */
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	private static final int MSG_ONSERVICECONNECTED = 1;
	private static final int MSG_ONDOWNLOADSTATE_CHANGED = 2;
	private static final int MSG_ONDOWNLOADPROGRESS = 3;

	/** The client as the service talks to it: each call is a message to the client's stub. */
	public static IDownloaderClient CreateProxy(final Messenger messenger) {
		return new IDownloaderClient() {
			public void onServiceConnected(Messenger m) {
				DownloaderServiceMarshaller.send(messenger, MSG_ONSERVICECONNECTED, 0, m);
			}

			public void onDownloadStateChanged(int newState) {
				DownloaderServiceMarshaller.send(messenger, MSG_ONDOWNLOADSTATE_CHANGED, newState, null);
			}

			public void onDownloadProgress(DownloadProgressInfo progress) {
				DownloaderServiceMarshaller.send(messenger, MSG_ONDOWNLOADPROGRESS, 0, progress);
			}
		};
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private boolean mConnected;
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (!mConnected) {
						return;
					}
					switch (msg.what) {
					case MSG_ONSERVICECONNECTED:
						client.onServiceConnected((Messenger) msg.obj);
						break;
					case MSG_ONDOWNLOADSTATE_CHANGED:
						client.onDownloadStateChanged(msg.arg1);
						break;
					case MSG_ONDOWNLOADPROGRESS:
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
						break;
					}
				}
			});

			public Messenger getMessenger() {
				return mMessenger;
			}

			/** Binds to the service: the client hears onServiceConnected with its messenger. */
			public void connect(Context c) {
				mConnected = true;
				CreateProxy(mMessenger).onServiceConnected(DownloaderService.get(c, serviceClass).getMessenger());
			}

			public void disconnect(Context c) {
				mConnected = false;
			}
		};
	}

	/**
	 * Starts the service's work unless the files are on record as downloaded. The licence server
	 * never grants a licence, so nothing is ever downloaded: a licence check is always required.
	 * Throws NameNotFoundException when the manifest does not declare the service.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		// notificationClient is ignored here, unlike the real library, which uses it for the
		// download notification's tap.
		context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
		DownloaderService.get(context, serviceClass).requestContinueDownload();
		return LVL_CHECK_REQUIRED;
	}
}
