/*
 * Hosts two pager tabs: the create-group page at position 0 and the join-group page at position 1.
 * It supplies what both pages share: a connectivity manager, a RouteUploader for network calls, a
 * RouteDatabase, and snackbar and analytics helpers. The database is opened in onResume and closed
 * in onPause. The pages reach each other through the createFragment and joinFragment fields.
 */
package com.privilia.android.chinadriving.group;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RouteUploader;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * (创建)群组界面，分别显示创建群组和加入(已有)群组两个不同功能的界面
 */
public class GroupActivity extends AppCompatActivity {

	private Context context;
	private GroupPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Each fragment sets its field in onCreate, also when the pager restores it from saved state
	 * without calling getItem. Each fragment refreshes the other's list through them.
	 */
	protected CreateGroupFragment createFragment;
	protected JoinGroupFragment joinFragment;
	public ConnectivityManager connectivityManager;
	/**
	 * This is reopened in every onResume and closed in onPause. Fragments must check
	 * isOpen before using it.
	 */
	public RouteDatabase groupDatabase;

	/**
	 * Created once in onCreate and shared by both pages. Each page sets its own Handler on it just
	 * before a request, so replies go to whichever page sent last.
	 */
	public RouteUploader groupService;

	/**
	 * Sends a named event to Umeng analytics, with this activity as the context.
	 */
	protected void logEvent(String eventName) {
		MobclickAgent.onEvent(context, eventName);
	}
	
	/**
	 * Both snackbar helpers anchor to the view with id container in activity_group, so they work
	 * only after setContentView has run.
	 */
	public void showSnackbarRes(int resId) {
		Snackbar.make(findViewById(R.id.container),
				resId,
				Snackbar.LENGTH_SHORT).show();
	}

	public void showSnackbar(String text) {
		Snackbar.make(findViewById(R.id.container),
				text,
				Snackbar.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		context = this;
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
		    //5.0及以上
			Window window = getWindow();
		    // calling setStatusBarColor requires that FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set in the window params
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		    // finally change the color
		    window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Set up the ViewPager with the sections adapter.
		pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pagerContainer);
		viewPager.setAdapter(pagerAdapter);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
		tabLayout.setSelectedTabIndicatorHeight((int)ChinaDrivingUtils.multiplyFloat(getResources().getDisplayMetrics().density, 3));

		// These two listeners keep tabs and pages in step both ways: swiping selects the matching
		// tab, and tapping a tab scrolls the pager.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

		groupService = new RouteUploader(context);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		// The toolbar's up arrow closes the activity.
		if(id == android.R.id.home){
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A new RouteDatabase is made on each resume, so only the current one is closed here.
		if(groupDatabase != null) {
			groupDatabase.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		groupDatabase = new RouteDatabase(context);
		groupDatabase.open();
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class GroupPagerAdapter extends FragmentPagerAdapter {

		public GroupPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Called only when the pager has no fragment for the position, and it records the new page
		 * in the activity's field. Positions other than 0 and 1 return null, which the count of 2
		 * keeps from being requested.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					createFragment = CreateGroupFragment.newInstance();
					return createFragment;
				case 1:
					joinFragment = JoinGroupFragment.newInstance();
					return joinFragment;
			}
			return null;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}


}
