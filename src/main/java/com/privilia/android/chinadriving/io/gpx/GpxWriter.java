/*
 * Writes a GPX 1.1 document as text, one element per println, to the stream given to
 * setOutputStream. A caller opens the document with writeHeader. For each track it calls
 * writeTrack, startTrackSegment, writeTrackPoint once per fix, endTrackSegment and endTrack. It
 * may add points with writeWaypoint and finishes with endGpx and close. Each opening method leaves
 * its element open for the matching end method. Most writing methods do nothing while no stream is
 * set, but startTrackSegment and endTrackSegment have no such check, so setOutputStream must come
 * first.
 */
package com.privilia.android.chinadriving.io.gpx;

import android.content.Context;

import com.privilia.android.chinadriving.coord.DateTimeUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class GpxWriter {
	/**
	 * Millisecond timestamps with a literal Z; the static block sets the zone to UTC so that the Z
	 * is true, and time 0 prints as the Unix epoch with .000Z.
	 */
	private static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	private static final Pattern zoneNameRegex = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");
	private static final NumberFormat decimalFormat = NumberFormat.getInstance(Locale.US);
	private static final NumberFormat coordFormat = NumberFormat.getInstance(Locale.US);
	
	static {
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Elevation keeps at most one decimal and no grouping, so 1234.56 prints as 1234.6;
		// Locale.US keeps a dot as decimal mark on any device.
		decimalFormat.setMaximumFractionDigits(1);
		decimalFormat.setGroupingUsed(false);
		// Up to six decimals, about 0.1 m, and at most three integer digits, which covers
		// longitudes up to 180.
		coordFormat.setMaximumFractionDigits(6);
		coordFormat.setMaximumIntegerDigits(3);
		coordFormat.setGroupingUsed(false);
	}
	
	/**
	 * Null until setOutputStream and again after close.
	 */
	private PrintWriter writer;
	
	public GpxWriter(final Context context){
	}
	
	/**
	 * Closing the PrintWriter also closes the wrapped stream; clearing the field makes a second
	 * close harmless.
	 */
	public void close() {
		if (writer != null){
			writer.close();
			writer = null;
		}
	}
	
	/**
	 * Wrap the given text in a CDATA block
	 *
	 * @param text the string to wrap
	 */
	public static String cdata(String text) {
	    if (text == null) {
	        return "";
	    }
	    // A literal ]]> would end the section early, so each one is split across two sections:
	    // a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>. Null gives an empty string, not an empty
	    // section.
	    String value = text.replaceAll("]]>", "]]]]><![CDATA[>");
	    return "<![CDATA[" + value + "]]>";
	}
	
	private String formatCoords(double lat, double lon) {
	    NumberFormat nf = coordFormat;
	    return "lat=\"" +
	            nf.format(lat) +
	            "\" lon=\"" +
	            nf.format(lon) +
	            "\"";
	}

	
	public void setOutputStream(OutputStream output) {
		writer = new PrintWriter(output);
	}
	
	/**
	 * Opens a trk element that stays open until endTrack; the color tag uses the topografix prefix
	 * declared in writeHeader.
	 */
	public void writeTrack(String name, String desc, String action){
		if (writer == null) return;
		writer.println("<trk>");
		writer.println("<name>" + cdata(name) + "</name>");
		writer.println("<desc>" + cdata(desc) + "</desc>");
		writer.println("<type>" + cdata(action) + "</type>");
		writer.println("<extensions><topografix:color>3A73E2</topografix:color></extensions>");
	}
	
	public void endTrackSegment() {
		writer.println("</trkseg>");
	}
	
	public void endTrack() {
		if (writer == null) return;
		writer.println("</trk>");
	}
	
	public void endGpx(){
		if (writer == null) return;
		writer.println("</gpx>");
	}
	
	public void writeHeader(String routeName, String routeDesc) {
		if (writer == null) return;
		writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The gpx root opened here is closed only by endGpx.
		writer.println("<gpx");
		writer.println("version=\"1.1\"");
		writer.println("creator=\"Created from ChinaHiking\"");
		writer.println("xmlns=\"http://www.topografix.com/GPX/1/1\"");
		writer.println("xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
		writer.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		writer.println("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd "
			 + "http://www.topografix.com/GPX/Private/TopoGrafix/0/1 "
			 + "http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
		writer.println("<metadata>");
		writer.println("<name>"+cdata(routeName)+"</name>");
		writer.println("<desc>"+cdata(routeDesc)+"</desc>");
		writer.println("</metadata>");
	}
	
	/**
	 * Writes position, optional elevation and time of one fix; it belongs between
	 * startTrackSegment and endTrackSegment.
	 */
	public void writeTrackPoint(double lat, double lon, double altitude,
			float speed, float bearing, long time) {
		if (writer == null) return;
		writer.println("<trkpt " + formatCoords(lat, lon) +">");
		// -9999 is the stored "no altitude" value, so no ele is written for it.
		if (altitude > -9998) {
			writer.println("<ele>" + decimalFormat.format(altitude) +"</ele>");
		}
		// DateFormat.format receives the boxed long and treats it as epoch milliseconds.
		writer.println("<time>" + utcDateFormat.format(time) +"</time>");
		writer.println("</trkpt>");
	}
	
	
	public void startTrackSegment() {
		writer.println("<trkseg>");
	}
	
	public void writeWaypoint(double latitude, double longitude, long timestamp,
			String name, int color) {
		if (writer == null) return;
		writer.println("<wpt " + formatCoords(latitude, longitude) +">");
		writer.println("<time>" + DateTimeUtils.formatIsoDate(timestamp) +"</time>");
		writer.println("<name>" + DateTimeUtils.wrapCdata(name) +"</name>");
		writer.println("<extensions><topografix:color>"+String.valueOf(color)+"</topografix:color></extensions>");
		writer.println("</wpt>");
	}
	
} //End of GpxWriter
