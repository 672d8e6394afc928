package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.maps.model.Polyline;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePhotoActivity3;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.bean.PhotoBean;
import com.privilia.android.chinadriving.bean.ResponseBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.qiniu.android.storage.UploadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import replacement.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SharedRoutesTest {
    private final List<Message> replies = new ArrayList<>();
    private Context context;
    private RouteUploader uploader;
    private String aid;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ReplacementServer.start();
        context = RuntimeEnvironment.getApplication();
        aid = ChinaDrivingUtils.getAppChannel(context);
        uploader = new RouteUploader(context);
        uploader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    private ResponseBean reply(int what) throws InterruptedException {
        idleUntil(() -> !replies.isEmpty());
        Message msg = replies.remove(0);
        assertEquals(what, msg.what);
        return (ResponseBean) msg.obj;
    }

    /** Uploads a photo and a route with it through the server replacement, shared with group sgid. */
    private long shareRoute(String name, long sgid) throws Exception {
        long takeTime = System.nanoTime();
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        uploader.fetchQiniuToken();
        reply(83);
        boolean[] stored = {false};
        new UploadManager(null).put(png, aid + "/" + takeTime, uploader.getToken(),
                (key, info, response) -> stored[0] = info.isOK(), null);
        idleUntil(() -> stored[0]);

        SharedRouteBean route = new SharedRouteBean();
        route.setAid(aid);
        route.setMyName("Ann");
        route.setRouteName(name);
        route.setRouteDesc("");
        route.setRouteType(1101);
        route.setBeginTime(1600000000000L);
        route.setPhotos(1);
        route.setPoints("[{\"lat\":31.2,\"lng\":121.4},{\"lat\":31.3,\"lng\":121.5}]");
        route.setPhotoList(Collections.singletonList(new PhotoBean(1, 0, 31.2, 121.4, "/sdcard/DCIM/a.png", takeTime)));
        uploader.uploadRouteToShare(route);
        long srid = Long.parseLong(reply(82).getMessage());
        uploader.shareRouteToGroup(srid, sgid);
        assertEquals(1, reply(85).getRecordsNumber());
        return srid;
    }

    @Test
    public void photoScreen() throws Exception {
        long t0 = System.currentTimeMillis();
        System.out.println("T start");
        long srid = shareRoute("Lake loop", 0);
        System.out.println("T shared " + (System.currentTimeMillis() - t0));
        RouteDatabase db = new RouteDatabase(context);
        db.open();
        uploader.getSharedGroupRoutes(0, 0);
        for (SharedRouteBean b : com.alibaba.fastjson.JSON.parseArray(reply(78).getMessage(), SharedRouteBean.class)) db.saveGroupRouteInfo(b);
        SharedRouteBean r = db.getGlobalRoutes(100, 0, 0, "").get(0);
        MyApplication.currentSharedRoute = r;
        System.out.println("T saved " + (System.currentTimeMillis() - t0));
        RoutePhotoActivity3 a = Robolectric.buildActivity(RoutePhotoActivity3.class).setup().get();
        System.out.println("T built " + (System.currentTimeMillis() - t0));
        Polyline line = ((com.amap.api.maps.TextureMapView) a.findViewById(R.id.map)).getMap().getPolylines().get(0);
        assertEquals(2, line.getPoints().size());
        com.privilia.android.chinadriving.ZoomImageView v = a.findViewById(R.id.zivPhoto);
        idleUntil(() -> v.hashCode() != -1);
        assertNotEquals(-1, v.hashCode());
        System.out.println("T photo " + (System.currentTimeMillis() - t0));
    }
}
