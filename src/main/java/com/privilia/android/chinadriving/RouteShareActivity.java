/*
 * Uploads the current recorded route to the server through RouteUploader, optionally with the
 * photos taken during it, and then shares the uploaded route as a web link, globally or to a
 * group. An upload runs as a chain. A reverse geocode of the first position fills country,
 * province and city, and uploadRoute builds a SharedRouteBean. Chosen photos are compressed and
 * put to Qiniu one at a time, each finished put posting message 91 so uploadNextPhoto takes the
 * next, and uploadRouteInfo finally sends points, markers and the photo list. Results arrive as
 * Handler messages routed by dispatchMessage, and a successful upload stores the server id in
 * routeSrid, which the share actions then use. When the screen opens with a positive routeSrid
 * extra, the upload part is hidden and only sharing is offered.
 */
package com.privilia.android.chinadriving;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.privilia.android.chinadriving.bean.GroupBean;
import com.privilia.android.chinadriving.bean.LatLngBean;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.bean.PhotoBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.group.GroupActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.umeng.analytics.MobclickAgent;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Handles clicks, both radio groups and geocode results itself; the CompoundButton callback is
 * left empty.
 */
public class RouteShareActivity extends AppCompatActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, GeocodeSearch.OnGeocodeSearchListener{
    /**
     * Taken from MyApplication.currentRoute in onCreate; uploadRoute does nothing while it is
     * null.
     */
    private MyRouteBean route = null;
    /**
     * Created by uploadRoute and completed with points, markers and photos by uploadRouteInfo
     * before it is sent.
     */
    private SharedRouteBean sharedRoute;
    /**
     * routeSrid is the server id of the route, from the intent extra or parsed from a successful
     * upload; 0 or less means not yet uploaded, which dispatchMessage uses to unlock the upload
     * button. routeLid is the local id under which that server id is stored.
     */
    private long routeSrid, routeLid;
    /**
     * Time window of the route; points, markers, photos and the first position are all queried
     * between these two times.
     */
    private long beginTime, endTime;
    private ArrayList<GroupBean> groups;
    private ArrayList<PhotoBean> photos;
    /**
     * uploadIndex is the position of the next photo in photos and photoTotal the size of that
     * list; photoCount is the number of photos found in the route window on opening, used when all
     * photos are chosen.
     */
    private int uploadIndex = 0, photoTotal = 0, photoCount;
    private ProgressBar progressBar;
    private TextView progressText, maxPhotosHint;
    private GeocodeSearch geocodeSearch;
    private UploadManager uploadManager;
    private UploadOptions uploadOptions;
    private String uploadToken, cacheDirPath, deviceAid, nickname;
    private Button uploadButton, groupButton, shareButton;
    private LinearLayout groupChooser;
    private Spinner groupSpinner;
    private RouteUploader routeUploader;
    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity in
     * memory.
     */
    private final Handler handler = new ActivityHandler(this);
    /**
     * 0 web link, 1 global, 2 group, set by the share radio buttons; -1 means nothing picked, and
     * performShare then only shows a snackbar.
     */
    private int shareChoice = -1;
    /**
     * Server id of the group picked in the spinner; stays -1 until a row is selected, and
     * shareToGroup refuses while it is negative.
     */
    private long selectedGroupId = -1;
    /**
     * Whether uploadRoute queries and uploads photos; set on opening, by the photo radio buttons
     * and after photo selection.
     */
    private boolean uploadPhotos;
    private Context context;
    private RouteDatabase routeDatabase;
    private ContentResolver contentResolver;
    private TextView photoSharedNumberView;
    private Resources resources;
    private ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaDriving", "RSA: onCreate()---");
        setContentView(R.layout.activity_route_share);
        // setStatusBarColor needs API 21, so older systems keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        resources = getResources();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        contentResolver = context.getContentResolver();
        routeDatabase = new RouteDatabase(this);
        // Opened once here and closed in onDestroy; the upload steps check isOpen before each use.
        routeDatabase.open();
        cacheDirPath = getExternalCacheDir().getPath();
        deviceAid = ChinaDrivingUtils.getAppChannel(this);
        // A nickname saved on an earlier visit hides the author field, and validateAuthorName then
        // accepts it without asking.
        nickname = ChinaDrivingUtils.getDefaultString(this, "pref_nickname_by_aid", "").trim();
        if(nickname.length()>0) {
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
        }
        // RouteUploader reports back through this handler, so its results are read in
        // dispatchMessage.
        routeUploader = new RouteUploader(context);
        routeUploader.setHandler(handler);
        photoSharedNumberView = findViewById(R.id.tvPhotoSharedNumber);
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.tvProgress);
        maxPhotosHint = findViewById(R.id.tvMaxPhotos);
        groupChooser = findViewById(R.id.llChooseGroup);
        groupSpinner = findViewById(R.id.spGroup);
        uploadButton = findViewById(R.id.btnUpload);
        groupButton = findViewById(R.id.btnGroup);
        shareButton = findViewById(R.id.btnShare);
        groupButton.setVisibility(View.GONE);
        shareButton.setEnabled(false);
        uploadButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        findViewById(R.id.btnSelectPhotos).setOnClickListener(this);
        RadioGroup radioGroup =findViewById(R.id.rgPhotos);
        radioGroup.setOnCheckedChangeListener(this);
        RadioGroup radioShare =findViewById(R.id.rgShare);
        radioShare.setOnCheckedChangeListener(this);
        // 40 is the same limit refreshPhotoLimit checks.
        maxPhotosHint.setText(getString(R.string.hint_max_photos, 40));
        // In upload mode this must not be null, since its times and local id are read directly
        // below.
        route = MyApplication.currentRoute;
        routeSrid = getIntent().getLongExtra("com.privilia.android.chinadriving.routeSrid", 0);
        // A positive server id means the route is already uploaded, so the name field, photo
        // choices, upload button and progress views are hidden.
        if(routeSrid > 0) {
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
            findViewById(R.id.llPhotoShare).setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            groupChooser.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            findViewById(R.id.rgShare).setVisibility(View.GONE);
            findViewById(R.id.llGroupAndShare).setVisibility(View.GONE);
            beginTime = route.getBeginTime();
            endTime = route.getEndTime();
            routeLid = route.getLid();
            // The first element becomes photoCount and the second the selected count, e.g. {12, 5}
            // gives photoCount 12, a shown count of 5 and photo upload turned on.
            int[] counts = ChinaDrivingUtils.countPhotoStats(contentResolver, routeDatabase, beginTime, endTime);
            photoCount = counts[0];
            MyApplication.selectedPhotoCount = counts[1];
            // With no photos in the window, the photo section is hidden and only the route itself
            // is uploaded.
            if(photoCount<1) {
                uploadPhotos = false;
                findViewById(R.id.llPhotoShare).setVisibility(View.GONE);
            } else {
                uploadPhotos = MyApplication.selectedPhotoCount > 0;
                photoSharedNumberView.setText(String.valueOf(MyApplication.selectedPhotoCount));
                refreshPhotoLimit();
            }
        }
        loadGroups();
    }

    @Override
    public void onClick(View view) {
        // The request codes 194 and 193 used here are the ones onActivityResult tests.
        int id = view.getId();
        if(id == R.id.btnUpload) {
            // An empty author name stops the upload before any view changes.
            if(validateAuthorName()) {
                // Locked while the attempt runs; a failed attempt unlocks it again.
                uploadButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // The bar stays indeterminate through the whole chain; resetProgressBar fills it
                // wherever the chain stops.
                progressBar.setIndeterminate(true);
                progressText.setVisibility(View.VISIBLE);
                trackEvent("Upload_route");
                // The chain starts with the geocoding step, which then calls uploadRoute.
                startRegeocode();
            }
        } else if(id == R.id.btnShare) {
            performShare();
        } else if(id == R.id.btnSelectPhotos) {
            Intent intent = new Intent(this, SelectPhotosActivity.class);
            startActivityForResult(intent, 194);
        } else if(id == R.id.btnGroup) {
            Intent intent = new Intent(this, GroupActivity.class);
            startActivityForResult(intent, 193);
        }
    }

    /**
     * Returns true at once when a nickname is known; otherwise takes the trimmed text field,
     * refuses it when empty, and saves it so later visits skip the field.
     */
    private boolean validateAuthorName() {
        if(nickname.length() < 1) {
            TextInputEditText nameEdit = findViewById(R.id.tetMyName);
            String name = nameEdit.getText().toString().trim();
            if(name.length() < 1) {
                Snackbar.make(findViewById(R.id.container), "Please input your name as the route's author.",
                        Snackbar.LENGTH_SHORT).show();
                return false;
            }
            nickname = name;
            ChinaDrivingUtils.saveDefaultStringPref(this, "pref_nickname_by_aid", name);
        }
        return true;
    }

    /**
     * shareChoice is set only by the share radio buttons in onCheckedChanged.
     */
    private void performShare() {
        if(shareChoice==0) {
            shareViaWeb();
        } else if(shareChoice==2) {
            shareToGroup();
        } else if(shareChoice==1) {
            shareGlobal();
        } else {
            Snackbar.make(findViewById(R.id.container), "No action for such choice.",
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    private void startRegeocode() {
        LatLngBean startLatLng = routeDatabase.getFirstPosition(beginTime, endTime);
        // A latitude below -500 lies outside any real latitude, so no geocode is tried and the
        // upload goes on without new place names.
        if(startLatLng.getLatitude()<-500.0) {
            uploadRoute();
        } else {
            setProgressText("地址解码中...");
            Log.d("ChinaDriving", "Regeocoding...");
            RegeocodeQuery regeoSearch = new RegeocodeQuery(
                    new LatLonPoint(startLatLng.getLatitude(), startLatLng.getLongitude()),
                    200, "autonavi");
            // The answer arrives asynchronously in onRegeocodeSearched, which continues the
            // upload.
            geocodeSearch.getFromLocationAsyn(regeoSearch);
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
        String message;
        if(resultCode == 1000) {
            RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
            if(regeocodeAddress !=null) {
                MyApplication.currentRoute.setCountry(regeocodeAddress.getCountry());
                MyApplication.currentRoute.setProvince(regeocodeAddress.getProvince());
                MyApplication.currentRoute.setCity(regeocodeAddress.getCity());
                message = "Regeocode:" + regeocodeAddress.getCountry() + ":"
                        + regeocodeAddress.getProvince() + ":" + regeocodeAddress.getCity();
            } else {
                message = "没有解析到地址。";
                setProgressText(message);
                message = "Regeocode: " + message;
            }
        } else {
            message = "地址解析失败:" + resultCode;
            setProgressText(message);
            message = "Regeocode: " + message;
        }
        Log.d("ChinaDriving", message);
        uploadRoute();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
        Log.d("ChinaDriving", "Geocode:" + resultCode);
        if(1000 != resultCode) {
            setProgressText("GeoCode result:" + resultCode);
        }
    }

    /**
     * Builds the bean from the route, the nickname and the place names, with the remaining numeric
     * fields passed as 0.
     */
    public void uploadRoute() {
        if(route == null) return;
        setProgressText(resources.getString(R.string.route_uploading));
        sharedRoute = new SharedRouteBean(0,
                0,
                deviceAid,
                nickname,
                route.getRouteName(),
                route.getRouteDesc(),
                route.getRouteType(), beginTime, endTime,
                route.getDuration(),
                route.getDistance(),
                route.getAverageSpeed(),
                route.getMaxSpeed(),
                0,
                0,
                0,
                0,
                0,
                MyApplication.currentRoute.getCountry(),
                MyApplication.currentRoute.getProvince(),
                MyApplication.currentRoute.getCity(),
                route.getSelected(),
                route.getColor(),
                route.getWidth()
        );
        // When the query finds photos, their locations are filled in from the route database,
        // their count goes into the bean and a Qiniu token is requested; the chain then waits for
        // message 83, which runs startPhotoUpload. Otherwise it goes straight to uploadRouteInfo.
        if (uploadPhotos) {
            photos = ChinaDrivingUtils.queryDcimPhotos(contentResolver, routeDatabase, beginTime, endTime);
            if (photos != null && photos.size() > 0) {
                routeDatabase.assignPhotoLocations(beginTime, endTime, photos);
                photoTotal = photos.size();
                Log.d("ChinaDriving", "photo numbers:" + photoTotal);
                sharedRoute.setPhotos(photoTotal);
                routeUploader.fetchQiniuToken();
                return;
            }
        }
        uploadRouteInfo();
    }

    /**
     * Run by dispatchMessage on message 83.
     */
    public void startPhotoUpload() {
        // The upload token was fetched earlier by fetchQiniuToken. uploadIndex is reset so each
        // attempt starts with the first photo.
        Configuration upConfig = new Configuration.Builder().zone(FixedZone.zone0).build();
        uploadManager = new UploadManager(upConfig);
        // Only the progress callback is set; the other options are left null or false.
        uploadOptions = new UploadOptions(null, null, false, this::onPhotoUploadProgress,
                null);
        uploadToken = routeUploader.getToken();
        uploadIndex = 0;
        uploadNextPhoto();
    }

    /**
     * Called with each progress report of a photo put.
     */
    private void onPhotoUploadProgress(String key, double percent) {
        updateProgress(percent);
    }

    // Progress of a single photo upload is not shown.
    private synchronized void updateProgress(double percent) {
    }

    /**
     * Each call takes the photo at uploadIndex and advances the index, and the put callback posts
     * message 91 to call this again. Once uploadIndex reaches photoTotal, e.g. 3 of 3, the route
     * itself is sent.
     */
    private void uploadNextPhoto() {
        if(uploadIndex >= photoTotal) {
            uploadRouteInfo();
            return;
        }
        // Shows a position counted from 1, e.g. uploadIndex 0 of 3 shows photo 1 of 3.
        setProgressText(String.format(resources.getString(R.string.uploading_photo), uploadIndex+1,
                photoTotal));
        PhotoBean photo = photos.get(uploadIndex++);
        final long takeTime = photo.getTakeTime();
        final double latitude = photo.getLatitude();
        final double longitude = photo.getLongitude();
        final String photoFile = photo.getPath();
        Log.d("ChinaDriving", "Photo file:" + photoFile);
        // A closed database ends the chain here, with no further message posted.
        if(routeDatabase==null || !routeDatabase.isOpen()) {
            Log.e("ChinaDriving", "RSA: DB closed when upload next photo---");
            return;
        }
        // A photo recorded as uploaded on an earlier attempt is skipped by calling this method
        // again at once, without a put or a message.
        if(routeDatabase.isPhotoUploaded(photoFile)) {
            uploadNextPhoto();
            return;
        }
        File file;
        // Writes a compressed copy to the cache dir at quality 80, fitted within 1920 by 1280.
        try {
            Compressor compressor = new Compressor(this);
            compressor.setQuality(80);
            compressor.setMaxWidth(1920);
            compressor.setMaxHeight(1280);
            compressor.setDestinationDirectoryPath(cacheDirPath);
            file = compressor.compressToFile(new File(photoFile));
        } catch (IOException e) {
            Log.e("ChinaDriving", "IOException when compressing photo to upload", e);
            trackEvent("Exception_compressor");
            // If compression fails, the original file is uploaded instead.
            file = new File(photoFile);
        }
        // Joins the device id and the take time with a slash, e.g. "abc" and 42 give "abc/42"; two
        // photos with the same take time get the same key.
        String fileKey = deviceAid + "/" + takeTime;
        uploadManager.put(file, fileKey, uploadToken, (key, info, response) -> {
                    // A successful put is recorded in the database, which lets a later attempt
                    // skip this photo.
                    if (info.isOK()) {
                        // 上传成功
                        if(routeDatabase!=null && routeDatabase.isOpen()) {
                            routeDatabase.insertUploadedPhoto(photoFile, latitude, longitude, takeTime);
                        }
                        Log.d("ChinaDriving", "Photo upload succeed---");
                    } else {
                        // Shows the failure through message 89, but message 91 is still sent
                        // below, so the chain moves on to the next photo and later progress text
                        // replaces the failure text.
                        handler.sendEmptyMessage(89);
                        Log.d("ChinaDriving", "Photo upload response:" + info.toString());
                        if (response != null) {
                            Log.d("ChinaDriving", "-Photo upload:"+response.toString());
                        }
                    }
                    // Sent for both outcomes, so every finished put starts the next step.
                    handler.sendEmptyMessage(91);
                }, uploadOptions);
    }

    /**
     * Last step of the upload, reached from uploadRoute directly or after the last photo.
     */
    private void uploadRouteInfo() {
        String points;
        if(routeDatabase==null || !routeDatabase.isOpen()){
            Log.e("ChinaDriving", "RSA: DB closed when upload route info---");
            return;
        }
        setProgressText(resources.getString(R.string.route_uploading));
        // Points are read with the route's speed threshold; an empty result stops the upload,
        // shows that the route has no points and fills the bar.
        points = routeDatabase.getCompressedPoints(beginTime, endTime, route.getSpeedThreshold());
        if("".equals(points)) {
            setProgressText(resources.getString(R.string.noPointsInRoute));
            resetProgressBar();
            return;
        }
        sharedRoute.setPoints(points);
        sharedRoute.setMarkerList(routeDatabase.getMarkers(beginTime, endTime));
        sharedRoute.setPhotoList(photos);
        routeUploader.uploadRouteToShare(sharedRoute);
    }

    /**
     * Fills the spinner with local group names; spinner positions index the same groups list, so
     * the listener can map a row to its server group id. Called again after returning from the
     * group screen.
     */
    private void loadGroups(){
        groups = routeDatabase.getGroups(deviceAid, false);
        ArrayList<String> list = new ArrayList<>();
        for(GroupBean gb : groups) {
            list.add(gb.getGroupName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GroupBean groupBean = groups.get(position);
                selectedGroupId = groupBean.getSgid();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With groups present, row 0 is selected; with none, selectedGroupId keeps its earlier
        // value.
        if(list.size()>0) {
            groupSpinner.setSelection(0);
        }
    }

    private void trackEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }

    /**
     * A response with error code 0 carries the new server id as its message text. A text that is
     * not a number shows the upload error and returns before the bar is reset.
     */
    private void handleUploadResult(Message message) {
        ResponseBean responseBean = (ResponseBean)message.obj;
        // Unlocked for another try; a successful upload locks it again below.
        uploadButton.setEnabled(true);
        if(responseBean.getErrorCode() == 0) {
            try {
                routeSrid = Long.parseLong(responseBean.getMessage());
            } catch (Exception e) {
                Log.e("ChinaDriving", "responseBean.getMessage() should be a LONG", e);
                setProgressText(getString(R.string.error_to_upload));
                return;
            }
            // After a successful upload the upload button is locked, the photo choices, which
            // would unlock it, are hidden and the share choices appear. The share button stays
            // disabled until a share option is picked.
            if(routeSrid != -1) {
                if(MyApplication.currentRoute!=null){
                    MyApplication.currentRoute.setSrid(routeSrid);
                }
                if(routeDatabase!=null && routeDatabase.isOpen()) {
                    routeDatabase.updateRouteSrid(routeLid, routeSrid);
                }
                setProgressText( getString(R.string.succeed_to_upload));
                uploadButton.setEnabled(false);
                findViewById(R.id.llPhotoShare).setVisibility(View.GONE);
                findViewById(R.id.rgShare).setVisibility(View.VISIBLE);
                groupChooser.setVisibility(View.GONE);
                findViewById(R.id.llGroupAndShare).setVisibility(View.VISIBLE);
                shareButton.setEnabled(false);
            } else {
                setProgressText( getString(R.string.error_to_upload));
            }
        } else {
            Log.e("ChinaDriving", "Upload route Error:" + responseBean.getMessage());
            setProgressText(getString(R.string.error_to_upload));
        }
        resetProgressBar();
    }

    /**
     * Shows OK or the server's message and turns the share button back on after shareGlobal or
     * shareToGroup turned it off. A records number of 1 is logged as a new share, any other as a
     * share the group already had.
     */
    private void showShareResult(Message message) {
        ResponseBean responseBean = (ResponseBean)message.obj;
        Snackbar snackbar;
        if(responseBean.getErrorCode() == 0) {
            Log.d("ChinaDriving", responseBean.getRecordsNumber()==1 ?
                    "Succeed to Share a route.":
                    "The route has been shared to this group.");
            snackbar = Snackbar.make(findViewById(R.id.container),
                    R.string.ok,
                    Snackbar.LENGTH_SHORT);
        } else {
            Log.e("ChinaDriving", "Share route Error:" + responseBean.getMessage());
            snackbar = Snackbar.make(findViewById(R.id.container),
                    responseBean.getMessage(), Snackbar.LENGTH_SHORT);
        }
        snackbar.show();
        findViewById(R.id.btnShare).setEnabled(true);
    }

    /**
     * Appends "&at=1" and the device language to the share URL, e.g. language "en" ends it with
     * "&at=1&l=en"; the route name line is included only when the name is not empty.
     */
    private void shareViaWeb() {
        trackEvent("Share_webPage");
        String shareLink = ChinaDrivingUtils.buildShareUrl(routeSrid) + "&at=1" +
                "&l=" + Locale.getDefault().getLanguage();
        String shareText = (route!=null && route.getRouteName()!=null && route.getRouteName().length() >= 1) ?
                getString(R.string.app_name) + "\n" + route.getRouteName() + "\n" + shareLink :
                getString(R.string.app_name) + "\n" + shareLink;
        String title = this.context.getString(R.string.share_my_route);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        this.context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * A global share calls shareRouteToGroup with group id 0 and saves the preference that global
     * tracks are allowed.
     */
    private void shareGlobal() {
        if (ChinaDrivingUtils.hasActiveNetwork(connectivityManager)){
            trackEvent("Share_global");
            // Stays off until showShareResult turns it on again.
            findViewById(R.id.btnShare).setEnabled(false);
            ChinaDrivingUtils.saveDefaultBooleanPref(context, "pref_global_tracks_allowed", true);
            routeUploader.shareRouteToGroup(routeSrid, 0);
        } else {
            Snackbar.make(findViewById(R.id.container),
                            R.string.connect_to_interent,
                            Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a picked group and an active network; the share button stays off while the request
     * runs.
     */
    private void shareToGroup() {
        if (selectedGroupId <0) {
            Snackbar.make(findViewById(R.id.container),
                            R.string.select_group_hint,
                            Snackbar.LENGTH_SHORT).show();
        } else if (ChinaDrivingUtils.hasActiveNetwork(connectivityManager)){
            trackEvent("Share_group");
            findViewById(R.id.btnShare).setEnabled(false);
            routeUploader.shareRouteToGroup(routeSrid, selectedGroupId);
        } else {
            Snackbar.make(findViewById(R.id.container),
                            R.string.connect_to_interent,
                            Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Web and global shares hide the group controls; a group share shows the spinner and the
        // button that opens the group screen.
        if(checkedId == R.id.rbWebShare) {
            shareButton.setEnabled(true);
            shareChoice = 0;
            groupChooser.setVisibility(View.GONE);
            groupButton.setVisibility(View.GONE);
        } else if(checkedId == R.id.rbGlobalShare) {
            shareButton.setEnabled(true);
            shareChoice = 1;
            groupChooser.setVisibility(View.GONE);
            groupButton.setVisibility(View.GONE);
        } else if(checkedId == R.id.rbGroupShare) {
            shareButton.setEnabled(true);
            shareChoice = 2;
            groupChooser.setVisibility(View.VISIBLE);
            groupButton.setVisibility(View.VISIBLE);
        } else if (checkedId == R.id.rbAllPhotos) {
            RadioButton radioButton = findViewById(checkedId);
            if(radioButton.isChecked()) {
                uploadPhotos = true;
                MyApplication.selectedPhotoCount = photoCount;
                photoSharedNumberView.setText(String.valueOf(MyApplication.selectedPhotoCount));
                refreshPhotoLimit();
                routeDatabase.recordLocalPhotos(contentResolver, beginTime, endTime, true);
            } else {
                Log.e("ChinaDriving", "R.id.rbAllPhotos not selected---");
            }
        } else if (checkedId == R.id.rbNonePhotos) {
            RadioButton radioButton = findViewById(checkedId);
            if(radioButton.isChecked()) {
                uploadPhotos = false;
                photoSharedNumberView.setText("0");
                maxPhotosHint.setVisibility(View.GONE);
                uploadButton.setEnabled(true);
                routeDatabase.recordLocalPhotos(contentResolver, beginTime, endTime, false);
            } else {
                Log.e("ChinaDriving", "R.id.rbNonePhotos not selected---");
            }
        }
    }

    /**
     * E.g. 40 selected photos hide the hint and enable upload, while 41 show the hint and disable
     * it.
     */
    private void refreshPhotoLimit(){
        if (MyApplication.selectedPhotoCount <= 40) {
            maxPhotosHint.setVisibility(View.GONE);
            uploadButton.setEnabled(true);
        } else {
            maxPhotosHint.setVisibility(View.VISIBLE);
            uploadButton.setEnabled(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen.
        if(item.getItemId() == android.R.id.home) {
            Log.d("ChinaDriving", "RouteShare:home pressed---");
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ChinaDriving", "RSA:onActivityResult---");
        // 193 returns from the group screen, so the group list is reloaded. 194 returns from photo
        // selection: the count is reread, photos are uploaded when any is chosen, and both radio
        // buttons are cleared because the selection no longer matches "all" or "none".
        if(requestCode == 193) {
            loadGroups();
        } else if(requestCode == 194) {
            photoSharedNumberView.setText(String.valueOf(MyApplication.selectedPhotoCount));
            uploadPhotos = MyApplication.selectedPhotoCount > 0;
            refreshPhotoLimit();
            ((RadioButton)findViewById(R.id.rbAllPhotos)).setChecked(false);
            ((RadioButton)findViewById(R.id.rbNonePhotos)).setChecked(false);
        }
    }

    /**
     * Turns the bar into a full, determinate bar, used wherever the upload chain stops.
     */
    private void resetProgressBar(){
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }

    private void setProgressText(String message){
        progressText.setText(message);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaDriving","RSA:onStop---");
        handler.removeMessages(82);
        handler.removeMessages(85);
        handler.removeMessages(90);
        handler.removeMessages(91);
    }

    @Override
    protected void onDestroy() {
        // After closing, uploadNextPhoto and uploadRouteInfo see a closed database and stop.
        if(routeDatabase!=null) routeDatabase.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the handler's thread for each message; codes not listed are only logged.
     */
    private void dispatchMessage(Message message) {
        int messageId = message.what;
        switch(messageId){
            case 82:
                handleUploadResult(message);
                break;
            case 199:
                Snackbar.make(findViewById(R.id.container),
                        "Uploading failed. Please connect to Internet", Snackbar.LENGTH_SHORT).show();
                // A route not yet on the server may be tried again.
                uploadButton.setEnabled(routeSrid <= 0);
                break;
            case 85:
                showShareResult(message);
                break;
            // Starts the photo puts with the token RouteUploader now holds.
            case 83:
                startPhotoUpload();
                break;
            case 91:
                uploadNextPhoto();
                break;
            case 198:
                setProgressText(getString(R.string.error_parsing_response));
                uploadButton.setEnabled(routeSrid <= 0);
                break;
            // Fills the bar after a failed put, while the 91 that follows keeps the chain going.
            case 89:
                setProgressText(getString(R.string.qiniu_upload_file_failed));
                resetProgressBar();
                break;
            default:
                Log.v("ChinaDriving", "Unhandled message: " + message.what);
                break;
        }
    }

    /**
     * Static, so it keeps no hidden reference to the activity; built as a field, it uses the
     * looper of the thread that creates the activity.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<RouteShareActivity> activityRef;
        public ActivityHandler(RouteShareActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped with an error
            // log.
            RouteShareActivity activity = activityRef.get();
            if(activity!=null)
                activity.dispatchMessage(msg);
            else
                Log.e("ChinaDriving","RSA: WeakReference is GCed====");
        }
    }
}
