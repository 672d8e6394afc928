/*
 * Hosts a pager of route lists: the user's own routes always, plus group and all-routes pages when
 * their preferences allow, each fed the same search text. onViewCreated reads the preferences,
 * builds the three child fragments and wires the pager and the activity's tab bar. Each onStart
 * hooks this fragment into the activity's search view, retrying through a weakly held Handler
 * while that view is still null. Every query change or submit is pushed into the filter of each
 * list whose adapter exists. Selecting the all-routes page shows a privacy notice, at most three
 * times across launches.
 */
package com.privilia.android.chinadriving.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class FragmentTrackList extends Fragment implements SearchView.OnQueryTextListener {
    private static final String TAG = "ChinaDriving";
    private static final int HANDLER_SEARCHVIEW = 12;
    private static final String PREF_SHOW_PRIVACY_INFO = "pref_show_privacy_info";
    private static final String PREF_GLOBAL_TRACKS_ALLOWED = "pref_global_tracks_allowed";
    private static final String PREF_GROUP_TRACKS_ALLOWED = "pref_group_tracks_allowed";

    protected MainActivity5 activity;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; it carries only the delayed search-view retry.
     */
    protected final Handler handler = new TrackHandler(this);
    protected MyRouteListFragment myRouteFragment;
    private GroupRoutesFragment groupRouteFragment;
    private AllRoutesFragment allRouteFragment;
    /**
     * Number of pager pages, from 1 to 3: the own-routes page plus one for each allowed optional
     * list.
     */
    private int pageCount;
    private boolean groupTracksAllowed;
    private boolean globalTracksAllowed;
    protected int primaryTabType;
    protected int secondaryTabType;
    /**
     * Never reset, so after the retries run out, later null calls log the give-up event at once
     * without posting.
     */
    private int setupRetryCount = 0;
    /**
     * Holds the fragment weakly so a pending delayed retry does not keep a destroyed fragment in
     * memory; a cleared reference only logs the message code.
     */
    private static class TrackHandler extends Handler {
        private final WeakReference<FragmentTrackList> fragmentRef;
        public TrackHandler(FragmentTrackList fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            FragmentTrackList fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleTrackMessage(msg);
            } else {
                Log.e(TAG, "FTL: WeakReference is GCed====" + msg.what);
            }
        }
    }
    private void handleTrackMessage(@NonNull Message msg) {
        if (msg.what == HANDLER_SEARCHVIEW) {
            setupSearchView();
        } else {
            Log.v(TAG, "Unhandled message: "+ msg.what);
        }
    }
    /**
     * One random draw picks both values: below 0.4 gives 1 and 2, below 0.8 gives 3 and 1,
     * otherwise 4 and 0; for example 0.55 gives primary 3 and secondary 1. Both stay -1 unless the
     * license check returns true, and the secondary also stays -1 without global tracks.
     */
    private void pickRandomTabTypes() {
        primaryTabType = -1;
        secondaryTabType = -1;
        if (ChinaDrivingUtils.isLicenseExpired(activity)) {
            final double rand = Math.random();
            if (rand < 0.4) {
                primaryTabType = 1;
            } else if (rand < 0.8) {
                primaryTabType = 3;
            } else {
                primaryTabType = 4;
            }
            if (globalTracksAllowed) {
                if (rand < 0.4) {
                    secondaryTabType = 2;
                } else if (rand < 0.8) {
                    secondaryTabType = 1;
                } else {
                    secondaryTabType = 0;
                }
            }
        }
    }
    private void setupSearchView() {
        // The activity's search view may not exist yet when onStart runs, so a null view schedules
        // another attempt.
        if (activity.searchView != null) {
            activity.searchView.setOnQueryTextListener(this);
            activity.updateMenuItemVisibility();
            activity.logEvent("MiTrackList_" + setupRetryCount);
            Log.d(TAG, "FTL:setSearchViewListenerAndMenuItemVisibility: " + setupRetryCount);
        } else {
            // Post-increment: counts 0 through 19 each post a retry 250 ms later, 20 retries or
            // about 5 s in all; the call that finds 20 moves it to 21 and logs the give-up event.
            if (setupRetryCount++ < 20) {
                handler.sendEmptyMessageDelayed(HANDLER_SEARCHVIEW, 250);
            }else {
                activity.logEvent("MiTrackList_21");
                Log.e(TAG, "FTL:setSearchViewListenerAndMenuItemVisibility: 21");
            }
        }
    }
    private void showPrivacyDialog() {
        int iShowPrivacy = ChinaDrivingUtils.getIntPref(activity, PREF_SHOW_PRIVACY_INFO,0);
        Log.d("ChinaDriving","iShowPrivacy="+iShowPrivacy);
        // The stored count grows by one per showing, so values 0, 1 and 2 show the dialog and once
        // it reaches 3 it never shows again.
        if (iShowPrivacy < 3) {
            ChinaDrivingUtils.saveIntPref(activity,PREF_SHOW_PRIVACY_INFO, ++iShowPrivacy);
            // Not cancelable and the OK handler is empty, so OK is the only way to close it.
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle(R.string.privacy_title)
                    .setMessage(getString(R.string.privacy_info))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "FragmentTrack onCreateView---");
        return inflater.inflate(R.layout.fragment_track_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending retry so the handler does not call back into a destroyed fragment.
        handler.removeMessages(HANDLER_SEARCHVIEW);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "onQueryTextChange:   " + newText);
        // Stored so filtering can be reapplied later; trimming makes " abc " and "abc" filter the
        // same.
        searchText = newText.trim();
        applySearchFilter();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit:   " + query);
        searchText = query.trim();
        applySearchFilter();
        // Unlike a text change, a submit also dismisses the keyboard.
        activity.hideKeyboard();
        return true;
    }

    private String searchText;
    /**
     * Does nothing until the first query arrives. Lists whose adapter is not yet built are
     * skipped, and group and global lists are skipped when not allowed. After each filter call
     * that list's index field is reset to -1.
     */
    protected void applySearchFilter() {
        if (searchText == null) {
            return;
        }
        Log.d(TAG, "Search string:" + searchText);
        if ((myRouteFragment != null) && myRouteFragment.adapter != null) {
            myRouteFragment.adapter.getFilter().filter(searchText);
            myRouteFragment.extraItemIndex = -1;
        }
        if (groupTracksAllowed && (groupRouteFragment != null) && groupRouteFragment.routeAdapter != null){
            groupRouteFragment.routeAdapter.getFilter().filter(searchText);
            groupRouteFragment.lastPosition = -1;
        }
        if (globalTracksAllowed && (allRouteFragment != null) && allRouteFragment.adapter != null){
            allRouteFragment.adapter.getFilter().filter(searchText);
            allRouteFragment.headerPosition = -1;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "FragmentTrack onStart---");
        setupSearchView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "FragmentTrack viewCreated---");
        activity = (MainActivity5)getActivity();
        activity.trackListFragment = this;
        // Runs before the preferences below are read, so it sees globalTracksAllowed as left by
        // any earlier call, false on the first one.
        pickRandomTabTypes();
        final TrackPagerAdapter adapter = new TrackPagerAdapter(getChildFragmentManager());
        myRouteFragment = MyRouteListFragment.newInstance();
        groupRouteFragment = GroupRoutesFragment.newInstance("","");
        allRouteFragment = AllRoutesFragment.newInstance("","");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Global tracks default to allowed and group tracks to disallowed when no preference is
        // stored.
        globalTracksAllowed = prefs.getBoolean(PREF_GLOBAL_TRACKS_ALLOWED, true);
        groupTracksAllowed = prefs.getBoolean(PREF_GROUP_TRACKS_ALLOWED, false);
        // With both lists allowed this gives 3 pages; with neither, 1.
        pageCount = 1 + (groupTracksAllowed ? 1 : 0)
                + (globalTracksAllowed ? 1 : 0);
        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int position) {
            }
            @Override
            public void onPageSelected(int position) {
                // The all-routes page sits at index 2 when group tracks take index 1, else at 1.
                // With group tracks but no global ones there is no index 2, and with neither there
                // is no index 1, so the dialog never shows.
                if (groupTracksAllowed?(position == 2) : (position == 1)) {
                    showPrivacyDialog();
                }
            }
        });
        final TabLayout mTabLayout = activity.findViewById(R.id.tabs);
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // Passes the screen density and 3 to multiplyFloat and truncates the result to whole
        // pixels.
        mTabLayout.setSelectedTabIndicatorHeight((int) ChinaDrivingUtils.multiplyFloat(getResources().getDisplayMetrics().density, 3));
        // The tab bar was made visible above, but with only the own-routes page it is hidden
        // again.
        mTabLayout.setVisibility(globalTracksAllowed||groupTracksAllowed? View.VISIBLE: View.GONE);
    }

    public class TrackPagerAdapter extends FragmentPagerAdapter {
        TrackPagerAdapter(FragmentManager fm) {
            // With this behavior only the shown page's fragment reaches RESUMED; the others stop
            // at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are packed in order own, group, all, skipping any not allowed: group only
            // gives own and group, global only gives own and all. Positions past that layout fall
            // back to the own-routes fragment.
            switch (position) {
                case 0:
                    return myRouteFragment;
                case 2:
                    if (groupTracksAllowed && globalTracksAllowed)
                        return allRouteFragment;
                    return myRouteFragment;
                case 1:
                    if (groupTracksAllowed)
                        return groupRouteFragment;
                    if (globalTracksAllowed)
                        return allRouteFragment;
                    return myRouteFragment;
                default:
                    return myRouteFragment;
            }
        }
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Titles mirror getItem's packing; a position with no allowed list gets a null title.
            switch (position) {
                case 1:
                    if (groupTracksAllowed) {
                        return getString(R.string.groupRoutes).toUpperCase(l);
                    }
                    if (globalTracksAllowed) {
                        return getString(R.string.allRoutes).toUpperCase(l);
                    }
                    return null;
                case 0:
                    return getString(R.string.myRoute).toUpperCase(l);
                case 2:
                    if (groupTracksAllowed && globalTracksAllowed) {
                        return getString(R.string.allRoutes).toUpperCase(l);
                    }
                    return null;
            }
            return null;
        }
    }
}
