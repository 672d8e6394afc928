/*
 * Runs continuous location in a background service through the AMap location client, screens each
 * fix, and keeps route distance and top speed in preferences while a route is being recorded and
 * is not paused. Each counted fix is also stored in the route database, can be uploaded as a live
 * position, and can trigger a spoken progress report through text-to-speech. onCreate prepares
 * unit strings, the restored totals, the database, a wake lock, the client and the notification
 * channel. onStartCommand then puts the service in the foreground, sets the interval and starts
 * locating, or stops everything when the interval is -1. Route state shared with the rest of the
 * app, such as ROUTE_BEGIN_TIME and PAUSE_FROM_TIME, lives in preferences and is read again on
 * each fix.
 */
package com.privilia.android.chinadriving;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.privilia.android.chinadriving.bean.LocationBean;
import com.privilia.android.chinadriving.main.MainActivity5;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Started service that owns the location client, route database, wake lock and text-to-speech
 * engine for its lifetime; onDestroy stops locating, removes the notification, releases the lock
 * and closes the database.
 */
public class APL extends Service {

    private Context appContext;
    private Intent positionIntent;
    private LocalBroadcastManager localBroadcast;//本地广播，位置显示程序会接收
    private PowerManager.WakeLock wakeLock;//电源锁
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    private RouteDatabase routeDb;
    private long locationTime = 0;//定位时间，毫秒
    private float speedKmh = 0;//KM/H
    private float accuracy = 0;//精度（米）
    private float routeDistance = 0;//米
    private float maxSpeed = 0;//KM/H
    private float segmentDistance;//两个定位点间的距离，米
    private double latitude;
    private double longitude;
    /**
     * A last latitude of 90 marks that there is no previous point: a segment is measured only when
     * lastLatitude is below 89.99999, and a pause resets it to 90 so the first fix after resuming
     * adds no distance.
     */
    private double lastLatitude = 90;
    private double lastLongitude = 180;
    /**
     * Taken from the start intent: 30 when the extra is missing, 60 when the system restarts with
     * a null intent, and -1 asks the service to stop.
     */
    private int locationIntervalSec;//seconds
    private int sampleCount;

    // upload live broadcast postion related
    private String deviceKey;
    /**
     * Milliseconds between live uploads; the preference is in seconds with default 60, so the
     * default gives 60000.
     */
    private int liveUploadIntervalMs;
    /**
     * Uploads done for the current live broadcast, mirrored in "pref_live_broadcast_number" so the
     * count survives between fixes.
     */
    private int liveBroadcastCount;
    private RouteUploader liveUploader;
    private long routeBeginTime = 0;
    private long totalsBeginTime;//begin time of the route that routeDistance and maxSpeed belong to
    private long pauseFromTime = 0;
    private long liveBroadcastBeginTime;
    private boolean voiceEnabled;
    /**
     * Time spacing of spoken reports in milliseconds, or -1 when distance spacing is chosen or the
     * frequency setting fails to parse.
     */
    private int voiceIntervalMs;
    /**
     * Distance spacing of spoken reports, compared directly with routeDistance in metres; -1 when
     * time spacing is chosen.
     */
    private int voiceDistanceInterval;
    /**
     * One-based index parsed from "pref_voice_frequency": values up to voiceMinuteLevelCount pick
     * a minute level, higher values pick a distance level.
     */
    private int voiceMinuteSetting;
    private int voiceMinuteLevels[] = null;
    private int voiceMeterLevels[] = null;
    private int voiceMinuteLevelCount;
    private TextToSpeech tts;
    /**
     * Minimum segment length in metres before a fix counts toward the route; 0 turns the check
     * off.
     */
    private int minDistanceInterval;

    private String distanceUnit;//distance unit 1-km, 2-mile, 3-nm.
    private String speedUnitSetting;//speed unit 1-velocity, 2-pace(min/km).
    /**
     * Multiplier from kilometres to the chosen unit: 1 for km, 0.621371 for miles, 0.5399568 for
     * nautical miles.
     */
    private float unitFactor;
    /**
     * One decimal place, e.g. 12.345 is shown as 12.3 and 0.05 keeps a leading 0.
     */
    private DecimalFormat distanceFormat;
    /**
     * The unit words are padded with spaces on both sides so formatDuration can join a number and
     * its unit without adding spaces.
     */
    private String hoursUnit;
    private String minutesUnit;
    private String secondsUnit;
    private String kmUnit;
    private String mileUnit;
    private String nmUnit;
    private String speedUnit;

