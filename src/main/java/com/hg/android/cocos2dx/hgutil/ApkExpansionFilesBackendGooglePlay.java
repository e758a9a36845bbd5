/*
 * Checks for one module's main expansion file and, if it is absent or its length differs from the
 * configured size, shows a white full-screen overlay while the downloader library's service
 * fetches it. init reads the version, size and key from the backend data, gives the key to
 * ApkDownloaderService and registers for lifecycle and back-key events; checkForExpansionFiles
 * must follow init because it reads expansionFile. Download states arrive through the
 * IDownloaderClient callbacks, which set the status text and choose which of the spinner, resume
 * button and retry button that initializeDownloadUI built is shown. A valid file on either path
 * ends in onDownloadCompleted, which removes the overlay and reports the file's full path to
 * ApkExpansionFiles, while the stub connection follows the activity's start and stop.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.hg.android.cocos2dx.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class ApkExpansionFilesBackendGooglePlay implements
	ApkExpansionBackend,
	IDownloaderClient,
	IActivityLifecycleListener,
	IBackkeyListener {

	/**
	 * Each key is looked up with the module identifier and a dot in front, so module "m" reads
	 * "m.apkexpansionfiles.obb.version".
	 */
	public static final String BACKEND_KEY_DEVELOPER_KEY = "apkexpansionfiles.public.key";
	public static final String BACKEND_KEY_OBB_FILESIZE = "apkexpansionfiles.obb.filesize";
	public static final String BACKEND_KEY_OBB_VERSION = "apkexpansionfiles.obb.version";

	/**
	 * Immutable description of the expected file: its main/patch kind, the version it is named
	 * after and the byte length it must have.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	private String mModuleIdentifier;

	/**
	 * Null until checkForExpansionFiles takes the download path; the retry button disconnects it
	 * and sets it back to null before building a new one.
	 */
	private IStub mDownloaderClientStub = null;

	private ProgressBar mDownloadProgressBar;
	private Button mResumeButton;
	private Button mRetryButton;

	private TextView mStatusText;

	private RelativeLayout downloaderLayout;

	/**
	 * Holds the cellular dialog only while it is on screen, so that onPause and the CONNECTING and
	 * DOWNLOADING states can dismiss it.
	 */
	private Dialog cellularPermissionDialog = null;
	/**
	 * Set by the cellular-permission and roaming pause states and cleared only when the user
	 * accepts the dialog, so each resume tap asks again until then.
	 */
	private boolean requiresCellularPermission = false;
	private XAPKFile expansionFile;
	/**
	 * Set in onServiceConnected; the resume button and cellular dialog call into it.
	 */
	private IDownloaderService mRemoteService;
	private String mPublicKey;
	private int mObbVersion;
	private int mObbFileSize;

	public void init(String moduleIdentifier, HashMap<String, String> backendData) {
		mModuleIdentifier = moduleIdentifier;

		// Missing values fall back to version 1, size 0 and a null key.
		mObbVersion = Utility.getIntegerProperty(mModuleIdentifier + "." + BACKEND_KEY_OBB_VERSION, backendData, true, 1);
		mObbFileSize = Utility.getIntegerProperty(mModuleIdentifier + "." + BACKEND_KEY_OBB_FILESIZE, backendData, true, 0);
		mPublicKey = Utility.getStringProperty(mModuleIdentifier + "." + BACKEND_KEY_DEVELOPER_KEY, backendData, true, null);

		if (ApkExpansionFiles.enableLogs) {
			Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: init(" + mModuleIdentifier + ")");
			Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: OBB Version: " + mObbVersion);
			Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: OBB Size: " + mObbFileSize);
			Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: Developer Key: " + mPublicKey);
		}

		// The size is later compared with the file's length on disk by Helpers.doesFileExist, so
		// it must equal the uploaded file's exact byte count.
		expansionFile = new XAPKFile(
			true,					// true signifies a main file
			mObbVersion,			// the version of the APK that the file was uploaded against
			mObbFileSize			// the length of the file in bytes
		);

		// Static field shared by all instances, so the key from the most recent init is the one
		// the download service sees.
		ApkDownloaderService.sPublicKey = mPublicKey;

		// Registration is what makes onStart, onStop, onPause and onBackPressed below get called.
		PluginRegistry.registerActivityLifecycleListener(this);
		PluginRegistry.registerBackkeyListener(this);
	}

	public void dispose() {
		if (ApkExpansionFiles.enableLogs) {
			Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): dispose()");
		}

		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterBackkeyListener(this);

		downloaderLayout = null;
		mStatusText = null;
		mDownloadProgressBar = null;
		mResumeButton = null;
		mRetryButton = null;

		// Only the connection is dropped; the stub reference itself is kept.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(Application.getInstance());
		}
	}

	public void checkForExpansionFiles() {
		if (ApkExpansionFiles.enableLogs) {
			Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): checkForExpansionFiles()");
		}

		String fileName = Helpers.getExpansionAPKFileName(Application.getInstance(), expansionFile.mIsMain, expansionFile.mFileVersion);
		// The last argument false means a file of the wrong length is left in place rather than
		// deleted.
		if (Helpers.doesFileExist(Application.getInstance(), fileName, expansionFile.mFileSize, false) && validateExpansionFile()) {
			if (ApkExpansionFiles.enableLogs) {
				Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): Expansion File: " + fileName);
				Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): File is valid");
			}

			// the file has already been downloaded and is valid
			onDownloadCompleted();
		} else {
			if (ApkExpansionFiles.enableLogs) {
				Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): Expansion File: " + fileName);
				Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): Request Expansion File");
			}

			// View creation and the download start run on the UI thread, whatever thread called
			// this method.
			Application.getInstance().runOnUiThread(new Runnable() {

				public void run() {
					initializeDownloadUI();

					// The stub is created and connected before the service is started so that the
					// service's state and progress messages reach this object's callbacks.
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(ApkExpansionFilesBackendGooglePlay.this,
							ApkDownloaderService.class);

					mDownloaderClientStub.connect(Application.getInstance());

					// start download, if download is needed and
					// not already running

					Intent intentToLaunchThisActivityFromNotification = new Intent("android.intent.action.MAIN");
					// Targets this activity so that tapping the download notification returns to
					// the running task instead of starting a second copy.
					intentToLaunchThisActivityFromNotification.setComponent(Application.getInstance().getComponentName());
					intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentToLaunchThisActivityFromNotification.addCategory("android.intent.category.LAUNCHER");

					// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent
					// and replaces its extras.
					PendingIntent pendingIntent = PendingIntent.getActivity(Application.getInstance(), 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

					try {
						int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
								Application.getInstance(),
								pendingIntent,
								ApkDownloaderService.class);

						// no download needed
						if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
							// The service sees nothing to fetch, yet the file may still be missing
							// or the wrong length; that case shows the retry button instead of
							// completing.
							if (validateExpansionFile()) {
								onDownloadCompleted();
							} else {
								// treat this as a download error and offer a re-download
								mStatusText.setText(Application.getInstance().getResources().getString(R.string.text_validation_failed));
								if (mDownloadProgressBar != null) {
									mDownloadProgressBar.setVisibility(View.GONE);
								}
								if (mResumeButton != null) {
									mResumeButton.setVisibility(View.GONE);
								}
								if (mRetryButton != null) {
									mRetryButton.setVisibility(View.VISIBLE);
								}
							}
						}
						// otherwise a download is in progress and
						// everything will be handled by the onDownloadStateChanged callback
					} catch (PackageManager.NameNotFoundException e) {
						// Failure to look up package info is shown as a plain download failure
						// with only the retry button offered.
						mStatusText.setText(Application.getInstance().getResources().getString(R.string.state_failed));
						if (mDownloadProgressBar != null) {
							mDownloadProgressBar.setVisibility(View.GONE);
						}
						if (mResumeButton != null) {
							mResumeButton.setVisibility(View.GONE);
						}
						if (mRetryButton != null) {
							mRetryButton.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns true only when the file named for the configured version exists and its length
	 * equals the configured size.
	 */
	private boolean validateExpansionFile() {
		Activity activity = Application.getInstance();
		String fileName = Helpers.getExpansionAPKFileName(activity, expansionFile.mIsMain, expansionFile.mFileVersion);
		return Helpers.doesFileExist(activity, fileName, expansionFile.mFileSize, false);
	}

	/**
	 * Posted to the UI thread because checkForExpansionFiles may call this from another thread.
	 */
	private void onDownloadCompleted() {
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (null != downloaderLayout) {
					// R.id.layout must be a RelativeLayout in the activity's content, since the
					// result is cast to one.
					RelativeLayout parent = (RelativeLayout) Application.getInstance().findViewById(R.id.layout);
					parent.removeView(downloaderLayout);
				}
				// Passes focus back to the GL view once the overlay that covered it has been
				// removed.
				Application.getInstance().getGLView().onWindowFocusChanged(true);

				// Reports the absolute path built by getExpansionFileName, not just the file name.
				ApkExpansionFiles.fireOnExpansionFileAvailable(mModuleIdentifier, getExpansionFileName());
			}
		});
	}

	private void initializeDownloadUI() {
		// Removing any earlier overlay first means a retry, which rebuilds the UI, never stacks
		// two overlays.
		if (null != downloaderLayout) {
			RelativeLayout parent = (RelativeLayout) Application.getInstance().findViewById(R.id.layout);
			parent.removeView(downloaderLayout);
		}

		downloaderLayout = new RelativeLayout(Application.getInstance());
		downloaderLayout.setBackgroundColor(Color.WHITE);

		ImageView hgLogo = new ImageView(Application.getInstance());
		hgLogo.setImageResource(R.drawable.downloader_logo);
		RelativeLayout.LayoutParams logoImageLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		logoImageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		downloaderLayout.addView(hgLogo, logoImageLayout);

		mStatusText = new TextView(Application.getInstance());
		// The id is required because the spinner and both buttons are positioned ABOVE this view.
		mStatusText.setId(R.id.apkexpansion_status_text);
		mStatusText.setTextColor(Color.BLACK);
		mStatusText.setText(Application.getInstance().getResources().getString(R.string.state_connecting));
		mStatusText.setPadding(10, 10, 10, 10);

		RelativeLayout.LayoutParams statusTextLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		statusTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		statusTextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		downloaderLayout.addView(mStatusText, statusTextLayout);

		mDownloadProgressBar = new ProgressBar(Application.getInstance());
		RelativeLayout.LayoutParams progressBarLayoutParameters = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressBarLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Spinner, resume and retry share one slot above the status text; onDownloadStateChanged
		// makes at most one of them visible at a time.
		progressBarLayoutParameters.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mDownloadProgressBar, progressBarLayoutParameters);

		mResumeButton = new Button(Application.getInstance());
		mResumeButton.setText(Application.getInstance().getResources().getString(R.string.text_button_resume));
		mResumeButton.setVisibility(View.GONE);

		RelativeLayout.LayoutParams resumeButtonLayoutParameters = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		resumeButtonLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
		resumeButtonLayoutParameters.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mResumeButton, resumeButtonLayoutParameters);

		// When cellular permission is pending, the tap asks the user first; accepting sets the
		// download flag that permits cellular data and then continues the download.
		mResumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (requiresCellularPermission) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Application.getInstance());
					builder.setPositiveButton(R.string.dialog_cellular_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cleared before continuing so later resume taps go straight to
							// requestContinueDownload.
							requiresCellularPermission = false;
							mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
							mRemoteService.requestContinueDownload();
							dialog.dismiss();
							cellularPermissionDialog = null;
						}
					});
					builder.setNegativeButton(R.string.dialog_cellular_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							cellularPermissionDialog = null;
						}
					});
					builder.setTitle(R.string.dialog_cellular_title);
					builder.setMessage(R.string.dialog_cellular_text);
					cellularPermissionDialog = builder.create();
					cellularPermissionDialog.show();
				} else {
					// Relies on onServiceConnected having already set mRemoteService.
					mRemoteService.requestContinueDownload();
				}
			}
		});

		mRetryButton = new Button(Application.getInstance());
		mRetryButton.setText(Application.getInstance().getResources().getString(R.string.text_button_retry));
		mRetryButton.setVisibility(View.GONE);

		RelativeLayout.LayoutParams retryButtonLayoutParameters = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		retryButtonLayoutParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
		retryButtonLayoutParameters.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);

		downloaderLayout.addView(mRetryButton, retryButtonLayoutParameters);

		// Retry deletes the current file, drops the old stub, then reruns the whole check, which
		// builds a fresh overlay and stub and starts the service again.
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// delete the download file to be sure it's not corrupted
				File f = new File(getExpansionFileName());
				if (f != null) {
					f.delete();
				}

				if (null != mDownloaderClientStub) {
					mDownloaderClientStub.disconnect(Application.getInstance());
					mDownloaderClientStub = null;
				}

				// recheck expansion files - if current download was cancelled, it forces a download
				checkForExpansionFiles();
			}
		});

		RelativeLayout parent = (RelativeLayout) Application.getInstance().findViewById(R.id.layout);
		// The white overlay covers the whole layout and hides the GL view underneath.
		parent.addView(downloaderLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Builds external storage + "/Android/obb/" + package + "/" + name; for package
	 * com.example.game and version 3 the name from Helpers is "main.3.com.example.game.obb".
	 */
	private String getExpansionFileName() {
		String fileName = Helpers.getExpansionAPKFileName(Application.getInstance(), expansionFile.mIsMain, expansionFile.mFileVersion);
		String fullPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + Application.getInstance().getPackageName() + "/" + fileName;
		return fullPath;
	}

	// IDownloaderClient related methods

	public void onServiceConnected(Messenger m) {
		// The proxy sends calls to the service's Messenger; onClientUpdated gives the service this
		// stub's Messenger so that state and progress messages flow back here.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Each state sets the status text and three visibility flags, which are applied together after
	 * the switch; the spinner stays visible unless a case turns it off.
	 */
	public void onDownloadStateChanged(int newState) {
		Resources res = Application.getInstance().getResources();
		boolean showSpinner = true;
		boolean showResumeButton = false;
		boolean showRetryButton = false;

		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			mStatusText.setText(res.getString(R.string.state_idle));
			break;

		case IDownloaderClient.STATE_FETCHING_URL:
			mStatusText.setText(res.getString(R.string.state_fetching_url));
			break;

		case IDownloaderClient.STATE_CONNECTING:
			mStatusText.setText(res.getString(R.string.state_connecting));
			// Once the download is connecting or running again, any open cellular dialog is no
			// longer relevant and is closed.
			if (null != cellularPermissionDialog) {
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;

		case IDownloaderClient.STATE_DOWNLOADING:
			mStatusText.setText(res.getString(R.string.state_downloading));
			if (null != cellularPermissionDialog) {
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;

		case IDownloaderClient.STATE_COMPLETED:
			showSpinner = false;

			// A completed download still has to pass the size check; on success the text shows for
			// 1000 ms before onDownloadCompleted removes the overlay.
			if (validateExpansionFile()) {
				mStatusText.setText(res.getString(R.string.state_completed));
				Runnable fadeStart = new Runnable() {
					public void run() {
						onDownloadCompleted();
					}
				};
				// new Handler() binds to the calling thread's Looper, so this callback must run on
				// a thread that has one.
				Handler fadeHandler = new Handler();
				fadeHandler.postDelayed(fadeStart, 1000);
			} else {
				// treat this as a download error and offer a re-download
				mStatusText.setText(res.getString(R.string.text_validation_failed));
				showRetryButton = true;
			}
			break;

		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			mStatusText.setText(res.getString(R.string.state_paused_network_unavailable));
			showSpinner = false;
			showResumeButton = true;
			break;

		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			mStatusText.setText(res.getString(R.string.state_paused_by_request));
			showSpinner = false;
			showResumeButton = true;
			break;

		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			mStatusText.setText(res.getString(R.string.state_require_cellular_permission));
			showSpinner = false;
			showResumeButton = true;
			// Both cellular-permission states make the next resume tap show the cellular dialog.
			requiresCellularPermission = true;
			break;

		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
			mStatusText.setText(res.getString(R.string.state_paused_wifi_disabled));
			showSpinner = false;
			showResumeButton = true;

			break;

		case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
			mStatusText.setText(res.getString(R.string.state_paused_wifi_unavailable));

			showSpinner = false;
			showResumeButton = true;
			break;

		case IDownloaderClient.STATE_PAUSED_ROAMING:
			mStatusText.setText(res.getString(R.string.state_paused_roaming));
			showSpinner = false;
			showResumeButton = true;
			// Roaming is treated like a cellular-permission pause, so resuming also goes through
			// the dialog.
			requiresCellularPermission = true;
			break;

		case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
			mStatusText.setText(res.getString(R.string.state_paused_network_setup_failure));
			showSpinner = false;
			showResumeButton = true;
			break;

		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			mStatusText.setText(res.getString(R.string.state_paused_sdcard_unavailable));
			showSpinner = false;
			showResumeButton = true;
			break;

		// An unlicensed failure offers resume rather than retry.
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			mStatusText.setText(res.getString(R.string.state_failed_unlicensed));
			showSpinner = false;
			showResumeButton = true;
			break;

		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			mStatusText.setText(res.getString(R.string.state_failed_fetching_url));
			showSpinner = false;
			showRetryButton = true;
			break;

		case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			mStatusText.setText(res.getString(R.string.state_failed_sdcard_full));
			showSpinner = false;
			showRetryButton = true;
			break;

		case IDownloaderClient.STATE_FAILED_CANCELED:
			mStatusText.setText(res.getString(R.string.state_failed_cancelled));
			showSpinner = false;
			showRetryButton = true;
			break;

		case IDownloaderClient.STATE_FAILED:
			mStatusText.setText(res.getString(R.string.state_failed));
			showSpinner = false;
			showRetryButton = true;
			break;

		// Unrecognised states keep the spinner and hide both buttons.
		default:
			mStatusText.setText(res.getString(R.string.state_unknown));
			break;
		}

		// Null checks cover callbacks that arrive after dispose has cleared the views.
		if (null != mDownloadProgressBar) {
			mDownloadProgressBar.setVisibility((showSpinner) ? View.VISIBLE : View.GONE);
		}
		if (null != mResumeButton) {
			mResumeButton.setVisibility((showResumeButton) ? View.VISIBLE : View.GONE);
		}
		if (null != mRetryButton) {
			mRetryButton.setVisibility((showRetryButton) ? View.VISIBLE : View.GONE);
		}
	}

	public void onDownloadProgress(DownloadProgressInfo progress) {
		final Resources res = Application.getInstance().getResources();

		// Bytes become megabytes with one decimal, with Locale.US fixing the decimal point;
		// 52428800 bytes gives "50.0".
		final String current = String.format(Locale.US, "%.1f", (float) progress.mOverallProgress / 1024.f / 1024.f);
		final String total = String.format(Locale.US, "%.1f", (float) progress.mOverallTotal / 1024.f / 1024.f);
		final StringBuilder sb = new StringBuilder(res.getString(R.string.state_downloading));
		sb.append(" (").append(current).append(" MB / ").append(total).append(" MB)");
		mStatusText.setText(sb.toString());
	}

	// IActivityLifecycleListener

	public void onCreate() {

	}

	/**
	 * Reconnects the existing stub when the activity starts again; onStop drops the connection
	 * without discarding the stub.
	 */
	public void onStart() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(Application.getInstance());
		}
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
		// The dialog is dismissed and forgotten on pause, so a later resume tap builds a new one.
		if (null != cellularPermissionDialog) {
			cellularPermissionDialog.dismiss();
			cellularPermissionDialog = null;
		}
	}

	public void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(Application.getInstance());
		}
	}

	public void onDestroy() {
	}

	// IBackkeyListener

	public boolean onBackPressed() {
		// Back ends the app outright: the stub is disconnected, the activity finished and the
		// process killed, so true is returned with nothing left to run.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(Application.getInstance());
		}

		Application.getInstance().finish();
		android.os.Process.killProcess(android.os.Process.myPid());

		return true;
	}

}
