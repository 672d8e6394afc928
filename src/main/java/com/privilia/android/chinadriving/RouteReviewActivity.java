/*
 * Shows one shared route, MyApplication.currentSharedRoute, with its reviews, and lets the user
 * add a review or toggle a star. onCreate fills the header, opens RouteDatabase, shows the stored
 * reviews, then asks RouteUploader for reviews from the last stored review's time onward. Replies
 * come back through ActivityHandler to dispatchMessage: 86 goes to handleUploadResult, 87 to
 * handleDownloadResult, and 199 and 198 to error snackbars. Downloaded reviews are saved to the
 * database and the list is reloaded from it, while an accepted upload is only appended to the
 * in-memory list. onDestroy closes the database, so the result handlers check that it is still
 * open.
 */
package com.privilia.android.chinadriving;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.ReviewBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * An user can view all reviews on a selected route, and add him/her own review.
 * There is a route header and a list of reviews left by users.
 * The reviews are downloaded from the server, a new review is uploaded.
 * In order to review, the user must provide a nickname. The nickname is stored
 * in the app preferences so that the user need not enter it the next time.
 */
public class RouteReviewActivity extends AppCompatActivity implements View.OnClickListener {
  private String androidId;
  private String nickname;
  /**
   * The route's srid, used as the key for every database and server call here.
   */
  private long routeId;
  /**
   * Set by displayReviews and passed to the download request as its timestamp.
   */
  private long lastReviewTime = 0l;  // No reviews.
  /**
   * The count shown in the header. It rises by one when a review is sent, before the server
   * answers, and is written to the database when the upload succeeds.
   */
  private int reviewCount;
  private SharedRouteBean route;
  private ArrayList<ReviewBean> reviews;
  private ConnectivityManager connectivityManager;
  private RouteUploader reviewClient;
  private RouteDatabase reviewDatabase;
  private ReviewAdapter reviewAdapter;
  private EditText reviewInput;
  private ListView reviewList;

  private boolean uploading = false;  // Uploading data to server
  /**
   * The review last sent. handleUploadResult appends it to the list when the server accepts it.
   */
  private ReviewBean pendingReview = null;

  private Context context;
  /**
   * Created with the field initializers; onCreate registers it with RouteUploader, whose results
   * arrive here.
   */
  private final Handler handler = new ActivityHandler(this);

  //--------------------------------------------------------------------------------------------

  private void displayReviews() {
    Log.d("ChinaDriving", "RouteReview:display ReviewList.");
    // Reloads the whole list from the database and rebuilds the adapter each time. The last
    // entry's make time becomes lastReviewTime: three stored reviews give the third one's time,
    // and none gives 0.
    reviews = reviewDatabase.getRouteReviews(routeId);
    Log.d("ChinaDriving", "RouteReview:Review number=" + reviews.size());

    if (reviews.size() == 0) {
      Log.d("ChinaDriving", "RouteReview:No Review.");
      lastReviewTime = 0l;
    } else
      lastReviewTime = reviews.get(reviews.size()-1).getMakeTime();

    reviewAdapter = new ReviewAdapter(this.context, reviews);
    reviewList.setAdapter(reviewAdapter);
  }

  /**
   * Without an active network, only a snackbar shows; otherwise the reply is handled by
   * handleDownloadResult.
   */
  private void downloadReviews(long srid, long timestamp) {
    if (ChinaDrivingUtils.hasActiveNetwork(connectivityManager))
      reviewClient.getGroupRouteReviews(srid, timestamp);
    else
      showSnackbar(R.string.network_error);
  }

  private String formatDistance(float distance) {
    // One decimal place: 12340 metres passed in as 12.34 gives "12.3".
    DecimalFormat df = new DecimalFormat("##0.0");
    return df.format(distance);
  }

  private void dispatchMessage(Message message) {
    // Any other code is only logged.
    switch (message.what) {
      case 86:
        handleUploadResult(message);
        break;

      case 87:
        handleDownloadResult(message);
        break;

      case 199:
        showSnackbar(R.string.network_error);
        break;

      case 198:
        showSnackbar(R.string.error_parsing_response);
        break;

      default:
        Log.v("ChinaDriving", "Unhandled message: " + message.what);
    }
  }

  private void saveNickname(EditText et, DialogInterface dialog, int whichButton) {
    // Only stores the nickname; nothing is sent here, so the user taps send again. A name of only
    // spaces trims to "", so the next send asks again.
    nickname = et.getText().toString().trim();

    // Persist the nickname so that it is reused the next time.
    ChinaDrivingUtils.saveDefaultStringPref(context, "pref_nickname_by_aid", nickname);
  }

