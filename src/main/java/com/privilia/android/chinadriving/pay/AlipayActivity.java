/*
 * Shows a payment web page in a WebView and turns its outcome into this activity's result.
 * onCreate builds the page URL and registers a JavaScript bridge. The bridge's confirm callback
 * either cancels the activity or asks RouteUploader to check the payment. The check result comes
 * back through a Handler that holds the activity weakly and routes messages by their what code. A
 * returned deadline is saved and gives RESULT_OK. Every check outcome schedules message 197, which
 * closes the activity two seconds later.
 */
package com.privilia.android.chinadriving.pay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

public class AlipayActivity extends AppCompatActivity {

	private RouteUploader unlockManager;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu, so the toolbar shows no items of its own.
		return true;
	}
	
	static private final int ALIPAY_SUCCESS = 51;

	// Responding to Handler messages
	private final Handler handler = new MessageHandler(this);
	
    /**
     * Static and holding only a WeakReference, so a queued message, such as the delayed close,
     * does not keep a destroyed activity reachable. Messages that arrive after collection are only
     * logged.
     */
    private static final class MessageHandler extends Handler {

        private final WeakReference activityRef;

        public MessageHandler(AlipayActivity activity) {
            activityRef =  new WeakReference (activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	AlipayActivity activity = (AlipayActivity) activityRef.get();
            if (activity != null) {
            	activity.dispatchMessage(msg);
            } else {
            	Log.e("ChinaDriving", "APA: WeakReference is GCed===" + msg.what);
            }
        }
    }
	
	/**
	 * Codes 199 and 198 only show network and parsing error snackbars and leave the activity open.
	 * Unknown codes are logged at verbose level.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
			case ALIPAY_SUCCESS:
				handleCheckResult(msg);
				break;
			// Delayed request to close the activity
			case 197:
				finish();
				break;
			case 199:
				showSnackbar(getString(R.string.error_network));
				break;
			case 198:
				showSnackbar(getString(R.string.error_parsing_response));
				break;
			default:
				Log.v("ChinaDriving", "Unhandled message: " + msg.what);
				break;
		}
	}

    private void loadPayPage(WebView webView) {
		String feature = getIntent().getStringExtra("com.privilia.android.chinadriving.appFunction");
		String channel = ChinaDrivingUtils.getAppChannel(this);
		// Parameters are joined without URL encoding. A missing appFunction extra becomes the text
		// null in af. cb and mc carry the success and failure pages, each mapped through
		// RouteUploader.server.
		String alipayUrl = RouteUploader.server("http://www.pay-server.example/z3/jsp2/AlipayWap.jsp") + "?im=AI" + channel 
				+ "&nm=&an=" + getString(R.string.app_name_en)
				+ "&af=" + feature
				+ "&cb=" + RouteUploader.server("www.pay-server.example/pay/alipayWap7Success.html")
				+ "&mc=" + RouteUploader.server("www.pay-server.example/pay/alipayWap7Fail.html");

		webView.loadUrl(alipayUrl);
    }

	private void checkPayment() {
		// The handler was given to unlockManager in onCreate. handleCheckResult runs when a
		// message with code ALIPAY_SUCCESS arrives.
		unlockManager.checkPay(ALIPAY_SUCCESS);	
	}

	private Context appContext;
	/**
	 * Expects msg.obj to be a ResponseBean. Error code 0 with a nonzero latest time means a paid
	 * deadline: it is shown, saved under PREFS_DEADLINE, and the result is RESULT_OK. A time of 0
	 * means no payment was found. A nonzero error code shows the server's message. Both of those
	 * cases give RESULT_CANCELED.
	 */
	private void handleCheckResult(Message msg) {
		String message;
		ResponseBean responseBody = (ResponseBean) msg.obj;
		if ( responseBody.getErrorCode() == 0 ) {
			long deadlineTime = responseBody.getLatestTime();
			if ( deadlineTime != 0L ) {
				String timestamp = ChinaDrivingUtils.formatTimestamp(deadlineTime, 10);
				message = getString(R.string.hint_deadline, timestamp);
				showSnackbar(message);
				ChinaDrivingUtils.saveLongPref(appContext, "PREFS_DEADLINE", deadlineTime);
				setResult(RESULT_OK);
			} else {
				message = getString(R.string.hint_no_payment);
				showSnackbar(message);
				setResult(RESULT_CANCELED);
			}
		} else {
			Log.e("ChinaDriving", "Unlock: Error of check:" + responseBody.getMessage());
			message = responseBody.getMessage();
			showSnackbar(message);
			setResult(RESULT_CANCELED);				
		}
		// The 2000 ms delay leaves the snackbar visible before message 197 finishes the activity.
		handler.sendEmptyMessageDelayed(197, 2000);			
	}

	protected void showSnackbar(String message) {
		Log.d("ChinaDriving", "Unlock:" + message);
		Snackbar snackBar = Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT);
        snackBar.show();
	}	

    @SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);
		
        if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);	
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		// handleCheckResult saves preferences through this field, so it must be set before any
		// check result arrives.
		appContext = this;
		
		unlockManager = new RouteUploader(this);
		unlockManager.setHandler(handler);

		WebView alipayView = (WebView) findViewById(R.id.webview);
		
        // Enable javascript support
        WebSettings settings = alipayView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);

        alipayView.setWebViewClient(new WebViewClient() {
                @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Every link loads inside this same WebView. Returning true tells the WebView that
            	// the load was already handled.
            	if (url != null) view.loadUrl(url);
                return true;
            }
        });
        // The page calls injectedObject.confirm. "0" cancels and closes at once, "1" starts the
        // server check, and any other value is ignored.
        alipayView.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void confirm(String result) {
					if ( "0".equals(result)) {
						showSnackbar(getString(R.string.hint_failed_pay));
						setResult(RESULT_CANCELED);
						finish();
					} else if ( "1".equals(result)) {
						showSnackbar(getString(R.string.hint_succeed_pay));
						checkPayment();
					}
				}
			}, "injectedObject");		
        loadPayPage(alipayView);        	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			Log.d("ChinaDriving", "Unlock :home pressed---");
			// Leaving with the home button always reports RESULT_CANCELED, even after a payment
			// check.
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
