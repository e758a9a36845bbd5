/*
 * Exercises the Google Play expansion-file backend through module "apk", which expects
 * main.7.<package>.obb of 5 bytes and licence key "KEY". The download overlay is read from the
 * layout: child 0 is the GL view, child 1 the overlay, whose child 0 is an image and children 2, 3
 * and 4 are the spinner, resume and retry controls. The native callback, the licence requests sent
 * and the visible controls are what each test checks.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.hg.android.cocos2dx.nativegame.NativeGame;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class ApkExpansionFilesTest extends AppTestBase {
	private static final String CALLBACK = "jniFireOnExpansionFileAvailable";
	/**
	 * Indexed by a control's offset from overlay child 2, and by the third column of the state
	 * table.
	 */
	private static final String[] CONTROLS = { " +spinner", " +resume", " +retry" };
	private File obb;

	@Before
	public void initModule() {
		// Emptied so each test counts only its own licence requests.
		LicenseChecker.requests().clear();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("apk.apkexpansionfiles.obb.version", "7");
		data.put("apk.apkexpansionfiles.obb.filesize", "5");
		data.put("android.apk.apkexpansionfiles.public.key", "KEY");
		ApkExpansionFiles.init(ApkExpansionFilesBackendGooglePlay.class.getName(), "apk", data);
		String pkg = activity.getPackageName();
		obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.7." + pkg + ".obb");
	}

	@Test
	public void presentFileIsReportedAndAMissingOneIsRefusedItsLicence() throws Exception {
		// A present file of the right size is reported straight to native code with module id and
		// path, and no overlay is added.
		writeObb(5);
		ApkExpansionFiles.checkForExpansionFiles("apk");
		idle();
		assertEquals(Arrays.asList("apk", obb.getPath()), Arrays.asList(NativeGame.calls(CALLBACK).get(0).args));
		assertEquals(1, layout().getChildCount());

		obb.delete();
		// With the file gone the overlay appears at once in the connecting state; the idle lets
		// the licence check answer, which in these tests refuses it.
		ApkExpansionFiles.checkForExpansionFiles("apk");
		assertTrue(overlay().getChildAt(0) instanceof ImageView);
		assertEquals(text(R.string.state_connecting) + " +spinner", screen());
		idle();
		assertEquals(text(R.string.state_failed_unlicensed) + " +resume", screen());
		assertEquals(Arrays.asList("KEY"), LicenseChecker.requests());

		// Child 3 is resume: it sends the same key again and lands on unlicensed again, while the
		// path is still reported only once.
		overlay().getChildAt(3).performClick();
		idle();
		assertEquals(text(R.string.state_failed_unlicensed) + " +resume", screen());
		assertEquals(Arrays.asList("KEY", "KEY"), LicenseChecker.requests());
		assertEquals(1, NativeGame.calls(CALLBACK).size());
	}

	@Test
	public void eachStateShowsItsTextAndOneControl() throws Exception {
		showOverlay();
		// Each row: download state, expected text, and index into CONTROLS; both
		// cellular-permission states share one text, and an unknown state such as 99 shows the
		// spinner.
		int[][] table = {
			{ STATE_IDLE, R.string.state_idle, 0 },
			{ STATE_FETCHING_URL, R.string.state_fetching_url, 0 },
			{ STATE_CONNECTING, R.string.state_connecting, 0 },
			{ STATE_DOWNLOADING, R.string.state_downloading, 0 },
			{ STATE_PAUSED_NETWORK_UNAVAILABLE, R.string.state_paused_network_unavailable, 1 },
			{ STATE_PAUSED_BY_REQUEST, R.string.state_paused_by_request, 1 },
			{ STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, R.string.state_require_cellular_permission, 1 },
			{ STATE_PAUSED_NEED_CELLULAR_PERMISSION, R.string.state_require_cellular_permission, 1 },
			{ STATE_PAUSED_WIFI_DISABLED, R.string.state_paused_wifi_disabled, 1 },
			{ STATE_PAUSED_NEED_WIFI, R.string.state_paused_wifi_unavailable, 1 },
			{ STATE_PAUSED_ROAMING, R.string.state_paused_roaming, 1 },
			{ STATE_PAUSED_NETWORK_SETUP_FAILURE, R.string.state_paused_network_setup_failure, 1 },
			{ STATE_PAUSED_SDCARD_UNAVAILABLE, R.string.state_paused_sdcard_unavailable, 1 },
			{ STATE_FAILED_UNLICENSED, R.string.state_failed_unlicensed, 1 },
			{ STATE_FAILED_FETCHING_URL, R.string.state_failed_fetching_url, 2 },
			{ STATE_FAILED_SDCARD_FULL, R.string.state_failed_sdcard_full, 2 },
			{ STATE_FAILED_CANCELED, R.string.state_failed_cancelled, 2 },
			{ STATE_FAILED, R.string.state_failed, 2 },
			{ 99, R.string.state_unknown, 0 },
		};
		for (int[] row : table) {
			backend().onDownloadStateChanged(row[0]);
			assertEquals("state " + row[0], text(row[1]) + CONTROLS[row[2]], screen());
		}
		// The first argument is the total: 3 << 20 = 3145728 bytes is 3.0 MB, and 3 << 19 =
		// 1572864 bytes done is 1.5 MB; the status shows done before total.
		backend().onDownloadProgress(new DownloadProgressInfo(3 << 20, 3 << 19));
		assertEquals(text(R.string.state_downloading) + " (1.5 MB / 3.0 MB)", status().getText().toString());
	}

	@Test
	public void completedDownloadIsCheckedThenReported() throws Exception {
		showOverlay();
		// Completion is checked against the expected file: with none on disk the validation text
		// and the retry control show.
		backend().onDownloadStateChanged(STATE_COMPLETED);
		assertEquals(text(R.string.text_validation_failed) + " +retry", screen());

		writeObb(5);
		backend().onDownloadStateChanged(STATE_COMPLETED);
		assertEquals(text(R.string.state_completed), screen());
		// The overlay is removed and the path reported only after main-looper time passes; one
		// second is enough.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, layout().getChildCount());
		assertEquals(obb.getPath(), NativeGame.calls(CALLBACK).get(0).args[1]);
	}

	@Test
	public void retryDeletesTheFileAndChecksAgain() throws Exception {
		// 4 bytes against the expected 5 counts as wrong, so the check shows the overlay.
		writeObb(4);
		showOverlay();
		View oldOverlay = overlay();
		backend().onDownloadStateChanged(STATE_FAILED);
		((ViewGroup) oldOverlay).getChildAt(4).performClick();
		idle();
		assertFalse(obb.exists());
		assertEquals(2, layout().getChildCount());
		assertTrue(oldOverlay != overlay());
		assertEquals(text(R.string.state_failed_unlicensed) + " +resume", screen());
		assertEquals(2, LicenseChecker.requests().size());
	}

	@Test
	public void cellularStatesAskBeforeResuming() throws Exception {
		showOverlay();
		backend().onDownloadStateChanged(STATE_PAUSED_ROAMING);
		// Roaming shows resume; pressing it asks about cellular data in a dialog first, and the
		// positive answer closes it and resumes, which sends a second licence request.
		overlay().getChildAt(3).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(text(R.string.dialog_cellular_text), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(text(R.string.state_failed_unlicensed) + " +resume", screen());
		assertEquals(2, LicenseChecker.requests().size());
	}

	@Test
	public void backKeyExitsWhileRegistered() {
		// With the module registered by initModule, one back press both finishes the activity and
		// kills this process.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private void writeObb(int size) throws Exception {
		obb.getParentFile().mkdirs();
		Files.write(obb.toPath(), new byte[size]);
	}

	/** Checks with the file missing or wrong, and lets the downloader refuse it. */
	private void showOverlay() {
		ApkExpansionFiles.checkForExpansionFiles("apk");
		idle();
	}

	/**
	 * Reads the private static map by reflection; the registered backend also implements
	 * IDownloaderClient, so tests can feed it states and progress directly.
	 */
	private IDownloaderClient backend() throws Exception {
		Field backends = ApkExpansionFiles.class.getDeclaredField("backends");
		backends.setAccessible(true);
		return (IDownloaderClient) ((Map<?, ?>) backends.get(null)).get("apk");
	}

	private ViewGroup layout() {
		return (ViewGroup) activity.findViewById(R.id.layout);
	}

	private ViewGroup overlay() {
		return (ViewGroup) layout().getChildAt(1);
	}

	private TextView status() {
		return (TextView) activity.findViewById(R.id.apkexpansion_status_text);
	}

	/** The status text and which of spinner, resume and retry show. */
	private String screen() {
		// Status text followed by " +spinner", " +resume" or " +retry" for each visible control,
		// read from overlay children 2 to 4 in that order.
		StringBuilder sb = new StringBuilder(status().getText());
		for (int i = 0; i < CONTROLS.length; i++) {
			if (overlay().getChildAt(2 + i).getVisibility() == View.VISIBLE) sb.append(CONTROLS[i]);
		}
		return sb.toString();
	}

	private String text(int id) {
		return activity.getString(id);
	}
}
