/*
 * Shows the shared routes of one chosen group in a list with a group spinner above it, reading
 * routes from the activity's route database and pulling updates through the activity's route
 * repository. Work starts in onViewCreated, which polls through the handler until the activity's
 * database is open, then fills the spinner; choosing a group shows the cached routes and then asks
 * the server either for all routes or only for stars and reviews. Server replies come back as
 * handler messages, are written to the database, and lead to a redraw. Taps map a list row to a
 * route, store it in MyApplication, and open the photo or menu activity, whose results are handled
 * in onActivityResult.
 */
package com.privilia.android.chinadriving.entrance;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.LongPressRouteListActivity;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RoutePhotoActivity3;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RouteShareActivity;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.bean.StarsReviewsBean;
import com.privilia.android.chinadriving.record.MainActivity4;
import com.privilia.android.chinadriving.record.RouteStorageMode;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Group Routes list View.
 *
 */
public class GroupRouteFragment extends Fragment {

	/**
	 * Set in onAttach; every database, repository, search and snackbar call goes through this
	 * activity.
	 */
	private RouteListActivity activity;
	/**
	 * Stays null until the handler poll finds the activity's database open, and most methods skip
	 * their work while it is null or closed.
	 */
	private RouteDatabase database = null;
	private InputMethodManager inputMethodManager;
	/**
	 * Built once in onCreate and reused; the menu intent's extras are overwritten before each
	 * launch.
	 */
	private Intent photoIntent, longPressIntent;
	/**
	 * Filled from the app channel in onAttach and used to choose which groups the spinner lists.
	 */
	private String userId;
	private LinearLayout chooseGroupLayout;
	private TextView hintView;
	// UI widgets.
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private Spinner groupSpinner;

	/**
	 * Created on the first display and then only updated, so the list view keeps one adapter.
	 */
	protected RouteListAdapter adapter = null;
	/**
	 * List row held by a non-route placeholder, or negative when there is none; rows after it are
	 * shifted by one when mapped back to routes.
	 */
	protected int addPosition = -1;

	/**
	 * Spinner positions index into this list, so it must be reloaded whenever the spinner adapter
	 * is rebuilt.
	 */
	private ArrayList<GroupBean> groups;
	private long selectedGroupId;

	/**
	 * Every repository callback and delayed self-message for this fragment arrives here, on the
	 * thread that created the fragment.
	 */
	private final Handler handler = new RouteHandler(this);

	private List<SharedRouteBean> routes;

	/**
	 * Srids the user has starred, used to flag the tapped route as starred before the photo screen
	 * opens.
	 */
	private List<Long> reviewedSrids;

	/**
	 * Route index of the last tapped row, or -1; any scroll clears it, so a redraw only restores
	 * the position when nothing has scrolled since the tap.
	 */
	private int selectedPosition;

	/**
	 * Holds the fragment through a weak reference so queued messages do not keep a destroyed
	 * fragment in memory; messages that arrive after it is collected are logged and dropped.
	 */
	private static class RouteHandler extends Handler {
		private final WeakReference fragmentRef;

		public RouteHandler(GroupRouteFragment fragment) {
			fragmentRef = new WeakReference(fragment);
		}

		public void handleMessage(Message msg) {
			GroupRouteFragment fragment = (GroupRouteFragment) fragmentRef
					.get();
			if (null != fragment) {
				fragment.dispatchMessage(msg);
			} else {
				Log.e("ChinaDriving", "GRLF: WeakReference is GCed====");
			}
		}
	}