  private void handleDownloadResult(Message message) {
    Log.d("ChinaDriving", "RouteReview:downloadReviews returned---");

    ResponseBean rb = (ResponseBean) message.obj;

    // Error code 0 means success, and the message then holds a JSON array of reviews. Any other
    // code is only logged, with no snackbar.
    if (rb.getErrorCode() == 0) {
      List<ReviewBean> newReviews = JSON.parseArray(rb.getMessage(), ReviewBean.class);
      for (ReviewBean rev: newReviews) {
        // Responses can arrive after onDestroy has closed the database. In that case saving and
        // the reload below are skipped.
        if (reviewDatabase != null && reviewDatabase.isOpen()) {
          reviewDatabase.saveReview(routeId, rev.getAid(), rev.getMyName(), rev.getReview(),
                  rev.getMakeTime());
        }
      }

      if (reviewDatabase != null && reviewDatabase.isOpen())
        displayReviews();
    } else {
      Log.e("ChinaDriving", "Download route review Error:" + rb.getMessage());
    }
  }

  private void handleUploadResult(Message message) {
    Log.d("ChinaDriving", "RouteReview:uploadReview returned---");
    // Cleared first, whatever the outcome, so the send icon works again after a failure as well.
    uploading = false;

    ResponseBean rb = (ResponseBean) message.obj;

    if (rb.getErrorCode() == 0) {
      /* We use the local pendingReview here. It was sent to
         the server in uploadReview method. No need to reprocess it. */
      if (pendingReview != null) {
        // The review is added to the in-memory list and scrolled into view; this method does not
        // save it to the database.
        reviews.add(pendingReview);
        reviewAdapter.notifyDataSetChanged();
        reviewList.setSelection(reviews.size() - 1);
      }

      // Clear inputs.
      reviewInput.setText("");

      // Store the review number in the application's database, unless onDestroy has closed it.
      if (reviewDatabase != null && reviewDatabase.isOpen())
        reviewDatabase.updateReviewCount(routeId, reviewCount);
    } else {
      Log.e("ChinaDriving", "Upload review Error:" + rb.getMessage());
      showSnackbar(R.string.upload_review_error);
    }
  }

  private void showSnackbar(int id) {
    Snackbar.make(findViewById(R.id.container),
            getString(id), Snackbar.LENGTH_SHORT).show();
  }

  private void uploadReview(String content) {
    if (ChinaDrivingUtils.hasActiveNetwork(connectivityManager)) {
      // While this is set, taps on send are ignored until handleUploadResult clears it.
      uploading = true;
      pendingReview = new ReviewBean(routeId, androidId, nickname, content,
              System.currentTimeMillis());
      reviewClient.uploadGroupRouteReview(pendingReview);
      // Increment the review number on this activity.
      route.setReviews(++reviewCount);
      ((TextView) findViewById(R.id.tvReviews)).setText(String.valueOf(reviewCount));
    } else {
      showSnackbar(R.string.network_error);
    }

  }

  /**
   * The star goes to the server and to the local star table, which the route lists read.
   */
  private void starRoute(boolean starred) {
    // The new total is the current one plus 1 when starring and minus 1 when unstarring, so 4
    // becomes 5 or 3.
    int stars = route.getStars() + (starred ? 1 : -1);
    reviewClient.uploadGroupRouteStar(routeId, starred ? "1" : "0", androidId);
    reviewDatabase.setRouteStar(routeId, starred, stars);
    // onClick reads this global flag to pick the next toggle, and onCreate reads it to pick the
    // initial icon.
    MyApplication.currentRouteStarred = starred;
    route.setStars(stars);
    ((ImageView)this.findViewById(R.id.ivStar)).
            setBackgroundResource(starred ? R.drawable.redstar_128 : R.drawable.graystar_128);
    ((TextView)this.findViewById(R.id.tvStars)).setText(String.valueOf(stars));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("ChinaDriving", "RoutePhoto:onActivityResult---");
  }

