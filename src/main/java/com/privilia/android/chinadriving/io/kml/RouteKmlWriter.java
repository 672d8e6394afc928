/*
 * Exports the route held in MyApplication.currentRoute to a KML file in the export folder under
 * the app's external files directory. The constructor copies the route's name, description, time
 * range and type, names the file from the route name and begin time, and opens it. export loads
 * the markers and locations between the begin and end times from the RouteDatabase. It writes a
 * header with styles and a schema, a Markers folder, and a Tracks folder with start placemark, one
 * gx:Track inside a gx:MultiTrack and end placemark, then the closing tags. Progress text and a
 * finish notice go to whichever listed activity type created the writer, and close must be called
 * afterwards to flush and release the file.
 */
package com.privilia.android.chinadriving.io.kml;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.MyRouteDetailActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.RoutePhotoActivity2;
import com.privilia.android.chinadriving.bean.LocationBean;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.coord.DateTimeUtils;
import com.privilia.android.chinadriving.entrance.RouteListActivity;
import com.privilia.android.chinadriving.main.MainActivity5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RouteKmlWriter {
	private final Activity activity;
	private RouteDatabase store;
	private PrintWriter writer;
	private String routeName;
	private String routeDesc;
	private long beginTime;
	private long endTime;
	/**
	 * Written into the custom routetype element of the header.
	 */
	private int routeType;
	private String filePath;
	private String exportDir;

	public RouteKmlWriter(final Activity act, RouteDatabase store){
		this.activity = act;
		this.store = store;
		// Copied once here, so later changes to the current route do not reach the file; only the
		// speed threshold is read again, at export time.
		this.routeName = MyApplication.currentRoute.getRouteName();
		this.routeDesc = MyApplication.currentRoute.getRouteDesc();
		this.beginTime = MyApplication.currentRoute.getBeginTime();
		this.endTime = MyApplication.currentRoute.getEndTime();
		this.routeType = MyApplication.currentRoute.getRouteType();
		this.exportDir = activity.getExternalFilesDir( null ).getPath() + "/export/";
		this.filePath = resolveFilePath();
		FileOutputStream output;
		try {
			output = new FileOutputStream(filePath);
		} catch (FileNotFoundException e) {
			// The writer stays null, so export returns at once, before any progress or finish
			// notice reaches the activity.
			Toast.makeText(this.activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
		writer = new PrintWriter(output);
	}
	private void notifyActivityFinished() {
		// MainActivity5 and activity types not listed get no finish call.
		if (activity instanceof RouteListActivity) {
			((RouteListActivity)activity).finishProgress();  //Tell activity the finish of KML/KMZ/GPX write.
		} else if (activity instanceof RoutePhotoActivity2){
			((RoutePhotoActivity2)activity).finishProgress();
		} else if (activity instanceof MainActivity5) {
			//n/a
		} else if (activity instanceof MyRouteDetailActivity){
			((MyRouteDetailActivity)activity).finishProgress(); //Tell activity the finish of writing KML file.
		}
	}
	/**
	 * Uses the route's begin time, not the current time, so exporting the same route twice gives
	 * the same path and replaces the earlier file; the name is makeFileName of the route name, an
	 * underscore, 14 digits of local time and .kml.
	 */
	private String buildFileName() {
		Date nowTime = new Date(this.beginTime);
		SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
		String dateStr = sdf.format(nowTime);
		return DateTimeUtils.makeFileName(this.routeName) + dateStr + ".kml";
	}
	private String resolveFilePath() {
		File dir = new File(this.exportDir);
		// mkdir creates only the last level and its result is unchecked; a failure surfaces as the
		// FileNotFoundException in the constructor.
		if (!dir.exists()) {
			dir.mkdir();
		}
		return this.exportDir + buildFileName();
	}

	/**
	 * Every listed type, MainActivity5 included, receives progress text; other types receive
	 * nothing.
	 */
	private void  notifyActivityProgress(String message) {
		if (activity instanceof RouteListActivity) {
			((RouteListActivity) activity).showProgress(message);
		} else if (activity instanceof RoutePhotoActivity2) {
			((RoutePhotoActivity2) activity).showProgress(message);
		} else if (activity instanceof MainActivity5) {
			((MainActivity5)activity).showProgress(message);
		} else if (activity instanceof MyRouteDetailActivity){
			((MyRouteDetailActivity)activity).showProgress(message);
		}
	}

	/**
	 * The start and end placemarks pass an empty color, so only markers get an ExtendedData block.
	 */
	private void writeExtendedData (String color) {
		if (color != null && !color.equals("")){
			writer.println("<ExtendedData>");
			writer.println("<Data name=\"color\"><value>"+color+"</value></Data>");
			writer.println("</ExtendedData>");
		}
	}

	/**
	 * Coordinates go longitude first as KML requires; the float arguments keep about seven
	 * significant digits.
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

	/**
	 * Declares one int array field of the Schema with id schema, labelled with a localized display
	 * name.
	 */
	private void writeSimpleArrayField(String groupKey, String text) {
		writer.println("<gx:SimpleArrayField name=\""+groupKey+"\" type=\"int\">");
		writer.println("<displayName>"+DateTimeUtils.wrapCdata(text)+"</displayName>");
		writer.println("</gx:SimpleArrayField>");
	}

	/**
	 * Write kml's track style.
	 */
	private void writeTrackStyle() {
		writer.println("<Style id=\"track\">");
		// KML colors are aabbggrr, so 7f0000ff is red at about half opacity, drawn 4 pixels wide.
		writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
		writer.println("<IconStyle>");
		writer.println("<scale>1.3</scale>");
		writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>");
		writer.println("</IconStyle>");
		writer.println("</Style>");
	}

	/**
	 * export does not call this; output still in the PrintWriter buffer reaches the file only
	 * through this close.
	 */
	public void close() {
		if (writer != null){
			writer.close();
			writer = null;
		}
	}

	public void export(){
		if (writer == null) return;
		Log.d("ChinaDriving", "Begin to write kml file:" + this.routeName);

		// begin----------------------------------------------------------------
		notifyActivityProgress(filePath + "\nwrite header---");
		writeHeader(this.routeName, this.routeDesc);
		// Get markers
		notifyActivityProgress(filePath + "\nwrite markers---");
		// Markers are chosen by the route's time range, not by any route id.
		List<MarkerBean> markers = store.getMarkers(this.beginTime, this.endTime);
		if (markers.size()>0){
			// The Markers folder is written only when at least one marker exists.
			writeFolderStart(activity.getString(R.string.markers));
			for (int i=0; i<markers.size(); i++) {
				MarkerBean marker = markers.get(i);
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
			writeFolderEnd();
		}

		// Begin to process locations. -------------------------------------------
		notifyActivityProgress(filePath + "\nwrite locations---");
		List<LocationBean> locations = store.getLocationBeans(this.beginTime,this.endTime, MyApplication.currentRoute.getSpeedThreshold());
		if (locations.size() > 0) {
			writeFolderStart(activity.getString(R.string.tracks));
			// The first location gives the start placemark; with a single location, start and end
			// placemarks land on the same point.
			LocationBean l = locations.get(0);
			writeTrackStart(this.routeName, (float)l.getLatitude(), (float)l.getLongitude(), (float)l.getAltitude(), l.getLocationTime());
			writeTrackOpen();
			//list all times
			for (int i=0; i< locations.size(); i++) {
				l = locations.get(i);
				writeWhen(l.getLocationTime() );
			}
			for(int i=0; i< locations.size(); i++) {
				l = locations.get(i);
				writeCoord((float)l.getLatitude(), (float)l.getLongitude(), (float)l.getAltitude());
			}
			// Closing tags follow the nesting: gx:Track here, then gx:MultiTrack and the tour
			// Placemark in writeTrackFinish, then the Tracks folder.
			writeTrackEnd();
			l = locations.get(locations.size()-1);
			writeTrackFinish((float)l.getLatitude(),(float)l.getLongitude(), (float)l.getAltitude(),l.getLocationTime());
			writeFolderEnd();
		}

		// write footer_____________________________________________________
		notifyActivityProgress(filePath + "\nwrite footer---");
		writeDocumentEnd();

		Log.d("ChinaDriving", "End writing---");
		notifyActivityProgress(filePath != null ? filePath + "\nFinished." : "Finished.");
		notifyActivityFinished();
 	}

	public void writeFolderStart(String name){
		if (writer == null) return;
		writer.println("<Folder><name>"+DateTimeUtils.wrapCdata(name)+"</name>");
		writer.println("<open>1</open>");
	}

	/**
	 * Writes the start placemark, then opens the tour Placemark and its gx:MultiTrack, which stay
	 * open through writeTrackOpen, the when and coord lines and writeTrackEnd until
	 * writeTrackFinish.
	 */
	public void writeTrackStart(String name, float latitude, float longitude, float altitude, long time) {
		if (writer == null) return;
		//Begin point of track
		writePlacemark(activity.getString(R.string.marker_route_start), "", "", "start", latitude, longitude, time);
		writer.println("<Placemark id=\"tour\">");
		writer.println("<name>" + DateTimeUtils.wrapCdata(name) + "</name>");
		writer.println("<description></description>");
		writer.println("<styleUrl>#track</styleUrl>");
		writer.println("<gx:MultiTrack>");
		// With absolute, gx:coord altitudes are read as heights above sea level.
		writer.println("<altitudeMode>absolute</altitudeMode>"); //absolute, clampToGround
		// 0 keeps gaps between tracks of the MultiTrack unjoined; here it holds a single track.
		writer.println("<gx:interpolate>0</gx:interpolate>");
	}
	public void writeTrackEnd() {
		if (writer == null) return;
		writer.println("</gx:Track>");
	}

	public void writeCoord(float latitude, float longitude, float altitude) {
		if (writer == null) return;
		// Space-separated longitude, latitude and altitude, for example "116.4 39.9 43.5"; the
		// stored "no altitude" value -9999 leaves the altitude out.
		writer.println("<gx:coord>"+longitude+" "+latitude+(altitude > -9998 ? " "+altitude : "")+"</gx:coord>");
	}

	public void writeFolderEnd() {
		if (writer == null) return;
		writer.println("</Folder>");
	}

	/**
	 * Closes the MultiTrack and tour Placemark from writeTrackStart, then adds the end placemark
	 * after them.
	 */
	public void writeTrackFinish(float latitude, float longitude, float altitude, long time) {
		if (writer == null) return;
		writer.println("</gx:MultiTrack>");
		writer.println("</Placemark>");
		writePlacemark(activity.getString(R.string.marker_route_end), "", "", "end", latitude, longitude, time);
	}

	public void writeDocumentEnd() {
		if (writer == null) return;
		writer.println("</Document>");
		writer.println("</kml>");
	}

	/**
	 * The parameters shadow the routeName and routeDesc fields, while routeType comes from its
	 * field; the kml and Document elements opened here are closed by writeDocumentEnd.
	 */
	public void  writeHeader(String routeName, String routeDesc) {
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
		writer.println("<description>" + DateTimeUtils.wrapCdata(routeDesc) + "</description>");
		// route type
		writer.println("<routetype>" + routeType + "</routetype>");

		writer.println("<atom:author><atom:name>" + DateTimeUtils.wrapCdata("Created from ChinaDriving.") + "</atom:name></atom:author>");

		// track, route, and point styles
		writeTrackStyle();

		writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
		writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
		writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png", 20, 2);
		writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png", 20, 2);

		// The schema with id schema declares power, cadence and heart rate fields.
		writer.println("<Schema id=\"schema\">");
		writeSimpleArrayField("power", activity.getString(R.string.description_sensor_power));
		writeSimpleArrayField("cadence", activity.getString(R.string.description_sensor_cadence));
		writeSimpleArrayField("heart_rate", activity.getString(R.string.description_sensor_heart_rate));
		writer.println("</Schema>");
	}

	public void writeTrackOpen() {
		if (writer == null) return;
		writer.println("<gx:Track>");
	}
	/**
	 * Each call adds one when to the open gx:Track; writeCoord must be called the same number of
	 * times.
	 */
	public void writeWhen(long time) {
		if (writer == null) return;
		String strTime = DateTimeUtils.formatIsoDate(time);
		writer.println("<when>"+strTime+"</when>");
	}

} //End of class RouteKmlWriter
