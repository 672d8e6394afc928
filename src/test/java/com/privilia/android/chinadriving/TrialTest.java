/*
 * Checks the install time and app-instance id that MyApplication.onCreate records, and the trial
 * deadline that ChinaDrivingUtils.isDeadlineReached derives from them. Install times are written
 * straight into tAppInstall through RouteDatabase.ensureInstallTime. onCreate is then called again
 * to pick them up, as a restart would. Each test leaves behind a single install time of now,
 * because other tests expect a fresh trial.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What MyApplication records at start: the install time the trial counts from, and the
 * app-instance id.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    private static final long DAY = 86400000L;
    private MyApplication app;
    private RouteDatabase db;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        db = new RouteDatabase(app);
        // The database stays open for the whole test and is closed in freshInstall.
        db.open();
    }

    /** Puts the app back to a fresh install, which the other tests count on. */
    @After
    public void freshInstall() {
        db.execSql("DELETE FROM tAppInstall");
        // An install time of now keeps the trial running for the tests that follow.
        db.ensureInstallTime(System.currentTimeMillis());
        db.close();
    }

    /** As if the app had first started that long ago, then starts it again. */
    private void installedDaysAgo(long days) {
        // The stored row is deleted first, so the backdated time replaces it.
        db.execSql("DELETE FROM tAppInstall");
        db.ensureInstallTime(System.currentTimeMillis() - days * DAY);
        // onCreate copies the stored time into the APP_INSTALL_TIME preference.
        app.onCreate();
    }

    private long installPref() {
        return ChinaDrivingUtils.getLongPref(app, "APP_INSTALL_TIME", 0L);
    }

    @Test
    public void firstStartRecordsTheInstallTimeOnce() {
        db.execSql("DELETE FROM tAppInstall");
        long before = System.currentTimeMillis();
        app.onCreate();
        long installTime = db.getInstallTime();
        // The recorded time lies between the moments just before and just after onCreate.
        assertTrue(installTime >= before && installTime <= System.currentTimeMillis());
        assertEquals(installTime, installPref());

        installedDaysAgo(10);
        long earlier = db.getInstallTime();
        app.onCreate();
        // A second start keeps the earlier install time, both in the database and in the
        // preference.
        assertEquals(earlier, db.getInstallTime());
        assertEquals(earlier, installPref());
    }

    @Test
    public void trialEndsAfterSixtyDaysUnlessPaidUntilLater() {
        installedDaysAgo(59);
        // Day 59 of a 60-day trial.
        assertFalse(ChinaDrivingUtils.isDeadlineReached(app));
        installedDaysAgo(61);
        assertTrue(ChinaDrivingUtils.isDeadlineReached(app));
        // a paid answer from the pay server stores the paid-until time
        ChinaDrivingUtils.saveLongPref(app, "PREFS_DEADLINE", System.currentTimeMillis() + 30 * DAY);
        // A PREFS_DEADLINE 30 days ahead lifts the expired trial.
        assertFalse(ChinaDrivingUtils.isDeadlineReached(app));
        ChinaDrivingUtils.saveLongPref(app, "PREFS_DEADLINE", System.currentTimeMillis() - DAY);
        // A paid-until time that has already passed gives no extension.
        assertTrue(ChinaDrivingUtils.isDeadlineReached(app));
    }

    @Test
    public void appInstanceIdIsKeptInTheDatabaseAndReadAgainAfterARestore() {
        String aid = MyApplication.stringM;
        // The id is 32 characters long and is the same one the database holds.
        assertEquals(32, aid.length());
        assertEquals(aid, db.getAid());
        app.onCreate();
        assertEquals(aid, MyApplication.stringM);
        // BackupActivity clears it after restoring a database
        MyApplication.stringM = null;
        // With the field cleared, getAppChannel still returns the id the database holds.
        assertEquals(aid, ChinaDrivingUtils.getAppChannel(app));
    }
}
