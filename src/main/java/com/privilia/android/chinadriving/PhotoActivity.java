/*
 * Shows the camera photos taken between two times, passed in the intent as {start, end, initial
 * index}, as a strip of thumbnails under one large image. The list is requeried in every onResume
 * and the strip rebuilt by refreshGallery; each thumbnail container gets the view ID 10000 plus
 * its list index, which click, swipe, resume and delete all use to find it. showPhoto decodes and
 * shows a photo and records it in currentIndex, and selectThumbnail highlights the matching
 * thumbnail. Deleting removes the photo through MediaStore and renumbers the following IDs; Back
 * returns currentIndex with result code 10.
 */
package com.privilia.android.chinadriving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.privilia.android.chinadriving.bean.PhotoBean;
import com.umeng.analytics.MobclickAgent;

import java.sql.Timestamp;
import java.util.ArrayList;

public class PhotoActivity extends Activity implements View.OnClickListener,
        ViewSwitcher.ViewFactory, View.OnTouchListener {

    private ArrayList<PhotoBean> photos;
    private HorizontalScrollView gallery;// 缩略图外面的大布局
    private ImageSwitcher imageSwitcher;// ImageSwitcher播放大图片
    private LinearLayout galleryLayout;// 加入缩略图的布局
    /**
     * Index of the shown photo, -1 until showPhoto first runs; kept across pauses so onResume can
     * return to it.
     */
    private int currentIndex;
    private int initialIndex;
    private int imageSize, itemSize, backgroundColor;
    private int photoCount;
    private Context context;
    private ContentResolver contentResolver;
    private Resources resources;
    private View selectedThumbnail;
    private TextView timeText;
    private long startTime, endTime;
    /**
     * X of the last ACTION_DOWN on the large image, compared on ACTION_UP to get the swipe
     * direction.
     */
    private float touchDownX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Log.d("ChinaDriving","Photo:onCreate()-----");

        context = this;
        resources = getResources();
        contentResolver = getContentResolver();

        backgroundColor = resources.getColor(R.color.photoBackgroundColor);
        itemSize = resources.getDimensionPixelSize(R.dimen.gallery_height);
        // itemSize is a thumbnail slot and the scroll step; the image inside is 36 px smaller,
        // e.g. a 200 px slot holds a 164 px image with 18 px on each side.
        imageSize = itemSize - 36;

        ((ImageView) findViewById(R.id.ivBack)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.ivDelete)).setOnClickListener(this);

        gallery = (HorizontalScrollView) findViewById(R.id.hsGallery);
        galleryLayout = (LinearLayout) findViewById(R.id.llGallery);
        timeText = (TextView) findViewById(R.id.tvPhotoTime);

        imageSwitcher = (ImageSwitcher) findViewById(R.id.isPhoto);
        imageSwitcher.setFactory(this);// 设置ViewFactory，注意这里，要实现ViewFactory
        imageSwitcher.setOnTouchListener(this);

        long[] params = getIntent().getLongArrayExtra("com.privilia.android.chinadriving.photoParams");

        // finish() does not return from onCreate, so the remaining lines still run and leave fixed
        // defaults in the fields.
        if (params == null || params.length != 3) {

            finish();
            startTime = Timestamp.valueOf("2015-03-01 00:00:01.000000001").getTime();
            endTime = Timestamp.valueOf("2015-03-09 00:00:01.000000001").getTime();
            initialIndex = 1;

        } else {

            startTime = params[0];
            endTime = params[1];
            initialIndex = (int) params[2];
        }

        currentIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        trackEvent("resume_photo");
        Log.d("ChinaDriving","Photo:onResume()-----");

        photos = ChinaDrivingUtils.queryCameraPhotos(contentResolver, startTime, endTime);

        // With no photos the strip is not rebuilt and photoCount 0 makes the delete button do
        // nothing.
        if (photos == null || photos.size() == 0) {

            photoCount = 0;

        } else {

            // The photo shown before leaving stays, or initialIndex on the first resume; either
            // is kept inside the requeried list, which deletions may have shortened.
            photoCount = photos.size();
            refreshGallery();

            showPhoto(Math.min(currentIndex < 0 ? initialIndex : currentIndex, photoCount - 1));
            // showPhoto has already set currentIndex, so this highlights the thumbnail of the
            // photo just shown.
            selectThumbnail(findViewById(currentIndex + 10000));

            // refreshGallery left the strip at 60 px; this scrolls one slot per index past the
            // second, e.g. index 4 with 200 px slots scrolls by 600 px.
            if (currentIndex > 1) {

                Log.d("ChinaDriving","----scrollBy:" + currentIndex + ":" + (currentIndex - 1) * itemSize);
                gallery.scrollBy((currentIndex - 1) * itemSize, 0);

            } else {

                Log.d("ChinaDriving","----currentPhotoIndex:" + currentIndex);
            }

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaDriving","Photo:onStop()-----");
    }

    /**
     * Picks a divisor from the shorter side: if either side exceeds its request, that shorter side
     * over its requested size, rounded; otherwise 1. Example: 4000x3000 at 164x164 gives
     * round(3000/164) = 18. A thin image can round to 0, e.g. 400x50 gives round(50/164) = 0,
     * which BitmapFactory treats as 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    private Bitmap decodeScaledBitmap(String path, int width, int height, int orientation) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels; the second
        // decodes with the divisor computed from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // orientation is a rotation in degrees; the rotated copy replaces the decoded bitmap. A
        // file that cannot be decoded leaves null.
        if (orientation != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    private int deleteCurrentPhoto() {
        // Deletes the MediaStore image row whose _id matches the shown photo and returns the
        // number of rows removed; the caller treats a count above 0 as success.
        return contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                " _id=" + photos.get(currentIndex).getId(), null);
    }

    private void refreshGallery() {

        // Rebuilding resets every thumbnail ID to 10000 plus its list index, whatever renumbering
        // happened before.
        galleryLayout.removeAllViews();

        for (int i = 0; i < photos.size(); i++) {
            String path = photos.get(i).getPath();
            int orientation = photos.get(i).getOrientation();
            galleryLayout.addView(createThumbnailView(i, path, orientation));
        }

        gallery.scrollTo(60, 0);
    }

    private View createThumbnailView(int index, String path, int orientation) {

        // Decoded down to about the image size, then cropped square by CENTER_CROP.
        Bitmap bitmap = decodeScaledBitmap(path, imageSize, imageSize, orientation);

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize)); // ImageView的宽和高
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); // ImageView的拉伸方式
        imageView.setImageBitmap(bitmap);

        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
        itemLayout.setGravity(Gravity.CENTER);
        itemLayout.addView(imageView);

        // The click handler below reads this ID at click time rather than capturing index, so it
        // stays correct after delete renumbers the IDs.
        itemLayout.setId(index + 10000);

        itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 当前的index和imageViews预设的的一致，所以一一对应
                Log.d("ChinaDriving", "----clicked photo:" + (v.getId() - 10000));

                if (v.getId() - 10000 != currentIndex) {
                    selectThumbnail(v);
                    showPhoto(v.getId() - 10000);
                }
            }

        });

        return itemLayout;
    }

    private void trackEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }

    private void showPhoto(int index) {


        PhotoBean selectedPhoto = photos.get(index);

        String photoFullPath = selectedPhoto.getPath();
        int orientation = selectedPhoto.getOrientation();

        timeText.setText(ChinaDrivingUtils.formatTimestamp(selectedPhoto.getTakeTime(), 16));

        // 调用Bitmap.Options设置图片属性，例如设置图片的显示大小
        final BitmapFactory.Options options = decodeOptions;
        // 设置为原图的1/4，节约内存
        options.inSampleSize = 4;

        // With the shared decodeOptions only inSampleSize is set, so a 4000x3000 photo decodes to
        // about 1000x750 whatever the screen size.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFullPath, options);

        if (orientation != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // The direction compares with the previous currentIndex, which is why currentIndex is
        // updated last: a lower index slides in from the left, a higher one from the right, and
        // the same index keeps the animations set before.
        if (index < currentIndex) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.left_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.right_out));
        } else if (index > currentIndex) {
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.right_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.left_out));
        }

        imageSwitcher.setImageDrawable(new BitmapDrawable(resources, bitmap));
        imageSwitcher.setBackgroundResource(R.color.white);

        currentIndex = index;

    }

    private void selectThumbnail(View v) {
        // A null view, as when findViewById finds no such ID, just clears the selection record.
        if (selectedThumbnail != null) {
            selectedThumbnail.setBackgroundColor(backgroundColor);
        }
        selectedThumbnail = v;
        if (v != null) {
            v.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public View makeView() {
        ImageView iv = new ImageView(context);
        iv.setBackgroundColor(backgroundColor);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return iv;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ivBack:
                Intent intent = new Intent();
                // currentIndex is returned as is, so it is -1 if no photo was ever shown.
                intent.putExtra("com.privilia.android.chinadriving.photoIndex", currentIndex);

                setResult(10, intent);
                finish();
                break;

            case R.id.ivDelete:
                if (photoCount <= 0) {
                    return;
                }

                AlertDialog dialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage(R.string.delete_photo_hint)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 删除当前对应的图片，并更新小图标的索引
                                if (deleteCurrentPhoto() > 0) {

                                    ToastUtil.showToastText(context, getString(R.string.delete_photo_ok),Toast.LENGTH_SHORT);

                                    // Count, list and thumbnail row change together so photoCount,
                                    // photos.size() and the IDs stay aligned.
                                    photoCount--;
                                    photos.remove(currentIndex);
                                    imageSwitcher.setImageDrawable(null);
                                    // 删除view
                                    galleryLayout.removeView(findViewById(10000
                                            + currentIndex));
                                    selectedThumbnail = null;
                                    // 更新
                                    for (int i = currentIndex + 1; i < photoCount + 1; i++) {
                                        findViewById(10000 + i).setId(10000 + i - 1);
                                        Log.d("ChinaDriving", "-----from:" + (10000 + i) + " to:" + (10000 + i - 1));
                                    }

                                    // Deleting the last photo moves to the new last one; otherwise
                                    // the same index now holds the following photo.
                                    if (currentIndex >= photoCount) {
                                        currentIndex--;
                                    }

                                    Log.d("ChinaDriving", "------current photo:" + currentIndex + "/" + photoCount);
                                    if (photoCount > 0) {
                                        showPhoto(currentIndex);
                                        selectThumbnail(findViewById(currentIndex + 10000));
                                    } else {
                                        timeText.setText("");
                                    }
                                } else {
                                    ToastUtil.showToastText(context, getString(R.string.delete_photo_failed),Toast.LENGTH_SHORT);
                                }

                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialog = builder.create();
                dialog.show();
                break;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View source, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                break;

            case MotionEvent.ACTION_UP:
                // 抬起时根据滑动方向切换图片
                float x = event.getX();

                // Any horizontal movement counts, with no minimum distance: moving right shows the
                // previous photo, moving left the next, and the strip scrolls one slot the same
                // way. The two conditions exclude each other, so one gesture moves at most one
                // photo, and the list ends stop it.
                if (x > touchDownX && currentIndex > 0) {
                    showPhoto(currentIndex - 1);
                    selectThumbnail(findViewById(currentIndex + 10000));
                    gallery.scrollBy(0 - itemSize, 0);// 选中自动滚动
                }

                if (x < touchDownX && currentIndex < photoCount - 1) {
                    showPhoto(currentIndex + 1);
                    selectThumbnail(findViewById(currentIndex + 10000));
                    gallery.scrollBy(itemSize, 0);// 选中自动滚动
                }

                break;
        }

        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }

    /**
     * Shared by every showPhoto call; as a field initializer it exists before onCreate runs,
     * despite its place at the end of the class.
     */
    final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
}
