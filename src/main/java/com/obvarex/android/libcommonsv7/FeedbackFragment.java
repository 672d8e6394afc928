/*
 * Collects a name, an e-mail address and feedback text, rejects empty feedback, and sends all
 * three with app and device details as query parameters of one GET request on a shared OkHttp
 * client. The request runs asynchronously: its callback either reports a failure or hands the body
 * to parseResponse, and every outcome is posted to the UI thread through the cached activity.
 * Submit is disabled before sending and turned back on by a failed request or by closing the
 * failure dialog, while the success dialog finishes the activity. Focusing an empty e-mail field
 * opens a Google account chooser whose result fills that field.
 */
package com.obvarex.android.libcommonsv7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.privilia.android.chinadriving.RouteUploader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {
    /**
     * One static client serves every instance of the fragment, so all feedback requests share the
     * same OkHttp connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private EditText nameInput;
    private EditText emailInput;
    private EditText feedbackInput;
    private Button submitButton;
    private CheckBox sendByEmailBox;
    private InputMethodManager inputMethodManager;
    /**
     * Set in onCreateView; the network callbacks use it to reach the UI thread and as the context
     * for toasts and dialogs.
     */
    private Activity activity;
    /**
     * Built once per view with ACTION_SEND and a plain-text type; shareFeedback only puts the text
     * extra on it before each use.
     */
    private Intent shareIntent;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(LayoutIds.fragmentFeedback, container, false);

        activity = getActivity();
        inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        nameInput = (EditText) rootView.findViewById(ViewIds.etName);
        emailInput = (EditText) rootView.findViewById(ViewIds.etEmail);
        feedbackInput = (EditText) rootView.findViewById(ViewIds.etFeedback);
        submitButton = (Button) rootView.findViewById(ViewIds.btnSubmit);
        CheckBox emailOptionBox = (CheckBox) rootView.findViewById(ViewIds.cbEmailOption);
        sendByEmailBox = (CheckBox) rootView.findViewById(ViewIds.cbSendByEmail);
        // The send-by-e-mail box starts hidden and stays hidden here, while the e-mail option row
        // and label start hidden and show only while the e-mail option box is checked.
        sendByEmailBox.setVisibility(View.GONE);
        rootView.findViewById(ViewIds.emailOptionRow).setVisibility(View.GONE);
        rootView.findViewById(ViewIds.emailOptionLabel).setVisibility(View.GONE);

        submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitFeedback();
                }
            });

        emailOptionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int visibility = isChecked ? View.VISIBLE : View.GONE;
                    rootView.findViewById(ViewIds.emailOptionRow).setVisibility(visibility);
                    rootView.findViewById(ViewIds.emailOptionLabel).setVisibility(visibility);
                }
            });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean isFocus) {
                    // Only an empty field opens the chooser, so an address already typed or filled
                    // in is kept when the field gets focus again.
                    if(isFocus && ((EditText)view).getText().toString().length() == 0) {
                        try {
                            // let the user pick a Google account to fill in the e-mail field
                            Intent intent = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null,
                                new String[] { "com.google" }, false, null, null, null, null);
                            // Request code 11 is what onActivityResult matches to copy the chosen
                            // account back into this field.
                            startActivityForResult(intent, 11);
                        } catch (ActivityNotFoundException e) {
                            // Where no activity can show the chooser, the field simply stays empty
                            // for manual typing.
                            Log.d("libZihuaCommonsv7", "ActivityNotFoundException", e);
                        }
                    }
                }
            });

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        return rootView;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if(requestCode == 11 && resultCode == Activity.RESULT_OK) { 
            // authAccount is the key under which the chooser returns the selected account name,
            // which for a Google account is its e-mail address.
            String accountName = data.getStringExtra("authAccount"); 
            emailInput.setText(accountName);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void hideKeyboard() {
        View currentFocus = activity.getCurrentFocus();
        if(currentFocus != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void submitFeedback() {
        String name = DeviceUtils.cleanText(nameInput.getText().toString());
        String email = DeviceUtils.cleanText(emailInput.getText().toString());
        String feedback = DeviceUtils.cleanText(feedbackInput.getText().toString());
        // Feedback is the only required field and is checked after cleaning; name and e-mail may
        // be empty and are still sent.
        if("".equals(feedback)) {
            Toast.makeText(activity, StringIds.feedbackEmpty, Toast.LENGTH_SHORT).show();
            feedbackInput.requestFocus();
            return;
        }
        // Disabling submit before the request keeps repeated taps from sending duplicate feedback
        // while waiting for the reply.
        submitButton.setEnabled(false);
        hideKeyboard();
        sendFeedback(name, email, feedback);
        // The share chooser starts right after the request is queued, whatever the server later
        // answers.
        if(sendByEmailBox.isChecked()) {
            shareFeedback(feedback);
        }
    }

    private void shareFeedback(String feedback) {
        String chooserTitle = activity.getString(StringIds.shareTitle);
        // The tag goes in brackets in front of the text, so a tag of FB and feedback hello give
        // the shared text [FB]hello.
        String prefix = "[" + activity.getString(StringIds.shareTag) + "]";
        shareIntent.putExtra(Intent.EXTRA_TEXT, prefix + feedback);
        startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    private void sendFeedback(String name, String email, String feedback) {
        // 1000 is only the starting capacity; the builder grows for longer feedback.
        StringBuilder url = new StringBuilder(1000);
        url.append(RouteUploader.server("https://www.feedback.example/z3/jsp2/androidFeedback.jsp"));
        // App code, version, device id and build fingerprint are appended as they are, and only
        // the three user-entered fields are URL-encoded because they can hold spaces, ampersands
        // or non-ASCII text, e.g. a b&c becomes a+b%26c.
        url.append("?ap=").append(getString(StringIds.appCode));
        url.append("&v=").append(getString(StringIds.appVersion));
        String deviceId = DeviceUtils.getDeviceId(activity);
        url.append("&im=").append(deviceId);
        url.append("&fp=").append(Build.FINGERPRINT);
        try {
            url.append("&nm=").append(URLEncoder.encode(name, "UTF-8"));
            url.append("&p=").append(URLEncoder.encode(email, "UTF-8"));
            url.append("&fb=").append(URLEncoder.encode(feedback, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("libZihuaCommonsv7", "UnsupportedEncodingException", e);
            // Returning here sends no request at all.
            return;
        }
        Log.d("libZihuaCommonsv7", url.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(url.toString());
        Request request = builder.build();
        // enqueue runs the call and both callbacks on OkHttp background threads, so neither
        // callback may touch views directly.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.e("libZihuaCommonsv7", "Error of internet connection ---");
                // The toast and the re-enabled button are posted to the UI thread for that reason.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        android.widget.Toast.makeText(activity, StringIds.feedbackFailed, Toast.LENGTH_SHORT).show();
                        submitButton.setEnabled(true);
                    }
                };
                activity.runOnUiThread(r);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // Only a successful response reaches parseResponse; any other is reported as a
                // failure, which turns submit back on.
                if(!response.isSuccessful()) {
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }
                // string() reads the whole body into memory and closes it.
                String reply = response.body().string();
                Log.d("libZihuaCommonsv7", "Feedback reply:" + reply);
                parseResponse(reply);
            }
        });
    }

    private void parseResponse(String reply) {
        // -1 marks a reply without a readable total and leads to the failure dialog.
        int total = -1;
        try{
            // the reply carries a JSON object whose "total" is 1 on success
            int start = reply.indexOf("{");
            // For the reply 'x{"total":1}y', start is 1 and end is 12, so json is '{"total":1}'.
            int end = reply.indexOf("}") + 1;
            // A reply with no opening brace gives start -1, so substring throws, the catch logs it
            // and total stays -1.
            String json = reply.substring(start, end);
            JSONObject jsonObject = new JSONObject(json);
            total = (Integer)jsonObject.get("total");
        } catch (IndexOutOfBoundsException e) {
            Log.e("libZihuaCommonsv7", "IndexOutOfBoundsException", e);
        } catch (JSONException e) {
            Log.e("libZihuaCommonsv7", "JSONException", e);
        }
        final int totalValue = total;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A form the user has left shows no answer.
                if(!isAdded()) {
                    return;
                }
                // Any total other than 1, including -1 from an unreadable reply, shows the failure
                // dialog.
                if(totalValue == 1) {
                    new AlertDialog.Builder(activity).
                        setTitle(getString(StringIds.feedbackTitle)).
                        setMessage(StringIds.feedbackSent).
                        setCancelable(false).
                        setPositiveButton(getString(StringIds.ok),
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Success closes the whole host activity, not just this
                                    // fragment.
                                    activity.finish();
                                }
                            }
                        ).
                        create().
                        show();
                } else {
                    new AlertDialog.Builder(activity).
                        setTitle(getString(StringIds.feedbackTitle)).
                        setMessage(StringIds.feedbackFailed).
                        setCancelable(false).
                        setPositiveButton(getString(StringIds.ok),
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Failure turns submit back on and clears the feedback text,
                                    // so the user must type it again before the empty check lets a
                                    // new request through.
                                    submitButton.setEnabled(true);
                                    feedbackInput.setText("");
                                    dialog.dismiss();
                                }
                            }
                        ).
                        create().
                        show();
                }
            }
        };
        activity.runOnUiThread(r);
    }
}
