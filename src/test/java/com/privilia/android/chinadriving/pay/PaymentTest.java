/*
 * Tests the trial gate in front of the statistics screen, the MyPayjsActivity pay screen that the
 * gate leads to, and the AlipayActivity page, with ReplacementServer answering every network call.
 * setUp starts the server, grants the app's permissions, resets the install time to now and gives
 * MyApplication.stringM a fresh random id. A test makes a payment visible by calling
 * ReplacementServer.recordPayment for the channel-based account. It then waits with waitFor until
 * the "PREFS_DEADLINE" pref equals the paid-until time. A found payment is expected to return
 * RESULT_OK and finish the screen, and no payment gives the no-payment snackbar and
 * RESULT_CANCELED.
 */
package com.privilia.android.chinadriving.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.StatActivity2;
import com.privilia.android.chinadriving.entrance.RouteListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import replacement.server.ReplacementServer;

/** The trial gate (statistics), the payjs screen it leads to, the Alipay page, and the pay check behind both. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; it shifts the install time and sets paid-until
     * times.
     */
    private static final long DAY = 86400000L;
    private MyApplication app;
    private RouteDatabase db;
    /**
     * The account that recordPayment files payments under, so the app's pay check finds them; the
     * Alipay URL is expected to carry the same "AI" prefix.
     */
    private String account;

    @Before
    public void setUp() throws Exception {
        // Runs before any screen is built, because the pay screen starts fetching its order during
        // setup.
        ReplacementServer.start();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Grants every permission the manifest requests, since Robolectric otherwise reports them
        // as denied.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        db = new RouteDatabase(app);
        db.open();
        // Every test starts inside the trial, where the stats menu opens StatActivity2 directly.
        installedDaysAgo(0);
        // a new app-instance id, so no payment recorded by another test counts
        MyApplication.stringM = UUID.randomUUID().toString().replace("-", "");
        account = "AI" + ChinaDrivingUtils.getAppChannel(app).toUpperCase();
    }

    /** Back to a fresh install and the stored app-instance id, which the other tests count on. */
    @After
    public void freshInstall() {
        installedDaysAgo(0);
        db.close();
        // stringM is static, so without this the random id would carry into later tests in the
        // same JVM.
        MyApplication.stringM = null;
    }

    /** As if the app had first started that long ago (the install-time row and its pref). */
    private void installedDaysAgo(long days) {
        db.execSql("DELETE FROM tAppInstall");
        // For example, days = 61 stores now − 5,270,400,000 ms.
        db.ensureInstallTime(System.currentTimeMillis() - days * DAY);
        // The pref is copied from what the database reports, so both sources give the same install
        // time.
        ChinaDrivingUtils.saveLongPref(app, "APP_INSTALL_TIME", db.getInstallTime());
    }

    /** Idles the main looper until the server's replies have done what is awaited. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 10 ms, about 15 s of sleep; sleeping gives the server threads
        // time to answer, and idling runs the callbacks they posted.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static String snackbarText(Activity activity) {
        // Idles first so that a snackbar posted just before is attached and can be found.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // With no snackbar shown this gives "", so a comparison fails cleanly instead of throwing.
        return text == null ? "" : text.getText().toString();
    }

    private static Intent statsStarted(RouteListActivity routes) {
        shadowOf(routes).clickMenuItem(R.id.miStats);
        // Null when the gate started nothing, which the expired case asserts.
        return shadowOf(routes).getNextStartedActivity();
    }

    @Test
    public void statsOpenWithinTheTrialBlockedAfterItUntilThePayjsScreenFindsAPayment() throws Exception {
        RouteListActivity routes = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        assertEquals(StatActivity2.class.getName(), statsStarted(routes).getComponent().getClassName());

        // 61 days is expected to be past the trial; the blocking checks below depend on that.
        installedDaysAgo(61);
        // the unlock on the expired snackbar opens the pay screen with request 121
        assertEquals(null, statsStarted(routes));
        assertEquals(app.getString(R.string.hint_expired), snackbarText(routes));
        routes.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowActivity.IntentForResult unlock = shadowOf(routes).getNextStartedActivityForResult();
        assertEquals(MyPayjsActivity.class.getName(), unlock.intent.getComponent().getClassName());
        assertEquals(121, unlock.requestCode);

        // price and the QR code of the native order
        MyPayjsActivity pay = Robolectric.buildActivity(MyPayjsActivity.class, unlock.intent).setup().get();
        ImageView qrCode = pay.findViewById(R.id.ivQrCode);
        // The QR code loads asynchronously from the server's order reply, so the test polls for a
        // bitmap.
        waitFor(() -> qrCode.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) qrCode.getDrawable()).getBitmap());
        // The price is expected formatted with two decimals, "6.00".
        assertEquals(app.getString(R.string.pay_price, "6.00"),
                ((TextView) pay.findViewById(R.id.tvPrice)).getText().toString());

        // nothing paid: the screen says so and stays
        pay.findViewById(R.id.btnCheckPay).performClick();
        waitFor(() -> app.getString(R.string.hint_no_payment).equals(snackbarText(pay)));
        // No deadline is stored, and the gate still counts as expired.
        assertEquals(0L, ChinaDrivingUtils.getLongPref(app, "PREFS_DEADLINE", 0L));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertFalse(pay.isFinishing());
        assertTrue(ChinaDrivingUtils.isDeadlineReached(app));

        // waitFor compares for exact equality, so the app must store the server's deadline
        // unchanged.
        long paidUntil = System.currentTimeMillis() + 365 * DAY;
        ReplacementServer.recordPayment(account, paidUntil);
        pay.findViewById(R.id.btnCheckPay).performClick();
        waitFor(() -> ChinaDrivingUtils.getLongPref(app, "PREFS_DEADLINE", 0L) == paidUntil);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // Two seconds of looper time let a finish that is posted after the success message run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pay.isFinishing());

        // Hands the pay result back to the route list; with the new deadline in the future, stats
        // open again.
        shadowOf(routes).receiveResult(unlock.intent, Activity.RESULT_OK, null);
        assertEquals(StatActivity2.class.getName(), statsStarted(routes).getComponent().getClassName());
    }

    /** The Alipay page, opened from the pay screen; its page calls confirm("1") or confirm("0") back. */
    @Test
    public void alipayPageConfirmsThroughThePayCheck() throws Exception {
        installedDaysAgo(61);
        // Built with no intent, unlike the first test; the Alipay button alone must work.
        MyPayjsActivity pay = Robolectric.buildActivity(MyPayjsActivity.class).setup().get();
        pay.findViewById(R.id.btnAlipay).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(pay).getNextStartedActivityForResult();
        AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, opened.intent).setup().get();
        WebView page = alipay.findViewById(R.id.webview);
        // The page base comes from the "chinadriving.server" system property, the same server the
        // test records payments on.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
                System.getProperty("chinadriving.server") + "/z3/jsp2/AlipayWap.jsp?im=AI"));
        Object injected = shadowOf(page).getJavascriptInterface("injectedObject");
        // Reached by reflection because the bridge object's class is not visible here;
        // setAccessible covers a class that is not public.
        Method confirm = injected.getClass().getMethod("confirm", String.class);
        confirm.setAccessible(true);

        // "1" starts the pay check; nothing is recorded yet, so the page reports no payment and
        // stays.
        confirm.invoke(injected, "1");
        waitFor(() -> app.getString(R.string.hint_no_payment).equals(snackbarText(alipay)));
        assertEquals(0L, ChinaDrivingUtils.getLongPref(app, "PREFS_DEADLINE", 0L));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alipay).getResultCode());

        long paidUntil = System.currentTimeMillis() + 30 * DAY;
        ReplacementServer.recordPayment(account, paidUntil);
        confirm.invoke(injected, "1");
        waitFor(() -> ChinaDrivingUtils.getLongPref(app, "PREFS_DEADLINE", 0L) == paidUntil);
        assertEquals(Activity.RESULT_OK, shadowOf(alipay).getResultCode());
        // The pay screen is expected to pass RESULT_OK on to its caller and finish.
        shadowOf(pay).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());

        // A second page from the same intent; the Method found earlier still applies because the
        // bridge has the same class.
        AlipayActivity cancelled = Robolectric.buildActivity(AlipayActivity.class, opened.intent).setup().get();
        injected = shadowOf((WebView) cancelled.findViewById(R.id.webview)).getJavascriptInterface("injectedObject");
        // "0" cancels at once, with no server round trip, so no waitFor is needed.
        confirm.invoke(injected, "0");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }
}