	/**
	 * Routes each message to its handler on the handler's thread; error and result messages also
	 * stop the pull-to-refresh spinner.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MSG_CONNECTION_ERROR:
			hideRefreshing();
			activity.showSnackbarRes(R.string.network_error);
			break;
		case MSG_RESPONSE_ERROR:
			hideRefreshing();
			activity.showSnackbarRes(R.string.error_parsing_response);
			break;
		case MSG_LOAD_ROUTE_DONE:
			hideRefreshing();
			handleRouteDownload(msg);
			break;
		case MSG_DISPLAY_GROUPROUTE_LIST:
			showGroupRoutes(selectedGroupId);
			break;
		case MSG_LOAD_GROUPLIST_TABLE_DONE:
			// The activity may open its database after this fragment's view exists, so this keeps
			// re-posting itself every 150 ms until the database is open.
			if (activity.database != null && activity.database.isOpen()) {
				database = activity.database;
                loadGroupSpinner();
			} else {
				handler.sendEmptyMessageDelayed(MSG_LOAD_GROUPLIST_TABLE_DONE, 150);
			}
			break;
		case MSG_GET_REVIEW_DONE:
			handleReviewDownload(msg);
			// falls through: the routes are synced as well
		case MSG_SYNC_SHARED_ROUTE_DONE:
			syncRoutes(selectedGroupId);
			break;
		case MSG_REFRESH_LAYOUT_TIMEOUT:
			hideRefreshing();
			break;
		default:
			Log.v("ChinaDriving", "Unhandled message: " + msg.what);
			break;
		}
	}

	/**
	 * Rebuilds the spinner from the user's groups and restores the last chosen position; the
	 * selection change is what reaches onItemSelected and loads that group's routes.
	 */
	private void loadGroupSpinner() {
		groups = database.getGroups(userId, false);
		ArrayList<String> titles = new ArrayList<>();
		for (GroupBean group : groups) {
			titles.add(group.getGroupName());
		}
		ArrayAdapter groupAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, titles);
		groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(groupAdapter);

