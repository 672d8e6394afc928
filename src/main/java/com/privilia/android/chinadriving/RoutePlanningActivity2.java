/*
 * Lets the user pick a start, an end and a travel mode from the markers in MyApplication.markers,
 * then hands the route back to the activity that started this one. onCreate builds the coordinate
 * format, wires the views, then calls setupSpinners and showPassbyPoints. The spinner listeners
 * record the chosen indexes, titles and "lat;lon" strings, and enable the navigate button once
 * both sides are set. The mode icons set travelMode through onClick. Navigate runs
 * finishWithNavigationResult, which stores the bounds of all markers in MyApplication.mapBounds
 * and returns result code 10 with the mode, the endpoints, the passby coordinates and a text
 * summary.
 */
package com.privilia.android.chinadriving;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class RoutePlanningActivity2 extends AppCompatActivity implements View.OnClickListener {
  /**
   * Formats every latitude and longitude this activity returns with six decimals, so 39.9042
   * becomes "39.904200".
   */
  private DecimalFormat coordFormat;

  /**
   * The two titles start as "current position". They are replaced by marker titles when the
   * spinner listeners fire; the two location strings stay null until then.
   */
  private String fromTitle = "current position";
  private String toTitle = "current position";
  private String fromLocation;
  private String toLocation;
  private String passbyText = "";
  private String travelMode;

  private ImageView drivingButton;
  private ImageView bicyclingButton;
  private ImageView walkingButton;
  private Button navigateButton;

  private Spinner fromSpinner;
  private Spinner toSpinner;
  /**
   * Spinner positions, which are also indexes into MyApplication.markers. -1 means no selection
   * yet. finishWithNavigationResult uses them to keep the start and end out of the passby
   * coordinates.
   */
  private int fromIndex;
  private int toIndex;

  private Drawable carGreyIcon, bikeGreyIcon, walkGreyIcon;
  private Drawable carBlackIcon, bikeBlackIcon, walkBlackIcon;


  /**
   * Returns the navigation parameters to the caller with result code 10 and finishes.
   */
  private void finishWithNavigationResult() {
    int size = MyApplication.markers.size(), i;
    StringBuilder builderPassby = new StringBuilder(size * 25);

    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    // The list must be non-empty. Marker 0 seeds the bounds. It enters the passby string like any
    // other marker unless it is the current position, which showPassbyPoints leaves out too.
    MarkerBean mb = MyApplication.markers.get(0);
    boundsBuilder.include(new LatLng(mb.getLatitude(), mb.getLongitude()));
    boolean currentFirst = mb.getTitle().equals(getString(R.string.current_position));

    // Each marker widens the bounds, and each one that is neither the start nor the end adds
    // "lat;lon" to the passby string, with ";" between entries. Example: markers [current
    // position, A, B, C] with from 0 and to 3 start the loop at 1, add A and B and skip C, giving
    // "latA;lonA;latB;lonB".
    boolean passbyStarted = false;
    for (i = currentFirst ? 1 : 0; i < size; i++) {
      mb = MyApplication.markers.get(i);
      boundsBuilder.include(new LatLng(mb.getLatitude(), mb.getLongitude()));
      if (i != fromIndex && i != toIndex) {
        if (passbyStarted)
          builderPassby.append(";");
        else
          passbyStarted = true;
        builderPassby.append(coordFormat.format(mb.getLatitude()));
        builderPassby.append(";");
        builderPassby.append(coordFormat.format(mb.getLongitude()));
      }
    }

    // Marker 0 is always in the bounds, even when the loop starts at 1; the result is shared
    // through MyApplication.
    MyApplication.mapBounds = boundsBuilder.build();

    // passbyText lists every title except a leading current position, so unlike the coordinate
    // string it also names the start and the end.
    String routeDescr = "From:" + fromTitle + ", To:" + toTitle + ", Passby:" + passbyText
            + ", Mode:" + travelMode;

    Intent intent = new Intent();
    // True only when the from spinner is on marker 0 and marker 0 is the current position.
    intent.putExtra("com.privilia.android.chinadriving.navigationFromCurrentLocation", (currentFirst && fromIndex == 0));
    // Five strings in fixed positions. The passby entry is empty when every marker counted is
    // either the start or the end, e.g. two markers with from 0 and to 1.
    intent.putExtra("com.privilia.android.chinadriving.navigationParams", new String[] {
            travelMode, fromLocation, toLocation, builderPassby.toString(), routeDescr
    });
    this.setResult(10, intent);
    this.finish();
  }

  /**
   * Setup the FROM and TO spinners with the titles of all markers.
   */
  private void setupSpinners() {
    // One title per marker, in list order, so a spinner position equals the marker index the
    // listeners read.
    ArrayList<String> titles = new ArrayList<>();
    for (MarkerBean mb: MyApplication.markers)
      titles.add(mb.getTitle());
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item, titles);
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    fromSpinner.setAdapter(spinnerArrayAdapter);
    toSpinner.setAdapter(spinnerArrayAdapter);

    // Reset before the listener is set, so navigate stays disabled until both spinners have
    // reported a selection.
    fromIndex = -1;
    fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChinaDriving", "spFrom selected: " + position);
        fromIndex = position;
        MarkerBean mb = MyApplication.markers.get(position);

        fromTitle = mb.getTitle();
        fromLocation = coordFormat.format(mb.getLatitude()) + ";"
                + coordFormat.format(mb.getLongitude());
        // Whichever listener fires second enables navigate.
        if (toIndex > -1)
          navigateButton.setEnabled(true);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    fromSpinner.setSelection(0);    // Default to the first marker.

    // With a single marker, both spinners default to index 0, so the start and the end are the
    // same marker.
    toIndex = -1;
    toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ChinaDriving", "spTo selected: " + position);
        toIndex = position;
        MarkerBean mb = MyApplication.markers.get(position);

        toTitle = mb.getTitle();
        toLocation = coordFormat.format(mb.getLatitude()) + ";"
                + coordFormat.format(mb.getLongitude());
        if (fromIndex > -1)
          navigateButton.setEnabled(true);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    toSpinner.setSelection(titles.size() - 1);  // Default to the last marker.
  }

  /**
   * Show the marker names as the passby points.
   * Exclude the current position marker, which is not a passby point, if it is the first one.
   */
  private void showPassbyPoints() {
    int size = MyApplication.markers.size();
    StringBuilder builder = new StringBuilder(size * 30);
    // Marker 0 is skipped only when its title equals the localized current-position string, the
    // same test finishWithNavigationResult uses.
    int start = MyApplication.markers.get(0).getTitle().equals(getString(R.string.current_position))
            ? 1 : 0;
    int i;
    // For [current position, A, B], this appends "A, " and "B, ", which are shown as "A, B".
    for (i = start; i < size; i++) {
      builder.append(MyApplication.markers.get(i).getTitle());
      builder.append(", ");
    }

    // Drops the trailing ", ". A list holding only the current position has no title to list.
    passbyText = builder.length() == 0 ? "" : builder.substring(0, builder.length() - 2);
    ((TextView) findViewById(R.id.tvPassby)).setText(passbyText);
  }


  //---------------------------------------------------------------------------

  public void trackEvent(String eventId) {
    // Sends the event id to the Umeng analytics agent, with this activity as context.
    MobclickAgent.onEvent(this, eventId);
  }


  //---------------------------------------------------------------------------

  @Override
  public void onClick(View v) {
    // The three mode icons each set travelMode, show their own icon black and turn the other two
    // grey.
    switch (v.getId()) {

      case R.id.btnNavigate:
        finishWithNavigationResult();
        break;

      case R.id.ivDriving:
        travelMode = "driving";
        drivingButton.setImageDrawable(carBlackIcon);
        bicyclingButton.setImageDrawable(bikeGreyIcon);
        walkingButton.setImageDrawable(walkGreyIcon);
        break;

      case R.id.ivBicycling:
        travelMode = "bicycling";
        drivingButton.setImageDrawable(carGreyIcon);
        bicyclingButton.setImageDrawable(bikeBlackIcon);
        walkingButton.setImageDrawable(walkGreyIcon);
        break;

      case R.id.ivWalking:
        travelMode = "walking";
        drivingButton.setImageDrawable(carGreyIcon);
        bicyclingButton.setImageDrawable(bikeGreyIcon);
        walkingButton.setImageDrawable(walkBlackIcon);
        break;

      default:
        break;
    }
  }

  //---------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_route_planning2);

    // setStatusBarColor exists only from API 21, so older devices keep the theme's bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Must be created before setupSpinners, because the spinner listeners format coordinates with
    // it. The decimal point is always ".", whatever the device's language, as the reader expects.
    coordFormat = new DecimalFormat("##0.000000", DecimalFormatSymbols.getInstance(Locale.US));

    drivingButton = (ImageView) findViewById(R.id.ivDriving);
    bicyclingButton = (ImageView) findViewById(R.id.ivBicycling);
    walkingButton = (ImageView) findViewById(R.id.ivWalking);

    drivingButton.setOnClickListener(this);
    bicyclingButton.setOnClickListener(this);
    walkingButton.setOnClickListener(this);

    navigateButton = (Button) findViewById(R.id.btnNavigate);
    // Stays disabled until both spinner listeners have fired.
    navigateButton.setEnabled(false);
    navigateButton.setOnClickListener(this);

    fromSpinner = (Spinner) findViewById(R.id.spFrom);
    toSpinner = (Spinner) findViewById(R.id.spTo);

    // Needs coordFormat, navigateButton and both spinners already assigned, because the listeners
    // it installs use them.
    setupSpinners();
    showPassbyPoints();

    Resources res = this.getResources();

    // Loaded after the spinners are set up, which is fine because onClick reads the icons only on
    // user taps after onCreate returns.
    carGreyIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_directions_car_grey600_24dp,
            null);
    bikeGreyIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_directions_bike_grey600_24dp,
            null);
    walkGreyIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_directions_walk_grey600_24dp,
            null);

    carBlackIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_directions_car_black_24dp,
            null);
    bikeBlackIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_directions_bike_black_24dp,
            null);
    walkBlackIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_directions_walk_black_24dp,
            null);

    // Default to driving mode
    drivingButton.setImageDrawable(carBlackIcon);
    travelMode = "driving";
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every return to the foreground, including the first one after onCreate.
    trackEvent("resume_navigate");
  }
}
