/*
 * Checks MainActivity5's page buttons against its options menu and its tab bar. show clicks a page
 * button and drains the main looper, and visible inflates menu_main5 into a fresh menu and lets
 * the activity prepare it. That way each check sees the menu as the current page leaves it,
 * without going through an action bar. The test walks from the map through the details, markers
 * and tracks pages and back to the map, and confirms that two menu items start the offline-map and
 * route-list screens.
 */
package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.entrance.RouteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's pages and menu: the tabs show only with the track list, the search hides on the details
 * page, the map's actions show only with the map and work from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity5 activity;

    /**
     * Idling after the click lets any work the page switch posted finish before the checks.
     */
    private void show(int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu as the activity prepares it for the page shown. */
    private boolean visible(int item) {
        // PopupMenu serves only to get an empty Menu to inflate into. Its anchor is any view of
        // the activity.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btnMap)).getMenu();
        activity.getMenuInflater().inflate(R.menu.menu_main5, menu);
        // onPrepareOptionsMenu is called directly, so the result reflects the activity's page
        // state at this moment.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(item).isVisible();
    }

    @Test
    public void pagesAndMenu() {
        activity = Robolectric.buildActivity(MainActivity5.class).setup().get();
        // Drained so that the first page is fully set up before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(R.id.miSearch));
        assertTrue(visible(R.id.miRoutePlanning));
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());

        // getNextStartedActivity takes the intent off the queue, so the next check sees only the
        // intent its own click started.
        shadowOf(activity).clickMenuItem(R.id.miOfflineMap);
        assertEquals(OfflineMapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.miRouteList);
        assertEquals(RouteListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The details page hides both search and route planning.
        show(R.id.btnDetail);
        assertFalse(visible(R.id.miSearch));
        assertFalse(visible(R.id.miRoutePlanning));
        show(R.id.btnMarkers);
        assertTrue(visible(R.id.miSearch));
        // Off the map page the offline-map item is hidden, while search stays.
        assertFalse(visible(R.id.miOfflineMap));
        show(R.id.btnTracks);
        assertTrue(visible(R.id.miSearch));
        // The tab bar is visible only while the tracks page is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        show(R.id.btnMap);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(visible(R.id.miRoutePlanning));
    }
}
