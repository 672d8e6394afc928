/*
 * Drives the groups screen end to end: the tGroup table is emptied, a second RouteUploader
 * registers a group on the server that ReplacementServer.start runs, and then the create and join
 * pages of GroupActivity are filled in and confirmed. Both pages list the same groups, so each
 * step is checked by row counts on one or both lists. A wrong password must leave the list
 * unchanged and show the server's error in a snackbar, and the right one adds the row. After
 * recreate the pages are found again through the fragment manager, and leaving through a row's
 * overflow dialog takes that group off both lists.
 */
package com.privilia.android.chinadriving.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.bean.GroupBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import replacement.server.ReplacementServer;

/** The groups screen: a group created, another joined with a wrong and then the right password, and left. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Polls up to 1500 times at 10 ms, about 15 seconds. The real sleep lets background uploads
     * progress, and idling the main looper delivers their handler messages and advances the
     * scheduler clock.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // the clock moves too, so one snackbar gives way to the next
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Evaluated once more after the loop, so a condition that never held fails the test
        // instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    private static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    /**
     * Returns null while no snackbar is showing, so the polled comparison in the test, written as
     * literal.equals(...), stays false instead of throwing.
     */
    private static String snackbar(GroupActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Counts the items in the page's group list adapter. It throws if the list has no adapter set
     * yet.
     */
    private static int rows(View page) {
        return ((ListView) page.findViewById(R.id.lvGroup)).getAdapter().getCount();
    }

    /**
     * Finds the page by fragment class among the fragments the manager holds now, which after
     * recreate are the restored ones. get() throws if no fragment of that class is attached.
     */
    private static View page(GroupActivity activity, Class<?> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    @Test
    public void groupIsCreatedAnotherJoinedWithItsPasswordAndLeft() throws Exception {
        // The server must be running before the upload and the create, join and leave requests
        // below.
        ReplacementServer.start();
        Context context = RuntimeEnvironment.getApplication();
        RouteDatabase db = new RouteDatabase(context);
        db.open();
        // Clears locally stored groups so that the row counts below start from zero.
        db.execSql("DELETE FROM tGroup");
        db.close();
        // a group someone else made
        String otherNo = "7" + System.nanoTime();
        // A one-element array lets the anonymous handler set a flag that the lambda passed to
        // waitFor can read. Both run on the main looper.
        final boolean[] made = {false};
        RouteUploader other = new RouteUploader(context);
        other.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message code 74 sets the flag. Any other message clears it again.
                made[0] = msg.what == 74;
            }
        });
        // The password 4321 given here is the one the join page must send later. The nanoTime
        // suffix keeps the group number unique from run to run.
        other.uploadNewGroup(new GroupBean("Cyclists", otherNo, "4321", "Bo", "B2", 0L, 0L, 0));
        waitFor(() -> made[0]);

        // setup() takes the activity through create, start and resume, so both page fragments have
        // views.
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup();
        GroupActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // A selected tab's text is plain white. Unselected text is white with alpha 0xB3, which is
        // 179 of 255, about 70 percent.
        assertEquals(Color.WHITE, tabs.getTabTextColors().getColorForState(new int[] {android.R.attr.state_selected}, 0));
        assertEquals(0xB3FFFFFF, tabs.getTabTextColors().getDefaultColor());
        View create = activity.createFragment.getView();
        View join = activity.joinFragment.getView();
        type(create, R.id.etGroupName, "Hikers");
        // The leading 8 keeps this group's number apart from the other group's, which starts with
        // 7.
        type(create, R.id.etGroupNo, "8" + System.nanoTime());
        type(create, R.id.etMyName, "Ann");
        create.findViewById(R.id.btnConfirm).performClick();
        // Creating the group lists it on the create page, and the join page shows the same single
        // row right away.
        waitFor(() -> rows(create) == 1);
        assertEquals(1, rows(join));

        type(join, R.id.etGroupNo, otherNo);
        type(join, R.id.etGroupPassword, "1111");
        type(join, R.id.etMyName, "Ann");
        join.findViewById(R.id.btnConfirm).performClick();
        // With password 1111 the join fails. The snackbar must carry exactly this text, and the
        // list keeps its one row.
        waitFor(() -> "Joining Group Error:wrong password".equals(snackbar(activity)));
        assertEquals(1, rows(join));
        type(join, R.id.etGroupPassword, "4321");
        join.findViewById(R.id.btnConfirm).performClick();
        // Sent again with 4321, the join succeeds and the other group becomes the second row.
        waitFor(() -> rows(join) == 2);
        // turned, the screen takes its pages back from the saved state, and leaving still works
        controller.recreate();
        // Views are looked up from controller.get(), because recreate replaces the activity and
        // its fragments' views.
        View createAgain = page(controller.get(), CreateGroupFragment.class);
        View joinAgain = page(controller.get(), JoinGroupFragment.class);
        ListView joined = joinAgain.findViewById(R.id.lvGroup);
        // Builds the first row's view straight from the adapter. The joined group, Cyclists, comes
        // first in the list.
        View row = joined.getAdapter().getView(0, null, joined);
        assertEquals("Cyclists", ((TextView) row.findViewById(R.id.tvGroupName)).getText().toString());

        row.findViewById(R.id.ivOverflow).performClick();
        // The overflow click opens a confirmation dialog, and its positive button leaves the
        // group.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(joinAgain) == 1);
        assertEquals(1, rows(createAgain));
        // What remains on both pages is the group created here, Hikers.
        assertEquals("Hikers", ((GroupBean) joined.getAdapter().getItem(0)).getGroupName());
    }
}
