/*
 * Collects a group name, number, password and nickname, validates them, and uploads a new group
 * through the activity's shared RouteUploader, whose replies arrive on this fragment's Handler as
 * code 74. A successful reply stores the group with the server's id and time in the activity's
 * database, then refreshes this page's list and the join page's list. The password field is
 * prefilled from a six-character slice of the app channel string, with hex letters turned into
 * digits. The fragment registers itself on GroupActivity in onCreate. onCreateView must run before
 * clicks or refreshes, because they use the views and the aid set there.
 */
package com.privilia.android.chinadriving.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.TravelMode;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.google.android.material.textfield.TextInputEditText;
import com.obvarex.android.libcommonsv7.StringUtils;

import java.util.ArrayList;

/**
 * (上传)群组界面
 */
public class CreateGroupFragment extends Fragment implements View.OnClickListener{

	/**
	 * Holds the group last sent for upload. handleUploadResponse fills in its server id and make
	 * time and saves this same object, so a second upload before the reply would replace it.
	 */
	private GroupBean group;
	private GroupActivity activity;
	private Context context;
	private TextInputEditText nameInput;
	private TextInputEditText numberInput;
	private TextInputEditText passwordInput;
	private TextInputEditText nickInput;
	private ListView groupList;
	private Intent shareIntent;
	private String aid;

	private void clearInputs() {
		nameInput.setText("");
		numberInput.setText("");
		passwordInput.setText("");
	}

	// 将A-F（a-f）替换为数字0-5
	private String convertHexChars(String orgHexString) {
		// Each letter maps to '0' plus its offset from A, so "a1B2f" becomes "01125".
		// String.replace swaps every copy of a letter at once, and later repeats of that letter
		// find nothing left to replace.
		String destString = orgHexString;
		int length = orgHexString.length();
		for(int i=0; i<length; i++) {
			char ch = orgHexString.charAt(i);
			int base = 0;
			if(ch >= 'A' && ch<= 'F') {
				base = ch - 'A';
			} else if(ch >= 'a' && ch<= 'f') {
				base = ch - 'a';
			} else {
				continue;
			}
			// 48 is the character code of '0', so base 0 to 5 yields '0' to '5'.
			int result = 48 + base;
			destString = destString.replace(ch, (char)result);
		}
		return destString;
	}

	public static CreateGroupFragment newInstance() {
		return new CreateGroupFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (GroupActivity) getActivity();
		activity.createFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_build_group, container, false);
		context = getActivity();
		aid = ChinaDrivingUtils.getAppChannel(context);
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		View confirmBtn = rootView.findViewById(R.id.btnConfirm);
		confirmBtn.setOnClickListener(this);

		nameInput = (TextInputEditText)rootView.findViewById(R.id.etGroupName);
		numberInput = (TextInputEditText)rootView.findViewById(R.id.etGroupNo);
		passwordInput = (TextInputEditText)rootView.findViewById(R.id.etGroupPassword);
		nickInput = (TextInputEditText)rootView.findViewById(R.id.etMyName);
		nickInput.setText(ChinaDrivingUtils.getDefaultString(context,
				"pref_nickname_by_aid",
				""));

		// substring(9, 15) takes the six characters at indexes 9 through 14, so aid must be at
		// least 15 characters long or this throws.
		passwordInput.setText(convertHexChars(aid.substring(9, 15)));

		groupList = (ListView) rootView.findViewById(R.id.lvGroup);

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		GroupBean group = JSON.parseObject("{\"aid\":\"B339DAF43F549A7C\",\"gnm\":\"test group\",\"gno\":\"00000000000\",\"mkt\":0,\"mnm\":\"TestUser\",\"pwd\":\"554907\",\"sgid\":0}", GroupBean.class);

