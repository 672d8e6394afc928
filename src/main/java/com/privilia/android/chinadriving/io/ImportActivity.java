package com.privilia.android.chinadriving.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.io.kml.KmlReaderTask;
import com.umeng.analytics.MobclickAgent;

/**
 * Imports a GPX, KML or KMZ file. The import tasks report their progress, errors and end here.
 */
public class ImportActivity extends AppCompatActivity {
    public KmlReaderTask kmlImportTask;
    protected TextView messageText;
    protected ProgressBar progressBar;
    protected Button mailButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        messageText = new TextView(this);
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
        layout.addView(progressBar);
        layout.addView(messageText);
        layout.addView(mailButton);
        setContentView(layout);
    }

    public void onImportDone() {
        progressBar.setVisibility(View.GONE);
        kmlImportTask = null;
    }

    public void logEvent(String eventName) {
        MobclickAgent.onEvent(this, eventName);
    }

    public void setErrorMessage(String message) {
        messageText.setText(message);
    }

    /**
     * Offers to mail the message of a failed import.
     */
    public void showMailButton() {
        mailButton.setVisibility(View.VISIBLE);
    }
}
