/*
 * Backs up the route database to a document the user creates and restores it from a file the user
 * picks, encrypting with AES from a key derived by PBKDF2. A button click asks for confirmation,
 * then the system picker returns a URI in onActivityResult, which starts BackupTask or
 * RestoreTask. Each task disables both buttons and closes or checkpoints the database on the UI
 * thread, copies through a cipher stream on a worker thread with progress in kilobytes, and then
 * re-enables the buttons. A successful restore reopens the database as often as it was closed and,
 * a second later, re-reads it through the handler. The tasks share backupUri, restoreUri, dbPath
 * and the views as activity fields.
 */
package com.privilia.android.chinadriving;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privilia.android.chinadriving.pay.MyPayjsActivity;
import com.privilia.android.chinadriving.coord.UriUtils;
import com.google.android.material.snackbar.Snackbar;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupActivity extends AppCompatActivity implements View.OnClickListener {
    private Context context;
    private String dbPath;
    private String downloadDir;

    private ProgressBar progressBar;
    private TextView hintView;

    private Uri backupUri;
    private Uri restoreUri;

    /**
     * A static handler holding only a weak reference, so the message delayed by a second after a
     * restore does not keep a finished activity alive; if the activity is gone, the message is
     * only logged.
     */
    private final Handler restoreHandler = new ActivityHandler(this);
    private static class ActivityHandler extends Handler {
        private final WeakReference<BackupActivity> activityRef;

        public ActivityHandler(BackupActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BackupActivity activity = activityRef.get();
            if (activity != null) {
                activity.onHandlerMessage(msg);
            } else {
                Log.e("ChinaDriving", "BA: WeakReference is GCed====" + msg.what);
            }
        }
    }

    /**
     * The only message the handler acts on; onHandlerMessage ignores every other value.
     */
    private static final int MSG_REFRESH_DB = 31;
    // A backup starts with this mark and the random IV of its CBC cipher; a file without the mark
    // is a backup made before, in the cipher's old ECB mode
    private static final byte[] BACKUP_MARK = "CRDCBC01".getBytes();

    /**
     * The file written is BACKUP_MARK, then the 16-byte IV, then the CBC-encrypted database, which
     * is the layout RestoreTask reads back.
     */
    class BackupTask extends AsyncTask<Integer, Integer, String> {
        private FileInputStream input;
        private OutputStream output;
        private boolean succeeded;

        @Override
        protected String doInBackground(Integer... arg0) {
            final int BUFFER_SIZE = 4 * 1024;

            try {
                // Open the input file
                input = new FileInputStream(dbPath);

                output = getContentResolver().openOutputStream(backupUri);
                // A null IV makes createCipher build a CBC encrypt cipher that picks a random IV,
                // which getIV then returns so it can be stored in front of the data.
                Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, null);
                output.write(BACKUP_MARK);
                output.write(cipher.getIV());
                CipherOutputStream cos = new CipherOutputStream(output, cipher);

                // Transfer bytes from the input file to the output file
                int length;
                byte[] buffer = new byte[BUFFER_SIZE];
                long totalBytes = 0;

                // Progress counts whole kilobytes: with a 4096-byte buffer the first chunk reports
                // 4 and a 2,500,000-byte file ends at 2500, the same scale onPreExecute used for
                // the bar's maximum. Closing the cipher stream after the loop writes the final
                // padded block and closes the output as well.
                while ((length = input.read(buffer)) != -1) {
                    cos.write(buffer, 0, length);
                    cos.flush();
                    totalBytes += length;
                    publishProgress((int) (totalBytes / 1000));
                }

                // Close streams
                cos.close();

                succeeded = true;
                Log.d("ChinaDriving", "Backup finished! ");
            } catch (IOException ex) {
                succeeded = false;
                Log.e("ChinaDriving", "Exception-Backup:", ex);
                trackEvent("Exception-Backup");
            } finally {
                // Both streams are closed here whatever happened; closing output a second time
                // after the cipher stream already closed it is harmless.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return "";
        }

        /**
         * Runs on the UI thread before doInBackground, so the buttons are disabled and the
         * database is checkpointed before any byte is read.
         */
        @Override
        protected void onPreExecute() {
            findViewById(R.id.btnBackup).setEnabled(false);
            findViewById(R.id.btnRestore).setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(getString(R.string.message_backup_doing));

            // The latest changes may still sit in the write-ahead log beside the file: they are
            // written into the file first, so the copy holds them.
            RouteDatabase rdb = new RouteDatabase(context);
            rdb.open();
            rdb.checkpoint();
            rdb.close();

            File f = new File(dbPath);
            // The bar's maximum uses the same division by 1000 as the progress values; a file
            // under 1000 bytes gives a maximum of 0.
            int size = (int) (f.length() / 1000);
            progressBar.setMax(size);// max value of the progress bar
            Log.d("ChinaDriving", "DB size: " + f.length() + "Bytes");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.btnBackup).setEnabled(true);
            findViewById(R.id.btnRestore).setEnabled(true);
            progressBar.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);

            // Only on success does the hint show the backup path and become clickable, which
            // onClick then uses to mail backupUri; on failure the listener stays cleared.
            if (succeeded) {
                hintView.setText(getString(R.string.message_backup_success,
                        UriUtils.getPath(context,backupUri)));
                hintView.setOnClickListener(BackupActivity.this); // email backup file
            } else {
                hintView.setText(R.string.message_backup_fail);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Decrypts the picked file into dbPath plus ".restore", checks it starts with the SQLite
     * header, and only then renames it over the live database file.
     */
    class RestoreTask extends AsyncTask<Integer, Integer, String> {
        private InputStream input;
        private FileOutputStream output;
        private boolean succeeded;
        /**
         * How many times onPreExecute had to close the database; onPostExecute opens it the same
         * number of times.
         */
        private int closedCount;

        @Override
        protected String doInBackground(Integer... arg0) {
            final int BUFFER_SIZE = 4 * 1024;
            // The backup is decrypted into a file beside the database; the live file is replaced
            // only once the whole backup has been decrypted.
            File restoreFile = new File(dbPath + ".restore");

            try {
                // Open the input file
                input = new BufferedInputStream(getContentResolver().openInputStream(restoreUri));
                output = new FileOutputStream(restoreFile);
                // The head is the 8-byte mark plus a 16-byte IV, 24 bytes in all; a file shorter
                // than that makes readFully throw EOFException, caught below as a failed restore.
                byte[] head = new byte[BACKUP_MARK.length + 16];
                input.mark(head.length);
                new DataInputStream(input).readFully(head);
                // A marked file keeps its IV in bytes 8 to 23, and decryption starts right after
                // them; an unmarked file is rewound to byte 0 and decrypted whole with no IV in
                // the older mode.
                boolean marked = Arrays.equals(Arrays.copyOf(head, BACKUP_MARK.length), BACKUP_MARK);
                if (!marked) {
                    input.reset();
                }
                Cipher cipher = createCipher(Cipher.DECRYPT_MODE,
                        marked ? Arrays.copyOfRange(head, BACKUP_MARK.length, head.length) : null);
                CipherInputStream cip = new CipherInputStream(input, cipher);

                // Transfer bytes from the input file to the output file
                int length;
                byte[] buffer = new byte[BUFFER_SIZE];
                long totalBytes = 0;
                // Reads until the cipher stream returns -1; the progress values use the same
                // kilobyte scale as the backup.
                while ((length = cip.read(buffer)) >= 0) {
                    output.write(buffer, 0, length);
                    output.flush();
                    totalBytes += length;
                    publishProgress((int) (totalBytes / 1000));
                }

                // Close streams
                cip.close();
                output.close();

                // a wrong file may decrypt to anything, or to nothing: only a database replaces the live file
                byte[] header = new byte[16];
                // A SQLite database file always begins with the 16 bytes "SQLite format 3" and a
                // zero byte; ISO-8859-1 turns each byte into one char, so the compare is byte for
                // byte, and a file shorter than 16 bytes also fails.
                try (FileInputStream check = new FileInputStream(restoreFile)) {
                    if (check.read(header) != header.length
                            || !"SQLite format 3\0".equals(new String(header, "ISO-8859-1"))) {
                        throw new IOException("The decrypted file is no database");
                    }
                }
                // succeeded comes from the rename itself, so a rename the file system refuses
                // counts as a failed restore.
                succeeded = restoreFile.renameTo(new File(dbPath));
                Log.d("ChinaDriving", "Restore finished! ");
            } catch (IOException ex) {
                succeeded = false;
                // Removes the partly written or rejected decrypted file so nothing but the live
                // database is left behind.
                restoreFile.delete();
                Log.e("ChinaDriving", "Exception-Restore:", ex);
                trackEvent("Exception-Restore");
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return "";
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.btnBackup).setEnabled(false);
            findViewById(R.id.btnRestore).setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(getString(R.string.message_restore_doing));

            // Closes the database until isOpen reports false, counting each close, so no open
            // handle is using the file while it is being replaced.
            RouteDatabase rdb = new RouteDatabase(context);
            int i = 0;
            while (rdb.isOpen()) {
                ++i;
                rdb.close();
                Log.d("ChinaDriving", i + ": close db---");
            }
            closedCount = i;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the UI thread after the copy, whether it worked or not.
         */
        @Override
        protected void onPostExecute(String result) {
            findViewById(R.id.btnBackup).setEnabled(true);
            findViewById(R.id.btnRestore).setEnabled(true);
            progressBar.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);

            // the screens that had the database open go on with the restored (or the unchanged) file
            RouteDatabase rdb = new RouteDatabase(context);
            // Reopens as many times as onPreExecute closed; with closedCount 0 nothing is opened.
            for (int i = 0; i < closedCount; i++) {
                rdb.open();
            }
            // On success it clears stringM and sets both route list flags in MyApplication, then
            // posts MSG_REFRESH_DB one second later so refreshDatabase reads the new file.
            if (succeeded) {
                Log.d("ChinaDriving", "Restore success! ");
                hintView.setText(R.string.message_restore_success);
                MyApplication.stringM = null;
                MyApplication.routeListDirty = true;
                MyApplication.routeListChanged = true;
                restoreHandler.sendEmptyMessageDelayed(MSG_REFRESH_DB, 1000);
            } else {
                Log.d("ChinaDriving", "Restore failed! ");
                hintView.setText(R.string.message_restore_fail);
            }
            super.onPostExecute(result);
        }
    }

    private void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_DB:
                refreshDatabase();
                break;
            default:
                break;
        }
    }

    /**
     * Wires both buttons to onClick, hides the progress bar and hint until a task runs, and reads
     * dbPath, the file both tasks copy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        context = this;
        findViewById(R.id.btnBackup).setOnClickListener(this);
        findViewById(R.id.btnRestore).setOnClickListener(this);

        progressBar = findViewById(R.id.progressBar);
        hintView = findViewById(R.id.tvHint);
        progressBar.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);

        // the file the database really uses (<extFiles>/data/chinaRoutes2.sql when storage is mounted)
        dbPath = RouteDatabase.getDatabasePath();
        // The folder suggested as the picker's first location for a new backup.
        downloadDir = Environment.getExternalStorageDirectory().toString() + File.separator + "/Download";

        String crdUri = getExternalCacheDir().getPath() + File.separator + "chinaDriving.crd";
        String sqlUri = getExternalCacheDir().getPath() + File.separator + "chinaRoutes2.sql";

        Log.d("ChinaDriving", "db file:" + dbPath);
    }

    /**
     * Offers "chinaDriving.crd" as the name of the new document; the user may change it in the
     * picker.
     */
    private void onClickBackup() {
        String prefix = "chinaDriving.crd";
        createBackupDocument(prefix);
    }

    private void onClickRestore() {
        trackEvent("Action_restore");
        pickRestoreFile();
    }

    private void onClickUnlock(View view) {
        Log.e("ChinaDriving", "unlock pressed---");
        // Request code 121 opens the payment screen; onActivityResult handles no result for it.
        startActivityForResult(new Intent(context, MyPayjsActivity.class), 121);
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user choose where the backup goes; the chosen URI comes back
     * to onActivityResult under request code 196.
     */
    private void createBackupDocument(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(downloadDir));
        startActivityForResult(intent, 196);
    }

    // Select a backup file to restore
    private void pickRestoreFile() {
        // The picked file's URI comes back under request code 195, which starts RestoreTask.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 195);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 196 is the created backup document and 195 the file picked for restore; a result other
        // than RESULT_OK returns without starting a task.
        switch (requestCode) {
            case 196:
                // The URI of the created document is contained in the returned intent.
                if (resultCode != Activity.RESULT_OK)
                    return;

                if (resultData != null) {
                    backupUri = resultData.getData();
                    BackupTask backup = new BackupTask();
                    backup.execute(10);
                }
                return;
            case 195: {
                if (resultCode != Activity.RESULT_OK)
                    return;
                restoreUri = resultData.getData();
                RestoreTask rt = new RestoreTask();
                rt.execute(10);
                return;
            }
        }
    }

    /**
     * Callback for item clicked
     */
    @Override
    public void onClick(View view) {
        // The backup and restore buttons each open a confirm dialog, and the hint text, once a
        // backup has succeeded, opens a mail chooser.
        final int id = view.getId();
        if (id == R.id.btnBackup) {
            trackEvent("Action_backup");
            // The hint stops being clickable until the new backup succeeds, so an older backup URI
            // is not mailed meanwhile.
            hintView.setOnClickListener(null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_backup)
                    .setMessage(R.string.message_backup_confirm)
                    .setPositiveButton(R.string.confirm, (dialog, whichButton) -> {
                        onClickBackup();
                    });
            builder.create().show();
        } else if (id == R.id.btnRestore) {
            hintView.setOnClickListener(null);
            // Restore is blocked only when the deadline is reached and the current time is past
            // ChinaDrivingUtils.startDateMillis; then the expired snackbar is shown and no dialog
            // opens.
            if (ChinaDrivingUtils.isDeadlineReached(this) && System.currentTimeMillis() > ChinaDrivingUtils.startDateMillis) {
                showExpiredHint();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_restore)
                    .setMessage(R.string.message_restore_confirm)
                    .setPositiveButton(R.string.button_select_file_restore, (dialog, whichButton) -> {
                        onClickRestore();
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // canceled.
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }

        // Click backup file path to email the backup file
        if (id == R.id.tvHint) {
            // The mail carries backupUri as its attachment, and the read grant lets the chosen
            // mail app open that document.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.setType("message/rfc822");
            String time = ChinaDrivingUtils.formatTimestamp(System.currentTimeMillis(), 19);
            intent.putExtra(Intent.EXTRA_SUBJECT, "ChinaDriving in " + time);
            intent.putExtra(Intent.EXTRA_TEXT, "All data are encrypted in the attached file.");
            intent.putExtra(Intent.EXTRA_STREAM, backupUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Choose an Email Client"));
        }
    }

    /**
     * The snackbar's unlock action calls onClickUnlock, which opens the payment screen.
     */
    private void showExpiredHint() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.container),
                R.string.hint_expired, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.button_unlock, this::onClickUnlock)
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Reopen the restored database
    private void refreshDatabase() {
        // Clears stringM and reads the first-aid data from the freshly restored database, closing
        // it again afterwards.
        MyApplication.stringM = null;
        RouteDatabase rdb = new RouteDatabase(this);
        rdb.open();
        rdb.readFirstAid();
        rdb.close();
    }

    // Create cipher for encrypt_mode (a new random IV) or decrypt_mode (the backup's IV, or none for
    // a backup in the old mode)
    private Cipher createCipher(int mode, byte[] iv) {
        // The key is the same on every call: PBKDF2 with HMAC-SHA1, 1027 iterations and fixed
        // password and salt give 256 bits, used as the AES key for both backup and restore.
        Cipher cipher = null;
        try {
            final int ITERATION_COUNT = 1027;
            final int KEY_LENGTH = 256;
            final String SALT = "BACKUP_SALT_PLACEHOLDER";
            char[] password = "BACKUP_PASSWORD_PLACEHOLDER".toCharArray();
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(password, SALT.getBytes(), ITERATION_COUNT, KEY_LENGTH);
            SecretKey tmpKey = factory.generateSecret(spec);
            byte[] encoded = tmpKey.getEncoded();
            SecretKey secret = new SecretKeySpec(encoded, "AES");
            // Decrypting with no IV uses the provider's default "AES" transformation for unmarked
            // backups; every other case uses CBC with PKCS5 padding.
            cipher = Cipher.getInstance(mode == Cipher.DECRYPT_MODE && iv == null ? "AES" : "AES/CBC/PKCS5Padding");
            // In encrypt mode a null parameter makes CBC generate a random IV; in decrypt mode the
            // given IV must be the 16 bytes stored in the backup. Any of the caught exceptions is
            // only printed and null is returned.
            cipher.init(mode, secret, iv == null ? null : new IvParameterSpec(iv));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Reports a named event to the Umeng analytics agent, used for button actions and for backup
     * and restore exceptions.
     */
    protected void trackEvent(String action) {
        MobclickAgent.onEvent(this, action);
    }
}
