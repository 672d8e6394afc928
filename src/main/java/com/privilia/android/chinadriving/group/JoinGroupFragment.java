/*
 * Lets the user join an existing group by number and password, lists the joined groups from the
 * activity's database, and leaves a group after a confirmation dialog. Join and leave requests go
 * through the activity's shared RouteUploader with this fragment's handler. Replies come back as
 * messages, code 75 for join and 95 for leave. A reply carries the group as JSON in its message
 * text, which is parsed for the server id and name. The local database row is then added or
 * deleted and the lists are refreshed.
 */
package com.privilia.android.chinadriving.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.TravelMode;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.google.android.material.textfield.TextInputEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * (加入已有)群组界面
 */
public class JoinGroupFragment extends Fragment implements View.OnClickListener {

	private TextInputEditText numberInput;
	private TextInputEditText passwordInput;
	private TextInputEditText nickInput;
	private GroupActivity activity;
	private Context context;
	private GroupBean group;
	private ListView groupList;
	private String aid;
	
	private void clearInputs() {
		numberInput.setText("");
		passwordInput.setText("");
	}

	private Handler handler = new WeakMessageHandler(this);

	/**
	 * Keeps only a weak reference, so a pending reply does not keep a destroyed fragment in
	 * memory. If the fragment has been collected, the message is logged and dropped.
	 */
	private static class WeakMessageHandler extends Handler {
		private final WeakReference fragmentRef;

		public WeakMessageHandler(JoinGroupFragment fragment) {
			fragmentRef = new WeakReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			JoinGroupFragment fragment = (JoinGroupFragment)fragmentRef.get();
			if(fragment != null) {
				fragment.dispatchMessage(msg);
			} else {
				Log.e("ChinaDriving", "JoinGroupFragment: WeakReference is GCed====");
			}
		}

	}

	/**
	 * This is the fragment's own router, not Handler.dispatchMessage. Codes 75 and 95 carry a
	 * ResponseBean in obj, codes 198 and 199 only show a snackbar, and other codes are logged.
	 */
	private void dispatchMessage(Message msg) {
		switch(msg.what) {
			case 75:
				handleJoinResponse(msg);
				break;
			case 95:
				handleLeaveResponse(msg);
				break;
			case 198:
				activity.showSnackbarRes(R.string.error_parsing_response);
				break;
			case 199:
				activity.showSnackbarRes(R.string.network_error);
				break;
			default:
				Log.v("ChinaDriving", "Unhandled message: " + msg.what);
				return;
		}
	}

	public static JoinGroupFragment newInstance() {
		return new JoinGroupFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (GroupActivity) getActivity();
		activity.joinFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_join_group, container, false);
		context = getActivity();
		aid = ChinaDrivingUtils.getAppChannel(context);

		View confirmBtn = rootView.findViewById(R.id.btnConfirm);
		confirmBtn.setOnClickListener(this);

		numberInput = (TextInputEditText)rootView.findViewById(R.id.etGroupNo);
		passwordInput = (TextInputEditText)rootView.findViewById(R.id.etGroupPassword);
		nickInput = (TextInputEditText)rootView.findViewById(R.id.etMyName);

		nickInput.setText(ChinaDrivingUtils.getDefaultString(context,
				"pref_nickname_by_aid",
				""));