  @Override
  public void onBackPressed() {
    // Returns RESULT_OK, as the toolbar home button also does.
    this.setResult(RESULT_OK);
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ivSend:
        // Ignored while an upload is outstanding, so one review isn't sent twice.
        if (uploading)
          return;
        String resultContent = ChinaDrivingUtils.sanitizeText(reviewInput.getText().toString());
        // Nothing happens when the text is empty after sanitizing.
        if (! "".equals(resultContent)) {
          // An empty stored nickname opens a dialog instead. Confirming it saves the nickname but
          // does not send, so the user taps send again.
          if (! "".equals(nickname))
            uploadReview(resultContent);
          else {
            final EditText inputNickname = new EditText(this.context);
            AlertDialog dialog = new AlertDialog.Builder(this.context)
                    .setTitle(R.string.nickname_title)
                    .setView(inputNickname)
                    .setPositiveButton(R.string.confirm,
                            (dialog1, whichButton) -> saveNickname(inputNickname, dialog1, whichButton))
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
          }
        }
        break;

      case R.id.ivStar:
        // Toggles against the global flag, not against the icon shown.
        starRoute(!MyApplication.currentRouteStarred);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d("ChinaDriving", "RouteReview: onCreate---");
    setContentView(R.layout.activity_route_review);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Kept for the dialog, adapter and preference calls made later from listeners and handler
    // callbacks.
    context = this;
    // Initialize service objects.
    connectivityManager = (ConnectivityManager)
            getSystemService(Context.CONNECTIVITY_SERVICE);
    reviewClient = new RouteUploader(this);
    reviewClient.setHandler(handler);

    reviewInput = (EditText) findViewById(R.id.etReview);
    reviewList = (ListView) findViewById(R.id.lvReview);

    (this.findViewById(R.id.ivSend)).setOnClickListener(this);
    (this.findViewById(R.id.ivStar)).setOnClickListener(this);

    // The route must be set in MyApplication before this activity starts; a null route fails here.
    route = MyApplication.currentSharedRoute;
    routeId = route.getSrid();

    // Import route data into header view.
    ((TextView) this.findViewById(R.id.tvNickname)).setText(route.getMyName());
    ((TextView) this.findViewById(R.id.tvRouteName)).setText(route.getRouteName());

    // The first ten characters are shown as the date and characters 11 to 15 as the time, so the
    // formatted string needs at least 16 characters.
    String beginDateTime = ChinaDrivingUtils.formatTimestamp(route.getBeginTime(), 16);
    ((TextView)this.findViewById(R.id.tvBeginDate)).setText(beginDateTime.substring(0, 10));
    ((TextView)this.findViewById(R.id.tvBeginTime)).setText(beginDateTime.substring(11, 16));
    ((TextView)this.findViewById(R.id.tvDurationInfo))
            .setText(ChinaDrivingUtils.formatHoursMinutes(route.getDuration()));

    ((TextView)this.findViewById(R.id.tvDistanceInfo))
            .setText(String.format(getString(R.string.distanceInfo),
                    formatDistance(route.getDistance() / 1000.0F)));

    // With no photos, both the hint and the count are hidden.
    if (route.getPhotos() == 0) {
      this.findViewById(R.id.tvPhotoHint).setVisibility(View.GONE);
      this.findViewById(R.id.tvPhotoInfo).setVisibility(View.GONE);
    } else {
      ((TextView)this.findViewById(R.id.tvPhotoInfo)).setText(String.valueOf(route.getPhotos()));
    }

    if (MyApplication.currentRouteStarred)
      ((ImageView)this.findViewById(R.id.ivStar)).
              setBackgroundResource(R.drawable.redstar_128);
    else
      ((ImageView)this.findViewById(R.id.ivStar)).
              setBackgroundResource(R.drawable.graystar_128);

    // A zero star or review count leaves the layout's own text in place.
    if (route.getStars() != 0)
      ((TextView)this.findViewById(R.id.tvStars)).setText(String.valueOf(route.getStars()));

    reviewCount = route.getReviews();
    if (reviewCount != 0)
      ((TextView)this.findViewById(R.id.tvReviews)).setText(String.valueOf(reviewCount));

    // The value from getAppChannel is the id sent with every review and star.
    androidId = ChinaDrivingUtils.getAppChannel(this);
    // Get nickname from Preference Storage.
    nickname = ChinaDrivingUtils.getDefaultString(this, "pref_nickname_by_aid", "");

    // Open the database
    reviewDatabase = new RouteDatabase(this);
    // Must be open before displayReviews, which reads from it.
    reviewDatabase.open();

    // Runs before the download because it sets lastReviewTime, which the download then uses.
    displayReviews();
    downloadReviews(routeId, lastReviewTime);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Log.d("ChinaDriving", "RPA3: onDestroy---");
    // Reset so the next route opened does not start with this route's star state.
    MyApplication.currentRouteStarred = false;
    // Drops download and upload replies still queued. Replies posted later are covered by the
    // isOpen checks in the handlers.
    handler.removeMessages(87);
    handler.removeMessages(86);
    if (reviewDatabase != null)
      reviewDatabase.close();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The toolbar home button ends the activity with RESULT_OK, like back does; every item returns
    // true.
    if (id == android.R.id.home) {
      this.setResult(RESULT_OK);
      finish();
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d("ChinaDriving", "RPA3:onResume-----");
  }


  /* An instance of this class is registered as the Handler for
   * RouteUploader.
   * The Handler is static and holds only a weak reference to the Activity,
   * so that it does not block the garbage collection of the Activity.
   */
  private static class ActivityHandler extends Handler {
    private final WeakReference<RouteReviewActivity> activityRef;

    public ActivityHandler(RouteReviewActivity ra) {
      this.activityRef = new WeakReference<>(ra);
    }

    @Override
    public void handleMessage(Message message) {
      RouteReviewActivity ra = activityRef.get();
      // Once the activity has been collected, the message is dropped with a log entry.
      if (ra != null) {
        ra.dispatchMessage(message);
      } else {
        Log.e("ChinaDriving", "RouteReview: WeakReference is GCed====");
      }
    }
  }
}
