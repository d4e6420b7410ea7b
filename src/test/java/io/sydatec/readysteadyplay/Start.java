/*
 * Launches ReadySteadyPlay with Play services installed and makes one of each kind of native call
 * in turn, printing each call with its return value or with what Android was asked to show.
 * Nothing is asserted, so the run fails only if a call throws. Earlier calls shape later ones: the
 * landscape orientation set early stays set, and the submitted score is what the poll prints.
 * ShadowLog.stream is pointed at System.out only near the end, so the Flurry event and vibration
 * lines reach the console, and the sleep gives the vibration time to log before teardown.
 */
package io.sydatec.readysteadyplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its host does: Android launches ReadySteadyPlay and the native game makes its
 * calls, whose results are printed. Run with the README's start command; not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static void print(String call, Object result) {
		// Each call prints as "call -> result", and string concatenation prints a null result as
		// null.
		System.out.println(call + " -> " + result);
	}

	@Test
	public void start() throws InterruptedException {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Without this package the availability check fails and the games calls below cannot sign
		// in.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

		ActivityController<ReadySteadyPlay> controller = Robolectric
				.buildActivity(ReadySteadyPlay.class).create().start().resume();
		ReadySteadyPlay activity = controller.get();

		print("orientationLandscapeJNI()", ReadySteadyPlay.orientationLandscapeJNI());
		ReadySteadyPlay.setOrientationJNI(true);
		print("setOrientationJNI(true); orientationLandscapeJNI()", ReadySteadyPlay.orientationLandscapeJNI());
		print("localizedStringJNI(\"ScoreSharingTitle\")", ReadySteadyPlay.localizedStringJNI("ScoreSharingTitle"));
		print("localizedStringJNI(\"NoSuchKey\")", ReadySteadyPlay.localizedStringJNI("NoSuchKey"));
		print("formattedNumberJNI(1234567)", ReadySteadyPlay.formattedNumberJNI(1234567));

		print("gameServicesAvailableJNI()", ReadySteadyPlay.gameServicesAvailableJNI());
		print("gameServicesLoggedInJNI()", ReadySteadyPlay.gameServicesLoggedInJNI());
		ReadySteadyPlay.gameServicesSubmitScoreJNI("leaderboard", 1200);
		ReadySteadyPlay.gameServicesSubmitAchievementJNI("first_game", 100);
		// The poll below repeats this board and arguments, as GamesTest pairs its load and poll.
		ReadySteadyPlay.gameServicesLoadScoresJNI("leaderboard", 0, 2);
		print("gameServicesSubmitScoreJNI(\"leaderboard\", 1200); gameServicesLoadScoresJNI(\"leaderboard\", 0, 2); gameServicesPollScoresJNI(\"leaderboard\", 0, 2)",
				Arrays.toString(ReadySteadyPlay.gameServicesPollScoresJNI("leaderboard", 0, 2)));
		ReadySteadyPlay.gameServicesOpenAchievementsIntentJNI();
		// getNextStartedActivity takes each started intent off the queue, so every print shows the
		// intent of its own call.
		print("gameServicesOpenAchievementsIntentJNI()", shadowOf(activity).getNextStartedActivity().getAction());

		ReadySteadyPlay.shareJNI("I scored 1,200!");
		// The chooser's extras are printed, which hold its title and the wrapped share intent.
		print("shareJNI(\"I scored 1,200!\")", shadowOf(activity).getNextStartedActivity().getExtras());
		ReadySteadyPlay.openReadySteadyBangJNI();
		print("openReadySteadyBangJNI()", shadowOf(activity).getNextStartedActivity().getDataString());
		ReadySteadyPlay.openTwitterPageJNI("studio");
		print("openTwitterPageJNI(\"studio\")", shadowOf(activity).getNextStartedActivity().getDataString());
		ReadySteadyPlay.openAppRatingDialogJNI("Rate", "Do you like it?", "No", "Yes");
		print("openAppRatingDialogJNI(\"Rate\", \"Do you like it?\", \"No\", \"Yes\")",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ReadySteadyPlay.facebookShareJNI("1,200 points", "My best score", "http://studio.example/icon.png");
		// Both getLatestDialog calls return the dialog facebookShareJNI has just shown.
		print("facebookShareJNI(\"1,200 points\", ...)", ShadowDialog.getLatestDialog().getClass().getSimpleName()
				+ " showing " + ShadowDialog.getLatestDialog().isShowing());

		// From here Log lines are also written to the console, so the Flurry event and the
		// vibration effect are printed.
		ShadowLog.stream = System.out;
		ReadySteadyPlay.logEventWithParametersTimedJNI("Game", new String[] { "mode" }, new String[] { "duel" }, true);
		ReadySteadyPlay.playVibrationJNI(1);
		// The effect is logged off this thread; 200 ms gives it time to appear before teardown.
		Thread.sleep(200);

		// Pause, stop and destroy run so the session end and the vibration cancel also happen.
		controller.pause().stop().destroy();
	}
}
