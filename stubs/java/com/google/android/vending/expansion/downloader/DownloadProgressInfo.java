package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the APK expansion downloader library (see README): how far a download is, in
 * bytes.
 */
public class DownloadProgressInfo {
	/**
	 * The real class also has mTimeRemaining and mCurrentSpeed.
	 */
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
