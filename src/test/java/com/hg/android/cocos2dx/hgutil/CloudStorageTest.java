/*
 * Drives CloudStorageBackendGooglePlay through CloudStorageManager against the AppStateManager
 * slot store and the Snapshots store, both emptied before each test. Results are read as the
 * native callbacks recorded under "hgutil::CloudStorageManager/", flattened by events() into
 * "event strings data" lines in the order they fired. Most answers arrive only after the main
 * looper is idled, so expectations list events in that order.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.nativegame.NativeGame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

public class CloudStorageTest extends AppTestBase {
	private static final String GOOGLE_PLAY = "com.hg.android.cocos2dx.hgutil.CloudStorageBackendGooglePlay";
	private static final String MANAGER = "hgutil::CloudStorageManager/";

	@Before
	public void emptyServer() {
		AppStateManager.reset();
		Snapshots.reset();
	}

	private static void init(String... modules) {
		for (String module : modules) {
			CloudStorageManager.init(GOOGLE_PLAY, module, new HashMap<String, String>());
		}
	}

	/** Inits the modules and signs in the account "ann" through the first one. */
	private static void signIn(String... modules) {
		init(modules);
		// One login serves every module, since the Google Play backends share one GameHelper;
		// conflictingSaveIsReportedAtOpenUntilResolved relies on this for its second module.
		GameHelper.setUserAccount("ann");
		CloudStorageManager.login(modules[0]);
	}

	/** The events so far ("event strings data"; save times as T), then forgets them. */
	private static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (NativeGame.Call call : NativeGame.calls()) {
			String event = call.name.substring(MANAGER.length());
			// Strings are joined by commas and bytes appended as text, so
			// "fireOnLoadCloudDataSuccess 0 zero" means slot 0 returned "zero".
			if (call.strings() != null) event += " " + String.join(",", call.strings());
			if (call.data() != null) event += " " + new String(call.data());
			// 13-digit runs are millisecond save times, replaced so expectations do not depend on
			// the clock.
			events.add(event.replaceAll("\\d{13}", "T"));
		}
		NativeGame.clear();
		return events;
	}

	private static byte[] bytes(String text) {
		return text.getBytes();
	}

	@Test
	public void moduleSignsInAndOut() {
		init("gp");
		assertFalse(CloudStorageManager.isCloudStorageAvailable("gp"));
		assertEquals(0, CloudStorageManager.getCloudStorageSlots("gp"));
		CloudStorageManager.login("gp");
		// Without an account the login fails, and a snapshot list asked for while signed out fails
		// too; the second login, after choosing ann, succeeds.
		CloudStorageManager.loadSnapshots("gp", false);
		idle();
		GameHelper.setUserAccount("ann");
		CloudStorageManager.login("gp");
		assertEquals(Arrays.asList("fireOnLoginFailed", "fireOnFailedToReceiveSnapshots", "fireOnLogin"), events());
		assertTrue(CloudStorageManager.isCloudStorageAvailable("gp"));
		// Signed in: 4 slots of 256 * 1024 = 262144 bytes each, while the total quota reads 0.
		assertEquals(4, CloudStorageManager.getCloudStorageSlots("gp"));
		assertEquals(256 * 1024, CloudStorageManager.getCloudStorageQuotaForSlot("gp", 0));
		assertEquals(0, CloudStorageManager.getCloudStorageQuota("gp"));

		CloudStorageManager.logout("gp");
		// Logging out makes the module unavailable again and drops the slot quota to 0.
		assertFalse(CloudStorageManager.isCloudStorageAvailable("gp"));
		assertEquals(0, CloudStorageManager.getCloudStorageQuotaForSlot("gp", 0));
	}

	@Test
	public void slotsKeepTheirBytesAndResolveByVersion() {
		signIn("gp");
		// true only means the write was accepted; its success event comes after the idle.
		assertTrue(CloudStorageManager.writeCloudData("gp", 0, bytes("zero")));
		CloudStorageManager.writeCloudData("gp", 1, bytes("one"));
		idle();
		CloudStorageManager.fetchCloudData("gp", 0);
		CloudStorageManager.fetchCloudData("gp", 1);
		// Slot 2 was never written, so its load fails.
		CloudStorageManager.fetchCloudData("gp", 2);
		// a stale version: the conflict carries the current one; local then server bytes
		CloudStorageManager.resolveCloudDataConflict("gp", 0, "0", bytes("new"));
		idle();
		assertEquals(Arrays.asList("fireOnLogin", "fireOnWriteCloudDataSuccess 0", "fireOnWriteCloudDataSuccess 1",
				"fireOnLoadCloudDataSuccess 0 zero", "fireOnLoadCloudDataSuccess 1 one", "fireOnLoadCloudDataFailed 2",
				"fireOnWriteCloudDataConflict 0,1,3,4 newzero"), events());

		// Version "1" matches the server's current one, so the write goes through and the fetch
		// returns "new".
		CloudStorageManager.resolveCloudDataConflict("gp", 0, "1", bytes("new"));
		CloudStorageManager.fetchCloudData("gp", 0);
		idle();
		assertEquals(Arrays.asList("fireOnWriteCloudDataSuccess 0", "fireOnLoadCloudDataSuccess 0 new"), events());
	}

	@Test
	public void snapshotsAreCreatedSavedListedAndDeleted() {
		signIn("gp");
		// a is created, b only opened; a new snapshot is reported with null description, 0
		// playtime, save time -1 and empty data, then loaded with flag 1 for new, while b, which
		// does not exist, fails.
		CloudStorageManager.loadSnapshot("gp", "a", true);
		CloudStorageManager.loadSnapshot("gp", "b", false);
		idle();
		// Saving closes a; reopening it returns the saved description, playtime, time and bytes
		// with flag 0.
		CloudStorageManager.saveAndCloseSnapshot("gp", "a", "level 2", 90, bytes("A1"));
		idle();
		CloudStorageManager.loadSnapshot("gp", "a", false);
		CloudStorageManager.loadSnapshots("gp", false);
		idle();
		CloudStorageManager.deleteSnapshot("gp", "a");
		CloudStorageManager.deleteSnapshot("gp", "b");
		idle();
		CloudStorageManager.loadSnapshot("gp", "a", false);
		idle();
		assertEquals(Arrays.asList("fireOnLogin", "fireOnReceivedSnapshot a,null,0,-1 ", "fireOnSnapshotLoaded a,1",
				"fireOnFailedToLoadSnapshot b", "fireOnSnapshotSaved a",
				"fireOnReceivedSnapshot a,level 2,90,T A1", "fireOnSnapshotLoaded a,0",
				"fireOnReceivedSnapshot a,level 2,90,T", "fireOnReceivedSnapshots",
				"fireOnFailedToDeleteSnapshot b", "fireOnSnapshotDeleted a", "fireOnFailedToLoadSnapshot a"), events());
	}

	@Test
	public void conflictingSaveIsReportedAtOpenUntilResolved() {
		// gp and gp2 open the same snapshot before either saves, so gp2's save is made over a copy
		// gp has since changed.
		signIn("gp", "gp2");
		CloudStorageManager.loadSnapshot("gp", "s", true);
		CloudStorageManager.loadSnapshot("gp2", "s", true);
		idle();
		CloudStorageManager.saveAndCloseSnapshot("gp", "s", "first", 1, bytes("S1"));
		idle();
		CloudStorageManager.saveAndCloseSnapshot("gp2", "s", "second", 2, bytes("S2"));
		idle();
		events();
		CloudStorageManager.loadSnapshot("gp", "s", false);
		idle();
		assertEquals(Arrays.asList("fireOnReceivedSnapshot s,second,2,-1 S2", "fireOnReceivedSnapshot conflict://s,first,1,T S1",
				"fireOnSnapshotLoadConflict conflict-1,s,conflict://s"), events());

		// Resolving with "s" keeps the server's second save and reports it as loaded, and a later
		// open by gp2 sees the same without a conflict.
		CloudStorageManager.resolveSnapshotConflict("gp", "conflict-1", "s");
		idle();
		CloudStorageManager.loadSnapshot("gp2", "s", false);
		idle();
		assertEquals(Arrays.asList("fireOnReceivedSnapshot s,second,2,T S2", "fireOnSnapshotLoaded s,0",
				"fireOnReceivedSnapshot s,second,2,T S2", "fireOnSnapshotLoaded s,0"), events());
	}

	@Test
	public void pickerAndSignInHintReportASnapshotWithItsCover() throws Exception {
		signIn("gp");
		// A PNG named _snapshot_p.png in the files directory is what comes back as p's cover
		// below.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(new File(activity.getFilesDir(), "_snapshot_p.png")));
		CloudStorageManager.loadSnapshot("gp", "p", true);
		idle();
		CloudStorageManager.saveAndCloseSnapshot("gp", "p", "picked", 5, bytes("P"));
		idle();
		// Opens the snapshot picker for result; the reply below picks p as an existing snapshot,
		// hence flag 0 in fireOnSnapshotSelected.
		CloudStorageManager.showSnapshots("gp", "Saves", true, true);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		events();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
				.putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, Snapshots.find("ann", "p"))
				.putExtra("com.google.android.gms.games.SNAPSHOT_NEW", false));
		assertEquals(Arrays.asList("fireOnUIClosed", "fireOnReceivedSnapshot p,picked,5,T", "fireOnSnapshotSelected p,0"), events());

		CloudStorageManager.requestCoverImage("gp", "p");
		// the download runs on AsyncTask's executor; its result comes on the main looper
		final CountDownLatch downloaded = new CountDownLatch(1);
		// The serial executor runs tasks in order, so once this task counts down the download
		// queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
		downloaded.await();
		idle();
		byte[] png = NativeGame.calls(MANAGER + "fireOnCoverImageReceived").get(0).data();
		Bitmap cover = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(4, cover.getWidth());
		assertEquals(3, cover.getHeight());

		CloudStorageManager.logout("gp");
		// A connection hint carrying p's metadata makes the next login report p as pending before
		// fireOnLogin.
		GameHelper.setConnectionHint(Snapshots.find("ann", "p"), false, null);
		events();
		CloudStorageManager.login("gp");
		assertEquals(Arrays.asList("fireOnReceivedSnapshot p,picked,5,T", "fireOnPendingSnapshot p,0", "fireOnLogin"), events());
	}

	@Test
	public void unknownModuleAnswersFalseOrZeroAndDoesNothing() {
		// No such class, so no backend is registered: every query answers false or 0, nothing
		// reaches native code and no picker starts.
		CloudStorageManager.init("no.such.Backend", "x", new HashMap<String, String>());
		GameHelper.setUserAccount("ann");
		CloudStorageManager.login("x");
		assertFalse(CloudStorageManager.isCloudStorageAvailable("x"));
		assertEquals(0, CloudStorageManager.getCloudStorageSlots("x"));
		assertEquals(0, CloudStorageManager.getCloudStorageQuotaForSlot("x", 0));
		assertFalse(CloudStorageManager.fetchCloudData("x", 0));
		assertFalse(CloudStorageManager.writeCloudData("x", 0, bytes("x")));
		assertFalse(CloudStorageManager.resolveCloudDataConflict("x", 0, "1", bytes("x")));
		CloudStorageManager.loadSnapshots("x", false);
		CloudStorageManager.loadSnapshot("x", "a", true);
		CloudStorageManager.showSnapshots("x", "Saves", true, true);
		CloudStorageManager.requestCoverImage("x", "a");
		idle();
		assertTrue(NativeGame.calls().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void saveNeedsAnOpenSnapshotAndKeepsPlaytimeInMilliseconds() {
		signIn("gp");
		// Saving a snapshot that was never opened fails.
		CloudStorageManager.saveAndCloseSnapshot("gp", "never", "", 1, bytes("N"));
		CloudStorageManager.loadSnapshot("gp", "a", true);
		idle();
		// Discarding closes a without saving, so the save right after it fails and the reopen
		// still shows the unsaved defaults.
		CloudStorageManager.discardAndCloseSnapshot("gp", "a");
		CloudStorageManager.saveAndCloseSnapshot("gp", "a", "", 1, bytes("D"));
		CloudStorageManager.loadSnapshot("gp", "a", false);
		idle();
		CloudStorageManager.saveAndCloseSnapshot("gp", "a", "", 90, bytes("A"));
		idle();
		// Playtime is passed in seconds and stored in milliseconds: 90 becomes 90000, and reads
		// back as 90.
		assertEquals(90000, Snapshots.find("ann", "a").getPlayedTime());
		CloudStorageManager.loadSnapshot("gp", "a", false);
		idle();
		assertEquals(Arrays.asList("fireOnLogin", "fireOnFailedToSaveSnapshot never", "fireOnReceivedSnapshot a,null,0,-1 ",
				"fireOnSnapshotLoaded a,1", "fireOnFailedToSaveSnapshot a", "fireOnReceivedSnapshot a,null,0,-1 ",
				"fireOnSnapshotLoaded a,1", "fireOnSnapshotSaved a", "fireOnReceivedSnapshot a,,90,T A",
				"fireOnSnapshotLoaded a,0"), events());
	}
}
