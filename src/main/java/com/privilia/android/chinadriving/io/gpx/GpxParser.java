/*
 * SAX handler that turns a GPX file into SQL inserts for RouteDatabase: track points become
 * tPosition rows, waypoints tMarker rows, and each closed trk queues a tRoute summary row when its
 * times parse. startElement reads coordinates and resets per-point text, and characters gathers
 * element text. endElement keeps name, desc, type, time and ele, then dispatches on the ends of
 * wpt, trkpt, trk and gpx. Statements wait in sqlBatch and run in one transaction when the batch
 * fills, at each track end and at the document end. parse() opens a file path or content URI and
 * drives the sequence; the public counts and trackName are read afterwards.
 */
package com.privilia.android.chinadriving.io.gpx;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.coord.DateTimeUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxParser extends DefaultHandler {
  
  private RouteDatabase store; 
  private Activity activity;
  private String filePath;
  /**
   * Counts queued track points; a point rejected for repeating the previous time is not counted.
   */
  public int pointCount;
  public int duplicateCount;

  /**
   * True between <trk> and </trk>; only then are distance, bearing, speed and the route's begin
   * time derived.
   */
  private boolean inTrack;
  /**
   * Created in startDocument and replaced after every flush.
   */
  private ArrayList<String> sqlBatch;
  
  /**
   * Reset at each track start but not at segment boundaries, so distance also runs across the gap
   * between trksegs of one track.
   */
  private Location lastLocation;
  private Locator locator;
  /**
   * Metres, as Location.distanceTo returns; maxSpeed is in metres per second.
   */
  private float totalDistance;
  private float maxSpeed;

  public String trackName;
  private String trackDesc;
  private String trackType;
  private String routeBeginTime;
  /**
   * Starts empty so any first time compares greater; the first time inside a track then resets
   * both values. Times are compared as strings, so T10:05:00Z counts as later than T09:59:59Z.
   */
  private String routeEndTime = ""; //updating
  
  private String timeText;
  private String latText;
  private String lonText;
  private String eleText;
  
  /**
   * Set once a track point gets a generated time and never cleared, so every later track in the
   * same parse also gets zero duration and max speed.
   */
  private boolean timesGenerated = false;

  /**
   * Cleared after every end tag so the text of one element never leaks into the next.
   */
  private String textBuffer;
  public int markerCount;

  
  /**
   * Formats an ISO 8601 compliant timestamp in a format which is used in GPX
   * files.
   */
  private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
  static {
    ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
  public GpxParser(Activity activity, RouteDatabase store, String filePath) {
	  this.activity = activity;
	  this.store = store;
	  this.filePath = filePath;
      this.trackName = "";
      this.pointCount = 0;
      this.duplicateCount = 0;
      this.markerCount = 0;
  }
  
  /**
   * Builds a GPS-provider Location; inside a track it also adds the step from the previous point
   * to totalDistance and sets bearing and, when the gap allows, speed. Returns null when the time
   * equals the previous point's.
   */
  private Location buildLocation(double latitude, double longitude, Double altitude, long timeMilliseconds)
  {
     Location location = new Location(LocationManager.GPS_PROVIDER);
     location.setLatitude(latitude);
     location.setLongitude(longitude);
     if (altitude != null) {
       location.setAltitude(altitude);
     }
     else {
       location.removeAltitude();
     }
     location.setTime(timeMilliseconds);

     // Clear accuracy for now.
     location.removeAccuracy();

     if (inTrack) 
     { 
       if (lastLocation != null) {
         float distance = lastLocation.distanceTo(location);
         totalDistance += distance; 

         location.setBearing(lastLocation.bearingTo(location));

         // A duplicate returns before lastLocation is updated, so the next point is measured from
         // the last kept one.
         long timeDifference = timeMilliseconds - lastLocation.getTime(); 
         if (timeDifference == 0) {
             duplicateCount++; 
             return null; 
         }

         // Compute the speed
         float speed = (1000.f * distance / timeDifference); 
         // If there is a reasonable time difference, then get speed directly
         final long MINIMUM_VALID_DELAY = 600; // ms
         // Example: 50 m in 5000 ms gives 1000 * 50 / 5000 = 10 m/s; a gap of 600 ms or less
         // leaves the point without speed, so queuePosition stores it without speed and bearing.
         if (timeDifference > MINIMUM_VALID_DELAY) {        
             maxSpeed = Math.max(maxSpeed, speed);
             location.setSpeed(speed);
         } 
       }

       // save lastLocation so we can compute distance/time to fill in 
       // speed and bearing in the next point.
       lastLocation = location;
     }
     else 
     {
        // Waypoints carry neither bearing nor speed.
        location.removeBearing();
        location.removeSpeed();
     }

     return location;     
  }

  /**
   * Runs all queued statements in one transaction and starts a fresh list; an empty or missing
   * batch does nothing.
   */
  private void flushBatch() {
	  if (sqlBatch == null || sqlBatch.size() <= 0) {
		  return;
	  }

	  store.beginTransaction();
      for (int i=0;i<sqlBatch.size();i++) {
      	store.execSql(sqlBatch.get(i));
      }
      store.commitTransaction();
      store.endTransaction();      
      sqlBatch = new ArrayList<>();  
  }
  
  /**
   * A null location, from missing coordinates or a repeated time, is skipped without being
   * counted. Insert or ignore lets SQLite skip a row that breaks a constraint instead of failing
   * the batch. A point without altitude is stored as 0.0, which Location.getAltitude returns in
   * that case.
   */
  private void queuePosition(Location loc){
      if (loc == null) return;
      final double lat = loc.getLatitude();
      final double lng = loc.getLongitude();
      pointCount++;
                
      StringBuilder builder;
      if (loc.hasSpeed()) {
          builder = new StringBuilder().append(
          "insert or ignore into ").append(
                  "tPosition")
          .append(" (lat,lng,alt,positionTime,speed, bearing)")
          .append(" values( ")
          .append(lat).append(",")
          .append(lng).append(",")
          .append(loc.getAltitude()).append(",")                            
          .append(loc.getTime()).append(",")
          .append(loc.getSpeed()).append(",")
          .append(loc.getBearing());
          sqlBatch.add(builder.append(")").toString());
      } else {
          builder = new StringBuilder().append(
          "insert or ignore into ").append(
                  "tPosition")
          .append(" (lat,lng,alt,positionTime)")
          .append(" values( ")
          .append(lat).append(",")
          .append(lng).append(",")
          .append(loc.getAltitude()).append(",")                            
          .append(loc.getTime());
          sqlBatch.add(builder.append(")").toString());
      }
      
      final int batchSize = 512;
      // Flushes once 512 statements are queued, so a large file is never held in memory as one
      // batch.
      if (sqlBatch.size() >= batchSize) {
          flushBatch();
      }
      
  }
  
  private Location parseLocation() throws SAXException
  {
    // A trkpt or wpt without lat or lon is dropped silently, while malformed numbers or times
    // abort the whole parse with the position in the file.
    if (latText == null || lonText == null)
    {
    	return null;
    }

    double lat;
    double lon;
    try
    {
      lat = Double.parseDouble(latText);
      lon = Double.parseDouble(lonText);
    }
    catch (NumberFormatException e)
    {
      throw new SAXException(formatError(String.format("Unable to parse latitude longitude: %s %s",
          latText, lonText)), e);
    }

    Double alt = null;
    if (eleText != null)
    {
      try
      {
        alt = Double.parseDouble(eleText);
      }
      catch (NumberFormatException e)
      {
        throw new SAXException(formatError(String
            .format("Unable to parse altitude: %s", eleText)), e);
      }
    }

    long time;
    try
    {
      time = DateTimeUtils.parseIsoDate(timeText);
    }
    catch (IllegalArgumentException e)
    {
      throw new SAXException(formatError(String.format("Unable to parse time: %s", timeText)), e);
    }

    return buildLocation(lat, lon, alt, time);
  }

  protected String formatError(String errorDescription)
  {
    // Example output: Parsing error at line: 12 column: 30. Unable to parse time: x
    return String.format(Locale.US, "Parsing error at line: %d column: %d. %s",
        locator.getLineNumber(), locator.getColumnNumber(), errorDescription);
  }

  /*
   * Escapes double quotes for use inside a double-quoted SQL literal.
   */
  private static String escapeSql(String value)
  {
    // Example: a "b" becomes a ""b""; a null value becomes the text null through String.valueOf.
    return String.valueOf(value).replace("\"", "\"\"");
  }

  /*
   * Store characters in a string buffer.
   */
  @Override
  public void characters(char ch[], int start, int length)
  {
    // The parser may deliver one element's text in several calls, so the chunks are appended.
    String chunk = new String(ch, start, length);
    if (textBuffer == null) {
      textBuffer = chunk;
    }
    else {
      textBuffer += chunk;
    }
  }

  /*
   * Handle the end of GPX elements. Names are compared as qName: a parser that does not process
   * namespaces (the default) may leave the local name empty.
   */
  @Override
  public void endElement(String uri, String name, String qName) throws SAXException
  {
    if (qName.equals("gpx")) {
       onGpxEnd();
    }
    else if (qName.equals("wpt")) {
      onWaypoint();
    }
    else if (qName.equals("trk")) {
      onTrackEnd();
    }
    else if (qName.equals("trkseg")) {
      onTrackSegEnd();
    }
    else if (qName.equals("trkpt")) {
      onTrackPoint();
    }    
    else if (qName.equals("name")) {
      if (textBuffer != null) {
        // Any name element overwrites trackName, whether under metadata, wpt, trk or trkpt, so the
        // route keeps the last name closed before </trk>.
        trackName = textBuffer.trim();
      }      
    }
    else if (qName.equals("desc")) {
      if (textBuffer != null) {
        trackDesc = textBuffer.trim();
      }
    }
    else if (qName.equals("type")) {
    	if (textBuffer != null) {
    		// a numeric track type is stored with the route; any other leaves the default type
    		trackType = textBuffer.trim();
    	}
    }
    else if (qName.equals("time")) {
      if (textBuffer != null) {
        timeText = textBuffer.trim();
        // The first time inside a track sets both ends of the route; later ones only move the end
        // forward.
        if (inTrack && routeBeginTime == null) {
    		routeBeginTime = timeText;
    		routeEndTime = timeText;
    		Log.i("ChinaDriving", "route begin time:" + timeText);
    	}  
        if (timeText.compareTo(routeEndTime) > 0) {
    		routeEndTime = timeText;
    	}
      }
    }
    else if (qName.equals("ele")) {
    	if (textBuffer != null) {
            eleText = textBuffer.trim();
          }
    }
    textBuffer = null;
  }
  
  protected void onGpxEnd()
  {
    flushBatch();
  }

  protected void onTrackEnd()
  {
    Log.i("ChinaDriving", "</trk>---");
    inTrack = false;
    Log.i("ChinaDriving", "route end time:" + routeEndTime + ",name:" + trackName + ",decription:" + trackDesc);
       
    long beginTime;
    long endTime;
    try
    {
      beginTime = DateTimeUtils.parseIsoDate(routeBeginTime);
      endTime = DateTimeUtils.parseIsoDate(routeEndTime);
    }
    catch (IllegalArgumentException e)
    {
      // No tRoute row is queued then, but the track's points stay in sqlBatch and are written by
      // the next flush.
      Log.e("ChinaDriving", String.format("Unable to parse time: %s", timeText));
      return;
    }
    long duration = endTime - beginTime; 
          
    if (trackDesc == null) {
    	trackDesc = "";
    }
    
    float averageSpeed = 0;
    // Generated times are one millisecond apart and carry no real timing, so the speed statistics
    // are zeroed.
    if (timesGenerated) {
    	maxSpeed = 0;
    	duration = 0;    
    } else {
    	if (duration != 0) {
            // Metres over milliseconds times 3600 is km/h: 12000 m in 600000 ms gives 3600 * 12000
            // / 600000 = 72.
            averageSpeed = 3600 * totalDistance / duration;
    	}        	
    }

    
    int routeType = 1105;
    try {
      // Integer.parseInt throws NumberFormatException for null as well as for text, so a missing
      // type keeps 1105.
      routeType = ChinaDrivingUtils.normalizeRouteType(Integer.parseInt(trackType));
    } catch (NumberFormatException e) {
      // no type, or a type given as text
    }
    // maxSpeed times 3.6 turns metres per second into km/h, e.g. 10 m/s is stored as 36; the route
    // row is queued after its points.
    sqlBatch.add("insert or ignore into tRoute (routeName,routeDesc,routeType,beginTime,endTime,duration, distance,averageSpeed,maxSpeed) values (\"" + escapeSql(trackName) +"\",\"" + escapeSql(trackDesc) + "\"," + routeType + "," + beginTime + "," + endTime + "," + duration + "," + totalDistance + "," + averageSpeed + "," + 3.6*maxSpeed + ")");
    
    // Flushing here commits the route row together with any points still queued for it.
    flushBatch();
  }

  private void onTrackSegEnd() {
    Log.i("ChinaDriving", "</trkseg>---");	  
  }
  
  private void onTrackSegStart() {
	  Log.i("ChinaDriving", "<trkseg>---");
  }
  
  /**
   * routeEndTime is not cleared here but is overwritten by the track's first time.
   */
  protected void onTrackStart()
  {
	Log.i("ChinaDriving", "<trk>---");	
    this.trackName = null;
    this.trackDesc = null;
    this.trackType = null;
    inTrack = true;
    routeBeginTime = null;
    lastLocation = null;
    totalDistance = 0.0f;
    maxSpeed = 0.0f;
  }

  /**
   * Zero until the first generated time; afterwards each call adds 1 ms, so generated times stay
   * unique and increasing, e.g. T, T+1, T+2.
   */
  private long lastTime = 0;
  private void resolveTime() {
	 if (lastTime == 0) {
		 // Only consulted while lastTime is zero; a stored non-zero begin time leaves the empty
		 // timeText that callers turn into the recording error.
		 long oldTime = ChinaDrivingUtils.getLongPref(activity, "ROUTE_BEGIN_TIME", 0L);
		 if (oldTime != 0) {
			timeText = "";
			return;
		 }
		 lastTime = System.currentTimeMillis();
	 } else {
		lastTime = lastTime + 1; 
	 }
	 
	 timeText = ISO_FORMAT.format(lastTime);
	 if (inTrack && routeBeginTime == null) {
   		routeBeginTime = timeText;
   		routeEndTime = timeText;
   		Log.i("ChinaDriving", "route begin time:" + timeText);
   	 }  
     if (timeText.compareTo(routeEndTime) > 0) {
   		routeEndTime = timeText;
   	 }
  }
    
  private void onTrackPoint() throws SAXException
  {
	  // timeText is still null only when the trkpt had no time child, since readTrkptAttrs clears
	  // it at the start tag.
	  if (timeText == null) {
		  // generate a time for a track point without one
		  resolveTime();
		  if ("".equals(timeText)) {
			  throw new SAXException(formatError("during recording, a new route can't be imported. "));
		  }
		  timesGenerated = true;
	  }
      Location loc = parseLocation();
      queuePosition(loc);
  }
  
  /*
   * Init each element variable
   */
  private void readTrkptAttrs(Attributes attributes)
  {
	// Clearing ele and time here keeps the previous point's values from being reused.
	latText = attributes.getValue("lat"); 
	lonText = attributes.getValue("lon");
	eleText = null;
	timeText = null;
  }

  private void readWptAttrs(Attributes attributes)
  {
	latText = attributes.getValue("lat"); 
	lonText = attributes.getValue("lon");
	eleText = null;
	timeText = null;
	// a waypoint without its own name or desc must not take the previous element's
	trackName = null;
	trackDesc = null;
  }  

  private void onWaypoint() throws SAXException
  {	
	// A waypoint without time also gets a generated time but, unlike a track point, does not set
	// timesGenerated.
	if (timeText == null) {
		resolveTime();
		if ("".equals(timeText)) {
			throw new SAXException(formatError("during recording, a new route can't be imported. "));
		}
	}
	insertMarker();
  }
  
  
/**
   * Queues the marker for insertion into the marker table.
   * 
   * @throws SAXException If cannot parse
   */
  protected void insertMarker() throws SAXException
  {
    Location loc = parseLocation();
    if (loc == null) return;
    
    if (!com.privilia.android.chinadriving.coord.LocationValidator.isValidLocation(loc)) {
      throw new SAXException(formatError("Invalid location detected: " + loc));
    }
            
    final double lat = loc.getLatitude();
    final double lng = loc.getLongitude();
    // Example: name Camp with desc river gives Camp(river); only a desc gives the desc; neither
    // gives an empty string.
    String desc = trackName;
	if (desc == null) {
		desc = trackDesc;
		if (desc == null) {
			desc = "";
		}
	} else {
		if (trackDesc != null) {
			desc = trackName + "(" + trackDesc + ")";
		}
	}  
    
    long time;

    try
    {
      // The time is parsed again here for the marker row; parseLocation already rejected
      // unparseable times.
      time = DateTimeUtils.parseIsoDate(timeText);
    }
    catch (IllegalArgumentException e)
    {
      throw new SAXException(formatError(String.format("Unable to parse time: %s", timeText)), e);
    }

    markerCount++;
    
    sqlBatch.add("insert or ignore into tMarker (lat, lng, markerDesc, makeTime) values ("                                         
                   + lat + ","
                   + lng + ",\"" 
                   + escapeSql(desc) + "\","                    
                   + time + ")");
    Log.d("ChinaDriving", "insert marker:" + lat + "," + lng + desc + "," + time);
    
    final int batchSize = 512;
    // Unlike queuePosition, this flushes only once more than 512 statements are queued.
    if (sqlBatch.size() > batchSize) {
        flushBatch();
    }         
  }

  /*
   * External entities are never loaded.
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId)
  {
    // Every external entity expands to empty text, so no file or network read happens while
    // parsing.
    return new InputSource(new StringReader(""));
  }

  @Override
  public void setDocumentLocator(Locator locator)
  {
    this.locator = locator;
  }

  /*
   * Beginning of parsing GPX file.
   */
  @Override
  public void startDocument()
  {
	  // startDocument runs before any element callback, so the batch exists before the first queue
	  // call.
	  sqlBatch = new ArrayList<>();
  }
  
  /*
   * Handle the start of GPX elements
   */
  @Override
  public void startElement(String uri, String name, String qName, Attributes attributes)
  {
    if (qName.equals("wpt")) {
      readWptAttrs(attributes);
    }    
    else if (qName.equals("trk")) {
      onTrackStart();
    }
    else if (qName.equals("trkseg")) {
        onTrackSegStart();
    }
    else if (qName.equals("trkpt")) {
      readTrkptAttrs(attributes);
    }
  }

  public void parse()
      throws IOException, ParserConfigurationException, SAXException
  {
	Log.d("ChinaDriving","path:"+filePath);
    InputStream inputStream;
    // Only content URIs with these two prefixes go through the ContentResolver; any other string
    // is opened as a file path.
    if (filePath.startsWith("content://com.google.android") || filePath.startsWith("content://com.android")) {
        inputStream = activity.getContentResolver().openInputStream(Uri.parse(filePath));
    } else {
        inputStream = new FileInputStream(filePath);
    }
    // The default factory is not namespace-aware, which is why element names are matched on qName.
    SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();

    try {    	
      long before = System.currentTimeMillis();
      Log.d("ChinaDriving","Now begin to parse ------ ");
      // Runs every handler callback, and so every database write, before it returns.
      saxParser.parse(inputStream, this);
      long after = System.currentTimeMillis();
      long elapsed = after - before;
      Log.d("ChinaDriving", "Total gpx parse time: " + elapsed + "ms");
    } catch (SAXException e) {
        Log.d("ChinaDriving","---"+e.toString());
        // Rethrown so GpxImportTask turns the failure into its -1 result.
        throw e;
    } catch (IOException e) {
        Log.d("ChinaDriving","---"+e.toString());
        throw e;
      }
  }
}
