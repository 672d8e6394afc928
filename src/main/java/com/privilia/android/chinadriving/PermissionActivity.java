/*
 * Gates app start on a privacy consent and on location and storage permissions, then copies a
 * route database once and hands over to MainActivity5. onCreate reads the current grants through
 * refreshPermissionState; with both held it copies and leaves at once, otherwise it shows a
 * privacy panel whose checkbox enables the OK button. The first OK press swaps to the permission
 * panel and each later press calls requestMissingPermissions, whose answers return through
 * onRequestPermissionsResult under request code 23 and update the two grant flags. Once both flags
 * are true the copy runs and the activity finishes.
 */
package com.privilia.android.chinadriving;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinadriving.main.MainActivity5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Location grant as this Android version counts it: background location from Android 10, fine
     * location before.
     */
    private boolean locationGranted;
    /**
     * True when WRITE_EXTERNAL_STORAGE is held; both flags are forced true below Android 6.
     */
    private boolean storageGranted;
    private Context context;
    /**
     * Selects what the OK button does: 0 while the privacy text shows, 1 once the permission panel
     * shows.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("ChinaDriving","Permission: onCreate()---");

        context = this;

        refreshPermissionState();

        if (locationGranted && storageGranted) {

            // The copy runs synchronously here, so it is complete before MainActivity5 starts;
            // finish() closes this screen behind it.
            copyAolDatabase();
            startActivity(new Intent(context, MainActivity5.class));
            finish();

        } else {

            setContentView(R.layout.activity_permission);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            findViewById(R.id.llPrivacy).setVisibility(View.VISIBLE);
            findViewById(R.id.llPermission).setVisibility(View.GONE);
            findViewById(R.id.llProgress).setVisibility(View.GONE);

            findViewById(R.id.tvPrivacy).setOnClickListener(this::onPrivacyClick);

            ((CheckBox) findViewById(R.id.cbxPrivacy)).setOnCheckedChangeListener
                    ((buttonView, isChecked) -> updateOkButtonEnabled(buttonView, isChecked));

            // Stays disabled until the privacy checkbox is ticked.
            findViewById(R.id.btnOk).setEnabled(false);

            step = 0;
            findViewById(R.id.btnOk).setOnClickListener(this::onOkClick);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // An empty result array comes from an interrupted request; flags and UI are left
        // unchanged.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case 22:
                storageGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;

            case 23:

                for (int i = 0; i < permissions.length; i++) {

                    // Results are matched by name, not position, because requestMissingPermissions
                    // builds arrays of different order and length per version.
                    if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

                        locationGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                    } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)

                            && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                        // Fine location decides the flag only below Android 10; from Android 10 a
                        // fine-location result is ignored here and only the background result
                        // counts.
                        locationGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                    } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        storageGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }

                }
                break;

            default:
                break;
        }

        // From Android 11 background location is asked for on its own once fine location is
        // granted, so a fine location just granted leads straight to that request.
        if (requestCode == 23 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !locationGranted
                && Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Example on Android 11: the answer to [fine, storage] grants both, so storageGranted
            // is true but locationGranted stays false; this asks for background location alone,
            // and that answer no longer lists fine location, so this branch cannot repeat and the
            // code below decides.
            requestMissingPermissions();
            return;
        }

        if (locationGranted && storageGranted) {

            findViewById(R.id.flHint).setVisibility(View.GONE);
            findViewById(R.id.btnOk).setVisibility(View.GONE);
            findViewById(R.id.llProgress).setVisibility(View.VISIBLE);

            copyAolDatabase();
            startActivity(new Intent(context, MainActivity5.class));
            finish();

        } else {

            // Either grant missing: the dialog shows both hints whichever was refused, and its
            // button only dismisses; step stays 1, so pressing OK asks again.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.location_permission_denied_hint) + "\n\n" +
                            getString(R.string.storage_permission_denied_hint) + "\n")
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {})
                    .create();

            dialog.setOnDismissListener(dialogInterface -> Log.e("ChinaDriving","storage permission or location permission is not granted ---"));

            dialog.show();
        }

    }

    /**
     * Asks only for what is missing, under request code 23, and requests nothing below Android 6
     * or when both flags are true. Example on Android 10 with storage held: fine and background
     * location together. On Android 11 the override below replaces that: background location alone
     * once fine location is granted, otherwise fine location plus storage if missing.
     */
    private void requestMissingPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] toBeGrantedPermissions = locationGranted ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} :
                    (storageGranted ? (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) :
                            (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}));
            // From Android 11 the system refuses background location asked for together with fine
            // location, without a prompt: fine location (with storage) is asked for first, and
            // background location alone once fine location is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !locationGranted) {
                toBeGrantedPermissions = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ? new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
                        : (storageGranted ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                        : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }

            if (locationGranted && !storageGranted) {
                requestPermissions(toBeGrantedPermissions, 23);
            } else if (!locationGranted){
                requestPermissions(toBeGrantedPermissions, 23);
            }

        }

    }

    private void refreshPermissionState() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storageGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;

            // From Android 10 location counts as granted only with background location; below it
            // fine location suffices.
            locationGranted = ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                    checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) :
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            // Below Android 6 permissions are granted at install time, so nothing is checked.
            locationGranted = true;
            storageGranted = true;
        }

    }

    // copy the AOL database from external storage into the app's external files directory, once
    private void copyAolDatabase() {

        // The preference flag makes the copy one-time; it is written after a run without
        // exceptions, even when the source file was missing, so no later launch retries, while an
        // exception or unmounted storage leaves it unset for another attempt.
        if (ChinaDrivingUtils.getBooleanPref(PermissionActivity.this, "pref_is_aol_copid_for_android10", false)) {

            Log.d("ChinaDriving","aol has been copied before.");

        } else {

            // Blocks the calling thread, polling every 300 ms while storage is being checked; an
            // interrupted sleep is ignored and polling continues.
            while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {

                try {
                    Thread.sleep(300);
                    Log.i("ChinaDriving","external storage checking...!");
                } catch (Exception e) {
                }

            }
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String aolPath = Environment.getExternalStorageDirectory().toString() +
                        File.separator + "chinaRoutes" + File.separator + "chinaRoutes2.sql";

                int count;
                final int BUF_SIZE = 4096;

                try {

                    Log.d("ChinaDriving","Begin to copy aol--- ");

                    String path = getExternalFilesDir(null).getPath();
                    // Creates data, export and temp folders under the app's external files
                    // directory; mkdir on an existing folder just returns false.
                    new File(path + "/data").mkdir();
                    new File(path + "/export").mkdir();
                    new File(path + "/temp").mkdir();

                    File dbFile = new File(path + "/data/chinaRoutes2.sql");
                    File aolFile = new File(aolPath);
                    if (aolFile.exists()) {

                        // An existing destination file is overwritten. Both streams are closed
                        // whether or not the copy fails.
                        try (FileInputStream is = new FileInputStream(aolFile);
                             FileOutputStream os = new FileOutputStream(dbFile)) {
                            byte[] data = new byte[BUF_SIZE];
                            // read returns -1 at end of file; each chunk of up to 4096 bytes is
                            // written with its actual count, so a short last read writes only what
                            // was read.
                            while ((count = is.read(data)) != -1) {
                                os.write(data, 0, count);
                            }
                        }

                    }
                    ChinaDrivingUtils.saveBooleanPref(PermissionActivity.this, "pref_is_aol_copid_for_android10", true);

                    Log.d("ChinaDriving", "End of aol copied to " + dbFile.getPath());
                    trackEvent("Action_DB_copied");

                } catch (Exception e) {

                    // The exception is reported as an analytics event and logged, not thrown, so
                    // the caller still starts MainActivity5.
                    trackEvent("Action_DB_exception");
                    Log.e("ChinaDriving", "Exception in copying DB:", e);
                    e.printStackTrace();

                }

            }
        }
    }

    private void trackEvent(String event) {
        MobclickAgent.onEvent(context, event);
    }
    private void openPrivacyPage() {

        Intent intent = new Intent(PermissionActivity.this, ShowPrivacyActivity.class);
        startActivityForResult(intent, 24);

    }

    private void onPrivacyClick(View view) {
        openPrivacyPage();
    }

    private void updateOkButtonEnabled(CompoundButton buttonView, boolean isChecked) {
        // The listener stays attached after the panel swap, so unticking also disables the button
        // in the permission step.
        findViewById(R.id.btnOk).setEnabled(isChecked);

    }

    private void onOkClick(View v) {

        switch (step) {

            case 0:
                // First press only swaps panels and relabels the button; no permission is
                // requested yet.
                step = 1;
                findViewById(R.id.llPrivacy).setVisibility(View.GONE);
                findViewById(R.id.llPermission).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.btnOk)).setText(R.string.button_understand);
                ((TextView) findViewById(R.id.btnOk)).setTextColor(getResources().getColor(R.color.statusbar_background));
                break;

            case 1:
                // Later presses ask again for whatever is still missing, letting the user retry
                // after a denial.
                step = 1;
                requestMissingPermissions();
                break;
        }
    }

}
