package com.privilia.android.chinadriving.io;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.coord.UriUtils;
import com.privilia.android.chinadriving.io.gpx.GpxImportTask;
import com.privilia.android.chinadriving.io.kml.KmlReaderTask;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Imports a GPX, KML or KMZ file. The import tasks report their progress, errors and end here.
 */
public class ImportActivity extends AppCompatActivity {
    private static final int REQUEST_IMPORT_FILE = 198;

    public KmlReaderTask kmlImportTask;
    protected TextView messageText;
    protected ProgressBar progressBar;
    protected Button mailButton;
    protected Button chooseButton;
    private RouteDatabase importDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_import);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        chooseButton = new Button(this);
        chooseButton.setText(R.string.button_choose_import_file);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_IMPORT_FILE);
            }
        });
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        messageText = new TextView(this);
        messageText.setText(R.string.import_hint);
        mailButton = new Button(this);
        mailButton.setText(R.string.button_mail_error);
        mailButton.setVisibility(View.GONE);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText.getText().toString());
                startActivity(Intent.createChooser(intent, null));
            }
        });
        layout.addView(chooseButton);
        layout.addView(progressBar);
        layout.addView(messageText);
        layout.addView(mailButton);
        setContentView(layout);

        // Open while the screen lives: the import tasks write through it.
        importDatabase = new RouteDatabase(this);
        importDatabase.open();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        importDatabase.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMPORT_FILE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            importFile(data.getData());
        }
    }

    /**
     * The type comes from the file name. A file that is not a plain file is first copied to the
     * temp folder, and the task deletes the copy when it is done.
     */
    private void importFile(Uri uri) {
        String name = UriUtils.getPath(this, uri);
        String lowerName = name.toLowerCase(Locale.US);
        String type;
        mailButton.setVisibility(View.GONE);
        if (lowerName.endsWith(".gpx")) {
            type = "gpx";
        } else if (lowerName.endsWith(".kml")) {
            type = "kml";
        } else if (lowerName.endsWith(".kmz")) {
            type = "kmz";
        } else {
            setMessage(getString(R.string.import_wrong_type, name));
            return;
        }

        String path = uri.getPath();
        boolean deleteAfter = false;
        if (!"file".equals(uri.getScheme())) {
            File temp = new File(getExternalFilesDir(null), "temp/" + new File(name).getName());
            try {
                copyToFile(uri, temp);
            } catch (IOException e) {
                logEvent("Import_copy_error");
                setMessage(getString(R.string.gpx_import_error) + ": " + e);
                showMailButton();
                return;
            }
            path = temp.getPath();
            deleteAfter = true;
        }

        progressBar.setVisibility(View.VISIBLE);
        chooseButton.setEnabled(false);
        if ("gpx".equals(type)) {
            new GpxImportTask(this, importDatabase, path, deleteAfter).execute();
        } else {
            // Set before the task runs: KmlReader reports its progress through this field.
            kmlImportTask = new KmlReaderTask(this, importDatabase, path, type, deleteAfter);
            kmlImportTask.execute();
        }
    }

    private void copyToFile(Uri uri, File file) throws IOException {
        file.getParentFile().mkdirs();
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("cannot open " + uri);
        }
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    public void onImportDone() {
        progressBar.setVisibility(View.GONE);
        chooseButton.setEnabled(true);
        kmlImportTask = null;
    }

    public void logEvent(String eventName) {
        MobclickAgent.onEvent(this, eventName);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Offers to mail the message of a failed import.
     */
    public void showMailButton() {
        mailButton.setVisibility(View.VISIBLE);
    }
}
