/*
 * Runs GpxParser on a background thread and reports the outcome to an ImportActivity. AsyncTask
 * calls onPreExecute on the main thread to show the path, then doInBackground to parse. Parsing
 * returns 1 on success, or -1 with the exception text kept on any exception. onPostExecute then
 * runs on the main thread to log a status event, show a summary or the error, optionally delete
 * the source file and signal completion.
 */
package com.privilia.android.chinadriving.io.gpx;

import android.os.AsyncTask;
import android.util.Log;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.io.ImportActivity;

import java.io.File;

/**
 * An asynchronous task that imports GPS tracks from given GPX file.
 */
public class GpxImportTask extends AsyncTask<Void, String, Integer> {
  
  private String filePath;
  private ImportActivity activity;
  private String errorMessage;
  private boolean deleteAfter;
  private GpxParser parser;

  public GpxImportTask(ImportActivity activity, RouteDatabase store, String filePath, boolean deleteAfter)
  {
    this.activity = activity;
    this.filePath = filePath;
    // The parser writes to store on the background thread while it parses, in batches.
    parser = new GpxParser(this.activity, store, filePath); 
    this.deleteAfter = deleteAfter;
  }

  private void notifyImportFinished()
  {
    // A finishing activity is not called back.
    if (activity != null && !activity.isFinishing()) {
      activity.onImportDone();
    }
  }

  private void reportStatus(String status)
  {
    if (activity != null) {
      activity.logEvent(status);
    }
  }

  private void showMessage(String msg)
  {
    if (activity != null && !activity.isFinishing()) {
      activity.setMessage(msg);
    }
  }

  @Override
  protected Integer doInBackground(Void... v)
  {
	  Log.d("ChinaDriving", "---begin to read gpx of " + filePath);       
    try {
      parser.parse();      
      return 1;
    }
    catch (Exception e) {
      errorMessage = e.toString();
      Log.e("ChinaDriving", "Exception:", e);
      return -1;
    }
  }

  @Override
  protected void onPostExecute(Integer result)
  {  
    if (result == -1) {
      reportStatus("Import_gpx_error");
      showMessage(this.activity.getString(R.string.gpx_import_error) + ": " + errorMessage);
      activity.showMailButton();
    }
    else {
      // pointCount counts only stored track points, so a file holding only waypoints is reported
      // as having no locations even though its markers were queued and written.
      if (parser.pointCount > 0) {
        reportStatus("Import_gpx_success");        
        // trackName is the parser's last stored name, which a wpt or trk start clears and each
        // later name element overwrites.
        showMessage(this.activity.getString(R.string.gpx_import_hint, parser.trackName, parser.pointCount));
      } else {
        reportStatus("Import_gpx_nothing");
        showMessage(this.activity.getString(R.string.gpx_import_no_locations));
        activity.showMailButton();
      }
      
      // Both route-list flags are raised after any successful parse, even one with no track
      // points.
      MyApplication.routeListDirty = true;
      MyApplication.routeListChanged = true;
    }
    
    // Deletion runs after both success and failure.
    if (deleteAfter) {
    	File f = new File(filePath);
  	    if (f.delete()) {
  	    	Log.d("ChinaDriving","Deleted: "+ filePath);
  	    } else {
  	    	Log.e("ChinaDriving","Failed to delete "+ filePath);
  	    	reportStatus("Error_remove_file");
  	    }
    }
    
    notifyImportFinished();
  }

  @Override
  protected void onProgressUpdate(String... v)
  {
    if (activity != null && !activity.isFinishing()) {
      activity.setMessage(v[0]);
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    
    activity.setMessage(filePath);
  }
}
