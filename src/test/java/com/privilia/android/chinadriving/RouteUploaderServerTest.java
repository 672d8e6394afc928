/*
 * Drives RouteUploader against the server that ReplacementServer.start() brings up, and checks
 * each answer the uploader hands back. Every call posts its result as a Message to the handler
 * installed in setUp, and that handler copies it into replies. reply() waits for the oldest copy,
 * checks its what code and returns its ResponseBean. Each call is followed by its own reply()
 * before the next call is made, so answers cannot be mixed up. The sgid and srid the server
 * assigns come back as message text and are passed into the later calls.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.ReviewBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.bean.StarsReviewsBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import replacement.server.ReplacementServer;

/** RouteUploader's calls answered by the server replacement: routes, groups, reviews and the pay check. */
@RunWith(RobolectricTestRunner.class)
public class RouteUploaderServerTest {
    /**
     * Copies of the uploader's messages in arrival order; reply() takes them from the front.
     */
    private final List<Message> replies = new ArrayList<>();
    private Context context;
    private RouteUploader uploader;

    @Before
    public void setUp() {
        ReplacementServer.start();
        context = RuntimeEnvironment.getApplication();
        uploader = new RouteUploader(context);
        // The handler runs on the main looper, so messages reach it only when the test idles that
        // looper, which reply() does.
        uploader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept
                // instead of msg itself.
                replies.add(Message.obtain(msg));
            }
        });
    }

    /** Idles the main looper until the next reply arrives, and checks its code. */
    private ResponseBean reply(int what) throws InterruptedException {
        // Polls for at most 1500 rounds of 10 ms, about 15 s. Each round sleeps so the uploader's
        // background work can answer, then runs whatever it has posted to the main looper.
        for (int i = 0; i < 1500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing arrived in time, this throws IndexOutOfBoundsException and the test fails.
        Message msg = replies.remove(0);
        assertEquals(what, msg.what);
        return (ResponseBean) msg.obj;
    }

    private long newGroup(String groupNo, String aid) throws InterruptedException {
        // The creator is "Ann" with password "4321"; the joining test later succeeds only with
        // that password.
        uploader.uploadNewGroup(new GroupBean("Hikers", groupNo, "4321", "Ann", aid, 0L, 0L, 0));
        ResponseBean created = reply(74);
        // A new group is answered with one record and its sgid as the message text.
        assertEquals(1, created.getRecordsNumber());
        return Long.parseLong(created.getMessage());
    }

    @Test
    public void routeUploadedSharedToGroupReviewedAndListedBack() throws Exception {
        // A new group number on every run, because a number that is already taken is refused with
        // 0 records, as the second test shows.
        long sgid = newGroup("route" + System.nanoTime(), "A1");
        SharedRouteBean route = new SharedRouteBean();
        route.setSrid(0);
        route.setAid("A1");
        route.setRouteName("Lake loop");
        route.setPoints("[{\"lat\":31.2,\"lng\":121.4},{\"lat\":31.3,\"lng\":121.5}]");
        route.setMarkerList(Collections.singletonList(new MarkerBean(1, 31.2, 121.4, "Gate", "", 0, 5L, false)));
        uploader.uploadRouteToShare(route);
        long srid = Long.parseLong(reply(82).getMessage());

        uploader.shareRouteToGroup(srid, sgid);
        assertEquals(1, reply(85).getRecordsNumber());
        // Sharing the same route to the same group again changes nothing and reports 0 records.
        uploader.shareRouteToGroup(srid, sgid);
        assertEquals(0, reply(85).getRecordsNumber());
        uploader.uploadGroupRouteReview(new ReviewBean(srid, "B2", "Bo", "Nice views", 1000L));
        assertEquals(0, reply(86).getErrorCode());

        // A since-time of 0 lists every share of the group; passing back the newest shareTime, as
        // below, finds nothing newer.
        uploader.getSharedGroupRoutes(sgid, 0);
        ResponseBean listed = reply(78);
        assertEquals(1, listed.getRecordsNumber());
        // The list arrives as a JSON array in the message, and the route's points and markers come
        // back unchanged.
        SharedRouteBean back = JSON.parseArray(listed.getMessage(), SharedRouteBean.class).get(0);
        assertEquals(srid, back.getSrid());
        assertEquals(sgid, back.getSgid());
        assertEquals("Lake loop", back.getRouteName());
        assertEquals(route.getPoints(), back.getPoints());
        assertEquals("Gate", back.getMarkerList().get(0).getTitle());
        uploader.getSharedGroupRoutes(sgid, back.getShareTime());
        assertEquals(0, reply(78).getRecordsNumber());

        uploader.getGroupRouteReviews(srid, 0);
        ReviewBean review = JSON.parseArray(reply(87).getMessage(), ReviewBean.class).get(0);
        assertEquals("Nice views", review.getReview());
        uploader.getStarsReviews(sgid);
        // One review and one share were made above, so both counts are 1.
        StarsReviewsBean counts = JSON.parseArray(reply(79).getMessage(), StarsReviewsBean.class).get(0);
        assertEquals(1, counts.getReviews());
        assertEquals(1, counts.getShares());
        // The token is kept by the uploader itself and is read back through getToken once reply 83
        // has been consumed.
        uploader.fetchQiniuToken();
        reply(83);
        assertNotNull(uploader.getToken());
    }

    @Test
    public void groupCreatedJoinedWithItsPasswordAndLeft() throws Exception {
        // The same number is used twice: first for the creator's group, then for a second attempt
        // by another account.
        String groupNo = "group" + System.nanoTime();
        long sgid = newGroup(groupNo, "A1");
        uploader.uploadNewGroup(new GroupBean("Other", groupNo, "9999", "Cy", "C3", 0L, 0L, 0));
        // The same group number from another account is refused with 0 records.
        assertEquals(0, reply(74).getRecordsNumber());

        GroupBean joining = new GroupBean("", groupNo, "1111", "Bo", "B2", 0L, 0L, 0);
        uploader.joinGroup(joining);
        // A wrong password makes the join fail with a nonzero error code.
        assertNotEquals(0, reply(75).getErrorCode());
        joining.setPassword("4321");
        uploader.joinGroup(joining);
        ResponseBean joined = reply(75);
        assertEquals(1, joined.getRecordsNumber());
        // A successful join returns the group as JSON, and its sgid matches the one the creator
        // received.
        assertEquals(sgid, JSON.parseObject(joined.getMessage(), GroupBean.class).getSgid());

        // Leaving needs the sgid, which the join bean did not carry.
        joining.setSgid(sgid);
        uploader.sendRequest(RouteUploader.getLeaveGroupUrl(), joining, 95);
        // A member leaving reports one record.
        assertEquals(1, reply(95).getRecordsNumber());
        GroupBean creator = new GroupBean("Hikers", groupNo, "4321", "Ann", "A1", 0L, sgid, 0);
        uploader.sendRequest(RouteUploader.getLeaveGroupUrl(), creator, 95);
        ResponseBean removed = reply(95);
        // When the creator (aid A1) leaves, the answer reports 2 records and returns the group.
        assertEquals(2, removed.getRecordsNumber());
        assertEquals(sgid, JSON.parseObject(removed.getMessage(), GroupBean.class).getSgid());
        uploader.joinGroup(joining);
        // Joining a group whose creator has left is answered with a records count of 10, not the 1
        // of a successful join.
        assertEquals(10, reply(75).getRecordsNumber());
    }

    @Test
    public void checkPayAnswersUnpaidUntilAPaymentIsRecorded() throws Exception {
        // 51 is both the request code passed in and the what of its reply.
        uploader.checkPay(51);
        ResponseBean unpaid = reply(51);
        assertEquals(0, unpaid.getErrorCode());
        // With no payment on record, the check still succeeds and reports latestTime 0.
        assertEquals(0L, unpaid.getLatestTime());

        long paidUntil = System.currentTimeMillis() + 86400000L;
        // Payments are keyed by "AI" followed by the upper-cased app channel, which TrialTest
        // shows is the app-instance id.
        ReplacementServer.recordPayment("AI" + ChinaDrivingUtils.getAppChannel(context).toUpperCase(), paidUntil);
        uploader.checkPay(51);
        // The check returns exactly the paid-until time that was recorded.
        assertEquals(paidUntil, reply(51).getLatestTime());
    }
}