		groupList = (ListView) rootView.findViewById(R.id.lvGroup);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ChinaDriving", "JoinGroupFragment-----");
		refreshGroupList();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		handler.removeMessages(199);
		handler.removeMessages(75);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnConfirm) {
			String groupNo = numberInput.getText().toString().trim();
			String pwd = passwordInput.getText().toString().trim();
			String myName = nickInput.getText().toString().trim();

			// Number, password and nickname must each be non-empty after trimming, and the first
			// empty one shows a snackbar and stops. No minimum length applies here, unlike the
			// create page's four-character password rule.
			if("".equals(groupNo)) {
				activity.showSnackbarRes(R.string.cannot_be_empty);
				numberInput.setFocusable(true);
				return;
			}
			if("".equals(pwd)) {
				activity.showSnackbarRes(R.string.cannot_be_empty);
				passwordInput.setFocusable(true);
				return;
			}
			if("".equals(myName)) {
				activity.showSnackbarRes(R.string.cannot_be_empty);
				nickInput.setFocusable(true);
				return;
			}
			
			// Saved before the network check, so the nickname persists even when nothing is sent.
			ChinaDrivingUtils.saveDefaultStringPref(context, "pref_nickname_by_aid", myName);
			if(!ChinaDrivingUtils.hasActiveNetwork(activity.connectivityManager)) {
				activity.showSnackbarRes(R.string.connect_to_interent);
				return;
			}
			//Request from server to get group info
			group = new GroupBean("",
					groupNo,
					pwd,
					myName,
					aid,
					0,
					0L,
					TravelMode.ALL.getValue());
			// The group is sent with an empty name and a zero id. handleJoinResponse fills in both
			// from the reply and saves this same object, so it must not be replaced before the
			// reply arrives.
			activity.groupService.setHandler(handler);
			activity.groupService.joinGroup(group);
		}
	}


	/**
	 * The groups field and the adapter are set together from the same list, so the row position in
	 * the overflow tag indexes the right group.
	 */
	protected void refreshGroupList() {
		if(activity.groupDatabase != null && activity.groupDatabase.isOpen()) {
			groups = activity.groupDatabase.getGroups(aid, false);
			GroupListAdapter adapter = new GroupListAdapter(context, groups, itemClickListener);
			groupList.setAdapter(adapter);
		}
	}

	private ArrayList<GroupBean> groups;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row position set by GroupListAdapter. The null check covers a null
			// entry in the list, not a stale position.
			int position = (Integer)((ImageView)v).getTag();
			final GroupBean group = groups.get(position);
			if(group == null) {
				return;
			}
			new AlertDialog.Builder(context).setTitle(R.string.title_leave)
					.setMessage(getString(R.string.hint_leave_group, group.getGroupName()))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							leaveGroup(group);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create().show();
		}
	};

	/**
	 * Code 95 routes the reply to handleLeaveResponse. The event is logged when the request is
	 * sent, whatever the outcome.
	 */
	private void leaveGroup(GroupBean group) {
		if (ChinaDrivingUtils.hasActiveNetwork(activity.connectivityManager)) {
			activity.logEvent("Action_leave_group");
			activity.groupService.setHandler(handler);
			activity.groupService.sendRequest(RouteUploader.getLeaveGroupUrl(), group, 95);
		} else {
			activity.showSnackbarRes(R.string.connect_to_interent);
		}
	}

	private void handleJoinResponse(Message msg) {
		ResponseBean responseBean = (ResponseBean)msg.obj;

		// Any nonzero error code shows the server's message text directly.
		if(responseBean.getErrorCode() != 0) {
			Log.e("ChinaDriving", "Joining Group Error:" + responseBean.getMessage());
			activity.showSnackbar("Joining Group Error:" + responseBean.getMessage());
			return;
		}

		ChinaDrivingUtils.saveDefaultBooleanPref(context, "pref_group_tracks_allowed", true);
		// Record number 0 shows the already-joined message and then saves just as 1 does. 10 means
		// no such group, and any other value is ignored.
		int status = responseBean.getRecordsNumber();
		if (status == 0) {
			activity.showSnackbarRes(R.string.join_group_joined);
		} else if (status == 10) {
			activity.showSnackbarRes(R.string.join_no_group);
			return;
		} else if (status != 1) {
			return;
		}
		if(activity.groupDatabase != null
				&& activity.groupDatabase.isOpen()) {
			try {
				// The message holds the group as JSON, and only its sgid and group name are copied
				// onto the local object before saving.
				GroupBean remoteGroup = JSON.parseObject(responseBean.getMessage(), GroupBean.class);
				group.setSgid(remoteGroup.getSgid());
				group.setGroupName(remoteGroup.getGroupName());
				long result = activity.groupDatabase.saveGroupJoining(group);
				// A result of zero or less is only logged. The inputs are cleared and the list is
				// refreshed either way.
				if (result > 0) {
					activity.showSnackbarRes(R.string.join_group_success);
					activity.logEvent("Group_join");
					MyApplication.groupsChanged = true;
				} else {
					Log.d("ChinaDriving", "=====result:" + result);
				}
				clearInputs();
				refreshGroupList();
			} catch (JSONException e) {
				activity.showSnackbar("JSONException");
				Log.e("ChinaDriving", "JSONException:" + responseBean.getMessage(), e);
			}
		}
	}

	private void handleLeaveResponse(Message msg) {
		ResponseBean responseBean = (ResponseBean)msg.obj;

		if(responseBean.getErrorCode() != 0) {
			Log.e("ChinaDriving", "Leave Group Error:" + responseBean.getMessage());
			activity.showSnackbar("Leave Group Error:" + responseBean.getMessage());
			return;
		}

		// Record number -5 means the leave failed. 1, -10 and 2 all delete the local group, with 2
		// showing a different message, and other values show nothing.
		int status = responseBean.getRecordsNumber();
		if (status == -5) {
			activity.showSnackbarRes(R.string.leaveResult_FAILED_LEAVE_MEMBER);
		} else if (status == 1 || status == -10) {
			removeLocalGroup(responseBean.getMessage(), R.string.leaveResult_SUCCESS_LEAVE_MEMBER);
		} else if (status == 2) {
			removeLocalGroup(responseBean.getMessage(), R.string.leaveResult_SUCCESS_LEAVE_MEMBER_REMOVE_GROUP);
		}
	}

	private void removeLocalGroup(String responseMessage, int resourceId) {
		if(activity.groupDatabase != null
				&& activity.groupDatabase.isOpen()) {
			try {
				// The reply's message is parsed as a group only to get its sgid for the delete.
				GroupBean remoteGroup = JSON.parseObject(responseMessage, GroupBean.class);
				long result = activity.groupDatabase.deleteGroup(remoteGroup.getSgid());
				// Nothing is refreshed unless a row was actually deleted.
				if (result > 0) {
					Log.d("ChinaDriving", "Succeed to delete local group.");
					activity.showSnackbarRes(resourceId);
					refreshGroupList();
					// The create page's list is refreshed too.
					activity.createFragment.refreshGroupList();
					MyApplication.groupsChanged = true;
				} else {
					Log.e("ChinaDriving", "Error when delete local group.");
				}
			} catch (JSONException e) {
				activity.showSnackbar("JSONException");
				Log.e("ChinaDriving", "JSONException:" + responseMessage, e);
			}
		}
	}
}
