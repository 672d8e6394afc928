/*
 * Exports the current route as a GPX document: its markers become waypoints and its recorded
 * locations become the points of a single track segment, with the XML written by GpxWriter in
 * begin, write, end order. exportRoute creates a timestamped file under the app's external export
 * folder and hands the open stream to writeRoute, which can also be called directly with any
 * stream. The output path, folder and calling activity live in static fields that exportRoute sets
 * and the progress messages read.
 */
package com.privilia.android.chinadriving.io.gpx;

import android.app.Activity;
import android.util.Log;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.MyRouteDetailActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RoutePhotoActivity2;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.bean.LocationBean;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.coord.DateTimeUtils;
import com.privilia.android.chinadriving.entrance.RouteListActivity;
import com.privilia.android.chinadriving.main.MainActivity5;
import com.privilia.android.chinadriving.record.MainActivity4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GpxExporter {
	/**
	 * Only used in progress messages; stays empty until the first exportRoute.
	 */
	private static String gpxPath = "";// final output gpx path
	private static String gpxDir;
	
	/**
	 * Set only by exportRoute; writeRoute reports progress to this stored activity, not to its own
	 * activity argument.
	 */
	private static Activity activity;	
	private static void refreshCallerUi() {
		if (activity instanceof RouteListActivity) {
			((RouteListActivity)activity).finishProgress();
		} else if (activity instanceof RoutePhotoActivity2) {
			((RoutePhotoActivity2)activity).finishProgress();
		} else if (activity instanceof MainActivity4 || activity instanceof MainActivity5) {
			
		} else if (activity instanceof MyRouteDetailActivity) {
			((MyRouteDetailActivity)activity).finishProgress();			
		}
	}
	
	/**
	 * Needs gpxDir set first, which is why exportRoute assigns it before calling this.
	 */
	private static String createGpxPath() {
		 File folder = new File(gpxDir);  		 
		    if (!folder.exists()) {  
		        folder.mkdir(); 
		    }		 
		
		Date date = new Date(MyApplication.currentRoute.getBeginTime());		
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());			  
		// Built like the CSV name: folder, makeFileName of the route name, an underscore and 14
		// digits of the begin time in the default time zone, then .gpx.
		return gpxDir + DateTimeUtils.makeFileName(MyApplication.currentRoute.getRouteName()) +  sdf.format(date) + ".gpx";
	}
	
	private static void showMessage(String msg) {
		// Unlike CsvExporter, every message is also logged.
		Log.d("ChinaDriving", msg);
		
		if (activity instanceof RouteListActivity) {
			((RouteListActivity)activity).showProgress(msg);
		} else if (activity instanceof  RoutePhotoActivity2) {
			((RoutePhotoActivity2)activity).showProgress(msg);
		} else if (activity instanceof MainActivity5) {
			((MainActivity5)activity).showMessageSnackbar(msg);
		} else if (activity instanceof  MyRouteDetailActivity) {
			((MyRouteDetailActivity)activity).showProgress(msg);
		}		
	}
    
	//write gpx using stream mode
	public static void exportRoute(Activity activity, RouteDatabase store) {	
		GpxExporter.activity = activity;
		gpxDir = activity.getExternalFilesDir(null).getPath() + "/export/";
		
		gpxPath = createGpxPath();
		FileOutputStream bos;
		try {
			bos = new FileOutputStream(gpxPath);
		} catch (FileNotFoundException e) {	
			// If the file cannot be created, the message is shown, nothing is written, and the
			// caller's progress is finished.
			showMessage(GpxExporter.activity.getString(R.string.can_not_build_gpx));
			e.printStackTrace();
			refreshCallerUi();
			return;
		}
		
		writeRoute(activity, store, bos);
	}

	/**
	 * Writes the waypoints, then all points into one trk with one trkseg (the GPX 1.1 order), then
	 * ends the document and closes the writer.
	 */
	public static void writeRoute(Activity activity, RouteDatabase store, OutputStream outputStream) {
		
		// The time window and name are read from MyApplication.currentRoute on each call.
		long beginTime = MyApplication.currentRoute.getBeginTime();
		long endTime = MyApplication.currentRoute.getEndTime();
		String routeName = MyApplication.currentRoute.getRouteName();
		GpxWriter gpxWriter = new GpxWriter(activity);
		gpxWriter.setOutputStream(outputStream);
		gpxWriter.writeHeader(routeName, "");
		
		showMessage(gpxPath + "\n write markers---");
		
		// wpt
		List<MarkerBean> markers = store.getMarkers(beginTime, endTime);
		for (int i=0;i<markers.size();i++) {
			MarkerBean mb = markers.get(i);
			// Waypoints keep full double coordinates and also carry the marker colour.
			gpxWriter.writeWaypoint(mb.getLatitude(), mb.getLongitude(), mb.getMakeTime(), mb.getTitle(), mb.getColor());
		}
		
		showMessage(gpxPath + "\n write locations---");
		// trkpt
		// Locations are fetched with the route's speed threshold, the same call CsvExporter makes.
		List<LocationBean> locations = store.getLocationBeans(beginTime, endTime, MyApplication.currentRoute.getSpeedThreshold());
		// The track and its segment are opened even when locations is empty, so the same element
		// structure is written either way.
		gpxWriter.writeTrack(routeName, "", "");
		gpxWriter.startTrackSegment();
		for(int idx=0;idx<locations.size();idx++) {
			LocationBean lb = locations.get(idx);
			// Altitude, speed, bearing and time go to GpxWriter as stored, without the float casts
			// and altitude check the CSV export applies.
			gpxWriter.writeTrackPoint(lb.getLatitude(), lb.getLongitude(), lb.getAltitude(), lb.getSpeed(), lb.getBearing(), lb.getLocationTime());					
		}
		gpxWriter.endTrackSegment();
		gpxWriter.endTrack();
		
		// Segment, track and document are ended innermost first before close, as the XML nesting
		// requires.
		gpxWriter.endGpx();
		gpxWriter.close();

		showMessage(gpxPath + "\n Finished---");
		
		refreshCallerUi();
	}
}
