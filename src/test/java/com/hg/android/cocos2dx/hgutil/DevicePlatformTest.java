/*
 * Checks the static helpers in CCDevicePlatform and Utility against the Robolectric activity that
 * AppTestBase provides. Each test calls a helper, then inspects what Android received through the
 * shadows: the started intent, the latest alert dialog, the vibrator or the shared preferences.
 * The default Locale is global JVM state, so it is saved when the test object is built and put
 * back after every test. Links resolve against handlers registered with addHandler; with none, or
 * with only com.stub.BrowserStub, openURL shows the page in a WebView dialog instead of starting
 * an intent.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device helpers the native game calls, and the rules they rest on. */
public class DevicePlatformTest extends AppTestBase {
	/**
	 * Captured at construction, before any test changes the default; JUnit builds a new instance
	 * for each test method, so every test restores the locale it started with.
	 */
	private final Locale mLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(mLocale);
	}

	@Test
	public void vibratesForTheGivenSeconds() {
		assertTrue(CCDevicePlatform.isVibraSupported());
		CCDevicePlatform.vibrate(0.25f);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The helper takes seconds as a float and the vibrator receives milliseconds: 0.25 becomes
		// 250.
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void reportsAppAndDevice() {
		assertEquals("1.4.2", CCDevicePlatform.getVersionNumber());
		assertEquals("com.hg.android.cocos2dx", CCDevicePlatform.getPackageName());
		assertEquals(Build.MODEL, CCDevicePlatform.getDeviceName());
		assertEquals(Build.MANUFACTURER, CCDevicePlatform.getVendorName());
		assertEquals(35, CCDevicePlatform.getSDKVersion());
		// Language and country are joined with an underscore, so de and AT give de_AT.
		Locale.setDefault(new Locale("de", "AT"));
		assertEquals("de_AT", CCDevicePlatform.getCurrentLocale());
	}

	@Test
	public void mapsLegacyLanguageCodes() {
		// Each row is language, country, expected string: the legacy codes in, iw and ji must come
		// out as id, he and yi, and an empty country still leaves the trailing underscore, as en_
		// shows.
		String[][] cases = { { "in", "ID", "id_ID" }, { "iw", "IL", "he_IL" }, { "ji", "", "yi_" }, { "en", "", "en_" } };
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0], c[1]));
			assertEquals(c[2], CCDevicePlatform.getCurrentLocale());
		}
	}

	@Test
	public void opensUrlInTheBrowser() {
		addHandler("https://example.org/news", "com.browser", "Browser");
		CCDevicePlatform.openURL("https://example.org/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/news"), started.getData());
		// With a real handler the view intent is started directly and no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void opensUrlInWebViewDialogWithoutARealBrowser() {
		CCDevicePlatform.openURL("https://example.org/a");
		assertWebViewDialogShows("https://example.org/a");

		// The only handler for this URL is com.stub.BrowserStub, which openURL does not use; it
		// shows the dialog and starts no activity.
		addHandler("https://example.org/b", "com.stub", "BrowserStub");
		CCDevicePlatform.openURL("https://example.org/b");
		assertWebViewDialogShows("https://example.org/b");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void ignoresNullUrl() {
		CCDevicePlatform.openURL(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sharesTextOrImageThroughTheChooser() {
		// Without an image path the share is plain text carrying subject and text; the started
		// activity is the chooser, so the send intent is read from its EXTRA_INTENT.
		Utility.share("Title", "Message", null);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Message", send.getStringExtra(Intent.EXTRA_TEXT));

		Utility.share(null, null, "/sdcard/shot.png");
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("file:///sdcard/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(send.hasExtra(Intent.EXTRA_TEXT));

		// With neither text nor image nothing is started.
		Utility.share(null, null, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void keepsTheInstallUuid() {
		String uuid = Utility.getUuid();
		// 36 is the length of a UUID's canonical string (32 hex digits and 4 hyphens); a second
		// call returns the same value, which is stored under UniqueIdent in the options
		// preferences.
		assertEquals(36, uuid.length());
		assertEquals(uuid, Utility.getUuid());
		assertEquals(uuid, activity.getSharedPreferences("options", Context.MODE_PRIVATE).getString("UniqueIdent", null));
	}

	@Test
	public void propertiesTryPrefixedKeyThenPlainKeyThenDefault() {
		// With the prefix flag set, "android." plus the key is tried first, then the plain key,
		// then the default: a gives 1 with the prefix and 2 without, b has only the plain 3, c's
		// prefixed entry is null so 4 is used, and x gives d.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("android.a", "1");
		data.put("a", "2");
		data.put("b", "3");
		data.put("android.c", null);
		data.put("c", "4");
		assertEquals("1", Utility.getStringProperty("a", data, true, "d"));
		assertEquals("2", Utility.getStringProperty("a", data, false, "d"));
		assertEquals("3", Utility.getStringProperty("b", data, true, "d"));
		assertEquals("4", Utility.getStringProperty("c", data, true, "d"));
		assertEquals("d", Utility.getStringProperty("x", data, true, "d"));
		assertEquals(1, Utility.getIntegerProperty("a", data, true, 9));
		assertEquals(9, Utility.getIntegerProperty("x", data, true, 9));
		assertEquals(2.0f, Utility.getFloatProperty("a", data, false, 9f), 0f);
	}

	@Test
	public void unparsableValuesGiveTheDefaultWithoutFallingBack() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("android.x", "abc");
		data.put("x", "5");
		data.put("flag", "yes");
		// The prefixed value abc is found but is not a number, so the default 7 comes back and the
		// plain 5 is never tried.
		assertEquals(7, Utility.getIntegerProperty("x", data, true, 7));
		assertEquals(7f, Utility.getFloatProperty("x", data, true, 7f), 0f);
		// yes does not read as true, so the found value gives false rather than the default; only
		// an absent key such as none returns the default true.
		assertFalse(Utility.getBooleanProperty("flag", data, true, true));
		assertTrue(Utility.getBooleanProperty("none", data, true, true));
	}

	/**
	 * Makes the package manager answer an ACTION_VIEW query for exactly this URL with one activity
	 * named package plus "." plus class.
	 */
	private void addHandler(String url, String packageName, String className) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + "." + className;
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);
	}

	/**
	 * Reads the latest alert dialog's custom view as a WebView and compares the URL it loaded
	 * last; if no dialog was shown, the assertNotNull fails.
	 */
	private void assertWebViewDialogShows(String url) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(dialog);
		assertEquals(url, shadowOf((WebView) dialog.getView()).getLastLoadedUrl());
	}
}
