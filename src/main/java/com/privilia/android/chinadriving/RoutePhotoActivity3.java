package com.privilia.android.chinadriving;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.privilia.android.chinadriving.bean.PhotoBean;
import com.privilia.android.chinadriving.bean.SharedRouteBean;
import com.privilia.android.chinadriving.main.EditSharedRouteDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A shared route, MyApplication.currentSharedRoute: its track on a map, its photos, a way to its
 * reviews, and the edit of its name, colour and width.
 */
public class RoutePhotoActivity3 extends AppCompatActivity
        implements EditSharedRouteDialog.EditSharedRouteDialogListener {
    protected SharedRouteBean route;
    protected RouteDatabase routeDb;
    protected TextureMapView mapView;
    protected AMap aMap;
    private TrackOverlay trackOverlay;
    private ArrayList<PhotoBean> photos;
    private int photoIndex;
    private Picasso picasso;
    private ZoomImageView photoView;
    private TextView photoIndexText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_photo3);
        route = MyApplication.currentSharedRoute;
        setTitle(route.getRouteName());
        routeDb = new RouteDatabase(this);
        routeDb.open();

        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        trackOverlay = new TrackOverlay(this, aMap);
        trackOverlay.parsePoints(routeDb, routeDb.getShareRoutePoints(route.getSrid()));
        trackOverlay.drawPolyline(aMap, route.getColor(), route.getWidth());
        trackOverlay.zoomToFit(aMap, true, 0, 0);

        photoView = findViewById(R.id.zivPhoto);
        photoIndexText = findViewById(R.id.tvPhotoIndex);
        picasso = new Picasso.Builder(this).build();
        photos = routeDb.getShareRoutePhotos(route.getSrid());
        if (photos.size() == 0) {
            photoView.setVisibility(View.GONE);
            photoIndexText.setText(R.string.label_no_photos);
        } else {
            showPhoto(0);
        }
        findViewById(R.id.btnPrevPhoto).setOnClickListener(v -> showPhoto(photoIndex - 1));
        findViewById(R.id.btnNextPhoto).setOnClickListener(v -> showPhoto(photoIndex + 1));
        findViewById(R.id.btnReviews).setOnClickListener(v -> openReviews());
        findViewById(R.id.btnEditRoute).setOnClickListener(v ->
                new EditSharedRouteDialog(route.getRouteName(), route.getColor(), route.getWidth())
                        .show(getSupportFragmentManager(), "editSharedRoute"));
    }

    /**
     * A photo is stored by the sharer under "aid/takeTime" (RouteShareActivity), so that key names
     * it on the photo host.
     */
    private void showPhoto(int index) {
        if (index < 0 || index >= photos.size()) {
            return;
        }
        photoIndex = index;
        photoIndexText.setText(getString(R.string.photo_index, index + 1, photos.size()));
        String url = RouteUploader.server("https://photo.service.example/qiniu/" + route.getAid()
                + "/" + photos.get(index).getTakeTime());
        picasso.load(url).into(photoView);
    }

    private void openReviews() {
        // RouteReviewActivity clears the flag when it closes, so it is read again from the stars.
        MyApplication.currentRouteStarred = routeDb.getStarredSrids().contains(route.getSrid());
        startActivityForResult(new Intent(this, RouteReviewActivity.class), 120);
    }

    @Override
    public void onRouteEdited(DialogFragment dialog, String newRouteName, int routeColor, int routeWidth) {
        routeDb.updateShareRouteStyle(route.getSrid(), newRouteName, routeColor, routeWidth);
        route.setRouteName(newRouteName);
        route.setColor(routeColor);
        route.setWidth(routeWidth);
        setTitle(newRouteName);
        trackOverlay.setColor(routeColor);
        trackOverlay.setWidth(routeWidth);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        picasso.shutdown();
        mapView.onDestroy();
        routeDb.close();
    }
}
