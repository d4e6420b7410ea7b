/*
 * Hosts the Cocos2d-x native game and gives it static JNI entry points for orientation, localized
 * strings, number formatting, Flurry events, sharing, opening store and social pages, a rating
 * prompt, Google Play Games sign-in, leaderboards, achievements and Immersion haptics. Every
 * static entry point reaches the live activity through sharedActivity, so onCreate must run before
 * any of them is called. Sign-in goes through GoogleApiClient: onStart connects when the
 * auto-login preference allows it, onConnected loads achievements into achievementsMap, and
 * onConnectionFailed and onActivityResult drive error resolution guarded by mResolvingError.
 * Leaderboard loading is asynchronous: gameServicesLoadScoresJNI starts a request whose callback
 * stores "name:score" strings in the scores map, and native code polls gameServicesPollScoresJNI,
 * which hands each result out once. The lifecycle methods forward to UiLifecycleHelper so Facebook
 * dialog results can be matched.
 */
package io.sydatec.readysteadyplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.NativeProtocol;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.achievement.Achievements.UpdateAchievementResult;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadScoresResult;
import com.google.android.gms.games.leaderboard.Leaderboards.SubmitScoreResult;
import com.immersion.uhl.Launcher;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ReadySteadyPlay extends Cocos2dxActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	static {
		// Runs when the class is first loaded, so the native game code is in place before any
		// activity method or JNI callback needs it.
		System.loadLibrary("cocos2dcpp");
	}

	/**
	 * Assigned in onCreate; every static JNI method dereferences it, so calling one before that
	 * throws NullPointerException.
	 */
	static ReadySteadyPlay sharedActivity;
	/**
	 * Stays null when Play services were unavailable at creation; methods that test for null then
	 * skip game services entirely.
	 */
	GoogleApiClient mGoogleApiClient = null;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so a resolution still open across
	 * recreation is not started a second time.
	 */
	private boolean mResolvingError = false;

	/**
	 * The entries in achievementsMap come from this buffer, so it is released only when
	 * setAchievements replaces it.
	 */
	AchievementBuffer achievements;
	/**
	 * Swapped whole by setAchievements; volatile makes the new map reference visible to JNI calls
	 * reading it on another thread.
	 */
	volatile HashMap<String, Achievement> achievementsMap;
	/**
	 * Keyed by createLeaderboardKey; written by LoadScoresResultCallback and read and removed by
	 * the JNI polling method.
	 */
	Map<String, String[]> scores;

	/**
	 * True while the Games achievements or leaderboard screen is up; onStart then skips
	 * auto-connect, and onActivityResult clears it and reconnects.
	 */
	private boolean mGameIntentShowing = false;
	/**
	 * Static so the choice outlives activity recreation; -1 means no orientation has been chosen
	 * yet in this process.
	 */
	private static int expectedOrientation = -1;

	/**
	 * Request codes that onActivityResult uses to tell which started activity is returning.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final int GAME_ACHIEVEMENTS_INTENT = 1002;
	private static final int GAME_LEADERBOARDS_INTENT = 1003;
	/**
	 * Preference file and key that hold the auto-login flag, read in onStart and written on login,
	 * logout and cancelled sign-in.
	 */
	private static final String PREFERENCES = "RSP_Preferences";
	private static final String AUTO_LOGIN = "auto_login";
	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	private static final String DIALOG_ERROR = "dialog_error";

	private UiLifecycleHelper uiHelper;

	/**
	 * Caches shared by the static JNI helpers; both are reset in onCreate.
	 */
	static HashMap<String, String> localizations = null;
	static NumberFormat nf = null;

	private Launcher launcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedActivity = this;
		localizations = new HashMap<String, String>();
		// Clearing the formatter makes formattedNumberJNI rebuild it from the default locale in
		// effect at this creation.
		nf = null;

		// The client is built only when Play services report SUCCESS; otherwise it stays null and
		// all game-service calls that check for null do nothing.
		if (mGoogleApiClient == null
				&& GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
			mResolvingError = savedInstanceState != null
					&& savedInstanceState.getBoolean(STATE_RESOLVING_ERROR,
							false);

			// setViewForPopups lets Games sign-in popups attach to the GL surface view.
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(com.google.android.gms.games.Games.API)
					.addScope(com.google.android.gms.games.Games.SCOPE_GAMES)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.setViewForPopups(mGLSurfaceView).build();

			// release is tried first and close is the fallback if release throws.
			if (achievements != null) {
				try {
					achievements.release();
				} catch (Exception e) {
					achievements.close();
				}
			}
			achievements = null;
			// Starts empty, so incremental achievement submissions are ignored until onConnected's
			// load fills it.
			achievementsMap = new HashMap<String, Achievement>();

			scores = new ConcurrentHashMap<String, String[]>();
		}

		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		// The orientation is chosen from the isTablet resource only once per process; a later
		// setOrientationJNI choice is reapplied here after recreation.
		if (expectedOrientation == -1) {
			if (getResources().getBoolean(R.bool.isTablet)) {
				expectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				expectedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}

		// Requests the orientation only when it differs, avoiding a redundant request.
		if (getRequestedOrientation() != expectedOrientation) {
			setRequestedOrientation(expectedOrientation);
		}

		// If the Launcher constructor throws, launcher stays null and playVibrationJNI skips every
		// effect.
		try {
			launcher = new Launcher(this);
		} catch (RuntimeException e) {
			Log.e("Immersion", e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// Connects only with a built client, no resolution in progress, no Games screen showing,
		// no connect underway and auto-login on (the default).
		if (mGoogleApiClient != null && !mResolvingError
				&& !mGameIntentShowing && !mGoogleApiClient.isConnecting()
				&& isAutoLoginEnabled()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);

		if (mGoogleApiClient != null) {
			// Disconnects on every stop; this is why the Games screens reconnect from
			// onActivityResult.
			mGoogleApiClient.disconnect();
		}

		if (launcher != null) {
			try {
				// Any exception from stopping effects is ignored so onStop always reaches
				// super.onStop.
				launcher.stop();
			} catch (Exception e) {
			}
		}

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);

		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		uiHelper.onDestroy();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// ReadySteadyPlay should create a 16-bit RGB opaque surface
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	/**
	 * Landscape uses the sensor-landscape mode on every device; portrait is sensor-based on
	 * tablets and fixed on phones. The static value lets onCreate reapply it after recreation.
	 */
	public static void setOrientationJNI(boolean landscape) {
		if (landscape) {
			expectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		} else {
			if (sharedActivity.getResources().getBoolean(R.bool.isTablet)) {
				expectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				expectedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}

		sharedActivity.setRequestedOrientation(expectedOrientation);
	}

	public static boolean orientationLandscapeJNI() {
		// Only the sensor-landscape mode counts, the one landscape value setOrientationJNI sets.
		return sharedActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}

	/**
	 * A null or empty key gives an empty result. Otherwise the key is looked up as a string
	 * resource name in this package, falling back to the key itself when no such resource exists;
	 * either result is cached so the lookup runs once per key.
	 */
	public static String localizedStringJNI(String key) {
		String value = "";

		if (key != null && key.length() != 0) {
			if (localizations.containsKey(key)) {
				value = localizations.get(key);
			} else {
				value = key;
				Context context = getContext();
				Resources res = context.getResources();
				int stringID = res.getIdentifier(key, "string",
						context.getPackageName());
				if (stringID != 0) {
					value = res.getString(stringID);
				}
				localizations.put(key, value);
			}
		}

		return value;
	}

	/**
	 * Built lazily from the default locale with no fraction digits and at least one integer digit;
	 * in a US English locale 1234567 becomes "1,234,567" and 0 becomes "0".
	 */
	public static String formattedNumberJNI(long number) {
		if (nf == null) {
			nf = DecimalFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			nf.setMinimumIntegerDigits(1);
		}

		return nf.format(number);
	}

	/**
	 * Pairs keys[i] with values[i], so keys {"a","b"} and values {"1","2"} give {a=1, b=2}, and a
	 * repeated key keeps its last value. With no keys an empty map is returned without checking
	 * values; unequal lengths otherwise throw IllegalArgumentException.
	 */
	static Map<String, String> mapFromKeysAndValues(String[] keys,
			String[] values) {
		Map<String, String> map;

		if (keys.length > 0) {
			if (keys.length != values.length) {
				throw new IllegalArgumentException(
						"There must be the same number of keys as values.");
			}
			map = new HashMap<String, String>(keys.length);
			for (int i = 0; i < keys.length; i++) {
				map.put(keys[i], values[i]);
			}
		} else {
			map = new HashMap<String, String>();
		}

		return map;
	}

	public static void logEventWithParametersTimedJNI(String key,
			String[] keys, String[] values, boolean timed) {
		// Flurry records the event with its parameters; timed events are finished through
		// endTimedEventWithParametersJNI with the same key.
		FlurryAgent.logEvent(key, mapFromKeysAndValues(keys, values), timed);
	}

	public static void endTimedEventWithParametersJNI(String key,
			String[] keys, String[] values) {
		FlurryAgent.endTimedEvent(key, mapFromKeysAndValues(keys, values));
	}

	/**
	 * Opens the system chooser, titled from the ScoreSharingTitle string resource, for a
	 * plain-text share with a fixed subject.
	 */
	public static void shareJNI(String text) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Ready Steady Play");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		sharedActivity.startActivity(Intent.createChooser(sharingIntent,
				getContext().getResources().getString(R.string.ScoreSharingTitle)));
	}

	/**
	 * When the Facebook app can show the native share dialog, it is presented and tracked on
	 * uiHelper so its result is matched in onActivityResult under the Facebook dialog request
	 * code. Otherwise a web feed dialog with the same name, description and picture is built and
	 * shown on the UI thread, and its outcome is reported by toast.
	 */
	public static void facebookShareJNI(final String name, final String description,
			final String picture) {
		boolean canPresentShareDialog = FacebookDialog.canPresentShareDialog(
				sharedActivity.getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

		if (canPresentShareDialog) {
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(
					sharedActivity)
					.setLink("http://studio.example/").setName(name)
					.setDescription(description).setPicture(picture);
			FacebookDialog shareDialog = builder.build();

			sharedActivity.uiHelper.trackPendingDialogCall(shareDialog
					.present());
		} else {
			// Fallback: publish the post using the Feed Dialog
			sharedActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebDialog feedDialog = new WebDialog.FeedDialogBuilder(
							sharedActivity)
							.setName(name)
							.setDescription(description)
							.setLink("http://studio.example/")
							.setPicture(picture)
							.setOnCompleteListener(
									new OnCompleteListener() {
										@Override
										public void onComplete(
												Bundle values,
												FacebookException error) {
											if (error == null) {
												// When the story is posted,
												// echo the success and the post
												// Id.
												final String postId = values
														.getString("post_id");
												if (postId != null) {
													Toast.makeText(
															sharedActivity,
															"Posted story, id: "
																	+ postId,
															Toast.LENGTH_SHORT)
															.show();
												} else {
													// User clicked the Cancel
													// button
													Toast.makeText(
															sharedActivity
																	.getApplicationContext(),
															"Publish cancelled",
															Toast.LENGTH_SHORT)
															.show();
												}
											} else if (error instanceof FacebookOperationCanceledException) {
												// User clicked the "x" button
												Toast.makeText(
														sharedActivity
																.getApplicationContext(),
														"Publish cancelled",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// Generic, ex: network error
												Toast.makeText(
														sharedActivity
																.getApplicationContext(),
														"Error posting story",
														Toast.LENGTH_SHORT)
														.show();
											}
										}

									}).build();
					feedDialog.show();
				}
			});
		}
	}

	/**
	 * If no activity handles the market URI, startActivity throws and the same listing opens as a
	 * web page through openURLJNI.
	 */
	static void openApplication(String appID) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appID));
			sharedActivity.startActivity(intent);
		} catch (Exception e) {
			// Google Play store not installed, open application page in
			// browser instead
			openURLJNI("http://play.google.com/store/apps/details?id=" + appID);
		}
	}

	public static void openReadySteadyBangJNI() {
		// Passes a fixed package name to openApplication.
		openApplication("com.noodlecake.rsb");
	}

	/**
	 * getPackageInfo throws when the Facebook app is not installed, so the catch opens the web
	 * page by pageName; pageID is used only for the in-app link.
	 */
	public static void openFacebookPageJNI(String pageID, String pageName) {
		try {
			getContext().getPackageManager().getPackageInfo(
					"com.facebook.katana", 0);

			sharedActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("fb://profile/" + pageID)));
		} catch (Exception e) {
			openURLJNI("https://www.facebook.com/" + pageName);
		}
	}

	/**
	 * If no installed app handles the twitter scheme, startActivity throws and the profile opens
	 * in the browser instead.
	 */
	public static void openTwitterPageJNI(String pageName) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("twitter://user?screen_name=" + pageName));
			sharedActivity.startActivity(intent);
		} catch (Exception e) {
			openURLJNI("https://twitter.com/#!/" + pageName);
		}
	}

	/**
	 * Has no fallback: if nothing handles the URL, startActivity throws ActivityNotFoundException
	 * to the caller.
	 */
	public static void openURLJNI(String urlPath) {
		sharedActivity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(urlPath)));
	}
	
	/**
	 * Built inside runOnUiThread because JNI callers may not be on the UI thread. The positive
	 * button opens this game's store listing; the negative button only dismisses.
	 */
	public static void openAppRatingDialogJNI(final String title, final String message, final String noButtonTitle, final String yesButtonTitle)
	{
		sharedActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getContext())
			    .setTitle(title)
			    .setMessage(message)
			    .setPositiveButton(yesButtonTitle, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	openApplication("io.sydatec.readysteadyplay");
			        }
			     })
			    .setNegativeButton(noButtonTitle, null)
			    .show();
			}
		});		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// mResolvingError keeps a second resolution or error dialog from starting while one is
		// open. It is cleared in onActivityResult, when the error dialog is dismissed or when the
		// resolution can't be started.
		if (mResolvingError) {
			// Already attempting to resolve an error.
			return;
		} else if (result.hasResolution()) {
			try {
				mResolvingError = true;
				// The flag is set before starting the resolution so another failure callback
				// arriving meanwhile returns early.
				result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
			} catch (IntentSender.SendIntentException e) {
				// There was an error with the resolution intent. Try again.
				mResolvingError = false;
				mGoogleApiClient.connect();
			}
		} else {
			// Show dialog using GooglePlayServicesUtil.getErrorDialog()
			showErrorDialog(result.getErrorCode());
			// Cleared again through onDialogDismissed when the error dialog closes.
			mResolvingError = true;
		}
	}

	@Override
	public void onConnected(Bundle result) {
		// forceReload is false, so cached achievement data may be returned; the callback fills
		// achievementsMap for incremental submissions.
		PendingResult<LoadAchievementsResult> pendingResult = com.google.android.gms.games.Games.Achievements
				.load(mGoogleApiClient, false);
		pendingResult.setResultCallback(new LoadAchievementsResultCallback());
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == REQUEST_RESOLVE_ERROR) {
			// Cleared for every result so a later failure can start a new resolution.
			mResolvingError = false;
			if (resultCode == RESULT_OK) {
				// Make sure the app is not already connected or attempting to
				// connect
				if (!mGoogleApiClient.isConnecting()
						&& !mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled sign-in turns auto-login off so onStart does not prompt again on
				// every start; gameServicesLoginJNI turns it back on.
				setAutoLoginEnabled(false);
			}
		} else if (requestCode == NativeProtocol.DIALOG_REQUEST_CODE) {
			// Result of a Facebook dialog
			uiHelper.onActivityResult(requestCode, resultCode, intent,
					new FacebookDialog.Callback() {

						@Override
						public void onError(
								PendingCall pendingCall,
								Exception error,
								Bundle data) {
							Log.e("Activity",
									String.format("Error: %s", error.toString()));
						}

						@Override
						public void onComplete(
								PendingCall pendingCall,
								Bundle data) {
							Log.i("Activity", "Success!");
						}
					});
		} else if (requestCode == GAME_ACHIEVEMENTS_INTENT
				|| requestCode == GAME_LEADERBOARDS_INTENT) {
			// RESULT_RECONNECT_REQUIRED is treated as a sign-out: auto-login off and no reconnect.
			// Any other result reconnects, since onStop disconnected while the Games screen
			// covered this activity.
			mGameIntentShowing = false;
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				setAutoLoginEnabled(false);
			} else {
				mGoogleApiClient.connect();
			}
		}
	}

	/**
	 * Shown through a DialogFragment so the system can recreate the dialog after a configuration
	 * change.
	 */
	private void showErrorDialog(int errorCode) {
		// Create a fragment for the error dialog
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		// Pass the error that should be displayed
		Bundle args = new Bundle();
		args.putInt(DIALOG_ERROR, errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(getSupportFragmentManager(), "errordialog");
	}

	public static class ErrorDialogFragment extends DialogFragment {
		/**
		 * The public no-argument constructor is needed for the framework to recreate the fragment;
		 * the error code travels in its arguments.
		 */
		public ErrorDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get the error code and retrieve the appropriate dialog
			int errorCode = this.getArguments().getInt(DIALOG_ERROR);
			// The dialog's own resolution uses REQUEST_RESOLVE_ERROR, so its result goes through
			// the same branch of onActivityResult.
			return GooglePlayServicesUtil.getErrorDialog(errorCode,
					this.getActivity(), REQUEST_RESOLVE_ERROR);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			((ReadySteadyPlay) getActivity()).onDialogDismissed();
		}
	}

	public void onDialogDismissed() {
		mResolvingError = false;
	}

	/**
	 * Reconnect-required triggers reconnect unless a connect is underway; OK hands the buffer to
	 * setAchievements; a license-check failure stops; any other status issues the same load again
	 * with a new callback.
	 */
	private static class LoadAchievementsResultCallback implements
			ResultCallback<LoadAchievementsResult> {
		@Override
		public void onResult(LoadAchievementsResult result) {
			if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED) {
				if (!sharedActivity.mGoogleApiClient.isConnecting()) {
					sharedActivity.mGoogleApiClient.reconnect();
				}
			} else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
				sharedActivity.setAchievements(result.getAchievements());
			} else if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED) {
				// Try again from the beginning
				PendingResult<LoadAchievementsResult> pendingResult = com.google.android.gms.games.Games.Achievements
						.load(sharedActivity.mGoogleApiClient, false);
				pendingResult
						.setResultCallback(new LoadAchievementsResultCallback());
			}
		}
	}

	/**
	 * Takes ownership of the given buffer. The new map is built and published before the previous
	 * buffer is released, so readers never see a map whose buffer is already gone.
	 */
	public void setAchievements(AchievementBuffer achievements) {
		HashMap<String, Achievement> achievementsMap = new HashMap<String, Achievement>();
		for (Achievement achievement : achievements) {
			achievementsMap.put(achievement.getAchievementId(), achievement);
		}
		this.achievementsMap = achievementsMap;

		if (this.achievements != null) {
			try {
				this.achievements.release();
			} catch (Exception e) {
				this.achievements.close();
			}
		}

		this.achievements = achievements;
	}

	/**
	 * Concatenates the id with the JNI-coded time span and then the collection, e.g. "lb", 2, 0
	 * gives "lb20"; loading, storing and polling must pass the numbers in that order for keys to
	 * match.
	 */
	private static String createLeaderboardKey(String leaderboardID,
			int timeSpan, int collection) {
		String key = leaderboardID;
		key += timeSpan;
		key += collection;
		return key;
	}

	/**
	 * Keeps the Games variant constants that were requested and stores scores only for the
	 * leaderboard variant matching both; if none matches, nothing is stored and polling keeps
	 * returning null.
	 */
	private static class LoadScoresResultCallback implements
			ResultCallback<LoadScoresResult> {
		private int timeSpan;
		private int collection;

		public LoadScoresResultCallback(int timeSpan, int collection) {
			this.timeSpan = timeSpan;
			this.collection = collection;
		}

		@Override
		public void onResult(LoadScoresResult result) {
			if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED) {
				if (!sharedActivity.mGoogleApiClient.isConnecting()) {
					sharedActivity.mGoogleApiClient.reconnect();
				}
			} else if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED
					&& result.getLeaderboard() != null) {
				List<LeaderboardVariant> variants = result.getLeaderboard()
						.getVariants();

				for (LeaderboardVariant variant : variants) {
					if (variant.getTimeSpan() == timeSpan
							&& variant.getCollection() == collection) {
						// Converts the Games constants back to the JNI codes (daily 0, weekly 1,
						// all-time 2; public 0, social 1) that gameServicesLoadScoresJNI used, so
						// the key matches what polling looks up.
						int jniTimeSpan = 0;
						switch (timeSpan) {
						case LeaderboardVariant.TIME_SPAN_DAILY:
							jniTimeSpan = 0;
							break;
						case LeaderboardVariant.TIME_SPAN_WEEKLY:
							jniTimeSpan = 1;
							break;
						case LeaderboardVariant.TIME_SPAN_ALL_TIME:
							jniTimeSpan = 2;
							break;
						}

						int jniCollection = 0;
						if (collection == LeaderboardVariant.COLLECTION_PUBLIC) {
							jniCollection = 0;
						} else if (collection == LeaderboardVariant.COLLECTION_SOCIAL) {
							jniCollection = 1;
						}

						String key = createLeaderboardKey(result.getLeaderboard()
								.getLeaderboardId(), jniTimeSpan,
								jniCollection);

						int index = 0;
						LeaderboardScoreBuffer scores = result.getScores();
						// Each score becomes "displayName:rawScore", e.g. "Player:1200", in buffer
						// order, in an array sized from the buffer count.
						String[] scoresString = new String[scores.getCount()];
						for (LeaderboardScore score : scores) {
							scoresString[index] = score.getScoreHolderDisplayName()
									+ ":" + score.getRawScore();
							index++;
						}

						// Replaces any earlier array under the key; polling removes it once read.
						sharedActivity.scores.put(key, scoresString);

						try {
							// The buffer is released after its data is copied into strings, with
							// close as the fallback.
							scores.release();
						} catch (Exception e) {
							scores.close();
						}

						// Stops at the first matching variant.
						break;
					}
				}
			}
		}
	}

	private static class SubmitScoreResultCallback implements
			ResultCallback<SubmitScoreResult> {
		@Override
		public void onResult(SubmitScoreResult result) {
			// Only a reconnect-required status is acted on; every other result, failed or not, is
			// ignored.
			if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED) {
				if (!sharedActivity.mGoogleApiClient.isConnecting()) {
					sharedActivity.mGoogleApiClient.reconnect();
				}
			}
		}
	}

	private static class SubmitAchievementResultCallback implements
			ResultCallback<UpdateAchievementResult> {
		@Override
		public void onResult(UpdateAchievementResult result) {
			if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED) {
				if (!sharedActivity.mGoogleApiClient.isConnecting()) {
					sharedActivity.mGoogleApiClient.reconnect();
				}
			}
		}
	}

	private static void setAutoLoginEnabled(boolean autoLogin) {
		SharedPreferences.Editor editor = getContext()
				.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
		editor.putBoolean(AUTO_LOGIN, autoLogin);
		// commit writes synchronously, so the next onStart already sees the new value.
		editor.commit();
	}

	private static boolean isAutoLoginEnabled() {
		// Defaults to true, so a fresh install connects automatically on first start.
		return getContext().getSharedPreferences(PREFERENCES, MODE_PRIVATE)
				.getBoolean(AUTO_LOGIN, true);
	}

	public static boolean gameServicesAvailableJNI() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
	}

	/**
	 * Turns auto-login on for later starts and connects now if the client exists and is idle.
	 */
	public static void gameServicesLoginJNI() {
		setAutoLoginEnabled(true);

		GoogleApiClient mGoogleApiClient = sharedActivity.mGoogleApiClient;

		if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()
				&& !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	public static void gameServicesLogoutJNI() {
		// Turns auto-login off so onStart stops connecting, then disconnects if connected or
		// connecting.
		setAutoLoginEnabled(false);

		GoogleApiClient mGoogleApiClient = sharedActivity.mGoogleApiClient;

		if (mGoogleApiClient != null
				&& (mGoogleApiClient.isConnecting() || mGoogleApiClient
						.isConnected())) {
			mGoogleApiClient.disconnect();
		}
	}

	public static boolean gameServicesLoggedInJNI() {
		return sharedActivity.mGoogleApiClient != null
				&& sharedActivity.mGoogleApiClient.isConnected();
	}

	/**
	 * Removes any stored result first, so polling returns null until the new load arrives. JNI
	 * time span 0 is daily, 1 weekly, anything else all-time; collection 0 is public, anything
	 * else social. For (id, 1, 0) this loads the top 25 daily social scores with forceReload true,
	 * stored under id + "0" + "1".
	 */
	public static void gameServicesLoadScoresJNI(String leaderboardID,
			int collection, int timeSpan) {
		if (sharedActivity.mGoogleApiClient.isConnected()) {
			String key = createLeaderboardKey(leaderboardID, timeSpan,
					collection);

			if (sharedActivity.scores.containsKey(key)) {
				sharedActivity.scores.remove(key);
			}

			int variantTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
			switch (timeSpan) {
			case 0:
				variantTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
				break;
			case 1:
				variantTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
				break;
			default:
				variantTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
				break;
			}

			int variantCollection = (collection == 0) ? LeaderboardVariant.COLLECTION_PUBLIC
					: LeaderboardVariant.COLLECTION_SOCIAL;
			PendingResult<LoadScoresResult> pendingResult = com.google.android.gms.games.Games.Leaderboards
					.loadTopScores(sharedActivity.mGoogleApiClient,
							leaderboardID, variantTimeSpan, variantCollection, 25,
							true);
			pendingResult.setResultCallback(new LoadScoresResultCallback(
					variantTimeSpan, variantCollection));
		}
	}

	/**
	 * Returns the stored array once and removes it, so each loaded result reaches the caller a
	 * single time; before the callback stores it, null is returned.
	 */
	public static String[] gameServicesPollScoresJNI(String leaderboardID,
			int collection, int timeSpan) {
		String key = createLeaderboardKey(leaderboardID, timeSpan, collection);

		String[] scores = sharedActivity.scores.get(key);

		if (scores != null) {
			sharedActivity.scores.remove(key);
		} else {
			scores = null;
		}

		return scores;
	}

	public static void gameServicesSubmitScoreJNI(final String leaderboardID,
			final long score) {

		// When not connected the score is dropped, not queued.
		if (sharedActivity.mGoogleApiClient.isConnected()) {
			PendingResult<SubmitScoreResult> pendingResult = com.google.android.gms.games.Games.Leaderboards
					.submitScoreImmediate(sharedActivity.mGoogleApiClient,
							leaderboardID, score);
			pendingResult.setResultCallback(new SubmitScoreResultCallback());
		}
	}

	public static void gameServicesSubmitAchievementJNI(
			final String achievementID, final double percentComplete) {

		if (sharedActivity.mGoogleApiClient.isConnected()) {
			// At 100 or more the achievement is unlocked outright. Below that, only incremental
			// achievements already in achievementsMap are sent, as absolute steps round(percent /
			// 100 * totalSteps): 40% of 8 steps is 3.2, rounded to 3. Zero steps, unknown ids and
			// non-incremental achievements send nothing.
			if (percentComplete >= 100) {
				PendingResult<UpdateAchievementResult> pendingResult = com.google.android.gms.games.Games.Achievements
						.unlockImmediate(sharedActivity.mGoogleApiClient,
								achievementID);
				pendingResult
						.setResultCallback(new SubmitAchievementResultCallback());
			} else {
				Achievement achievement = sharedActivity.achievementsMap
						.get(achievementID);

				if (achievement != null) {
					if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
						int achievedSteps = (int) Math
								.round(percentComplete
										/ 100
										* achievement.getTotalSteps());
						if (achievedSteps > 0) {
							PendingResult<UpdateAchievementResult> pendingResult = com.google.android.gms.games.Games.Achievements
									.setStepsImmediate(
											sharedActivity.mGoogleApiClient,
											achievementID, achievedSteps);
							pendingResult
									.setResultCallback(new SubmitAchievementResultCallback());
						}
					}
				}
			}
		}
	}

	/**
	 * When connected, marks the Games screen as showing and opens it; when idle, it only starts a
	 * connect, and the screen does not open by itself afterwards.
	 */
	public static void gameServicesOpenAchievementsIntentJNI() {
		GoogleApiClient mGoogleApiClient = sharedActivity.mGoogleApiClient;

		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				sharedActivity.mGameIntentShowing = true;
				sharedActivity
						.startActivityForResult(
								com.google.android.gms.games.Games.Achievements
										.getAchievementsIntent(mGoogleApiClient),
								GAME_ACHIEVEMENTS_INTENT);
			} else if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	/**
	 * Same flow as the achievements screen, opening the all-leaderboards screen under its own
	 * request code.
	 */
	public static void gameServicesOpenLeaderboardIntentJNI() {
		GoogleApiClient mGoogleApiClient = sharedActivity.mGoogleApiClient;

		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				sharedActivity.mGameIntentShowing = true;
				sharedActivity
						.startActivityForResult(
								com.google.android.gms.games.Games.Leaderboards
										.getAllLeaderboardsIntent(mGoogleApiClient),
								GAME_LEADERBOARDS_INTENT);
			} else if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
		}
	}

	public static void playVibrationJNI(int vibration) {
		// Map the game's vibration IDs to Immersion effect IDs
		int rsbVibration = -1;

		switch (vibration) {
		case 1:
			rsbVibration = 86;
			break;
		case 2:
			rsbVibration = 38;
			break;
		case 3:
			rsbVibration = 21;
			break;
		case 4:
			rsbVibration = 75;
			break;
		case 5:
			rsbVibration = 82;
			break;
		case 6:
			rsbVibration = 101;
			break;
		case 7:
			rsbVibration = 81;
			break;
		case 8:
			rsbVibration = 47;
			break;
		case 9:
			rsbVibration = 46;
			break;
		case 10:
			rsbVibration = 54;
			break;
		case 11:
			rsbVibration = 98;
			break;
		case 12:
			rsbVibration = 97;
			break;
		}

		// Effects play only when the Launcher was created in onCreate.
		if (rsbVibration != -1 && sharedActivity.launcher != null) {
			final int vibrationCopy = rsbVibration;

			// A new thread waits 50 ms and then plays; the finally block plays the effect even if
			// the sleep is interrupted, and any RuntimeException from the launcher is logged.
			Thread thread = new Thread(new Runnable() {

				public void run() {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					} finally {
						try {
							sharedActivity.launcher.play(vibrationCopy);
						} catch (RuntimeException e) {
							Log.e("Immersion", e.getMessage());
						}
					}
				}
			});
			thread.start();
		}
	}
}
