package com.obvarex.android.libcommonsv7;

import com.privilia.android.chinadriving.R;

/**
 * String resource ids that FeedbackFragment shows.
 */
public final class StringIds {
	public static final int feedbackEmpty = R.string.feedbackEmpty;

	public static final int shareTitle = R.string.shareTitle;

	public static final int shareTag = R.string.shareTag;

	public static final int appCode = R.string.appCode;

	public static final int appVersion = R.string.appVersion;

	public static final int feedbackFailed = R.string.feedbackFailed;

	public static final int feedbackTitle = R.string.feedbackTitle;

	public static final int feedbackSent = R.string.feedbackSent;

	public static final int ok = R.string.ok;
}
