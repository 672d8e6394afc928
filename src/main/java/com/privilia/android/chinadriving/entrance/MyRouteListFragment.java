/*
 * Shows the user's recent routes from the host activity's route database and hands each chosen
 * route to other screens. After the view is created, a weakly held handler polls every 150 ms
 * until the activity's database is open, then displayRoutes loads the routes, publishes them as
 * MyApplication.myRoutes and binds them to a RouteListAdapter2. A plain tap opens
 * RoutePhotoActivity2 (request 111), while a long press or the row's overflow icon opens
 * LongPressRouteListActivity (request 104). onActivityResult then applies that screen's result
 * code to selectedRoute: delete, rename, share, chart, export, marker frequency or map. Most
 * actions set MyApplication.routeListChanged, and onResume redraws when
 * MyApplication.routeListDirty is set.
 */
package com.privilia.android.chinadriving.entrance;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RoutePhotoActivity2;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.SpeedAltitudeChartActivity;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.io.csv.CsvExporter;
import com.privilia.android.chinadriving.io.gpx.GpxExporter;
import com.privilia.android.chinadriving.io.kml.RouteKmlWriter;
import com.privilia.android.chinadriving.io.kmz.KmzWriter;
import com.privilia.android.chinadriving.record.MainActivity4;
import com.privilia.android.chinadriving.record.RouteStorageMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lists the user's recent routes. The activity's bannerAdType marks a blank placeholder row, and
 * every tap or long press maps an adapter position back to an index in MyApplication.myRoutes by
 * skipping that row.
 */
