/*
 * Checks the native game's non-Facebook, non-Games bridges: the GL view and screen orientation,
 * Flurry analytics, localized strings and number formatting, vibration, sharing, external links
 * and the rating dialog. Before each test the static expectedOrientation is reset by reflection,
 * and the activity is then built through resume, so an orientation chosen by an earlier test does
 * not carry over. Results are read from what Android was asked to do: the next started activity's
 * intent, the latest alert dialog, or Log lines that ShadowLog captured, which logs turns into
 * plain messages for one tag. FacebookTest also reads its log lines through logs.
 */
package io.sydatec.readysteadyplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ReadySteadyPlayTest {
	private ActivityController<ReadySteadyPlay> controller;
	private ReadySteadyPlay activity;

	/**
	 * Messages come back in the order they were logged.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Before
	public void launch() throws Exception {
		// The orientation is static: each test starts as a first launch.
		Field orientation = ReadySteadyPlay.class.getDeclaredField("expectedOrientation");
		orientation.setAccessible(true);
		// -1 is written as the first-launch value; the field is static, so setInt takes null as
		// its object.
		orientation.setInt(null, -1);
		controller = Robolectric.buildActivity(ReadySteadyPlay.class).create().start().resume();
		activity = controller.get();
	}

	private String nextStartedUrl() {
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void launchShowsTheGlViewInPortraitAndStopEndsTheSession() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The Cocos2dxGLSurfaceView must be the first child of the content view.
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// Launch must log exactly one Flurry line: the session start with its key.
		assertEquals(Arrays.asList("session start YOUR_FLURRY_API_KEY"), logs("FlurryAgent"));

		controller.pause().stop();
		// Stopping ends the Flurry session and cancels any vibration that is playing.
		assertEquals("session end", logs("FlurryAgent").get(1));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isCancelled());
		controller.destroy();
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void launchOnATabletFollowsTheSensorInPortrait() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void orientationFromTheGameSurvivesRecreation() {
		// true asks for landscape; the choice is kept statically, so the recreated activity reads
		// it back and asks for SENSOR_LANDSCAPE.
		ReadySteadyPlay.setOrientationJNI(true);
		assertTrue(ReadySteadyPlay.orientationLandscapeJNI());

		activity = controller.recreate().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		ReadySteadyPlay.setOrientationJNI(false);
		assertFalse(ReadySteadyPlay.orientationLandscapeJNI());
		// Switching back to portrait applies to the running activity at once.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void localizedStringsAndNumbers() {
		assertEquals("Share your score", ReadySteadyPlay.localizedStringJNI("ScoreSharingTitle"));
		// Unknown keys come back unchanged, and both an empty key and null give an empty string.
		assertEquals("NoSuchKey", ReadySteadyPlay.localizedStringJNI("NoSuchKey"));
		assertEquals("", ReadySteadyPlay.localizedStringJNI(""));
		assertEquals("", ReadySteadyPlay.localizedStringJNI(null));
		// Thousands are grouped with commas in the test's locale.
		assertEquals("1,234,567", ReadySteadyPlay.formattedNumberJNI(1234567));
	}

	@Test
	public void analyticsEventsReachFlurryWithTheirParameters() {
		// Names and values are paired by index into the map Flurry gets: mode=duel, round=3.
		ReadySteadyPlay.logEventWithParametersTimedJNI("Game", new String[] { "mode", "round" },
				new String[] { "duel", "3" }, true);
		// With no names, the extra value x is dropped and the map is empty.
		ReadySteadyPlay.endTimedEventWithParametersJNI("Game", new String[0], new String[] { "x" });
		List<String> events = logs("FlurryAgent");
		assertTrue(events.contains("event Game {mode=duel, round=3} timed"));
		assertTrue(events.contains("end timed event Game {}"));

		// One name with no value throws, so more names than values are rejected while extra values
		// are not.
		assertThrows(IllegalArgumentException.class, () -> ReadySteadyPlay
				.logEventWithParametersTimedJNI("Game", new String[] { "mode" }, new String[0], false));
	}

	@Test
	public void vibrationPlaysTheMappedEffect() throws InterruptedException {
		// Three calls are expected to give only two Launcher lines, so one of these ids plays no
		// effect.
		ReadySteadyPlay.playVibrationJNI(1);
		ReadySteadyPlay.playVibrationJNI(12);
		ReadySteadyPlay.playVibrationJNI(13);
		// Effects are logged off the calling thread, so the test polls up to 100 times at 20 ms,
		// about two seconds, for both lines.
		for (int i = 0; i < 100 && logs("Launcher").size() < 2; i++) {
			Thread.sleep(20);
		}
		List<String> effects = logs("Launcher");
		// The lines are sorted because the two effects may be logged in either order.
		effects.sort(null);
		assertEquals(Arrays.asList("effect 86", "effect 97"), effects);
	}

	@Test
	public void shareOpensTheChooserWithTheText() {
		ReadySteadyPlay.shareJNI("I scored 1,200!");
		// The chooser is titled with the ScoreSharingTitle string, and the shared text travels as
		// EXTRA_TEXT of the wrapped intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share your score", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent sharing = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I scored 1,200!", sharing.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void linksOpenTheAppOrElseTheBrowser() throws Exception {
		ReadySteadyPlay.openReadySteadyBangJNI();
		// With every intent accepted, the store link opens as a market URL, and with the Facebook
		// app installed the page opens by its profile id.
		assertEquals("market://details?id=com.noodlecake.rsb", nextStartedUrl());
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(packageManager).installPackage(facebook);
		ReadySteadyPlay.openFacebookPageJNI("123", "studio");
		assertEquals("fb://profile/123", nextStartedUrl());

		// Only a browser is left to take the links.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager shadowPackageManager = shadowOf(packageManager);
		shadowPackageManager.removePackage("com.facebook.katana");
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowPackageManager.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowPackageManager.addIntentFilterForActivity(browser, web);

		ReadySteadyPlay.openReadySteadyBangJNI();
		// The store link falls back to the Play Store web page, and Facebook, now uninstalled,
		// falls back to its page by name.
		assertEquals("http://play.google.com/store/apps/details?id=com.noodlecake.rsb", nextStartedUrl());
		ReadySteadyPlay.openFacebookPageJNI("123", "studio");
		assertEquals("https://www.facebook.com/studio", nextStartedUrl());
		ReadySteadyPlay.openTwitterPageJNI("studio");
		// Twitter pages open as a web URL with #!/ before the name.
		assertEquals("https://twitter.com/#!/studio", nextStartedUrl());
		ReadySteadyPlay.openURLJNI("https://studio.example/news");
		assertEquals("https://studio.example/news", nextStartedUrl());
	}

	@Test
	public void ratingDialogOpensTheStorePageOnYes() {
		ReadySteadyPlay.openAppRatingDialogJNI("Rate us", "Enjoying it?", "No", "Yes");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enjoying it?", shadowOf(dialog).getMessage());

		// The positive button opens this app's own store page; idling lets the work posted by the
		// click run first.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=io.sydatec.readysteadyplay", nextStartedUrl());
	}
}
