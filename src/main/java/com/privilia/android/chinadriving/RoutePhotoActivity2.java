package com.privilia.android.chinadriving;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.bean.PhotoBean;

import java.util.ArrayList;

/**
 * The photos of MyApplication.currentRoute, and the progress of its exports. A tap opens the photo
 * in PhotoActivity; the result is 11 when the route's photo count changed.
 */
public class RoutePhotoActivity2 extends AppCompatActivity {
    protected MyRouteBean route;
    private Snackbar progressBar;
    private RouteDatabase database;
    private ArrayList<PhotoBean> photos = new ArrayList<>();
    private BaseAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route = MyApplication.currentRoute;
        if (route == null) {
            finish();
            return;
        }
        setTitle(route.getRouteName());
        setContentView(R.layout.activity_route_photo2);
        database = new RouteDatabase(this);
        database.open();
        ((TextView) findViewById(R.id.tvRouteInfo)).setText(route.getRouteName() + "  "
                + ChinaDrivingUtils.formatTimestamp(route.getBeginTime(), 16));

        photoAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    int size = getResources().getDimensionPixelSize(R.dimen.gallery_height);
                    imageView = new ImageView(RoutePhotoActivity2.this);
                    imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                imageView.setImageBitmap(BitmapFactory.decodeFile(photos.get(position).getPath(), options));
                return imageView;
            }
        };
        GridView gridView = findViewById(R.id.gvPhotos);
        gridView.setAdapter(photoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RoutePhotoActivity2.this, PhotoActivity.class);
                intent.putExtra("com.privilia.android.chinadriving.photoParams",
                        new long[] {route.getBeginTime(), route.getEndTime(), position});
                startActivityForResult(intent, 10);
            }
        });
    }

    /**
     * The photos are read again on every resume, so those deleted in PhotoActivity are gone. A
     * count that differs from the route's is stored with the route.
     */
    @Override
    protected void onResume() {
        super.onResume();
        photos = ChinaDrivingUtils.queryCameraPhotos(getContentResolver(), route.getBeginTime(), route.getEndTime());
        photoAdapter.notifyDataSetChanged();
        findViewById(R.id.tvPhotoHint).setVisibility(photos.size() == 0 ? View.VISIBLE : View.GONE);
        if (photos.size() != route.getPhotos()) {
            route.setPhotos(photos.size());
            database.updatePhotoCount(route.getLid(), photos.size());
            setResult(11);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            database.close();
        }
    }

    public void showProgress(String message) {
        progressBar = MyRouteDetailActivity.showProgress(this, progressBar, message);
    }

    public void finishProgress() {
        MyRouteDetailActivity.finishProgress(progressBar);
        progressBar = null;
    }
}
