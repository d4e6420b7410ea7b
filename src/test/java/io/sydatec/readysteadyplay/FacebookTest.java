package io.sydatec.readysteadyplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.UiLifecycleHelper;
import com.facebook.internal.NativeProtocol;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private ReadySteadyPlay activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(ReadySteadyPlay.class).create().start().resume().get();
	}

	/** Shares a post; with no Facebook app the feed dialog shows it in its web view. */
	private WebView share(String name) throws Exception {
		ReadySteadyPlay.facebookShareJNI(name, name + " description", "http://studio.example/" + name + ".png");
		// getWebView is found by reflection and made accessible; if WebDialog has no such declared
		// method, getDeclaredMethod throws NoSuchMethodException and every test using share fails.
		Method webView = WebDialog.class.getDeclaredMethod("getWebView");
		webView.setAccessible(true);
		// This assumes the dialog facebookShareJNI just showed is the latest one; a dialog shown
		// after it would make the call or the cast fail.
		return (WebView) webView.invoke(ShadowDialog.getLatestDialog());
	}

	private String redirect(WebView webView, String query) {
		// The web view client is called directly with the redirect, and query carries the outcome:
		// "?post_id=42" for a posted story, nothing for a cancel, and error_code with error_msg
		// for an error.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fbconnect://success" + query);
		// Work queued on the main looper, such as the toast from the dialog's completion, must run
		// before the latest toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedDialogCarriesEachPost() throws Exception {
		// Two shares in a row check that each one loads its own post's parameters, not those of
		// the first dialog.
		for (String name : new String[] { "first", "second" }) {
			Uri feed = Uri.parse(shadowOf(share(name)).getLastLoadedUrl());
			assertTrue(feed.getPath().endsWith("/dialog/feed"));
			assertEquals(name, feed.getQueryParameter("name"));
			assertEquals(name + " description", feed.getQueryParameter("description"));
			assertEquals("http://studio.example/", feed.getQueryParameter("link"));
			assertEquals("http://studio.example/" + name + ".png", feed.getQueryParameter("picture"));
		}
	}

	@Test
	public void feedDialogOutcomesAreToasted() throws Exception {
		share("post");
		// Cancelling the dialog itself, with no redirect at all, must give the same cancel toast
		// as an empty success redirect.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());

		assertEquals("Posted story, id: 42", redirect(share("post"), "?post_id=42"));
		// A success redirect without post_id counts as a cancel, not as a post.
		assertEquals("Publish cancelled", redirect(share("post"), ""));
		assertEquals("Error posting story", redirect(share("post"), "?error_code=100&error_msg=bad"));
	}

	@Test
	public void shareDialogResultGoesToTheLifecycleHelper() throws Exception {
		// uiHelper is read by reflection so the pending call is tracked by the activity's own
		// helper, which is the helper onActivityResult passes the result to.
		Field helper = ReadySteadyPlay.class.getDeclaredField("uiHelper");
		helper.setAccessible(true);
		FacebookDialog.PendingCall call = new FacebookDialog.PendingCall(NativeProtocol.DIALOG_REQUEST_CODE);
		((UiLifecycleHelper) helper.get(activity)).trackPendingDialogCall(call);

		// The helper matches the result to the tracked call by this call-id extra, and the test
		// expects "Success!" as the first message logged under the Activity tag.
		activity.onActivityResult(NativeProtocol.DIALOG_REQUEST_CODE, Activity.RESULT_OK, new Intent()
				.putExtra("com.facebook.platform.protocol.CALL_ID", call.getCallId().toString()));
		assertEquals("Success!", ReadySteadyPlayTest.logs("Activity").get(0));
	}
}
