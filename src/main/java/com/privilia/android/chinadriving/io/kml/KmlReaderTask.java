/*
 * Runs a KML or KMZ import off the UI thread and reports the result to an ImportActivity.
 * doInBackground runs the parser and returns 1 on success or -1 if it throws. onPostExecute uses
 * that code and the parser's savedCount and routeName to log an event, show a message and flag the
 * route list as changed. It then optionally deletes the source file and finally calls
 * onImportDone. publishMessage lets other code show interim text through onProgressUpdate.
 */
package com.privilia.android.chinadriving.io.kml;

import android.os.AsyncTask;
import android.util.Log;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.io.ImportActivity;

import java.io.File;

public class KmlReaderTask extends AsyncTask<Void, String, Integer> {
	private final ImportActivity activity;
	private KmlReader parser;
	private String filePath;
	private String errorMessage;
	/**
	 * Stays -1 if the import throws; otherwise it holds the parser's photo count and chooses
	 * between the two success messages.
	 */
	private int parsedCount = -1;
	private boolean deleteAfter;

	public KmlReaderTask(final ImportActivity activity, RouteDatabase store, String filePath, String waypointType, boolean deleteAfter){
		this.activity = activity;
		this.filePath = filePath;
		this.parser = new KmlReader(activity, store, this.filePath, waypointType, false);
		this.deleteAfter = deleteAfter;
	}

	private void notifyActivityDone(){
		// Skips UI calls once the activity is finishing; reportStatus checks only for null.
		if (activity != null && !activity.isFinishing()){
			activity.onImportDone();
		}
	}

	private void reportStatus(String signal){
		if (activity != null){
			activity.logEvent(signal);
		}
	}

	private void showMessage(String textMessage) {
		if (activity != null && !activity.isFinishing()){
			activity.setMessage(textMessage);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("ChinaDriving", "---begin to read kml/kmz of "+ this.filePath);
		try {
			parser.importFile();
			parsedCount = parser.getPhotoCount();
			return Integer.valueOf(1);  // 1 -- successfully done.
		} catch (Exception e){
			Log.e("ChinaDriving", "parse kml/kmz error", e);
			this.errorMessage = e.toString();
			return Integer.valueOf(-1); // -1 -- error occurred
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d("ChinaDriving", "---onPostExecute--- ");

		if (result.intValue() == -1){
			reportStatus("Import_kml_error");
			showMessage(activity.getString(R.string.gpx_import_error) + ": " + this.errorMessage);
			activity.showMailButton();
		} else {
			// A run that threw nothing but saved nothing logs Import_kml_nothing and shows the
			// no-locations message with the mail button.
			reportStatus(parser.savedCount > 0? "Import_kml_success" : "Import_kml_nothing");
			int count = parser.savedCount;

			if (count < 1){
				showMessage(activity.getString(R.string.gpx_import_no_locations));
				activity.showMailButton();
			} else {
				// With no photos the hint names the route and location count, say 5; with 3 photos
				// the KMZ hint shows 5 and 3.
				if (parsedCount < 1){
					showMessage(activity.getString(R.string.gpx_import_hint, parser.routeName, count));
				} else {
					showMessage(activity.getString(R.string.kmz_import_hint, parser.routeName,count, parsedCount));
				}
			}
			// Set whenever the import did not throw, even when nothing was saved.
			MyApplication.routeListDirty = true;
			MyApplication.routeListChanged = true;
		}

		// start delete
		if (deleteAfter){
			File f = new File(this.filePath);
			if (f.delete()){
				Log.d("ChinaDriving", "Deleted: "+this.filePath);
			} else {
				Log.e("ChinaDriving", "Failed to delete "+this.filePath);
				reportStatus("Error_remove_file");
			}
		}

		// end import task
		notifyActivityDone();
	}

	@Override
	protected void onProgressUpdate(String... status){
		Log.d("ChinaDriving", "KmlReaderTask: onProgressUpdate:"+status[0]);
		if (activity != null && !activity.isFinishing()){
			activity.setMessage(status[0]);
		}
	}

	public void publishMessage(String message) {
		publishProgress(new String[]{message});
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
} // end of KmlReaderTask
