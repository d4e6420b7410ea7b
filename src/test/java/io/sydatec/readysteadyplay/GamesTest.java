/*
 * Checks the activity's Play Games sign-in, its handling of connection failures, and its
 * leaderboard and achievement bridges against the in-memory Play services classes, where connect
 * signs in at once and loads answer at once. Before each test a package named
 * com.google.android.gms is installed so the availability check passes, and the activity is then
 * built through resume. controller keeps the lifecycle in the test's hands for pause, stop, start
 * and recreate. autoLogin reads the flag the activity keeps in the RSP_Preferences shared
 * preferences, and the tests use it to see whether a cancel or reconnect result switched
 * auto-login off.
 */
package io.sydatec.readysteadyplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	private ActivityController<ReadySteadyPlay> controller;
	private ReadySteadyPlay activity;

	@Before
	public void launchWithPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// The availability check only looks for this package, so without it the game services
		// report unavailable.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		controller = Robolectric.buildActivity(ReadySteadyPlay.class).create().start().resume();
		activity = controller.get();
	}

	private boolean autoLogin() {
		// The flag defaults to true, so when it was never written, auto-login counts as on.
		return activity.getSharedPreferences("RSP_Preferences", Context.MODE_PRIVATE)
				.getBoolean("auto_login", true);
	}

	@Test
	public void signInFollowsLoginLogoutAndAutoLogin() {
		assertTrue(ReadySteadyPlay.gameServicesAvailableJNI());
		// connect signs in immediately, so the freshly launched activity is already logged in.
		assertTrue(ReadySteadyPlay.gameServicesLoggedInJNI());

		ReadySteadyPlay.gameServicesLogoutJNI();
		assertFalse(ReadySteadyPlay.gameServicesLoggedInJNI());
		// After an explicit logout, a stop and start must leave the player signed out.
		controller.pause().stop().start();
		assertFalse(ReadySteadyPlay.gameServicesLoggedInJNI());

		ReadySteadyPlay.gameServicesLoginJNI();
		assertTrue(ReadySteadyPlay.gameServicesLoggedInJNI());
		// After an explicit login, the same stop and start reconnects, so the player stays signed
		// in.
		controller.stop().start();
		assertTrue(ReadySteadyPlay.gameServicesLoggedInJNI());

		// With the package gone, availability turns false, and a login from a newly created
		// activity must leave the player signed out.
		shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
		assertFalse(ReadySteadyPlay.gameServicesAvailableJNI());
		Robolectric.buildActivity(ReadySteadyPlay.class).create().start();
		ReadySteadyPlay.gameServicesLoginJNI();
		assertFalse(ReadySteadyPlay.gameServicesLoggedInJNI());
	}

	@Test
	public void connectionFailuresAreResolvedOneAtATime() {
		PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("resolve"),
				PendingIntent.FLAG_IMMUTABLE);
		// Error code 4 with a resolution is expected to start that resolution through
		// startIntentSenderForResult with request code 1001.
		activity.onConnectionFailed(new ConnectionResult(4, resolution));
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(1001, request.requestCode);
		activity.onConnectionFailed(new ConnectionResult(4, resolution));
		// A second failure while the first resolution is still pending must start nothing, so the
		// last request is still the same object.
		assertSame(request, shadowOf(activity).getLastIntentSenderRequest());

		// Cancelling the resolution must switch auto-login off.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertFalse(autoLogin());

		// A failure with no resolution shows an error dialog fragment tagged errordialog; idling
		// the main looper lets the fragment commit and its dialog appear.
		activity.onConnectionFailed(new ConnectionResult(9, null));
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("errordialog");
		assertEquals("Google Play services error 9",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Once the error dialog is dismissed, the next failure must again start a resolution.
		fragment.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onConnectionFailed(new ConnectionResult(4, resolution));
		assertNotSame(request, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void aResolutionInProgressSurvivesRecreation() {
		activity.onConnectionFailed(new ConnectionResult(4, PendingIntent.getActivity(activity, 0,
				new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE)));
		// connect would sign in at once, so staying signed out after recreate shows that the
		// pending resolution is expected to hold the new activity back from connecting.
		controller.recreate();
		assertFalse(ReadySteadyPlay.gameServicesLoggedInJNI());
	}

	@Test
	public void leaderboardPollGivesTheBestScoreOnce() {
		ReadySteadyPlay.gameServicesSubmitScoreJNI("board", 500);
		ReadySteadyPlay.gameServicesSubmitScoreJNI("board", 300);
		ReadySteadyPlay.gameServicesSubmitScoreJNI("board", 800);
		// The poll repeats the load's board and arguments and returns the loaded entries as
		// "name:score" strings.
		ReadySteadyPlay.gameServicesLoadScoresJNI("board", 1, 0);

		// Only the best of the three submissions is expected: 500, 300 and 800 give Player:800.
		assertArrayEquals(new String[] { "Player:800" },
				ReadySteadyPlay.gameServicesPollScoresJNI("board", 1, 0));
		// A second poll gives null, so each load's results are handed over only once.
		assertNull(ReadySteadyPlay.gameServicesPollScoresJNI("board", 1, 0));
	}

	@Test
	public void achievementsUnlockAtHundredAndStepIncrementalOnes() {
		// 100 unlocks the achievement as a standard one.
		ReadySteadyPlay.gameServicesSubmitAchievementJNI("won", 100);
		// Entries put straight into achievementsMap make these ids incremental, with 25 and 10
		// total steps.
		activity.achievementsMap.put("streak",
				new Achievement("streak", Achievement.TYPE_INCREMENTAL, 25, 0));
		// 40 is taken as a percentage of streak's 25 total steps: 40 * 25 / 100 = 10 steps are
		// expected to be set.
		ReadySteadyPlay.gameServicesSubmitAchievementJNI("streak", 40);
		activity.achievementsMap.put("marathon",
				new Achievement("marathon", Achievement.TYPE_INCREMENTAL, 10, 0));
		// 1% of 10 steps comes to 0 whole steps, and the test expects nothing to be recorded for
		// marathon.
		ReadySteadyPlay.gameServicesSubmitAchievementJNI("marathon", 1);

		// Achievements are loaded again on connect.
		activity.onConnected(null);
		// The map is rebuilt from the reload, so it holds only what was recorded: won as standard,
		// streak at 10 steps, and no marathon.
		assertEquals(Achievement.TYPE_STANDARD, activity.achievementsMap.get("won").getType());
		assertEquals(10, activity.achievementsMap.get("streak").getCurrentSteps());
		assertFalse(activity.achievementsMap.containsKey("marathon"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void achievementLoadsReconnectRetryOrStop() throws Exception {
		// This is recorded while connected, so later loads have an entry to return.
		ReadySteadyPlay.gameServicesSubmitAchievementJNI("played", 100);
		ReadySteadyPlay.gameServicesLogoutJNI();
		// onConnected loads achievements; with the client logged out, that load answers
		// STATUS_CLIENT_RECONNECT_REQUIRED, and the test expects this answer to reconnect the
		// client.
		activity.onConnected(null);
		assertTrue(ReadySteadyPlay.gameServicesLoggedInJNI());

		// The nested callback is not public, so it is found by its binary name with $ and built
		// reflectively, which lets the test feed it failed results.
		Constructor<?> callback = Class.forName(
				ReadySteadyPlay.class.getName() + "$LoadAchievementsResultCallback")
				.getDeclaredConstructor();
		callback.setAccessible(true);
		activity.achievementsMap = new HashMap<String, Achievement>();
		((ResultCallback<LoadAchievementsResult>) callback.newInstance()).onResult(failed(7));
		assertTrue(activity.achievementsMap.isEmpty());
		((ResultCallback<LoadAchievementsResult>) callback.newInstance()).onResult(failed(8));
		assertTrue(activity.achievementsMap.containsKey("played"));
	}

	/**
	 * The buffer is null, so the callback must decide on failure from the status alone, without
	 * reading achievements.
	 */
	private static LoadAchievementsResult failed(final int statusCode) {
		return new LoadAchievementsResult() {
			@Override
			public Status getStatus() {
				return new Status(statusCode);
			}

			@Override
			public AchievementBuffer getAchievements() {
				return null;
			}
		};
	}

	@Test
	public void gamesScreensOpenForTheirResults() {
		ReadySteadyPlay.gameServicesOpenAchievementsIntentJNI();
		ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		// The achievements screen is started with request code 1002 and the leaderboards screen
		// with 1003.
		assertEquals(1002, achievements.requestCode);
		// Stopping while the screen is open signs out; a RESULT_OK coming back from the screen
		// must reconnect.
		controller.pause().stop().start();
		assertFalse(ReadySteadyPlay.gameServicesLoggedInJNI());
		shadowOf(activity).receiveResult(achievements.intent, Activity.RESULT_OK, null);
		assertTrue(ReadySteadyPlay.gameServicesLoggedInJNI());

		ReadySteadyPlay.gameServicesOpenLeaderboardIntentJNI();
		ShadowActivity.IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1003, leaderboards.requestCode);
		// RESULT_RECONNECT_REQUIRED coming back from the leaderboard screen must switch auto-login
		// off.
		shadowOf(activity).receiveResult(leaderboards.intent,
				GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertFalse(autoLogin());
	}
}