public class MyRouteListFragment extends ListFragment 
	implements AdapterView.OnItemLongClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private Resources resources;
	private List<MyRouteBean> routes;
	
	private RouteListActivity activity;

	private RouteDatabase routeDb;
	private Intent longPressIntent;
	private Intent routePhotoIntent;
	private Intent speedChartIntent ;
	/** adapter for my route list. */
	protected RouteListAdapter2 adapter = null;
	
	/** item whose edit button is clicked*/
	private int selectedPosition = -1;
	private MyRouteBean selectedRoute;
	
	protected int addRowPosition = -1;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Holds the fragment only through a weak reference; if the fragment has been collected, a
	 * queued message is just logged and dropped.
	 */
	private static class RouteListHandler extends Handler 
	{  
		private final WeakReference fragmentRef;  
		  
		public RouteListHandler(MyRouteListFragment fragment) 
		{  
			fragmentRef = new WeakReference<>(fragment);  
		}                       
		  
		@Override 
		public void handleMessage(Message msg) 
		{  
			MyRouteListFragment fragment = (MyRouteListFragment) fragmentRef.get();  
			if (fragment != null) 
			{
				fragment.handleRouteMessage(msg);
			} else {  
		        Log.e("ChinaDriving", "MRLF: WeakReference is GCed===");
			}
		}  
	} 
	private final Handler handler = new RouteListHandler(this);


	// waits until the activity's route database is open, then displays the routes
	private void handleRouteMessage(Message msg) {
		switch (msg.what) {
		case 67:
			if (this.activity.database != null && this.activity.database.isOpen()) {
				this.routeDb = this.activity.database;
				displayRoutes();
			} else {
				// Retries every 150 ms with no limit until the database opens; onStop removes the
				// pending message so polling stops while the fragment is stopped.
				handler.sendEmptyMessageDelayed(67, 150);
			}
			break;
		default:
			Log.v("ChinaDriving", "Unhandled message: "+msg.what);
		}
	}

	/**
	 * Listener for each row's overflow icon; RouteListAdapter2 tags the icon with its adapter
	 * position, and this follows the same path as onItemLongClick.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = (Integer) ((ImageView) v).getTag();
			if (MyApplication.myRoutes != null && MyApplication.myRoutes.size() > 0) {
				if (pos == addRowPosition) {
					return;
				}
				if (ChinaDrivingUtils.isDeadlineReached(activity)) {
					activity.showExpiredSnackbar();
					return;
				}
				
				// Turns the adapter position into a list index by skipping the placeholder row;
				// with addRowPosition 2, position 3 reads index 2 and position 1 reads index 1,
				// while position 2 has already returned.
				selectedPosition = addRowPosition >= 0 && pos >= addRowPosition ? pos - 1 : pos;
				selectedRoute = MyApplication.myRoutes.get(selectedPosition);
				// The long-press screen and the later result handling work on
				// MyApplication.currentRoute, so it must point at the selected bean before the
				// activity starts.
				MyApplication.currentRoute = selectedRoute;
				longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_longpress_routelist");
				longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedRoute.getRouteName());
				longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeDesc", selectedRoute.getRouteDesc());
				longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeType1", selectedRoute.getRouteType());
				longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", true);
				startActivityForResult(longPressIntent, 104);
			}
		}
	};


	public interface RouteListCallback {
	}

	private RouteListCallback routeListener;


	public MyRouteListFragment() {
		// Required empty public constructor
	}



	/** route list fragment with the given arguments */
	public static MyRouteListFragment newInstance(String param1, String param2) {
		MyRouteListFragment fragment = new MyRouteListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2); 
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaDriving", "MRLF:onCreate()---");
		if (getArguments() != null) {
			getArguments().getString(ARG_PARAM1);
			getArguments().getString(ARG_PARAM2);
		}
		// this.activity is already set here because onAttach runs before onCreate; the intents are
		// built once and their extras are overwritten on every selection.
		longPressIntent = new Intent(this.activity, LongPressRouteListActivity.class);
		this.routePhotoIntent = new Intent(this.activity, RoutePhotoActivity2.class);
		this.speedChartIntent = new Intent(this.activity, SpeedAltitudeChartActivity.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("ChinaDriving", "MRLF:onCreateView---");
		final View fragmentView = inflater.inflate(R.layout.fragment_myroute_list, container, false);
		ListView listView = (ListView) fragmentView.findViewById(android.R.id.list);
		listView.setOnItemLongClickListener(this);
		resources = getResources();

		FloatingActionButton fab = (FloatingActionButton) fragmentView.findViewById(R.id.fab1);
		fab.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.pink)));
		fab.setRippleColor(resources.getColor(R.color.pink_pressed));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyRouteListFragment.this.activity, MainActivity4.class);
				MyRouteListFragment.this.startActivity(intent);
			}
		});
		fab.show();

		// Hides the soft keyboard whenever the scroll state changes and some view of the activity
		// holds focus.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				if (inputMethodManager.isActive() && activity.getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
		return fragmentView;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be a RouteListActivity, or this cast throws; the fragment reads its
		// database, bannerAdType, searchExpanded and snackbar helpers.
		this.activity = (RouteListActivity) getActivity();
		this.inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Placeholder row position; a negative value means no placeholder row, and every index
		// mapping below checks for that first.
		this.addRowPosition = this.activity.bannerAdType;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyRouteList");
		Log.d("ChinaDriving", "MRLF:onResume---");
		// The database poll that onStop cancelled starts again until the database is taken.
		if (this.routeDb == null && !this.handler.hasMessages(67)) {
			this.handler.sendEmptyMessage(67);
		}
        // 判断是否要重新显示routes：
		if (MyApplication.routeListDirty) {
			displayRoutes();
			MyApplication.routeListDirty = false;
		}
	}

	@Override
	public void onPause() {
		Log.d("ChinaDriving", "MRLF:onPause---");
		super.onPause();
		MobclickAgent.onPageEnd("MyRouteList");

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ChinaDriving", "MRLF:onStop---");

		// Cancels any pending database poll started in onViewCreated; onResume starts it again.
		this.handler.removeMessages(67);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.routeListener = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("ChinaDriving", "MRLF:onViewCreated---");
		view.setBackgroundColor(Color.WHITE);
		this.handler.sendEmptyMessage(67);
	}

	/**
	 * handle the selection of item
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		this.activity.logEvent("LongClickMyRoutesList");
		if (parent.getId() == android.R.id.list) {
			if (MyApplication.myRoutes != null && MyApplication.myRoutes.size() > 0) {
				if (position == addRowPosition) {
					return true;
				}
				
				if (ChinaDrivingUtils.isDeadlineReached(this.activity)) {
					this.activity.showExpiredSnackbar();
					return true;
				}
				
				// Same position-to-index mapping as the overflow listener; the placeholder row is
				// ignored, and once the deadline is reached only a snackbar is shown.
				selectedPosition = this.addRowPosition >= 0 && position >= this.addRowPosition ? position - 1 : position;
				selectedRoute = MyApplication.myRoutes.get(selectedPosition);
				MyApplication.currentRoute = selectedRoute;
				this.longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_action", "action_longpress_routelist");
				this.longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", selectedRoute.getRouteName());
				this.longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeDesc", selectedRoute.getRouteDesc());
				this.longPressIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeType1", selectedRoute.getRouteType());
				this.longPressIntent.putExtra("com.privilia.android.chinadriving.isMyOwnRoute", true);
				startActivityForResult(this.longPressIntent, 104);
			}
		}
		return true;
	}
	/**
	 * handle the click of item
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (MyApplication.myRoutes != null && MyApplication.myRoutes.size() > 0) {
			if (position == this.addRowPosition) {
				return;
			}
			// No deadline check here, unlike the long press; the photo screen reads
			// MyApplication.currentRoute, and a result code 11 from it redraws the list.
			selectedPosition = this.addRowPosition >= 0 && position >= this.addRowPosition ? position - 1 : position;
			selectedRoute = MyApplication.myRoutes.get(selectedPosition);
			MyApplication.currentRoute = selectedRoute;

			startActivityForResult(this.routePhotoIntent, 111);
		}
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ChinaDriving", "MRLF:onActivityResult---");
		//resultCode	= 3  DELETE
		//resultCode	= 4  RENAME
		//resultCode	= 5  SHARE
		//resultCode	= 6  speed chart
		//resultCode	= 8  EXPORT
		//resultCode	= 9  CHANGE marker frequency
		//resultCode	= 11 route list should be refreshed
		//resultCode	= 12 show the route on the map
		MyApplication.refreshInterval = 10;
		// Results from the long-press screen; the result code chooses the action, and every case
		// works on selectedRoute or MyApplication.currentRoute, both set when the row was chosen.
		if (104 == requestCode) {
			Log.d("ChinaDriving", "MRLF:onActivityResult---longpressRoutelist");
			if (3 == resultCode) {
				// Markers are removed by the route's begin and end time range, not by its id; the
				// list is redrawn only when at least one route row was deleted.
				int count = this.routeDb.deleteRoute(this.selectedRoute.getLid());
				int countMarks = this.routeDb.deleteMarkersInRange(this.selectedRoute.getBeginTime(), this.selectedRoute.getEndTime());
				if (count > 0) {
					String routeName = selectedRoute.getRouteName();
					this.activity.showSnackbarMessage(getString(R.string.routeDeleted)+routeName);
					Log.d("ChinaDriving", "route("+routeName+") is deleted, "+countMarks+" markers deleted.");
					displayRoutes();
					MyApplication.routeListChanged = true;
				}
			} else if (4 == resultCode) {
				Bundle extras = data.getExtras();
				String strRouteName = extras.getString("com.privilia.android.chinadriving.intentExtraName_routeName");
				String strRouteDesc = extras.getString("com.privilia.android.chinadriving.intentExtraName_routeDesc");
				int    routeType	  = extras.getInt("com.privilia.android.chinadriving.intentExtraName_routeType1");
				long   beginTime    = extras.getLong("com.privilia.android.chinadriving.intentExtraName_routeBegin");
				long   endTime	  = extras.getLong("com.privilia.android.chinadriving.intentExtraName_routeEnd");
				// An empty name cancels the whole edit with a hint; a null name passes this test,
				// because the empty string is the receiver of equals.
				if (!"".equals(strRouteName)) {
					if (selectedRoute != null) {
						long lid = selectedRoute.getLid();
						// Routes shorter than 1000 in duration keep their stored times and
						// statistics, so only name, description and type are written.
						if (selectedRoute.getDuration() < 1000) {
							this.routeDb.updateRouteBasic(lid, strRouteName, strRouteDesc, routeType);
							this.activity.showSnackbarMessage("Only route name and desc can be edited to such route.");
						} else {
							int speedThreshold = selectedRoute.getSpeedThreshold();
							int photos = ChinaDrivingUtils.countPhotos(this.activity.getContentResolver(), beginTime, endTime);
							float totalDistance = 0;
							float maxSpeed = 0;
							float avgSpeed = 0;
							float[] distanceXmaxSpeed = this.routeDb.getDistanceAndMaxSpeed(beginTime, endTime, speedThreshold);
							long driveTime = endTime - beginTime;
							totalDistance = distanceXmaxSpeed[0];
							maxSpeed = distanceXmaxSpeed[1];
							// Distance times 3600 over the drive time; 10000 over a drive time of
							// 1800000 gives 20. The division is done in float, so a zero drive
							// time gives Infinity or NaN instead of throwing.
							avgSpeed = (float)(totalDistance*3600)/driveTime; //km/h
							
							int routeColor = extras.getInt("com.privilia.android.chinadriving.intentExtraName_routeColor");
							int routeWidth = extras.getInt("com.privilia.android.chinadriving.intentExtraName_routeWidth");
							// When the dialog marks the line style as default, the color is stored
							// as an int preference and the width as a string preference.
							if (extras.getBoolean("com.privilia.android.chinadriving.intentExtraName_setAsDefault")) {
								ChinaDrivingUtils.saveIntPref(this.activity, "pref_route_line_color", routeColor);
								ChinaDrivingUtils.saveDefaultStringPref(this.activity, "pref_route_line_width", String.valueOf(routeWidth));
							}
							this.routeDb.updateRouteFull(lid, strRouteName, strRouteDesc, routeType, 
									beginTime, endTime, photos, totalDistance, maxSpeed, avgSpeed, routeColor, routeWidth);
							// currentRoute is the same bean that the adapter's list holds, so
							// these setters and the ones below change the row drawn after
							// notifyDataSetChanged.
							MyApplication.currentRoute.setBeginTime(beginTime);
							MyApplication.currentRoute.setEndTime(endTime);
							MyApplication.currentRoute.setDuration(driveTime);
							MyApplication.currentRoute.setSpeedThreshold(speedThreshold);
							MyApplication.currentRoute.setPhotos(photos);
							MyApplication.currentRoute.setDistance(distanceXmaxSpeed[0]);
							MyApplication.currentRoute.setMaxSpeed(distanceXmaxSpeed[1]);
							MyApplication.currentRoute.setAverageSpeed(avgSpeed);
							MyApplication.currentRoute.setColor(routeColor);
							MyApplication.currentRoute.setWidth(routeWidth);
						}
						
						MyApplication.currentRoute.setRouteName(strRouteName);
						MyApplication.currentRoute.setRouteDesc(strRouteDesc);
						MyApplication.currentRoute.setRouteType(routeType);

						adapter.notifyDataSetChanged();
						
						Log.d("ChinaDriving", "route is renamed:"+strRouteName);
						MyApplication.routeListChanged = true;
						long srid = selectedRoute.getSrid();
						// Only routes with srid above 1000 send the new name, description and type
						// through routeRepository.
						if (srid > 1000L) {
							this.activity.routeRepository.renameSharedRoute(srid, ChinaDrivingUtils.getAppChannel(this.activity), strRouteName, strRouteDesc, routeType);
						}	
					}
				} else {
					Log.d("ChinaDriving", "route name is empty, No need to rename:");
					this.activity.showSnackbarRes(R.string.giveRouteNameHint);
				}
			} else if (9 == resultCode) {
				if (selectedRoute != null) {
					Bundle extras = data.getExtras();
					int freqIndex = extras.getInt("com.privilia.android.chinadriving.arrowFrequency");
					// The adjust dialog returns no threshold, so the route's own is kept.
					int speedThreshold = extras.getInt("com.privilia.android.chinadriving.speedThreshold", selectedRoute.getSpeedThreshold());
					// The dialog returns an index into the arrow_display_frequency2_arrays
					// resource, and the minutes stored for the route are read from it.
					int freqMinutes = getResources().getIntArray(R.array.arrow_display_frequency2_arrays)[freqIndex];
					Log.d("ChinaDriving", "speed threshold:"+speedThreshold+", frequency:"+freqMinutes);
					// update arrow marking frequency, speed threshold, distance and average speed
					
					float totalDistance = 0;
					float avgSpeed = 0;
					
					long beginTime = selectedRoute.getBeginTime();
					long endTime = selectedRoute.getEndTime();

					float[] distanceXmaxSpeed = this.routeDb.getDistanceAndMaxSpeed(beginTime, endTime, speedThreshold);
					long driveTime = endTime - beginTime;
					totalDistance = distanceXmaxSpeed[0];
					// Distance and average speed are recomputed because the speed threshold passed
					// to getDistanceAndMaxSpeed may have changed; the max speed is not updated
					// here.
					avgSpeed = (float)(totalDistance*3600)/driveTime; //km/h
					
					long lid = selectedRoute.getLid();
					routeDb.updateRouteStats(lid, freqMinutes, speedThreshold, totalDistance, avgSpeed);
					selectedRoute.setMarkDuration(freqMinutes);
					selectedRoute.setSpeedThreshold(speedThreshold);
					selectedRoute.setDistance(totalDistance);
					selectedRoute.setAverageSpeed(avgSpeed);
					adapter.notifyDataSetChanged();
					MyApplication.routeListChanged = true;
				}
				
			} else if (8 == resultCode) {
				if(MyApplication.currentRoute!=null) {
					Bundle extras = data.getExtras();
					String exportType = extras.getString("com.privilia.android.chinadriving.exportType");
					String exportTo = extras.getString("com.privilia.android.chinadriving.exportTo");
					Log.d("ChinaDriving", "export type:"+exportType+", to:"+exportTo);
					
					// exportTo must be present in the extras, or equals throws; any export type
					// other than the four names does nothing.
					if (exportTo.equals("PHONE")) {
						if ("GPX".equals(exportType)) {
							this.activity.logEvent("ExportGpxToLocal");
							GpxExporter.exportRoute(activity, routeDb);
						} else if ("KML".equals(exportType)) {
							this.activity.logEvent("ExportKmlToLocal");
							RouteKmlWriter routeKmlWriter = new RouteKmlWriter(activity, routeDb);
							routeKmlWriter.export();
							routeKmlWriter.close();
						} else if ("KMZ".equals(exportType)) {
							this.activity.logEvent("ExportKmzToLocal");
							KmzWriter kmzWriter = new KmzWriter(activity, routeDb);
							kmzWriter.startWriting();
						} else if ("CSV".equals(exportType)) {
							this.activity.logEvent("ExportCsvToLocal");
							CsvExporter csvExporter = new CsvExporter(activity, routeDb, null);
							csvExporter.export();
							csvExporter.close();
						}
						
					} else if (exportTo.equals("GOOGLEDRIVE")) {
						this.activity.showSnackbarMessage("国内无法使用此功能");
					}
				}
				
			} else if (6 == resultCode) {

				if (this.selectedRoute == null) {
					return;
				}
				long[] routeTime = {this.selectedRoute.getBeginTime(), this.selectedRoute.getEndTime()};
				float avgSpeed = this.selectedRoute.getAverageSpeed();
				float maxSpeed = this.selectedRoute.getMaxSpeed();
				// The chart opens only when distance is above 10 and max speed is at least 0.1;
				// the chart gets the route's begin and end times as a two-element long array.
				if (this.selectedRoute.getDistance() <= 10 || maxSpeed < 0.1) {
					this.activity.showSnackbarRes(R.string.no_speed);
					return;
				}
				this.speedChartIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", 
						this.selectedRoute.getRouteName());
				this.speedChartIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeSpeed", avgSpeed);
				this.speedChartIntent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeTime", routeTime);
				startActivity(this.speedChartIntent);
				
			} else if (12 == resultCode) {
				// Switches recording to local storage before opening the map screen.
				MyApplication.recordMode = RouteStorageMode.LOCAL;

				Intent intent = new Intent(this.activity, MainActivity4.class);
				startActivity(intent);
				
			} else if (5 == resultCode) {
				if (selectedRoute == null) {
					return;
				}

				Intent intent = new Intent(this.activity, RouteShareActivity.class);
				intent.putExtra("com.privilia.android.chinadriving.routeSrid", this.selectedRoute.getSrid());
		    	startActivity(intent);
				
			}
			
			
			
		} else {
			//RETURN from routePhotoActivity
			Log.d("ChinaDriving", "return from RoutePhoto---");
			// Every request other than 104 lands here, and only result code 11 redraws the list.
			if (11 == resultCode) {
				Log.d("ChinaDriving", "route list should be refreshed");
				displayRoutes();
			}
		}
	}

	public void displayRoutes() {
		Log.d("ChinaDriving", "MRLF:display myRouteList.");
	    // Does nothing until routeDb is open; handleRouteMessage assigns routeDb only after the
	    // activity's database opens.
	    if ((this.routeDb != null) && (this.routeDb.isOpen())) {
	    	routes = this.routeDb.getRecentRoutes(
	    			ChinaDrivingUtils.getRouteDisplayNumber(this.activity));
	        Log.d("ChinaDriving", "MRLF:Route number = "+routes.size());
	        // MyApplication.myRoutes refers to this same list object, so it also holds the blank
	        // bean appended below, and the size checks in the click handlers count it.
	        MyApplication.myRoutes = routes;
	        if (MyApplication.myRoutes.size() == 0) {
				Log.d("ChinaDriving", "MRLF:No Route.");
			}
			// 插入空白项
			if (addRowPosition >= 0 && addRowPosition <= routes.size()) {
				routes.add(new MyRouteBean());
			}
			adapter = new RouteListAdapter2(this.activity, routes, addRowPosition, rowClickListener);
			this.setListAdapter(this.adapter);
			// A new adapter is built on each call, so an open search filter has to be applied
			// again to it.
			if (this.activity.searchExpanded) {
				this.activity.applySearchFilter();				
			}
			// Scrolls to the row above the last selected index; index 5 selects row 4, and an
			// index below 1 or past the end goes to the top.
			setSelection((selectedPosition < 1 || selectedPosition >= routes.size()) ? 0 : selectedPosition - 1);

		    Log.d("ChinaDriving", "MRLF:finished to display my routes.");
	    }
	}
	
	/** reload data, update adapter's data and refresh display */
	protected void reloadRoutes() {

		// Unlike displayRoutes, this reuses an existing adapter and re-reads bannerAdType from
		// the activity. It builds a new adapter only when none exists yet.
		if ((routeDb != null) && (routeDb.isOpen())) {
			this.addRowPosition = this.activity.bannerAdType;
			routes = routeDb.getRecentRoutes(
	    			ChinaDrivingUtils.getRouteDisplayNumber(this.activity));
			// 插入空白项
			if (addRowPosition >= 0 && addRowPosition <= routes.size()) {
				routes.add(new MyRouteBean());
			}
			// The list is published after the blank bean is appended; the placeholder position may
			// have changed since onAttach, so the adapter is told it as well.
			MyApplication.myRoutes = routes;
			if (adapter == null) {
				adapter = new RouteListAdapter2(this.activity, routes, addRowPosition, rowClickListener);
				this.setListAdapter(adapter);
			} else {
				adapter.setRoutes(routes);
				adapter.setHiddenPosition(this.addRowPosition);
				adapter.notifyDataSetChanged();	
			}	
						
		}
	}
}
