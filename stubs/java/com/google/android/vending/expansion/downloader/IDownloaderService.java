package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the APK expansion downloader library (see README): what a client asks of the
 * download service.
 */
public interface IDownloaderService {
	/** Flag of setDownloadFlags: the user allows downloading over a mobile connection. */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	/**
	 * Lacks the library's pause, abort and status requests.
	 */
	void setDownloadFlags(int flags);
	void requestContinueDownload();
	/** The client's messenger, to which the service sends its states from now on. */
	void onClientUpdated(Messenger clientMessenger);
}
