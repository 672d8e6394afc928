package com.privilia.android.chinadriving;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinadriving.bean.MyRouteBean;
import com.privilia.android.chinadriving.bean.PhotoBean;

import java.util.ArrayList;

/**
 * Chooses which camera photos of MyApplication.currentRoute are shared with it.
 */
public class SelectPhotosActivity extends AppCompatActivity {
    protected MyRouteBean route;
    private RouteDatabase routeDatabase;
    private ArrayList<PhotoBean> photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);
        route = MyApplication.currentRoute;
        routeDatabase = new RouteDatabase(this);
        routeDatabase.open();
        photos = ChinaDrivingUtils.queryCameraPhotos(getContentResolver(), route.getBeginTime(), route.getEndTime());
        ListView listView = findViewById(R.id.lvPhotos);
        listView.setAdapter(new PhotoAdapter());
    }

    /**
     * The flag is kept per photo path; the count is read back the way RouteShareActivity counts it.
     */
    private void setPhotoShared(PhotoBean photo, boolean shared) {
        routeDatabase.saveLocalPhotoShared(photo.getPath(), shared);
        MyApplication.selectedPhotoCount = ChinaDrivingUtils.countPhotoStats(getContentResolver(), routeDatabase,
                route.getBeginTime(), route.getEndTime())[1];
    }

    @Override
    protected void onDestroy() {
        routeDatabase.close();
        super.onDestroy();
    }

    private class PhotoAdapter extends BaseAdapter {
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
            return photos.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.select_photo_row, parent, false);
            }
            final PhotoBean photo = photos.get(position);
            CheckBox sharedBox = convertView.findViewById(R.id.cbShared);
            // The listener is cleared first, so setting the state of a recycled row saves nothing.
            sharedBox.setOnCheckedChangeListener(null);
            sharedBox.setChecked(routeDatabase.isPhotoShared(photo.getPath()));
            sharedBox.setOnCheckedChangeListener((button, checked) -> setPhotoShared(photo, checked));
            ((TextView) convertView.findViewById(R.id.tvTakeTime)).setText(
                    ChinaDrivingUtils.formatTimestamp(photo.getTakeTime(), 19));
            return convertView;
        }
    }
}
