/*
 * Robolectric tests of screens opened from the route list's menu. The help and app-list tests
 * check the text placed in each screen's content view. The feedback tests send the form to the
 * replacement server and wait on the main looper for the reply's dialog or toast. They also cover
 * a failing reply and a reply that arrives after the form has been destroyed.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import replacement.server.ReplacementServer;

/**
 * The screens of the route list's menu that need no data: help, more apps and feedback (opened with
 * no extras, as the menu opens them).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void helpAndMoreAppsShowTheirTexts() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // This relies on the help layout: the content view's first child is a ScrollView, and its
        // first child is the TextView.
        ScrollView scroll = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) scroll.getChildAt(0);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());

        Activity apps = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
        TextView entry = (TextView) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
        // The first entry of the app list begins with this app's name.
        assertTrue(entry.getText().toString().startsWith(apps.getString(R.string.app_name)));
    }

    private static void submit(Activity screen, String feedback) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.etName)).setText("Li");
        ((EditText) screen.findViewById(R.id.etFeedback)).setText(feedback);
        screen.findViewById(R.id.btnSubmit).performClick();
        // Submit is disabled while the request is in flight, so a second tap cannot send it twice.
        assertFalse(screen.findViewById(R.id.btnSubmit).isEnabled());
        // the reply arrives on an okhttp thread and is shown on the main thread
        for (int i = 0; i < 1500 && ShadowAlertDialog.getLatestAlertDialog() == null
                && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void feedbackIsSentAndAnsweredAndAFailedReplyLetsTheUserRetry() throws Exception {
        // start() returns the server's base address, which is used below to build a failing one.
        String server = ReplacementServer.start();
        Activity screen = Robolectric.buildActivity(FeedbackActivity2.class).setup().get();
        // Queued start-up work is run before the form is filled in.
        shadowOf(Looper.getMainLooper()).idle();

        submit(screen, "Great maps");
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.feedbackSent), shadowOf(answer).getMessage().toString());
        // The server records each submission as a map, here keyed "fb" for the feedback and "nm"
        // for the name.
        List<Map<String, String>> received = ReplacementServer.feedback();
        assertEquals("Great maps", received.get(received.size() - 1).get("fb"));
        assertEquals("Li", received.get(received.size() - 1).get("nm"));

        // a reply that is not 2xx: a message, and submit can be used again
        ShadowAlertDialog.reset();
        System.setProperty("chinadriving.server", server + "/missing");
        try {
            submit(screen, "Again");
        } finally {
            // The server is started again in finally, whatever the failing submission does.
            ReplacementServer.start();
        }
        assertEquals(screen.getString(R.string.feedbackFailed), ShadowToast.getTextOfLatestToast());
        // After a failed reply, submit is enabled again so the user can retry.
        assertTrue(screen.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void aReplyAfterTheUserLeftTheFormIsDropped() throws Exception {
        ReplacementServer.start();
        ActivityController<FeedbackActivity2> form = Robolectric.buildActivity(FeedbackActivity2.class).setup();
        ((EditText) form.get().findViewById(R.id.etFeedback)).setText("Bye");
        form.get().findViewById(R.id.btnSubmit).performClick();
        // The form is destroyed right after sending, before any reply is handled.
        form.pause().stop().destroy();
        // the reply reaches the main thread after the form is gone
        shadowOf(Looper.getMainLooper()).idle();
        // The loop waits until something is posted to the main looper, which is the reply, for up
        // to about 15 s.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is handled without showing a dialog for the destroyed form.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
