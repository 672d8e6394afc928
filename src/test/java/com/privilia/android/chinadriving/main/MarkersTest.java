/*
 * Drives markers end to end: map taps and info-window clicks on FragmentMap, rows and toolbar
 * buttons on FragmentMarkerList, and the LongPressRouteListActivity dialog that both start for a
 * result. Robolectric only records a started activity, so dialog() builds it from the recorded
 * intent and confirm() hands its result code and data back to MainActivity5 with that same intent.
 * Each test therefore follows the same order: trigger an action, call dialog(), act on the dialog,
 * then confirm(). RouteDatabase is opened directly so assertions can compare the screen with what
 * was stored.
 */
package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.MarkerBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Markers through MainActivity5's screens: the map (FragmentMap), the marker list (FragmentMarkerList) and the
 * action dialog both open (LongPressRouteListActivity), whose results are fed back to the page that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkersTest {
    private MainActivity5 main;
    private RouteDatabase db;
    /**
     * Set by every dialog() call and reused by confirm() and the cancel path, so a result always
     * goes back with the request that started the dialog.
     */
    private Intent asked;

    @Before
    public void setUp() {
        // A separate handle on the same database the activity uses; tests write markers through it
        // and read them back.
        db = new RouteDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // Clears markers over the whole time range before the activity is built, so its first load
        // and stored() see only what each test creates.
        db.deleteMarkersInRange(0, Long.MAX_VALUE);
        main = Robolectric.buildActivity(MainActivity5.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Only the test's own handle is closed; the activity is left as it is.
        db.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map's touches are its own listener methods. */
    private static void touch(FragmentMap map, String listener, Object arg) throws Exception {
        // getDeclaredMethods covers FragmentMap itself, not its superclasses, and the first
        // one-parameter method with the given name wins, so listeners can be reached even when
        // they are not public.
        for (Method m : FragmentMap.class.getDeclaredMethods()) {
            if (m.getName().equals(listener) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                m.invoke(map, arg);
                return;
            }
        }
        // A renamed or missing listener fails the test here rather than being silently skipped.
        throw new NoSuchMethodException(listener);
    }

    /** Builds the action dialog with the intent the page started for a result. */
    private LongPressRouteListActivity dialog() {
        // Consumes the last start recorded for a result; if the page started nothing, this is null
        // and the next line fails.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        asked = started.intent;
        assertEquals(LongPressRouteListActivity.class.getName(), asked.getComponent().getClassName());
        // A fresh dialog activity is built with the page's own intent, so it reads the same extras
        // it would get in the app.
        return Robolectric.buildActivity(LongPressRouteListActivity.class, asked).setup().get();
    }

    /** Confirms the dialog and gives its result to the page. */
    private int confirm(LongPressRouteListActivity dialog) {
        // Confirming must finish the dialog; its result code and result intent are then delivered
        // as if the system returned them.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialog.isFinishing());
        int code = shadowOf(dialog).getResultCode();
        shadowOf(main).receiveResult(asked, code, shadowOf(dialog).getResultIntent());
        // Draining the looper lets the page apply the result before the caller asserts on the
        // list, map or database.
        idle();
        // Returned so tests can check which code the dialog chose, e.g. 4 after naming or editing
        // and 3 after deleting.
        return code;
    }

    /**
     * The colour is the child index within llMarkerColor; a negative value clicks nothing and
     * keeps whatever colour the dialog preselected.
     */
    private static void nameAndColour(LongPressRouteListActivity dialog, String name, int colour) {
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        if (colour >= 0) {
            ((ViewGroup) dialog.findViewById(R.id.llMarkerColor)).getChildAt(colour).performClick();
        }
    }

    /** Which of the dialog's rows show, as a string of 0/1 for share, edit, output, delete, navigate. */
    private static String rows(Activity dialog) {
        StringBuilder sb = new StringBuilder();
        // The order of these ids fixes the digit order, so "01011" means edit, delete and navigate
        // show while share and output are hidden.
        for (int id : new int[] {R.id.llShare, R.id.llEdit, R.id.llOutput, R.id.llDelete, R.id.llNavigate}) {
            sb.append(dialog.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return sb.toString();
    }

    private List<MarkerBean> stored() {
        // Tests compare against the order this call returns; with Alpha, Bravo and Charlie stored
        // it yields them in that order.
        return db.getSortedMarkers(0, Long.MAX_VALUE, 4);
    }

    private String storedSelected() {
        StringBuilder sb = new StringBuilder();
        for (MarkerBean m : stored()) {
            // Each title is followed by "+ " when selected and "- " otherwise, then the trailing
            // space is trimmed: "Alpha- Bravo+ Charlie-".
            sb.append(m.getTitle()).append(m.getSelected() ? "+ " : "- ");
        }
        return sb.toString().trim();
    }

    @Test
    public void aTapAddsAMarkerItsInfoWindowRenamesRecoloursAndDeletesIt() throws Exception {
        FragmentMap map = main.mapFragment;
        // A plain map click places a pending marker; it is assumed to be the last of the screen
        // markers.
        touch(map, "onMapClick", new LatLng(31.2, 121.4));
        Marker pending = map.aMap.getMapScreenMarkers().get(map.aMap.getMapScreenMarkers().size() - 1);
        map.getView().findViewById(R.id.ivAcceptMarking).performClick();
        LongPressRouteListActivity dialog = dialog();
        // A brand-new marker offers only the edit row.
        assertEquals("01000", rows(dialog));
        nameAndColour(dialog, "Harbour", 2);
        // Saving returns code 4, and the stored row keeps the tapped coordinates and the colour
        // index 2 chosen above.
        assertEquals(4, confirm(dialog));
        MarkerBean saved = stored().get(0);
        assertEquals("Harbour 2 31.2 121.4", saved.getTitle() + " " + saved.getColor() + " " + saved.getLatitude()
                + " " + saved.getLongitude());
        // The title lands on the same Marker object that was pending, rather than on a
        // replacement.
        assertEquals("Harbour", pending.getTitle());
        // The marking bar is closed once the marker is saved.
        assertEquals(View.GONE, map.getView().findViewById(R.id.llMarking).getVisibility());

        // the info window: rename and recolour, then a rename keeps the colour the dialog preselects
        // a marker tap comes with a map click, which places no new marker
        touch(map, "onMarkerClick", pending);
        touch(map, "onMapClick", new LatLng(31.2, 121.4));
        // Still gone: the map click that follows a marker tap must not start a new pending marker.
        assertEquals(View.GONE, map.getView().findViewById(R.id.llMarking).getVisibility());
        touch(map, "onInfoWindowClick", pending);
        dialog = dialog();
        // From the info window, delete and navigate are offered as well as edit.
        assertEquals("01011", rows(dialog));
        dialog.findViewById(R.id.llEdit).performClick();
        nameAndColour(dialog, "Quay", 4);
        assertEquals(4, confirm(dialog));
        // The single stored marker now has the new name and colour index 4.
        assertEquals("Quay 4", stored().get(0).getTitle() + " " + stored().get(0).getColor());
        assertEquals("Quay", pending.getTitle());
        touch(map, "onInfoWindowClick", pending);
        dialog = dialog();
        dialog.findViewById(R.id.llEdit).performClick();
        // No colour is clicked, so the saved 4 must come from the colour the dialog preselected.
        nameAndColour(dialog, "Pier", -1);
        assertEquals(4, confirm(dialog));
        assertEquals("Pier 4", stored().get(0).getTitle() + " " + stored().get(0).getColor());

        touch(map, "onInfoWindowClick", pending);
        dialog = dialog();
        dialog.findViewById(R.id.llDelete).performClick();
        // Delete returns code 3 and removes the row from the database and the marker from the map.
        assertEquals(3, confirm(dialog));
        assertTrue(stored().isEmpty());
        assertFalse(map.aMap.getMapScreenMarkers().contains(pending));

        // a cancelled name takes the pending marker off the map and saves nothing
        int onMap = map.aMap.getMapScreenMarkers().size();
        touch(map, "onMapClick", new LatLng(31.3, 121.5));
        map.getView().findViewById(R.id.ivAcceptMarking).performClick();
        dialog = dialog();
        dialog.findViewById(R.id.btnCancel).performClick();
        // Cancel is delivered with whatever code the dialog set and no data, as cancelling gives
        // no result intent.
        shadowOf(main).receiveResult(asked, shadowOf(dialog).getResultCode(), null);
        idle();
        assertTrue(stored().isEmpty());
        assertEquals(onMap, map.aMap.getMapScreenMarkers().size());
    }

    private FragmentMarkerList openList() {
        main.findViewById(R.id.btnMarkers).performClick();
        idle();
        // Read after idling so the fragment the button switched to is attached and has its view.
        return main.markerListFragment;
    }

    private static ListView listView(FragmentMarkerList list) {
        ListView lv = list.getView().findViewById(R.id.lvMarkerList);
        // Makes the ListView lay out its rows, so getChildAt and the adapter reflect the current
        // data.
        shadowOf(lv).populateItems();
        return lv;
    }

    /**
     * Titles in adapter order, space-joined, e.g. "Alpha Charlie Bravo"; the search loops treat a
     * space as more than one row, which holds only for single-word titles.
     */
    private static String shown(FragmentMarkerList list) {
        ListView lv = listView(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            sb.append(((MarkerBean) lv.getAdapter().getItem(i)).getTitle()).append(' ');
        }
        return sb.toString().trim();
    }

    private static void sortBy(FragmentMarkerList list, int item) {
        list.getView().findViewById(R.id.ibSortingMarkers).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked through the UI; the listener the fragment installed is called
        // directly with the chosen menu item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private void threeMarkers() {
        // Saved 3 s, 2 s and 1 s ago, with names whose alphabetical order differs from their time
        // order, so each sort gives a distinct sequence.
        long now = System.currentTimeMillis();
        db.saveMarker(now - 3000, 30.1, 120.1, "Bravo", 0);
        db.saveMarker(now - 2000, 30.2, 120.2, "Charlie", 1);
        db.saveMarker(now - 1000, 30.3, 120.3, "Alpha", 2);
    }

    @Test
    public void theListSortsSearchesAndSelectsForTheMap() throws Exception {
        threeMarkers();
        FragmentMarkerList list = openList();
        // The default is newest first: Alpha at 1 s ago, Charlie at 2 s, Bravo at 3 s.
        assertEquals("Alpha Charlie Bravo", shown(list));
        sortBy(list, R.id.miTimeAsc);
        assertEquals("Bravo Charlie Alpha", shown(list));
        sortBy(list, R.id.miNameDesc);
        assertEquals("Charlie Bravo Alpha", shown(list));
        sortBy(list, R.id.miNameAsc);
        assertEquals("Alpha Bravo Charlie", shown(list));
        sortBy(list, R.id.miTimeDesc);
        assertEquals("Alpha Charlie Bravo", shown(list));

        main.searchView.setQuery("rav", false);
        // Filtering is asynchronous, so this polls up to 1500 times, sleeping 10 ms and draining
        // the looper each time, until one row remains; the loop itself never fails, but the
        // assertion after it does.
        for (int i = 0; i < 1500 && shown(list).contains(" "); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Bravo", shown(list));
        main.searchView.setQuery("", false);
        // The cleared query is also waited out until more than one row is back; otherwise the row
        // indices used below would point at stale rows.
        for (int i = 0; i < 1500 && !shown(list).contains(" "); i++) {
            Thread.sleep(10);
            idle();
        }

        // all three are selected when saved; select all, then unselect all, both reach the database
        View selectAll = list.getView().findViewById(R.id.ibSelectAllMarkers);
        selectAll.performClick();
        assertEquals("Alpha+ Bravo+ Charlie+", storedSelected());
        selectAll.performClick();
        // A second click on the same button clears every selection, and the database follows.
        assertEquals("Alpha- Bravo- Charlie-", storedSelected());
        // The unticked state must show on the row's checkbox, not only in the database.
        assertFalse(((CheckBox) listView(list).getChildAt(0).findViewById(R.id.cbxMarker)).isChecked());

        // one ticked row: the database, and the dialog that can be told not to show again
        listView(list).getChildAt(2).findViewById(R.id.cbxMarker).performClick();
        // With the time-descending order restored, row 2 is Bravo, so only Bravo becomes selected.
        assertEquals("Alpha- Bravo+ Charlie-", storedSelected());
        idle();
        // The notice is a child DialogFragment found by its tag; it exists only after the looper
        // is drained.
        DialogFragment told = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("ShowMarkerSelected");
        AlertDialog d = (AlertDialog) told.getDialog();
        ((CheckBox) d.findViewById(R.id.cbxMarker)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The default passed in is true, so reading false proves that ticking the box and pressing
        // OK wrote the preference.
        assertFalse(ChinaDrivingUtils.getBooleanPref(main, "pref_show_marker_selected_dialog", true));

        // the map shows the selected ones only
        main.findViewById(R.id.btnMap).performClick();
        idle();
        List<String> onMap = new ArrayList<>();
        for (Marker m : main.mapFragment.aMap.getMapScreenMarkers()) {
            onMap.add(m.getTitle());
        }
        assertTrue(onMap.contains("Bravo"));
        // Only selected markers are drawn; Alpha and Charlie stay stored but off the map.
        assertFalse(onMap.contains("Alpha") || onMap.contains("Charlie"));
        // a long press clears the map, not the database
        touch(main.mapFragment, "onMapLongClick", new LatLng(30, 120));
        assertTrue(main.mapFragment.aMap.getMapScreenMarkers().isEmpty());
        // The stored selections are unchanged after the map was cleared.
        assertEquals("Alpha- Bravo+ Charlie-", storedSelected());
    }

    @Test
    public void aSearchPassesOverAMarkerWithoutAName() throws Exception {
        long now = System.currentTimeMillis();
        // The unnamed marker is saved with a null title; a search has to skip it without failing.
        db.saveMarker(now - 2000, 30.1, 120.1, null, 0);
        db.saveMarker(now - 1000, 30.2, 120.2, "Bravo", 1);
        FragmentMarkerList list = openList();
        main.searchView.setQuery("rav", false);
        // The same polling as above, but with a bound of 500 passes.
        for (int i = 0; i < 500 && shown(list).contains(" "); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Bravo", shown(list));
    }

    @Test
    public void theListRenamesRecoloursDeletesAndExportsToKml() throws Exception {
        threeMarkers();
        FragmentMarkerList list = openList();
        // the row overflow of Alpha: rename and recolour
        listView(list).getChildAt(0).findViewById(R.id.ivOverflow).performClick();
        LongPressRouteListActivity dialog = dialog();
        // From the list, only edit and delete are offered.
        assertEquals("01010", rows(dialog));
        dialog.findViewById(R.id.llEdit).performClick();
        // Edit fills the name box with the current title.
        assertEquals("Alpha", ((EditText) dialog.findViewById(R.id.etName)).getText().toString());
        nameAndColour(dialog, "Apex", 4);
        assertEquals(4, confirm(dialog));
        // Apex now sorts first in the stored order, so get(0) is the renamed marker.
        assertEquals("Apex 4", stored().get(0).getTitle() + " " + stored().get(0).getColor());
        // The list keeps the newest-first order, so the renamed row stays first.
        assertEquals("Apex Charlie Bravo", shown(list));

        // the row overflow of Charlie: delete
        listView(list).getChildAt(1).findViewById(R.id.ivOverflow).performClick();
        dialog = dialog();
        dialog.findViewById(R.id.llDelete).performClick();
        assertEquals(3, confirm(dialog));
        assertEquals("Apex Bravo", shown(list));
        assertEquals(2, stored().size());

        // export writes the selected markers to a KML file under export/
        File dir = new File(main.getExternalFilesDir(null), "export");
        // Old exports are removed so the file count below covers only this export.
        File[] before = dir.listFiles();
        for (int i = 0; before != null && i < before.length; i++) {
            before[i].delete();
        }
        ((CheckBox) listView(list).getChildAt(1).findViewById(R.id.cbxMarker)).performClick();
        list.getView().findViewById(R.id.ibExportMarkers).performClick();
        File[] kml = dir.listFiles();
        assertEquals(1, kml.length);
        assertTrue(kml[0].getName().endsWith(".kml"));
        String text = new String(Files.readAllBytes(kml[0].toPath()), "UTF-8");
        assertTrue(text.contains("<name><![CDATA[Apex]]></name>"));
        // KML writes longitude before latitude: Apex was saved at latitude 30.3, longitude 120.3.
        assertTrue(text.contains("<coordinates>120.3,30.3</coordinates>"));
        assertFalse(text.contains("Bravo"));
        kml[0].delete();
        // with a file where the folder goes, nothing is written and no marker is told as exported
        assertTrue(dir.delete() && dir.createNewFile());
        list.getView().findViewById(R.id.ibExportMarkers).performClick();
        android.widget.TextView told = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message must begin with the hint formatted for zero markers and an empty path.
        assertTrue(told.getText().toString().startsWith(main.getString(R.string.hint_export_markers, 0, "")));
        assertTrue(dir.delete() && dir.mkdir());

        // after the trial, export is refused
        long installed = ChinaDrivingUtils.getLongPref(main, "APP_INSTALL_TIME", 0L);
        // The install time is pushed 61 days back; the finally block restores it even if the click
        // throws, so later tests are not affected.
        ChinaDrivingUtils.saveLongPref(main, "APP_INSTALL_TIME", System.currentTimeMillis() - 61 * 86400000L);
        try {
            list.getView().findViewById(R.id.ibExportMarkers).performClick();
        } finally {
            ChinaDrivingUtils.saveLongPref(main, "APP_INSTALL_TIME", installed);
        }
        // The folder exists again, so listFiles gives an empty array rather than null; nothing was
        // written.
        assertArrayEquals(new File[0], dir.listFiles());

        // remove the selected one (Apex) after the confirmation
        list.getView().findViewById(R.id.ibRemoveMarkers).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Removal goes through the confirmation dialog and deletes Apex from both the list and the
        // database.
        assertEquals("Bravo", shown(list));
        assertEquals("Bravo", stored().get(0).getTitle());
        assertEquals(1, stored().size());
    }
}
