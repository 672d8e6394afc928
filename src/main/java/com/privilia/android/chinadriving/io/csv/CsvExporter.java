/*
 * Writes the current route's markers and location fixes as sectioned CSV text, either to a file it
 * creates under the app's external export folder or to a stream the caller supplies. The
 * constructor copies the route's name, description and time window from MyApplication.currentRoute
 * and opens the writer. export() then queries RouteDatabase for the markers and locations inside
 * that window and prints them. close() must follow to flush and release the stream. Each stage is
 * reported to the calling activity, chosen by its concrete type.
 */
package com.privilia.android.chinadriving.io.csv;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

//export route data to csv file
public class CsvExporter {
	private final Activity activity;
	
	private final RouteDatabase store;
	   
    /**
     * Copied once in the constructor, so the file name, header and time window stay fixed even if
     * the current route changes later; only the speed threshold is read at export time.
     */
    private final String routeName;
    private final long beginTime;
    private final long endTime;
    private final String routeDesc;
    private String exportDir;
    /**
     * Null when the output file could not be opened or after close(); export() checks it before
     * writing anything.
     */
    private PrintWriter writer;
    private String exportFilePath;
    
	public CsvExporter(Activity activity, RouteDatabase store, OutputStream out) {
		super();
		this.activity = activity;
		this.store = store;	
		this.routeName = MyApplication.currentRoute.getRouteName();		
		this.routeDesc = MyApplication.currentRoute.getRouteDesc();
		this.beginTime = MyApplication.currentRoute.getBeginTime();
		this.endTime = MyApplication.currentRoute.getEndTime();
		
		// The trailing slash lets a bare file name from buildFileName() be appended directly.
		exportDir = activity.getExternalFilesDir(null).getPath() + "/export/";		
		if (out == null) {
			exportFilePath = exportFilePath();			
			OutputStream bos;
			try {
				bos = new FileOutputStream(exportFilePath);
			} catch (FileNotFoundException e) {
				// The writer stays null on this path, so a later export() writes nothing.
				Toast.makeText(this.activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return;
			}
			this.writer = new PrintWriter(bos);
		} else {
			// With a caller-supplied stream no file is created here; the path holds only the
			// generated file name, used in progress messages.
			exportFilePath = buildFileName();
			this.writer = new PrintWriter(out);
		}		
	}

	/**
	 * Ends the caller's progress display; MainActivity5 has none to end, and any other activity
	 * type is left untouched.
	 */
	private void refreshCallerUi() {
		if (activity instanceof RouteListActivity) {
			((RouteListActivity)activity).finishProgress();
		} else if (activity instanceof RoutePhotoActivity2) {
			((RoutePhotoActivity2)activity).finishProgress();
		} else if (activity instanceof MainActivity5) {
			
		} else if (activity instanceof MyRouteDetailActivity) {
			((MyRouteDetailActivity)activity).finishProgress();			
		}
	}
	
	private String buildFileName() {		
		Date date = new Date(beginTime);
		// The pattern yields an underscore and 14 digits, year down to second, of the route's
		// begin time in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());	
		return DateTimeUtils.makeFileName(routeName) +  sdf.format(date) + ".csv";
	}
	
	private String exportFilePath() {
		 File folder = new File(exportDir);  		 
		    if (!folder.exists()) {  
		        // mkdir creates only the last folder and its result is not checked; if the folder
		        // is still missing, the FileOutputStream in the constructor fails instead.
		        folder.mkdir(); 
		    }		
		return exportDir + buildFileName();
	}
	
	private void showMessage(String msg) {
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
	
	// A field with a comma, a quote or a line break is quoted, its quotes doubled
	private static String csvField(String value) {
		if (value != null && (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
			// Example: say,"hi" becomes "say,""hi""", which a CSV reader takes as one field.
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	private void writeHeader(String name, String description) {
	    if (writer != null) {
	      writer.println("name," + csvField(name));
	      writer.println("description," + csvField(description));
	      writer.println("author, My Tracks");
	      writer.println("");
	    }
	  }

	  /**
	   * Closes the file.
	   */
	  public void close() {
	    if (writer != null) {
	      // PrintWriter buffers the println calls, so nothing is guaranteed to reach the file or
	      // the caller's stream until this close, which also closes the underlying stream.
	      writer.close();
	      writer = null;
	    }
	  }
	  
	  /**
	   * Writes the header, then markers, then locations, each section ending in a blank line. A
	   * section with no rows is left out entirely, including its column line. The writer is not
	   * closed here, so close() must follow. Nothing is written when the file could not be opened.
	   */
	  public void export() {
		  if (writer == null) {
			  return;
		  }
		  Log.d("ChinaDriving", "Begin to write csv file:" + routeName);
		  
		  showMessage(exportFilePath + "\nwrite header---");
		  // header
		  writeHeader(routeName, routeDesc);

		  showMessage(exportFilePath + "\nwrite markers---");
		  // markers
		  List<MarkerBean> markers = store.getMarkers(beginTime, endTime);
		  if (markers.size() > 0) {
			  writer.println("Marker,Time,Latitude,Longitude,Name");
			  for (int i=0;i< markers.size();i++) {
				  MarkerBean mb = markers.get(i);
				  int order = i+1;
				  // Coordinates are cast to float, so they are written with float precision, about
				  // seven significant digits.
				  writer.println(order + "," + DateTimeUtils.formatIsoDate(mb.getMakeTime()) + "," + (float)mb.getLatitude()
						  + "," + (float)mb.getLongitude() + "," + csvField(mb.getTitle()));
			  }
			  writer.println("");
		  }
		  
		  showMessage(exportFilePath + "\nwrite locations---");
		  // locations
		  List<LocationBean> locations = store.getLocationBeans(beginTime, endTime, 
					MyApplication.currentRoute.getSpeedThreshold());
		  if (locations.size() > 0) {
			  writer.println("Location,Time,Latitude,Longitude,Altitude,Accuracy,Speed,Bearing");
			  for (int i=0;i< locations.size();i++) {
				  LocationBean lb = locations.get(i);
				  int order = i+1;			  
				  // An altitude of -9998 or below is written as an empty field; accuracy, speed
				  // and bearing are written as the bean returns them.
				  writer.println(order + "," + DateTimeUtils.formatIsoDate(lb.getLocationTime()) + ","	
							+ (float)lb.getLatitude() + "," + (float)lb.getLongitude() + ","	
							+ (lb.getAltitude() > -9998 ? String.valueOf((float)lb.getAltitude()) : "") + "," + lb.getAccuracy() + ","						
							+ lb.getSpeed() + "," + lb.getBearing());
			  }
			  writer.println("");
		  }
		  
		  Log.d("ChinaDriving", "End writing---");
		  if (this.exportFilePath != null) {
			  showMessage(this.exportFilePath + "\nFinished.");
		  } else {
			  showMessage("Finished.");
		  }
		  
		  // Called after the final message so the caller's progress display closes only once every
		  // row has gone to the writer.
		  refreshCallerUi();
	  }
}