    // 创建定位选项
    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);// 设置定位模式为高精度
        option.setGpsFirst(true);// 设置优先返回GPS定位结果
        option.setHttpTimeOut(30000);// 设置网络请求超时时间 毫秒
        // This 2 s interval holds only until onStartCommand sets the interval from the start
        // intent.
        option.setInterval(2000);// 间隔时间(毫秒)
        option.setNeedAddress(true);// 设置是否返回地址信息
        option.setOnceLocation(false);// 连续定位
        option.setOnceLocationLatest(false);// 不等待 WIFI 刷新
        // Set through a static method, so it is not tied to this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false);// 设置是否使用传感器
        option.setWifiScan(true);// 设置是否开启 WIFI 扫描
        option.setLocationCacheEnable(true);// 设置是否使用缓存定位
        return option;
    }

    /**
     * 读取设置的最小距离间隔
     */
    private void loadDistanceInterval() {
        // The preference string defaults to "1" metre; a value that does not parse sets 0, which
        // turns the minimum-distance check off.
        String intervalValue = ChinaDrivingUtils.getDefaultString(appContext, "pref_location_distance_interval",
                "1");
        try {
            minDistanceInterval = Integer.parseInt(intervalValue);
        } catch (Exception ex) {
            minDistanceInterval = 0;
        }
    }

    /**
     * The client calls this listener for each fix. It runs the checks, the live upload, the route
     * totals, the database save and the voice report in that order, then broadcasts the fix
     * locally. The early returns for a null fix, an error code, a bad time or speed, a point near
     * (0, 0) and a too-short segment skip the broadcast. A paused route still broadcasts.
     */
    private AMapLocationListener createLocationListener() {
        return new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                String errorInfo;
                if (null == location) {
                    Log.d("ChinaDriving", "Location error:No location---");
                    return;
                }
                // A nonzero error code means the fix failed; nothing is stored and nothing is
                // broadcast.
                if (location.getErrorCode() != 0) {
                    errorInfo = "Location error:" + location.getErrorCode()
                            + "," + location.getErrorInfo();
                    Log.d("ChinaDriving", errorInfo);
                    return;
                }

                locationTime = location.getTime(); //毫秒
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // The client gives speed in m/s; times 3.6 gives km/h, e.g. 10 m/s becomes 36
                // km/h.
                speedKmh = location.getSpeed() * 3.6f; // 速度单位 km/h
                accuracy = location.getAccuracy(); // 精度 m
                String timeStamp = ChinaDrivingUtils
                        .formatTimestamp(locationTime, 19);
                // latitude, longitude and speed are already overwritten for a rejected fix, but
                // lastLatitude and lastLongitude are not, so the next segment is still measured
                // from the last counted point.
                if (!isValidLocation(locationTime, speedKmh, accuracy)) {
                    Log.e("ChinaDriving", "APL:error location time:" + timeStamp);
                    return;
                }

                // a position at about (0, 0) is rejected
                if (Math.abs(latitude) < 0.01
                        && Math.abs(longitude) < 0.01) {
                    Log.e("ChinaDriving", "APL:error location time:" + timeStamp);
                    return;
                }

                // Runs for every fix that passes the checks above, whether or not a route is being
                // recorded or paused.
                ChinaDrivingUtils.saveLocation(appContext, location);
                // upload live postion here
                liveBroadcastBeginTime = ChinaDrivingUtils
                        .getLongPref(appContext, "pref_live_broadcast_begin_time", 0L);
                // A begin time above 10000 ms marks an active live broadcast; the default 0 means
                // none.
                if (liveBroadcastBeginTime > 10000L) {
                    // The value -1 is set in onCreate and means "not read yet". The interval is
                    // read from preferences once, then kept in memory. The count is read on every
                    // fix, so a broadcast stopped and begun again counts from its reset count.
                    if (liveUploadIntervalMs == -1) {
                        liveUploadIntervalMs = ChinaDrivingUtils
                                .getIntPref(appContext, "pref_live_broadcast_interval",
                                        60) * 1000;
                    }
                    liveBroadcastCount = ChinaDrivingUtils
                            .getIntPref(appContext, "pref_live_broadcast_number",
                                    0);
                    // Uploads once per elapsed interval. The count is 0 at the start, so the first
                    // fix uploads at once. With a 60000 ms interval, 150 s after the begin time
                    // the quotient is 2, so a fix uploads only if the count is 2 or less, and the
                    // count then becomes 3.
                    if ((System.currentTimeMillis() - liveBroadcastBeginTime) / liveUploadIntervalMs >= liveBroadcastCount) {
                        liveBroadcastCount += 1;
                        // The new count is saved before the upload, so the next fix sees it even
                        // if the upload is still running or fails.
                        ChinaDrivingUtils.saveIntPref(appContext, "pref_live_broadcast_number",
                                liveBroadcastCount);
                        Log.d("ChinaDriving", "Live broadcast: upload location---");
                        liveUploader.uploadLivePosition(deviceKey, liveBroadcastBeginTime,
                                new LocationBean(location.getLatitude(), location.getLongitude(),
                                        location.getAltitude(), location.getSpeed(),
                                        location.getBearing(), location.getAccuracy(), location.getTime()));
                    }
                }

                // Both times are read from preferences on every fix, so a start, pause or stop
                // made elsewhere takes effect on the next fix.
                routeBeginTime = ChinaDrivingUtils.getLongPref(appContext,
                        "ROUTE_BEGIN_TIME", 0L);
                pauseFromTime = ChinaDrivingUtils.getLongPref(appContext,
                        "PAUSE_FROM_TIME", 0L);
                if (routeBeginTime != totalsBeginTime) {
                    // a route begun since the last fix, by either hub, counts from zero
                    totalsBeginTime = routeBeginTime;
                    routeDistance = 0;
                    maxSpeed = 0;
                }
                if (routeBeginTime == 0) {
                    // no route recording: reset route statistics
                    routeDistance = 0;
                    maxSpeed = 0;
                    sampleCount = 0;
                } else if (pauseFromTime > 0) {
                    //如果已经暂停，不计速度和距离
                    lastLatitude = 90;
                    // Paused fixes are still broadcast so the display follows the position, but
                    // nothing is added to the totals, the database or the voice state.
                    positionIntent.putExtra("com.example.android.chinadriving.intentExtraName_position", location);
                    localBroadcast.sendBroadcast(positionIntent);
                    return;
                } else if (lastLatitude < 89.99999) {
                    // a last latitude of 90 marks that there is no previous point
                    segmentDistance = ChinaDrivingUtils.calculateDistance(lastLatitude,
                            lastLongitude, latitude, longitude);
                    //定位点最小距离间隔
                    loadDistanceInterval();
                    // A too-short segment returns before lastLatitude is updated, so the next fix
                    // is again measured from the older point and small moves add up. For example,
                    // with a 5 m minimum, a first 3 m step is dropped, and a second 3 m step in
                    // the same direction measures about 6 m and counts.
                    if (minDistanceInterval != 0 && minDistanceInterval > segmentDistance) {
                        return;
                    }
                    routeDistance += segmentDistance;
                    // The totals are persisted so that onCreate can restore them after the service
                    // is restarted.
                    ChinaDrivingUtils.saveFloatPref(appContext,
                            "ROUTE_DISTANCE", routeDistance);
                    if (speedKmh > maxSpeed) {
                        maxSpeed = speedKmh;
                        ChinaDrivingUtils.saveFloatPref(appContext,
                                "MAX_SPEED", maxSpeed);
                    }
                    // Only counted segments are saved; a closed or missing database is logged as
                    // an analytics event instead of throwing.
                    if (routeDb != null && routeDb.isOpen()) {
                        routeDb.savePosition(location);
                    } else {
                        logEvent("Error_NoDB_APL");
                        Log.e("ChinaDriving", "------DB not open while saving----");
                    }

                    // Voice settings are re-read for each counted segment, so a frequency change
                    // applies without restarting the service.
                    loadVoiceSettings();
                    if (voiceEnabled) {
                        // The duration runs from the route's begin time to this fix;
                        // buildVoiceText replaces the instantaneous speed with the route average.
                        String ttsText = buildVoiceText(speedKmh, routeDistance,
                                locationTime - routeBeginTime);
                        if (voiceIntervalMs > 0) {
                            long lastTime = ChinaDrivingUtils.getLongPref(appContext,
                                    "pref_last_voice_time", 0L);
                            // With no saved time (0), the difference is the whole epoch time, so
                            // the first counted segment speaks at once.
                            if (locationTime - lastTime >= voiceIntervalMs) {
                                Log.d("ChinaDriving", "Now speak(time):" + ttsText);
                                initTts(ttsText);
                                // The time and the distance are both saved whichever trigger
                                // fired, so each kind of spacing is counted from the last report.
                                saveVoiceState(locationTime, routeDistance);
                            }
                        } else if (voiceDistanceInterval > 0) {
                            float lastDistance = ChinaDrivingUtils.getFloatPref(appContext,
                                    "pref_last_voice_distance", 0f);
                            // For example, with a 1000 m interval, a last report at 2000 m and a
                            // route distance of 3050 m, the difference of 1050 m triggers speech.
                            if ((routeDistance - lastDistance) >= voiceDistanceInterval) {
                                Log.d("ChinaDriving", "Now speak(distance):" + ttsText);
                                initTts(ttsText);
                                saveVoiceState(locationTime, routeDistance);
                            }
                        }
                    }
                }
                // Also updated while no route is recorded, so the first segment after a route
                // begins is measured from the last fix before it.
                lastLatitude = latitude;
                lastLongitude = longitude;

                positionIntent.putExtra("com.example.android.chinadriving.intentExtraName_position", location);
                localBroadcast.sendBroadcast(positionIntent);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("ChinaDriving", "APL:OnCreate()---");
        // Both application-wide flags are cleared here, so other code sees a fresh service until
        // onDestroy or a database failure sets them.
        MyApplication.locationServiceDestroyed = false;
        MyApplication.locationDbOpenFailed = false;
        appContext = getApplicationContext();
        positionIntent = new Intent("com.example.android.chinadriving.positionDisplay");
        localBroadcast = LocalBroadcastManager.getInstance(this);

        liveUploader = new RouteUploader(appContext);
        deviceKey = ChinaDrivingUtils.getAppChannel(appContext);
        liveUploadIntervalMs = -1;
        liveBroadcastCount = -1;
        hoursUnit = " " + getString(R.string.hours) + " ";
        minutesUnit = " " + getString(R.string.minutes) + " ";
        secondsUnit = " " + getString(R.string.seconds) + " ";
        String meterUnit = " " + getString(R.string.meter) + " ";
        kmUnit = " " + getString(R.string.km) + " ";
        mileUnit = " " + getString(R.string.mile) + " ";
        nmUnit = " " + getString(R.string.nm) + " ";
        // The totals and their route begin time are restored together, so the first fix after a
        // restart keeps them when the route has not changed.
        routeDistance = ChinaDrivingUtils.getFloatPref(appContext,
                "ROUTE_DISTANCE", 0f);
        maxSpeed = ChinaDrivingUtils.getFloatPref(appContext,
                "MAX_SPEED", 0f);
        totalsBeginTime = ChinaDrivingUtils.getLongPref(appContext,
                "ROUTE_BEGIN_TIME", 0L);
        latitude = 90.0;
        longitude = 180.0;
        // Loaded once; its length is the split point between minute indexes and distance indexes
        // in loadVoiceSettings.
        voiceMinuteLevels = getResources().getIntArray(R.array.voice_frequency_minute);
        voiceMinuteLevelCount = voiceMinuteLevels.length;

        distanceUnit = ChinaDrivingUtils.getDefaultString(this, "pref_distance_unit",
                "1");
        // The distance levels must be loaded before loadVoiceSettings indexes voiceMeterLevels.
        loadVoiceFrequencies(distanceUnit);
        loadUnitSettings();
        // open db
        routeDb = new RouteDatabase(appContext);
        // stopSelf only asks the system to stop the service; the steps below still run, and the
        // listener checks isOpen() before each save.
        try {
            routeDb.open();
        } catch (SQLException sqle) {
            logEvent("Exception_OpenDB_APL");
            MyApplication.locationDbOpenFailed = true;
            stopSelf();
        }

        // Held for the service's lifetime so that locating continues with the screen off; released
        // in onDestroy.
        wakeLock = acquireWakeLock(this, wakeLock);
        initLocationClient();
        // On Android 8 and later the channel must exist before onStartCommand posts the foreground
        // notification that uses it.
        createNotificationChannel();
    }

    /**
     * Picks one of four texts from the preferences: recording with live broadcast, recording only,
     * live broadcast only, or locating only. A paused route counts as not recording.
     */
    private Notification buildNotification() {
        routeBeginTime = ChinaDrivingUtils.getLongPref(appContext,
                "ROUTE_BEGIN_TIME", 0L);
        pauseFromTime = ChinaDrivingUtils.getLongPref(appContext,
                "PAUSE_FROM_TIME", 0L);
        liveBroadcastBeginTime = ChinaDrivingUtils
                .getLongPref(appContext, "pref_live_broadcast_begin_time", 0L);
        int textResId;
        if (routeBeginTime > 0 && pauseFromTime == 0) {
            // route begun and not paused: normally recording
            textResId = liveBroadcastBeginTime > 10000 ? R.string.notification_content_recording_live :
                    R.string.notification_content_recording;
        } else {
            if (liveBroadcastBeginTime > 10000) {
                // not recording: only live broadcasting
                textResId = R.string.notification_content_live;
            } else {
                // not recording: only locating
                textResId = R.string.notification_content_locating;
            }
        }
        Intent resultIntent = new Intent(this, MainActivity5.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens the main screen; FLAG_CLEAR_TOP brings back an existing
        // instance rather than stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // For Android 8+
        Notification.Builder builder;
        // The channel id must match the one registered in createNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this,
                    "com.example.android.chinadriving.channelid");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentText(getString(textResId))
                .setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(textResId))
                .setAutoCancel(true)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis());
        return builder.build();
    }

    @Override
    public void onDestroy() {
        Log.d("ChinaDriving", "APL:onDestroy()---");
        // locationServiceDestroyed is set here and cleared in onCreate, marking whether the service has ended.
        MyApplication.locationServiceDestroyed = true;

        // Locating stops first so that no fix arrives after the database is closed below.
        stopLocating();

        //remove Notification
        stopForeground(true);
        releaseWakeLock();
        // The null check guards a service that is destroyed before onCreate assigned the database.
        if (null != routeDb) {
            routeDb.close();
        }
    }

    /**
     * @param intent the intent that starts the APL; it can be null when the system
     *               restarts the service after killing it.
     * @return START_STICKY, or START_NOT_STICKY when asked to close.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ChinaDriving", "APL:OnStart()---");
        // Called on every start command, so the notification text is rebuilt from the current
        // route and broadcast state each time.
        startForeground(110, buildNotification());
        loadVoiceSettings();
        if (null != intent) {
            locationIntervalSec = intent
                    .getIntExtra("com.example.android.chinadriving.intentExtraName_locationInterval", 30);
        } else {
            // system restart service without intent
            locationIntervalSec = 60;
        }
        // An interval of -1 is a close request: the service stops locating, drops the
        // notification, stops itself and asks not to be restarted.
        if (locationIntervalSec == -1) {
            Log.d("ChinaDriving", "APL:receive CLOSE info, stop now!---");
            stopLocating();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Seconds to milliseconds, e.g. 30 becomes 30000.
        locationOption.setInterval(locationIntervalSec * 1000);
        Log.d("ChinaDriving", "APL:INTERVAL = " + locationIntervalSec * 1000);
        startLocating();
        // START_STICKY lets the system restart the service with a null intent, which then uses the
        // 60 s interval.
        return START_STICKY;
    }

    /**
     * The listener and the option are both attached before onStartCommand first calls
     * startLocation.
     */
    private void initLocationClient() {
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationListener(createLocationListener());
        locationOption = createLocationOption();
        locationClient.setLocationOption(locationOption);
    }

    private void createNotificationChannel() {
        // 创建notificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the ongoing notification without sound.
            NotificationChannel channel = new NotificationChannel(
                    "com.example.android.chinadriving.channelid", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);

            //通用设置
            channel.enableLights(false);//关闭呼吸灯
            channel.setShowBadge(false);//是否显示角标
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Rejects speeds above 2000 km/h and fix times more than 86400000 ms (24 hours) away from the
     * device clock in either direction, e.g. a fix 25 hours old.
     */
    private boolean isValidLocation(long locationTime, float speedKmh, float accuracy) {
        long systemTime = System.currentTimeMillis();
        if (speedKmh > 2000) return false;//speed alarm
        long timeOff = systemTime - locationTime;
        return Math.abs(timeOff) <= 86400000L;
    }

    /**
     * The TextToSpeech init callback runs this; it speaks only when the engine started and
     * supports the device's default locale.
     */
    private void onTtsInit(String ttsText, int status) {
        Log.d("ChinaDriving", "tts status:" + String.valueOf(status));
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("ChinaDriving", "Language is not available.");
            } else {
                speak(ttsText);
            }
        }
    }

    /**
     * Records a named analytics event through the Umeng MobclickAgent.
     */
    private void logEvent(String eventId) {
        MobclickAgent.onEvent(appContext, eventId);
    }

    /**
     * The lock is released only if it is held; clearing the field lets acquireWakeLock create a
     * new lock later.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Read distance and speed settings.
     */
    private void loadUnitSettings() {
        // Both settings default to "1", which means kilometres and speed rather than pace.
        distanceUnit = ChinaDrivingUtils
                .getDefaultString(this, "pref_distance_unit", "1");
        speedUnitSetting = ChinaDrivingUtils
                .getDefaultString(this, "pref_speed_unit", "1");
        unitFactor = 1.0f;
        if ("2".equals(distanceUnit)) {
            unitFactor = 0.621371f;
        } else if ("3".equals(distanceUnit)) {
            unitFactor = 0.5399568f;
        } // 1-km, default

        // Pace labels are minutes per unit; speed labels are km/h, mi/h or knot, for the distance
        // units 1, 2 and 3.
        if ("2".equals(speedUnitSetting)) {
            speedUnit = "min/km";
            if ("2".equals(distanceUnit)) {
                speedUnit = "min/mi";
            } else if ("3".equals(distanceUnit)) {
                speedUnit = "min/nm";
            }
        } else {
            speedUnit = "km/h";
            if ("2".equals(distanceUnit)) {
                speedUnit = "mi/h";
            } else if ("3".equals(distanceUnit)) {
                speedUnit = "knot";
            }
        }
        distanceFormat = new DecimalFormat("##0.0");
    }

    /**
     * Both values are saved together, and the voice checks in the listener compare against them.
     */
    private void saveVoiceState(long locTime, float routeDistance) {
        ChinaDrivingUtils.saveLongPref(appContext,
                "pref_last_voice_time", locTime);
        ChinaDrivingUtils.saveFloatPref(appContext,
                "pref_last_voice_distance", routeDistance);
    }

    /**
     * Sets voiceEnabled, and either the time spacing or the distance spacing, with the other set
     * to -1.
     */
    private void loadVoiceSettings() {
        distanceUnit = ChinaDrivingUtils.getDefaultString(this,
                "pref_distance_unit",
                "1");
        loadVoiceFrequencies(distanceUnit);
        String frequency = ChinaDrivingUtils.getDefaultString(appContext,
                "pref_voice_frequency",
                "0");
        // A frequency of "0" turns the spoken reports off and leaves the spacing fields unchanged.
        voiceEnabled = !"0".equals(frequency);
        if (voiceEnabled) {
            ChinaDrivingUtils.getIntPref(appContext,
                    "pref_voice_speak_times",
                    0);
            voiceMinuteSetting = -1;
            // A non-numeric frequency sets both spacings to -1, so neither voice trigger in the
            // listener fires.
            try {
                voiceMinuteSetting = Integer.parseInt(frequency);
            } catch (Exception ex) {
                voiceDistanceInterval = -1;
                voiceIntervalMs = -1;
                Log.e("ChinaDriving", "VF minute:" + voiceIntervalMs + ", VF meter:" + voiceDistanceInterval);
                return;
            }
            // frequency in minute
            if (voiceMinuteSetting <= voiceMinuteLevelCount) {
                voiceDistanceInterval = -1;
                voiceIntervalMs = voiceMinuteLevels[voiceMinuteSetting - 1] * 60000;
            } else {
                voiceIntervalMs = -1;
                voiceDistanceInterval = voiceMeterLevels[voiceMinuteSetting - 1 - voiceMinuteLevelCount];
            }
            Log.d("ChinaDriving", "VF minute:" + voiceIntervalMs + ", VF meter:" + voiceDistanceInterval);
        }
    }

    /**
     * Chooses the distance levels for the unit; a unit other than 1, 2 or 3 leaves the previous
     * array in place.
     */
    private void loadVoiceFrequencies(String distanceUnit) {
        if ("1".equals(distanceUnit)) {
            voiceMeterLevels = getResources()
                    .getIntArray(R.array.voice_frequency_munit_distance_km);
        } else if ("2".equals(distanceUnit)) {
            voiceMeterLevels = getResources()
                    .getIntArray(R.array.voice_frequency_munit_distance_miles);
        } else if ("3".equals(distanceUnit)) {
            voiceMeterLevels = getResources().getIntArray(R.array.voice_frequency_munit_distance_nm);
        }
    }

    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Asks for transient audio focus that lets other audio duck, then speaks with QUEUE_FLUSH only
     * if the focus is granted. The focus listener lowers or restores the pitch, or shuts the
     * engine down when the focus is lost.
     */
    private void speak(String ttsText) {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
        // 音频监听器
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                String focusLogText;
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // The pitch is restored to 1.0 on gain and lowered to 0.4 when another app
                        // asks to duck.
                        tts.setPitch(1.0f);
                        focusLogText = "AudioFocus changed: GAIN";
                        break;
                    // On loss, both permanent and transient, the focus is given up and the engine
                    // is shut down, so the current report is dropped.
                    case AudioManager.AUDIOFOCUS_LOSS:
                    focusLogText = "AudioFocus changed: LOSS";
                    audioManager.abandonAudioFocus(audioFocusListener);
                    tts.shutdown();
                    break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        focusLogText = "AudioFocus changed: LOSS_TRANSIENT";
                    audioManager.abandonAudioFocus(audioFocusListener);
                    tts.shutdown();
                    break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        tts.setPitch(0.4f);
                        focusLogText = "AudioFocus changed: LOSS_TRANSIENT_CAN_DUCK";
                        break;
                    default:
                        // Other focus changes return without logging.
                        return;
                }
                Log.d("ChinaDriving", focusLogText);
            }
        };
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        int result = 0;
        // On API 21 and later the navigation-guidance attributes are set. API 26 and later request
        // focus through AudioFocusRequest, and older versions use the stream-based request on the
        // notification stream.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build();
            tts.setAudioAttributes(attributes);
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                AudioFocusRequest focusRequest = new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
                result = audioManager.requestAudioFocus(focusRequest);
            }
        }
        if (currentapiVersion < Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_NOTIFICATION,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        Object synObject = new Object();
        synchronized (synObject) {
            // When the focus is not granted, nothing is spoken, and the engine created in initTts
            // stays open.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("ChinaDriving", "audioFocus_request granted.");
                // Below API 21 the older speak overload takes its parameters as a HashMap instead
                // of a Bundle.
                if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                            "STREAM_NOTIFICATION");
                    tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, map);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM,
                            "STREAM_NOTIFICATION");
                    String utteranceId = "";
                    tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
                }
            } else {
                Log.d("ChinaDriving", "NO audioFocus_request.");
            }
        }
    }
    /**
     * The spoken speed is the route average: 3600 × metres ÷ milliseconds gives km/h, e.g. 10000 m
     * over 1800000 ms gives 20 km/h. The clock text is characters 11 to 15 of the formatted
     * current time.
     */
    private String buildVoiceText(float speedKmh, float distance, long duration) {
        String timeStamp = ChinaDrivingUtils.formatTimestamp(System.currentTimeMillis(),
                16).substring(11, 16);
        // A zero duration keeps the instantaneous speed and avoids dividing by zero.
        if (duration != 0) {
            speedKmh = 3600f * distance / duration;
        }
        String speedText = formatSpeed(speedKmh);
        return String.format(getString(R.string.voice_text), timeStamp,
                speedText, formatDistance(distance), formatDuration(duration));
    }

    private void startLocating() {
        locationClient.startLocation();
    }

    private void stopLocating() {
        locationClient.stopLocation();
    }

    /**
     * Convert a length interval from metre.
     *
     * @param metre the metre length.
     * @return converted string representation.
     */
    private String formatDistance(float metre) {
        // In km mode, distances under 1000 m are shown as whole metres, e.g. 999.9 becomes "999m"
        // and 1500 becomes "1.5km". In miles, 1609 m becomes "1.0mi", and an unknown unit falls
        // back to km.
        String distanceStr;
        if ("1".equals(distanceUnit)) {
            if (metre < 1000f) {
                distanceStr = String.valueOf((int) metre) + "m";
            } else {
                distanceStr = distanceFormat.format(metre / 1000f) + "km";
            }
        } else if ("2".equals(distanceUnit)) {
            distanceStr = distanceFormat.format(metre * 0.621371f
                    / 1000f) + "mi";
        } else if ("3".equals(distanceUnit)) {
            distanceStr = distanceFormat.format(metre * 0.5399568f
                    / 1000f) + "nm";
        } else {
            distanceStr = distanceFormat.format(metre / 1000f) + "km";
        }
        return distanceStr;
    }

    /**
     * For example, 3725000 ms gives 3725 s, 62 min and 1 h, so the result is "1 h 2 min" with the
     * unit words. Seconds appear only when both hours and minutes are 0, e.g. 45000 ms gives "45
     * seconds".
     */
    private String formatDuration(long millisecond) {
        long sec = millisecond / 1000L;
        long mins = sec / 60L;
        long hours = mins / 60L;
        mins = mins - 60L * hours;
        String hrStr = hours == 0 ? "" : hours + hoursUnit;
        String minStr = mins == 0 ? "" : mins + minutesUnit;
        String secStr = hrStr.equals("") && minStr.equals("") ? sec + secondsUnit : minStr;
        return hrStr + secStr;
    }

    /**
     * Pace is 60 ÷ (km/h × factor), e.g. 12 km/h gives "5.0 min/km". Speed is km/h × factor, e.g.
     * 100 km/h in miles gives "62.1 mi/h". Speeds below 0.001 give "0", which avoids dividing by
     * zero.
     */
    private String formatSpeed(float speedKmh) {
        if ("2".equals(speedUnitSetting)) {
            // pace: minutes per distance unit
            if (speedKmh < 0.001f) {
                return "0";
            }
            return distanceFormat
                    .format(60.0f / (speedKmh * unitFactor)) + speedUnit;
        } else {
            // km/h
            if (speedKmh < 0.001f) {
                return "0";
            }
            return distanceFormat.format(speedKmh * unitFactor) + speedUnit;
        }
    }

    /**
     * Creates a partial wake lock when none is given, then acquires the lock if it is not held.
     *
     * @param context current context
     * @param wakeLock wake lock to get
     * @return the acquired wake lock, or the given one if the power manager is missing
     */
    public PowerManager.WakeLock acquireWakeLock(Context context, PowerManager.WakeLock wakeLock) {
        // A RuntimeException is logged, and the method returns whatever lock it has at that point,
        // held or not.
        try {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                Log.e("ChinaDriving", "Power manager null.");
                return wakeLock;
            }
            if (wakeLock == null) {
                // A partial wake lock keeps the CPU running while the screen is off; it is
                // acquired without a timeout.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "ChinaDriving:wakeLockTag");
                if (wakeLock == null) {
                    Log.e("ChinaDriving", "Cannot create a new wake lock.");
                }
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
                if (!wakeLock.isHeld()) {
                    Log.e("ChinaDriving", "Cannot acquire wake lock.");
                }
            }
        } catch (RuntimeException e) {
            Log.e("ChinaDriving", e.getMessage(), e);
        }
        return wakeLock;
    }

    /**
     * A new engine is created for each report. Speaking happens later in onTtsInit, once the
     * engine is ready, and onDone shuts the engine down and gives up the audio focus.
     */
    private void initTts(String ttsText) {
        tts = new TextToSpeech(appContext,
                status -> APL.this.onTtsInit(ttsText, status));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }
            @Override
            public void onDone(String utteranceId) {
                Log.d("ChinaDriving", "tts finished, shutdown.---");
                tts.shutdown();
                audioManager.abandonAudioFocus(audioFocusListener);
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
    }
}