		Log.d("ChinaDriving", "===GroupName:"+group.getGroupName());
		refreshGroupList();
	}

	/**
	 * Rebuilds the adapter from the database on every call. The call is skipped while the
	 * activity's database is closed, which is the span between its onPause and onResume.
	 */
	public void refreshGroupList() {
		if(activity.groupDatabase != null
				&& activity.groupDatabase.isOpen()) {
			ArrayList<GroupBean> groups = activity.groupDatabase.getGroups(aid, true);
			GroupListAdapter adapter = new GroupListAdapter(context, groups, null);
			groupList.setAdapter(adapter);
		}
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
		handler.removeMessages(74);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnConfirm) {
			// Checks run in this order: a non-empty name, a password of at least 4 characters,
			// then a non-empty nickname. The first failure shows a snackbar and stops.
			String groupName = StringUtils.clean(nameInput.getText().toString().trim());
			String groupNo = numberInput.getText().toString().trim();
			String pwd = passwordInput.getText().toString().trim();
			String myName = StringUtils.clean(nickInput.getText().toString().trim());
			if("".equals(groupName)) {
				activity.showSnackbarRes(R.string.cannot_be_empty);
				nameInput.setFocusable(true);
				return;
			}
			if(pwd.length() < 4) {
				activity.showSnackbarRes(R.string.atleast_4_numbers);
				passwordInput.setFocusable(true);
				return;
			}
			if("".equals(myName)) {
				activity.showSnackbarRes(R.string.cannot_be_empty);
				nickInput.setFocusable(true);
				return;
			}
			
			// The nickname is saved before the network check, so it is kept even when the upload
			// is not sent.
			ChinaDrivingUtils.saveDefaultStringPref(context, "pref_nickname_by_aid", myName);
			if(!ChinaDrivingUtils.hasActiveNetwork(activity.connectivityManager)) {
				activity.showSnackbarRes(R.string.connect_to_interent);
				return;
			}
			group = new GroupBean(groupName,
					groupNo,
					pwd,
					myName,
					aid,
					0L,
					0L,
					TravelMode.ALL.getValue());
			// Pointing the shared uploader at this handler routes the reply here. The join page
			// does the same with its own handler, so the page that set it last receives the reply.
			activity.groupService.setHandler(handler);
			activity.groupService.uploadNewGroup(group);
		}
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 74:
					handleUploadResponse(msg);
					break;
				case 199:
					activity.showSnackbarRes(R.string.network_error);
					break;
				case 198:
					activity.showSnackbarRes(R.string.error_parsing_response);
					break;
				default:
					Log.v("ChinaDriving", "Unhandled message: " + msg.what);
					return;
			}
		}
	};


	private void handleUploadResponse(Message msg) {
		ResponseBean responseBean = (ResponseBean)msg.obj;

		// Error code 10 with record number -1 means the build failed, and 0 or 1 means the group
		// already exists; other record numbers show nothing. Any other nonzero code logs the
		// message and shows a generic error.
		if(responseBean.getErrorCode() != 0) {
			if(responseBean.getErrorCode() == 10) {
				int status = responseBean.getRecordsNumber();
				if(status == -1) {
					activity.showSnackbarRes(R.string.build_group_fail);
				} else if(status == 0 || status == 1) {//已经存在
					activity.showSnackbarRes(R.string.build_group_existed);
				}
			} else {
				Log.e("ChinaDriving", "Upload Error:" + responseBean.getMessage());
				activity.showSnackbarRes(R.string.build_group_error);
				return;
			}
		} else {
			ChinaDrivingUtils.saveDefaultBooleanPref(context, "pref_group_tracks_allowed", true);
			int status = responseBean.getRecordsNumber();
			if (status == 0) {
				activity.showSnackbarRes(R.string.build_group_existed);
			} else if (status == 1) {
				// If the database is closed, the group is not saved and no success snackbar shows.
				// The inputs are still cleared and both lists are still refreshed.
				if(activity.groupDatabase != null
						&& activity.groupDatabase.isOpen()) {
					group.setMakeTime(responseBean.getLatestTime());
					try {
						// The reply's message carries the new server id as decimal text, so "1024"
						// gives sgid 1024. If it fails to parse, the error is logged and the save
						// is skipped, and the success snackbar still follows.
						long sgid = Long.valueOf(responseBean.getMessage());
						group.setSgid(sgid);
						activity.groupDatabase.saveGroup(group);
					} catch (Exception e) {
						Log.e("ChinaDriving", "responseBean.getMessage() should be a LONG", e);
					}
					activity.showSnackbarRes(R.string.build_group_success);
					activity.logEvent("Group_create");
				}
				clearInputs();
				refreshGroupList();
				// The join page's list is refreshed too.
				activity.joinFragment.refreshGroupList();
				MyApplication.groupsChanged = true;
			}
		}

	}
}
