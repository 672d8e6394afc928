package com.obvarex.android.libcommonsv7;

import com.privilia.android.chinadriving.R;

/**
 * View ids that FeedbackFragment and ToastUtils look up in their layouts.
 */
public final class ViewIds {
	public static final int toastText = R.id.toastText;

	public static final int etName = R.id.etName;

	public static final int etEmail = R.id.etEmail;

	public static final int etFeedback = R.id.etFeedback;

	public static final int btnSubmit = R.id.btnSubmit;

	public static final int cbEmailOption = R.id.cbEmailOption;

	public static final int cbSendByEmail = R.id.cbSendByEmail;

	public static final int emailOptionRow = R.id.emailOptionRow;

	public static final int emailOptionLabel = R.id.emailOptionLabel;
}