		if (titles.size() > 0) {
			chooseGroupLayout.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.GONE);
			final int last_position = ChinaDrivingUtils.getIntPref(activity, PREF_KEY_LAST_SELECTED_GROUP_POSITION,0);
			// A stored position can outgrow the list after groups are removed; for example a
			// stored 5 with 3 groups falls back to 0.
			if (last_position >= 0 && last_position < titles.size()) {
				groupSpinner.setSelection(last_position);
			} else {
				groupSpinner.setSelection(0);
			}
		} else {
			chooseGroupLayout.setVisibility(View.GONE);
			// With no groups an empty adapter replaces any old one, so routes from an earlier
			// group are not left on screen.
			adapter= new RouteListAdapter(activity, new ArrayList<SharedRouteBean>(), new ArrayList<Long>(),addPosition,ROUTE_LIST_TYPE_GROUP, menuClickListener);
			listView.setAdapter(adapter);
			hintView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Message codes for handler traffic; the repository replies with these same codes, so they
	 * must not collide.
	 */
	private static final int MSG_DISPLAY_GROUPROUTE_LIST = 68;

	private static final int MSG_LOAD_GROUPLIST_TABLE_DONE = 67;
	private static final int MSG_SYNC_SHARED_ROUTE_DONE = 76;
	private static final int MSG_REFRESH_LAYOUT_TIMEOUT = 73;
	private static final int MSG_LOAD_ROUTE_DONE = 78;
	private static final int MSG_GET_REVIEW_DONE = 79;
	private static final int MSG_RESPONSE_ERROR = 198;
	private static final int MSG_CONNECTION_ERROR = 199;

	private static final int REQUEST_LONG_PRESS_SHARED_ROUTE_LIST = 104;
	private static final int REQUEST_PHOTO_USERROUTE_LIST = 117;

	/**
	 * Result codes sent back by the long-press menu activity, checked against the resultCode in
	 * onActivityResult.
	 */
	private static final int REQUEST_DELETE_GROUP_ROUTE = 3;
	private static final int REQUEST_SHARED_ROUTE_SHARE = 5;
	private static final int REQUEST_SHARED_ROUTE_FOLLOW = 12;

	private static final int PAGE_GROUPROUTE_LIST = 10;
	private static final int ROUTE_LIST_TYPE_GROUP = 1;

	private static final String PREF_KEY_LAST_SELECTED_GROUP_POSITION = "pref_last_selected_group_position";
	private static final String INTENT_EXTRA_ACTION = "com.privilia.android.chinadriving.intentExtraName_action";
	private static final String INTENT_EXTRA_ACTION_TYPE = "com.privilia.android.chinadriving.intentExtraName_action_type";
	private static final String INTENT_EXTRA_ROUTE_NAME = "com.privilia.android.chinadriving.intentExtraName_routeName";
	private static final String INTENT_EXTRA_IS_MY_ROUTE = "com.privilia.android.chinadriving.isMyOwnRoute";
	private static final String INTENT_EXTRA_ROUTE_SRID = "com.privilia.android.chinadriving.routeSrid";
	private static final String ACTION_LONGPRESS_ROUTELIST = "action_longpress_routelist";

	/**
	 * Both arguments are stored in the bundle under fixed keys; the fragment is meant to be made
	 * through this method.
	 */
	public static GroupRouteFragment newInstance(String param1,
			String param2) {
		GroupRouteFragment fragment = new GroupRouteFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * An error code of 0 means success; only then is the message parsed as a JSON array of routes,
	 * saved one by one, and the list redrawn.
	 */
	private void handleRouteDownload(Message msg) {
		if (this.refreshLayout != null) {
			Log.d("ChinaDriving", "GRLY:  set refreshing false---6");
			this.refreshLayout.setRefreshing(false);
		}

		final ResponseBean response = (ResponseBean) msg.obj;
		if (0 == response.getErrorCode()) {
			// A successful reply with no records changes nothing and leaves the list as it was.
			if (response.getRecordsNumber() > 0) {
				List<SharedRouteBean> rts = null;
				try {
					rts = JSON.parseArray(response.getMessage(),
							SharedRouteBean.class);
				} catch (JSONException e) {
					Log.e("ChinaDriving", "JSONException", e);
					this.activity.showSnackbarMessage("Error of parsing response of routes.");
					return;
				}
				if (rts.size() > 0 && database != null
						&& database.isOpen()) {
					for (SharedRouteBean srb : rts) {
						this.activity.database.saveGroupRouteInfo(srb);
					}
				}
				showGroupRoutes(selectedGroupId);
			}
		} else {
			Log.e("ChinaDriving", "Download Error:" + response.getMessage());
			this.activity.showSnackbarMessage(response.getMessage());
		}
	}

    /**
     * Parses the stars, reviews and shares and writes them on a new thread, then posts a redraw
     * back to the handler so the list is only touched on the handler's thread.
     */
    private void handleReviewDownload(Message msg) {
        if (this.refreshLayout != null) {
            Log.d("ChinaDriving", "GRLF: set refreshing false---5");
            this.refreshLayout.setRefreshing(false);
        }

        final ResponseBean response = (ResponseBean) msg.obj;
        if (0 == response.getErrorCode()) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    if (response.getRecordsNumber() > 0) {
                        List<StarsReviewsBean> revs = null;
                        try {
                            revs = JSON.parseArray(
                                    response.getMessage(),
                                    StarsReviewsBean.class);
                        } catch (JSONException e) {
                            Log.e("ChinaDriving", "JSONException", e);
                            GroupRouteFragment.this.activity.showSnackbarMessage(
                                    "Error of parsing response of reviews.");
                            return;
                        }
                        if (revs.size() > 0 && database != null
                                && database.isOpen()) {
                            // One transaction for all rows, so each row update does not commit on
                            // its own; commit comes before end so the changes are kept.
                            database.beginTransaction();
                            for (StarsReviewsBean srb : revs) {
                                String sql = "update tInAppShareRoute set stars="
                                        + srb.getStars() + ",reviews="
                                        + srb.getReviews() + ",shares="
                                        + srb.getShares() + " where srid="
                                        + srb.getSrid();
                                database.execSql(sql);
                            }
                            database.commitTransaction();
                            database.endTransaction();

                            // Posted only when rows were written; an empty reply causes no redraw.
                            handler.sendEmptyMessage(
                                    MSG_DISPLAY_GROUPROUTE_LIST);
                        }
                    }
                }
            }).start();
        } else {
            Log.e("ChinaDriving", "Download Error:" + response.getMessage());
            this.activity.showSnackbarMessage(response.getMessage());
        }
    }

	private void hideRefreshing() {
		if (this.refreshLayout != null) {
			this.refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Reads up to the user's display limit of cached routes for the group and pushes them to the
	 * adapter, creating it the first time.
	 */
	@SuppressWarnings("unchecked")
	private void showGroupRoutes(long sgid) {
        Log.d("ChinaDriving", "Display groupRouteList.---");
		// An sgid of 0 means no group has been chosen yet.
		if (0 == sgid) {
			Log.d("ChinaDriving", "---NO group selected.");
			return;
		}
		if (null == database || !database.isOpen()) {
			Log.d("ChinaDriving", "---null == myDB || !myDB.isOpen() = " );
			return;
		}
		routes = database.getGroupRoutes(
				ChinaDrivingUtils.getRouteDisplayNumber(activity),
				sgid);
		// Counted before the placeholder is added, so it holds the real number of routes.
		routeCount = routes.size();
		Log.d("ChinaDriving", "---shared routes number:" + routeCount);
        // Click handlers look routes up in this shared list, which is the same object that
        // receives the placeholder below.
        MyApplication.sharedRoutes = routes;

		// The placeholder is only added when addPosition falls within the list; for example with
		// 10 routes an addPosition of 3 gives 11 entries, while 12 adds none.
		if (addPosition >= 0 && addPosition <= routes.size()) {
			routes.add(new SharedRouteBean());
		}

		reviewedSrids = database.getStarredSrids();

		Log.d("ChinaDriving", "---StarReview number:" + reviewedSrids.size());

		if (adapter == null) {
			adapter = new RouteListAdapter(activity,
					routes, reviewedSrids, addPosition,
					ROUTE_LIST_TYPE_GROUP, menuClickListener);
			listView.setAdapter(adapter);
		} else {
			adapter.setRoutesAndSrids(routes, reviewedSrids);
			adapter.notifyDataSetChanged();
			// New data replaces the filtered view, so an open search is applied again to keep the
			// list filtered.
			if (this.activity.searchExpanded) {
				this.activity.applySearchFilter();
			}
			if (this.selectedPosition >= 1
					&& this.selectedPosition < routes.size()) {
				// Scrolls to one row above the tapped route; for example a tap on route 4 shows
				// from row 3.
				listView.setSelection(this.selectedPosition - 1);
			} else {
				listView.setSelection(0);
			}
		}
        Log.d("ChinaDriving", "Finished to display shared group routes.---");
	}

	/**
	 * Read by onItemSelected to choose between a full download and a reviews-only download.
	 */
	private int routeCount = 0;

	/**
	 * Does nothing offline; otherwise points the shared repository at this fragment's handler and
	 * asks only for routes newer than the group's last stored share time.
	 */
	private void syncRoutes(long sgid) {
		if (ChinaDrivingUtils.isNetworkConnected(this.activity)) {
			this.activity.routeRepository.setHandler(handler);
			long lastUpdateTime = this.activity.database.getLastShareTime(sgid);
			this.activity.routeRepository.getSharedGroupRoutes(sgid, lastUpdateTime);
		}
	}

	/**
	 * Same handler hand-over as syncRoutes; the review reply then also starts a route sync through
	 * the fall-through in dispatchMessage.
	 */
	private void fetchReviews(long sgid) {
		if (ChinaDrivingUtils.isNetworkConnected(this.activity)) {
			this.activity.routeRepository.setHandler(handler);
			this.activity.routeRepository.getStarsReviews(sgid);
		}
	}

	/**
	 * Unlike showGroupRoutes, this re-reads groupAdType from the activity and passes it to an
	 * existing adapter as the hidden position.
	 */
	protected void loadRouteList() {
		// The activity's value may have changed since onAttach, so it is read again on each
		// reload.
		addPosition = this.activity.groupAdType;
		routes = database
				.getGroupRoutes(
						ChinaDrivingUtils.getRouteDisplayNumber(activity),
						selectedGroupId);
		routeCount = routes.size();
		Log.d("ChinaDriving", "---shared routes number:" + routeCount);

		if (addPosition >= 0 && addPosition <= routes.size()) {
			routes.add(new SharedRouteBean());
		}
		MyApplication.sharedRoutes = routes;
		reviewedSrids = database.getStarredSrids();
		if (adapter == null) {
			adapter = new RouteListAdapter(activity,
					routes, reviewedSrids, addPosition,
					ROUTE_LIST_TYPE_GROUP, menuClickListener);
			listView.setAdapter(adapter);
		} else {
			adapter.setRoutes(routes);
			adapter.setDividerPosition(addPosition);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the same menu as a long press; the tapped image's tag holds its list row.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) ((ImageView) v).getTag();
			if (position == addPosition) {
				return;
			}
			// Maps a list row to a route index by stepping over the placeholder; for example with
			// addPosition 3, row 2 stays 2 and row 5 becomes 4.
			if (addPosition < 0 || position < addPosition) {
				selectedPosition = position;
			} else {
				selectedPosition = position - 1;
			}

			MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);
			String points = database.getShareRoutePoints(MyApplication.currentSharedRoute.getSrid());
			MyApplication.currentSharedRoute.setPoints(points);
			// Only routes with stored points can be followed, so an empty points string hides the
			// follow choice.
			boolean followable = points.length() > 0;
			Log.d("ChinaDriving", "points:" + points.length() + ", show Follow menu:" + followable);
			longPressIntent.putExtra(INTENT_EXTRA_ACTION, ACTION_LONGPRESS_ROUTELIST);
			longPressIntent.putExtra(INTENT_EXTRA_ACTION_TYPE, followable ? "shareAndFollowAndDelete" : "shareAndDelete");
			longPressIntent.putExtra(INTENT_EXTRA_ROUTE_NAME, MyApplication.currentSharedRoute.getRouteName());
			longPressIntent.putExtra(INTENT_EXTRA_IS_MY_ROUTE, false);
            startActivityForResult(longPressIntent, REQUEST_LONG_PRESS_SHARED_ROUTE_LIST);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("ChinaDriving", "GRLF:onActivityResult---");
		// Marks this list as the current page again on return from any child screen.
		MyApplication.currentPage = PAGE_GROUPROUTE_LIST;
		switch (requestCode) {
			case REQUEST_PHOTO_USERROUTE_LIST:
				showGroupRoutes(selectedGroupId);
				break;
			case REQUEST_LONG_PRESS_SHARED_ROUTE_LIST:
				Log.d("ChinaDriving", "GRLF:onActivityResult---longpressRoutelist");
				String routeName = MyApplication.currentSharedRoute.getRouteName();
				// markGroupRouteDeleted returns the number of rows it marked, and 0 reports a failed
				// delete.
				long sgid = MyApplication.currentSharedRoute.getSgid();
				long srid = MyApplication.currentSharedRoute.getSrid();
				switch (resultCode) {
					case REQUEST_DELETE_GROUP_ROUTE:
						int n = database.markGroupRouteDeleted(sgid, srid);
						if (n > 0) {
							activity
									.showSnackbarMessage(getString(R.string.routeDeleted) + routeName);
							Log.d("ChinaDriving", "route name:" + routeName + "," + String.valueOf(srid) + " is deleted!");
							showGroupRoutes(selectedGroupId);
						} else {
							activity
									.showSnackbarMessage(getString(R.string.routeNotDeleted) + routeName);
							Log.d("ChinaDriving", "route name:" + routeName + "," + String.valueOf(srid) + " is NOT deleted!");
						}
						break;
					case REQUEST_SHARED_ROUTE_SHARE:
						Intent startShareIntent = new Intent(activity,RouteShareActivity.class);
						startShareIntent.putExtra(INTENT_EXTRA_ROUTE_SRID, srid);
						startActivity(startShareIntent);
						break;
					case REQUEST_SHARED_ROUTE_FOLLOW:
						// Follow mode records against the shared route stored in
						// MyApplication.currentSharedRoute.
						MyApplication.recordMode = RouteStorageMode.SHARED;
						Intent i = new Intent(activity, MainActivity4.class);
						startActivity(i);
						break;
				}
				break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (RouteListActivity) getActivity();
		userId = ChinaDrivingUtils.getAppChannel(activity);
		inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		addPosition = activity.groupAdType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ChinaDriving", "GRLF:onCreate()---");

		if (getArguments() != null) {
			getArguments().getString("param1");
			getArguments().getString("param2");
		}

		// The activity field is already set in onAttach, which runs before onCreate, so it can
		// serve as the intents' context.
		photoIntent = new Intent(activity, RoutePhotoActivity3.class);
		longPressIntent = new Intent(activity, LongPressRouteListActivity.class);
		// Starts with no tapped route, so the first display does not restore a position.
		selectedPosition = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("ChinaDriving", "GRLF:onCreateView()---");
		View myView = inflater.inflate(R.layout.fragment_grouproutes,
				container, false);
		chooseGroupLayout = (LinearLayout) myView.findViewById(R.id.llChooseGroup);
		groupSpinner = (Spinner) myView.findViewById(R.id.spGroup);
		this.refreshLayout = (SwipeRefreshLayout) myView
				.findViewById(R.id.srGroupRoutes);
		listView = (ListView) myView.findViewById(R.id.lvGroupRoutes);
		hintView = (TextView) myView.findViewById(R.id.tvGroupHint);
		groupSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Log.d("ChinaDriving", "spGroup selected: " + position);
						ChinaDrivingUtils.saveIntPref(activity,
								PREF_KEY_LAST_SELECTED_GROUP_POSITION,
								position);
						// Stores the position before the lookup so the next spinner build returns
						// to this group.
						selectedGroupId = groups.get(position).getSgid();
						showGroupRoutes(selectedGroupId);
						// Shows the cached rows first; an empty cache needs a full download,
						// otherwise only stars and reviews are fetched.
						if (null == routes || routeCount <= 0) {
							syncRoutes(selectedGroupId);
						} else {
							fetchReviews(selectedGroupId);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		this.refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A timeout message hides the spinner after 4 seconds even if the
						// repository never answers.
						refreshLayout.setRefreshing(true);
						syncRoutes(selectedGroupId);
						handler.sendEmptyMessageDelayed(
								MSG_REFRESH_LAYOUT_TIMEOUT,
								4000);
					}
				});
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int first, int visible,
					int total) {
				// Pull-to-refresh works only when the first row is visible and no search is open,
				// so it does not catch upward scrolls in the middle of the list or in search
				// results.
				if (activity.searchExpanded) {
					refreshLayout.setEnabled(false);
				} else {
					refreshLayout.setEnabled(0 == first);
				}

				selectedPosition = -1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// Any scroll closes an open soft keyboard, such as one from the search field.
				if (inputMethodManager.isActive()) {
					View current = activity.getCurrentFocus();
					if (current != null) {
						inputMethodManager.hideSoftInputFromWindow(current
								.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (position == addPosition) {
					return;
				}
				if (addPosition < 0 || position < addPosition) {
					selectedPosition = position;
				} else {
					selectedPosition = position - 1;
				}

				MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);
                // Starred state is taken from the srids read at the last display.
                MyApplication.currentRouteStarred = reviewedSrids.contains(MyApplication.currentSharedRoute.getSrid());
				startActivityForResult(photoIntent, REQUEST_PHOTO_USERROUTE_LIST);
			}
		});
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Returns true even for the placeholder row, so the long press is consumed and no
				// click follows.
				if (position == addPosition) {
					return true;
				}
				if (addPosition < 0 || position < addPosition) {
					selectedPosition = position;
				} else {
					selectedPosition = position - 1;
				}

				MyApplication.currentSharedRoute = MyApplication.sharedRoutes.get(selectedPosition);
				String points = database.getShareRoutePoints(MyApplication.currentSharedRoute.getSrid());
				MyApplication.currentSharedRoute.setPoints(points);
				boolean followable = points.length() > 0;
				Log.d("ChinaDriving", "points:" + points.length() + ", show Follow menu:" + followable);

				longPressIntent.putExtra(INTENT_EXTRA_ACTION, ACTION_LONGPRESS_ROUTELIST);
				longPressIntent.putExtra(INTENT_EXTRA_ACTION_TYPE, followable ? "shareAndFollowAndDelete" : "shareAndDelete");
				longPressIntent.putExtra(INTENT_EXTRA_ROUTE_NAME, MyApplication.currentSharedRoute.getRouteName());
				longPressIntent.putExtra(INTENT_EXTRA_IS_MY_ROUTE, false);

				startActivityForResult(longPressIntent, REQUEST_LONG_PRESS_SHARED_ROUTE_LIST);
				return true;
			}
		});
		Log.d("ChinaDriving", "GRLF:onCreateView finished--");
		return myView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		Log.d("ChinaDriving", "GRLF:onPause---");
		super.onPause();
		MobclickAgent.onPageEnd("GroupRouteList");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GroupRouteList");
		Log.d("ChinaDriving", "GRLF:onResume---:" + (null != database) + ","
				+ MyApplication.groupsChanged);
		// Group lists changed elsewhere are reloaded here; this only runs once the database has
		// been found, and the flag is cleared so the reload happens once.
		if (null != database && MyApplication.groupsChanged) {
			Log.d("ChinaDriving", "GRLF:getGroupListAndSetSpinner---:");
			loadGroupSpinner();
			MyApplication.groupsChanged = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("ChinaDriving", "GRLF:onStop---");
		// Drops pending polls, download replies, connection errors and the refresh timeout so they
		// are not handled while the fragment is stopped.
		handler.removeMessages(MSG_LOAD_GROUPLIST_TABLE_DONE);
		handler.removeMessages(MSG_LOAD_ROUTE_DONE);
		handler.removeMessages(MSG_GET_REVIEW_DONE);
		handler.removeMessages(MSG_CONNECTION_ERROR);
		handler.removeMessages(MSG_REFRESH_LAYOUT_TIMEOUT);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(Color.WHITE);
		Log.d("ChinaDriving", "GRLF:onViewCreated---");
		// Starts the database poll once the spinner and list views exist, as loadGroupSpinner
		// needs them.
		handler.sendEmptyMessage(MSG_LOAD_GROUPLIST_TABLE_DONE);
	}
}
