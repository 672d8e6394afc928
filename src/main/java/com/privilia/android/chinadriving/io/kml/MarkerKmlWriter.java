/*
 * Exports a list of markers to a KML file in the export folder under the app's external files
 * directory. The constructor names the file from the current time and opens it. export writes the
 * header with its icon styles, a Folder with one Placemark per selected marker, and the closing
 * tags, then closes the file. Only markers whose selected flag is set are written and counted, and
 * getMarkerCount gives that count after export. export clears the writer when done, so a second
 * call writes nothing.
 */
package com.privilia.android.chinadriving.io.kml;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.coord.DateTimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MarkerKmlWriter {

	private final Activity activity;
	private List<MarkerBean> markers;
	/**
	 * Number of selected markers written by export; 0 until then.
	 */
	private int markerCount;
	private PrintWriter writer;
	private String filePath;
	private String exportDir;
	private String fileName;

	public MarkerKmlWriter(final Activity act, List<MarkerBean> markers) {
		this.activity = act;
		this.markers = markers;
		this.exportDir = activity.getExternalFilesDir( null ).getPath() + "/export/";
		Date nowTime = new Date(System.currentTimeMillis());
		// An underscore and 14 digits of local time, year through second; two writers created in
		// the same second get the same path, and the later one replaces the earlier file.
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
		String dateStr = sdf.format(nowTime);
		this.fileName = "Markers" + dateStr;

		this.filePath = resolveFilePath(fileName);
		FileOutputStream output;
		try {
			output = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			// The writer stays null, so export() writes nothing. getFilePath still returns the
			// path that could not be opened.
			Toast.makeText(this.activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
		writer = new PrintWriter(output);
		markerCount = 0;
	}

	private String resolveFilePath(String fileName) {
		File dir = new File(exportDir);
		// mkdir creates only the last level and its result is unchecked; if the folder cannot be
		// made, the failure shows up as the FileNotFoundException in the constructor.
		if (!dir.exists()) dir.mkdir();
		return exportDir + fileName + ".kml";
	}

	private void logDebug(String message) {
		Log.d("ChinaDriving", message);
	}

	private void writeFolderStart(String name){
		if (writer == null) return;
		writer.println("<Folder><name>" + DateTimeUtils.wrapCdata(name) + "</name>");
		writer.println("<open>1</open>");
	}

	/**
	 * No ExtendedData block for a null or empty color. There is no writer check here; it is
	 * reached only through writePlacemark from export, after export's own check.
	 */
	private void writeExtendedData (String color) {
		if (color != null && !color.equals("")){
			writer.println("<ExtendedData>");
			writer.println("<Data name=\"color\"><value>"+color+"</value></Data>");
			writer.println("</ExtendedData>");
		}
	}

	private void writeFolderEnd() {
		if (writer == null) return;
		writer.println("</Folder>");
	}

	private void writeDocumentEnd() {
		if (writer == null) return;
		writer.println("</Document>");
		writer.println("</kml>");
	}

	/**
	 * Defines the start, end, statistics and waypoint styles that placemarks select through a
	 * styleUrl of #id.
	 */
	private void writeHeader(String routeName) {
		if (writer == null) return;
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
		writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
		writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
		writer.println("<Document>");
		writer.println("<open>1</open>");
		writer.println("<visibility>1</visibility>");
		//<name>
		writer.println("<name>" + DateTimeUtils.wrapCdata(routeName) + "</name>");
		writer.println("<atom:author><atom:name>" + DateTimeUtils.wrapCdata("Created from ChinaDriving by Sam Carter") + "</atom:name></atom:author>");

		writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
		writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
		writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
		writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);
	}

	/**
	 * Coordinates go out longitude first, as KML requires; the caller's float casts keep about
	 * seven significant digits, roughly 1e-5 degrees for longitudes above 100.
	 */
	private void writePlacemark(String name, String color, String description, String type, float latitude, float longitude, long timestamp) {
		writer.println("<Placemark>");
		writer.println("<name>" + DateTimeUtils.wrapCdata(name) + "</name>");
		writer.println("<description>" + DateTimeUtils.wrapCdata(description) + "</description>");
		//<when>
		String strTime = DateTimeUtils.formatIsoDate(timestamp);
		writer.println("<TimeStamp><when>"+strTime+"</when></TimeStamp>");

		writer.println("<styleUrl>#" + type + "</styleUrl>");
		writeExtendedData(color);
		//<Point>
		writer.println("<Point>");
		writer.println("<coordinates>" + String.valueOf(longitude) + "," + String.valueOf(latitude) + "</coordinates>");
		writer.println("</Point>");
		writer.println("</Placemark>");
	}

	/**
	 * x and y anchor the icon in pixels, counted from its lower left corner.
	 */
	private void writeIconStyle(String id, String iconUrl, int x, int y) {
		writer.println("<Style id=\"" + id + "\"><IconStyle>");
		//<scale>
		writer.println("<scale>1.3</scale>");
		//<Icon>
		writer.println("<Icon><href>" + iconUrl + "</href></Icon>");
		//<hotSpot>
		writer.println("<hotSpot x=\"" + x + "\" y=\"" + y + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
		writer.println("</IconStyle></Style>");
	}

	public int getMarkerCount() {
		return this.markerCount;
	}
	public String getFilePath(){ return this.filePath; }

	public void export(){
		// The file could not be opened: nothing is written and no marker is counted.
		if (writer == null) return;
		Log.d("ChinaDriving", "Now begin to write kml file---");

		logDebug(filePath + "\nwrite header---");
		writeHeader(fileName);

		logDebug(filePath + "\nwrite markers---");
		// Write markers
		if (markers.size()>0){
			writeFolderStart(activity.getString(R.string.markers));
			for (MarkerBean marker : markers) {
				if (marker.getSelected()){
					markerCount++;
					writePlacemark(
							marker.getTitle(),
							String.valueOf(marker.getColor()),
							"",
							"waypoint",
							(float)marker.getLatitude(),
							(float)marker.getLongitude(),
							marker.getMakeTime()
					);
				}
			}
			writeFolderEnd();
		} // end of writing markers

		logDebug(filePath + "\nwrite footer---");
		writeDocumentEnd();

		Log.d("ChinaDriving", "End of writing kml file.---");
		// PrintWriter buffers, so the file is complete only after this close.
		closeWriter();
		logDebug(filePath + "\nFinished---");

		cleanup();
	}

	private void closeWriter() {
		if (writer != null){
			writer.close();
			writer = null;
		}
	}

	private void cleanup() {
	}


} //End of class MarkerKmlWriter
