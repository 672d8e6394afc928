/*
 * Imports a KML or KMZ route file into the route database by acting as its own SAX handler.
 * Opening tags reset or prepare state, and closing tags turn the accumulated text into placemark
 * fields, per-track arrays or coordinate lists. These become inserts into tPosition, tMarker and
 * tRoute. Most statements are queued in pendingSql and flushed in transactions, while gx:Track
 * points are executed directly in a transaction of their own. Times come from when elements, or
 * else from a synthetic millisecond clock. Call importFile or importStream once per reader; KMZ
 * entries are parsed one after another with the same state, and images under images/ are copied to
 * the image directory.
 */
package com.privilia.android.chinadriving.io.kml;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.io.ImportActivity;
import com.privilia.android.chinadriving.coord.DateTimeUtils;
import com.privilia.android.chinadriving.coord.LocationValidator;
import com.privilia.android.chinadriving.coord.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parse state lives in instance fields, so one instance serves one import, and within a KMZ
 * the state carries over from one kml entry to the next.
 */
public class KmlReader extends DefaultHandler {
    /**
     * Formats synthetic timestamps as ISO 8601 text with milliseconds and a literal Z; the static
     * block sets it to UTC so the text matches the epoch millis it came from.
     */
    private static final SimpleDateFormat utcFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Activity activity;
    private RouteDatabase sink;
    private String sourceUri;
    private String fileType;
    private boolean silent;

    /**
     * Public so the caller can read the totals after the import; savedCount counts position rows
     * queued or written and is shown in progress messages.
     */
    public int savedCount;
    /**
     * Incremented each time createLocation drops a multi-track point whose time equals the
     * previous point's time.
     */
    public int zeroDeltaCount;
    private Locator locator;
    /**
     * Statements waiting for flushStatements; created in startDocument and replaced by a new list
     * after every flush.
     */
    private ArrayList<String> pendingSql;

    // Placemark data
    public String placemarkName;
    private String description;
    private String latText;
    private String lngText;
    private String altText;
    private String timeText;
    private String routeType;
    public String routeName;
    private String routeBeginTime;
    /**
     * Starts empty so that any real timestamp compares as later and becomes the end time.
     */
    private String routeEndTime = "";
    public String driveId;
    /**
     * Zero means not yet seeded; insertMarker seeds it once and then adds 1 ms for each marker
     * that has no time.
     */
    private long fallbackTime = 0;
    /**
     * Text of the element being closed; characters appends to it and endElement clears it after
     * every end tag, so whitespace between tags can precede the text, hence the trim calls.
     */
    private String textBuffer;

    /**
     * True between the start and end of gx:MultiTrack, LineString or LinearRing; while true, the
     * first timestamp opens the route and createLocation derives speed and bearing.
     */
    private boolean inMultiTrack;
    private Location lastLocation;
    private float totalDistance;
    private float maxSpeed;
    private String defaultTime = null;
    /**
     * Zero until nextTimestamp starts it, then one millisecond per point; a value below 1000 at
     * finishMultiTrack means only real timestamps were used.
     */
    private long clockMillis = 0;
    /**
     * Per-track buffers created by initTrack and read index by index in insertTrack; each coords
     * entry holds the lng, lat and optional alt strings.
     */
    private ArrayList<String[]> coords;
    private ArrayList<String> timestamps;
    private ArrayList<Float> speeds;
    private ArrayList<Float> bearings;
    private ArrayList<Float> accuracies;
    private ArrayList<Integer> heartRates;
    private ArrayList<Integer> powers;
    private ArrayList<Integer> cadences;
    /**
     * Next entry of timestamps that addCoord pairs with a coordinate.
     */
    private int timestampIndex;
    /**
     * Name attribute of the enclosing gx:SimpleArrayData; it selects which array addValue fills.
     */
    private String dataName;
    public int photoCount;

    /**
     * An empty routeName lets the first name element become the route name, and driveId is written
     * into the route row unchanged.
     */
    public KmlReader(Activity activity, RouteDatabase sink, String uri, String fileType,
                     boolean silent) {
        this.activity = activity;
        this.sink = sink;
        this.sourceUri = uri;
        this.fileType = fileType;
        this.silent = silent;
        placemarkName = "";
        routeName = "";
        driveId = "";
        savedCount = 0;
        zeroDeltaCount = 0;
        photoCount = 0;
    }

    /**
     * Advances the synthetic clock, publishes it as timeText and widens the route's begin and end
     * times.
     */
    private void nextTimestamp() {
        if (clockMillis == 0) {
            // When the ROUTE_BEGIN_TIME preference is above 1000, the clock stays at zero; callers
            // then see clockMillis below 1000 and abort with the recording error.
            if (ChinaDrivingUtils.getLongPref(activity, "ROUTE_BEGIN_TIME", 0L) > 1000) {
                return;
            }
            // Starts at wall-clock now, and each later call adds 1 ms, so points get distinct
            // increasing times: now, now+1, now+2.
            clockMillis = System.currentTimeMillis();
        } else {
            clockMillis++;
        }
        timeText = utcFormat.format(clockMillis);
        // Only the first timestamp inside a multi-track opens the route, and begin and end start
        // equal.
        if (inMultiTrack && routeBeginTime == null) {
            routeEndTime = routeBeginTime = timeText;
            Log.i("ChinaDriving", "route begin time:" + timeText);
        }
        // ISO strings in one format sort like the instants they name, so a string comparison finds
        // the latest time.
        if (timeText.compareTo(routeEndTime) > 0) {
            routeEndTime = timeText;
        }
    }

    /**
     * Handles gx:coord, whose value is separated by spaces (lng lat [alt]), unlike the
     * comma-separated coordinates element.
     */
    private void addCoord() {
        if (textBuffer == null) {
            return;
        }
        String[] tokens = textBuffer.trim().split(" ");
        // Input such as "116.4 39.9" gives two tokens and a null altitude; a lone "116.4" is
        // dropped without error.
        if (tokens.length != 2 && tokens.length != 3) {
            return;
        }
        String lngText = tokens[0];
        String latText = tokens[1];
        String altText = tokens.length == 3 ? tokens[2] : null;
        // Hands out the next collected when to timeText; insertTrack reads timestamps by its own
        // index, independent of this counter.
        if (timestamps != null && timestamps.size() > 0 && timestampIndex < timestamps.size()) {
            timeText = timestamps.get(timestampIndex++);
        }

        coords.add(new String[] {lngText, latText, altText});
    }

    /**
     * Parse failures are skipped, which leaves that array shorter; insertTrack then ignores the
     * whole array because it has fewer values than coordinates.
     */
    private void addValue() {
        if (textBuffer == null) {
            return;
        }
        if ("speed".equals(dataName)) {
            float value;
            try {
                value = Float.parseFloat(textBuffer.trim());
            } catch (NumberFormatException e) {
                return;
            }
            speeds.add(value);
            return;
        }

        if ("bearing".equals(dataName)) {
            float value;
            try {
                value = Float.parseFloat(textBuffer.trim());
            } catch (NumberFormatException e) {
                return;
            }
            bearings.add(value);
            return;
        }
        if ("accuracy".equals(dataName)) {
            float value;
            try {
                value = Float.parseFloat(textBuffer.trim());
            } catch (NumberFormatException e) {
                return;
            }
            accuracies.add(value);
            return;
        }

        // Every other name reaches the integer parse; names other than power, heart_rate and
        // cadence are parsed and then dropped.
        int intValue;
        try {
            intValue = Integer.parseInt(textBuffer.trim());
        } catch (NumberFormatException e) {
            return;
        }

        if ("power".equals(dataName)) {
            powers.add(intValue);
        } else if ("heart_rate".equals(dataName)) {
            heartRates.add(intValue);
        } else if ("cadence".equals(dataName)) {
            cadences.add(intValue);
        }
    }

    /**
     * Splits the coordinates text into tuples, first by newline and, if that gives one piece, by
     * space.
     */
    private void readCoordinates() throws SAXException {
        if (textBuffer == null) {
            return;
        }
        String[] coords = textBuffer.trim().split("\n");
        if (coords.length == 1) {
            coords = textBuffer.trim().split(" ");
        }

        // A single tuple is a point, kept in the placemark fields for insertMarker when the
        // Placemark closes; "116.39,39.91,50" sets lng 116.39, lat 39.91 and alt 50.
        if (coords.length == 1) {
            String[] tokens = textBuffer.trim().split(",");
            if (tokens.length != 2 && tokens.length != 3) {
                return;
            }
            lngText = tokens[0];
            latText = tokens[1];
            altText = tokens.length == 3 ? tokens[2] : null;
        } else {
            // Two or more tuples form a path and are queued as positions.
            insertCoordinates(coords);
        }
    }

    /**
     * Queues position inserts for a list of coordinate tuples.
     */
    private void insertCoordinates(String[] coords) throws SAXException {
        // -1000 lies outside any latitude, so lastLat > -500 below means a previous point exists
        // and a segment distance can be added.
        double lastLat = -1000;
        double lastLng = -1000;
        for (String coord : coords) {
            // Kml files lists coordinates in lng,lat,alt format
            String[] tokens = coord.trim().split(",");
            if (tokens.length != 2 && tokens.length != 3) {
                continue;
            }
            String lngText = tokens[0];
            String latText = tokens[1];
            String altText = tokens.length == 3 ? tokens[2] : null;

            double latitude;
            double longitude;
            double altitude;
            try {
                latitude = Double.parseDouble(latText);
                longitude = Double.parseDouble(lngText);
                altitude = altText == null ? 0.0 : Double.parseDouble(altText);
            } catch (NumberFormatException e) {
                throw new SAXException(
                        formatError(String.format("Unable to parse latitude longitude: %s %s %s",
                                                  latText, lngText, altText == null ? "" : altText)),
                        e);
            }
            // Path tuples carry no time, so each one takes the next synthetic millisecond.
            nextTimestamp();
            // A clock below 1000 means nextTimestamp refused to start it because of the
            // ROUTE_BEGIN_TIME preference.
            if (clockMillis < 1000) {
                throw new SAXException(formatError("during recording, a new route can't be imported. "));
            }
            String sqlStatement = "insert or ignore into " + "tPosition" + " (lat,lng,alt,positionTime) values( "
                + latitude + "," + longitude + "," + altitude + "," + clockMillis + ")";
            pendingSql.add(sqlStatement);
            savedCount++;
            // Flushing in batches keeps the queue bounded: 1200 tuples flush at 512 and again at
            // 1024, and the last 176 wait for a later flush such as the one in finishMultiTrack.
            if (pendingSql.size() >= 512) {
                flushStatements();
            }

            if (lastLat > -500) {
                totalDistance +=
                        ChinaDrivingUtils.calculateDistance(lastLat, lastLng, latitude, longitude);
            }
            lastLat = latitude;
            lastLng = longitude;
        }
        Log.d("ChinaDriving", "Tuples length:" + coords.length + ", distance:" + totalDistance);
    }

    /**
     * Create a location from placemark.
     */
    private Location currentLocation() throws SAXException {
        // Null when the placemark had no point, so insertMarker inserts nothing for it.
        if (latText == null || lngText == null) {
            return null;
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latText);
            longitude = Double.parseDouble(lngText);
        } catch (NumberFormatException e) {
            throw new SAXException(formatError(
                    String.format("Unable to parse latitude longitude: %s %s",
                                  latText, lngText)), e);
        }

        Double altitude = null;
        if (altText != null) {
            try {
                altitude = Double.parseDouble(altText);
            } catch (NumberFormatException e) {
                throw new SAXException(
                        formatError(String.format("Unable to parse altitude: %s", altText)),
                        e);
            }
        }
        long time;
        try {
            time = DateTimeUtils.parseIsoDate(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(
                    formatError(String.format("Unable to parse time: %s", timeText)),
                    e);
        }

        return createLocation(latitude, longitude, altitude, time);
    }

    /**
     * Always uses the GPS provider and no accuracy; inside a multi-track it chains to lastLocation
     * to add distance and set bearing and speed.
     */
    private Location createLocation(
            double latitude, double longitude,
            Double altitude, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        if (altitude != null) {
            l.setAltitude(altitude);
        } else {
            l.removeAltitude();
        }
        l.setTime(time);
        l.removeAccuracy();
        if (inMultiTrack) {
            if (lastLocation != null) {
                float delta = lastLocation.distanceTo(l);
                totalDistance += delta;
                float lastBearing = lastLocation.bearingTo(l);
                l.setBearing(lastBearing);

                float speed = 0;
                // distanceTo returns metres, so delta * 1000 / milliseconds is m/s; 50 m in 5000
                // ms gives 10 m/s.
                long timedelta = time - lastLocation.getTime();
                // A zero gap would divide by zero, so the point is counted and null is returned
                // before lastLocation moves to it.
                if (timedelta == 0) {
                    Log.e("ChinaDriving", "timedelta == 0");
                    zeroDeltaCount++;
                    return null;
                }
                speed = delta * 1000f / timedelta;
                if (timedelta > 600) {
                    maxSpeed = Math.max(maxSpeed, speed);
                    l.setSpeed(speed);
                }
                maxSpeed = Math.max(maxSpeed, speed);
                l.setSpeed(speed);
            }
            // Each point that survives becomes the reference for the next one.
            lastLocation = l;
        } else {
            // Outside a multi-track there is no previous point, so bearing and speed are cleared.
            l.removeBearing();
            l.removeSpeed();
        }
        return l;
    }

    /**
     * Queues a tMarker row for the placemark that just closed, supplying a time when the placemark
     * had none.
     */
    protected void insertMarker() throws SAXException {

        if (timeText == null) {
            // The seed is taken from the route begin time, then the first collected when, then the
            // synthetic clock. The first timeless marker gets the seed plus 2 ms and each later
            // one adds 1 ms: a seed of 5000 gives 5002, 5003, 5004.
            if (fallbackTime == 0) {
                if (routeBeginTime != null) {
                    defaultTime = routeBeginTime;
                } else if (timestamps != null && timestamps.size() > 0) {
                    defaultTime = timestamps.get(0);
                }
                long startTime;
                if (defaultTime != null) {
                    startTime = DateTimeUtils.parseIsoDate(defaultTime);
                } else {
                    nextTimestamp();
                    if (clockMillis < 1000) {
                        throw new SAXException(formatError("during recording, a new route can't be imported. "));
                    }
                    startTime = clockMillis;
                }

                fallbackTime = startTime + 2;
            } else {
                fallbackTime++;
            }
            timeText = utcFormat.format(fallbackTime);
        }

        Location l = currentLocation();

        // A placemark without a point yields no marker.
        if (l == null) return;

        // A location that LocationValidator rejects stops the whole parse, not just this marker.
        if (!LocationValidator.isValidLocation(l)) {
            throw new SAXException(formatError("Invalid location detected: " + l));
        }
        double lat = l.getLatitude();
        double lon = l.getLongitude();
        // Both a name and a non-empty description give name(description), so Gate and East give
        // Gate(East); a name alone gives the name; no name gives the description or an empty
        // string.
        String comment = placemarkName == null ? (description == null ? "" : description) :
                (description == null || description.isEmpty() ? placemarkName : (placemarkName + "(" + description + ")"));

        String sanitizedTitle = ChinaDrivingUtils.sanitizeText(comment);
        long timeMillis;

        try {
            timeMillis = DateTimeUtils.parseIsoDate(timeText);
        } catch (IllegalArgumentException e) {
            throw new SAXException(
                    formatError(String.format("Unable to parse time: %s", timeText)),
                    e);
        }


        // The row is only queued here and reaches the database at the next flush.
        String sqlStatement = "insert or ignore into tMarker"
            + " (lat, lng, markerDesc, makeTime) values " + "("
                + lat + ","
                + lon + ",\""
                + sanitizedTitle + "\","
                + timeMillis
                + ")";
        pendingSql.add(sqlStatement);
        if (pendingSql.size() > 512) {
            flushStatements();
        }
    }


    /**
     * Copies the current zip entry into the image directory under the given relative name and
     * passes the result to StorageUtils.scanMediaFile.
     */
    private void savePhoto(ZipInputStream stream, String fileName) throws IOException {
        // An empty name comes from the images/ folder entry itself, which has nothing to copy.
        if (fileName.equals("")) return;
        Log.d("ChinaDriving", "read photo " + fileName);
        FileOutputStream output = null;
        try {
            File imageDir = StorageUtils.getImageDir();
            StorageUtils.ensureDir(imageDir);
            File outputFile = new File(imageDir, fileName);
            // an entry whose name leads out of the image folder is not written
            if (!outputFile.getCanonicalPath().startsWith(imageDir.getCanonicalPath() + File.separator)) {
                return;
            }
            output = new FileOutputStream(outputFile);
            byte[] buffer = new byte[8192];
            int length;
            // ZipInputStream.read returns -1 at the end of the current entry, so only this entry
            // is copied.
            while ((length = stream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }

            StorageUtils.scanMediaFile(activity, Uri.fromFile(outputFile));
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Buffers the whole current entry in memory, so the parser reads a separate stream and the zip
     * stream stays positioned for getNextEntry.
     */
    private byte[] readEntryBytes(ZipInputStream stream) throws IOException {
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Clears what the previous placemark set so its values don't leak into this one; placemarkName
     * becomes null rather than empty.
     */
    private void resetPlacemark() {
        placemarkName = null;
        description = null;
        latText = null;
        lngText = null;
        altText = null;
        timeText = null;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }

    /**
     * Prefixes the message with the parser's current line and column; it needs the locator set
     * through setDocumentLocator, or locator is null.
     */
    protected String formatError(String message) {
        return String.format(Locale.US, "Parsing error at line: %d column: %d. %s",
                             locator.getLineNumber(), locator.getColumnNumber(), message);
    }

    /**
     * New buffers for each gx:Track keep values from carrying over between tracks; a non-null
     * timestamps list also makes when elements collect into it.
     */
    private void initTrack() {
        Log.i("ChinaDriving", "<gx:Track>---");
        coords = new ArrayList<String[]>();
        timestamps = new ArrayList<String>();
        timestampIndex = 0;
        speeds = new ArrayList<Float>();
        bearings = new ArrayList<Float>();
        accuracies = new ArrayList<Float>();
        powers =  new ArrayList<Integer>();
        cadences = new ArrayList<Integer>();
        heartRates = new ArrayList<Integer>();
    }

    /**
     * Writes the track's points directly in one transaction, bypassing pendingSql, and adds to the
     * distance and speed totals.
     */
    private void insertTrack() throws SAXException {
        Log.i("ChinaDriving", "</gx:Track>---");
        int coordNum = coords.size();
        if (coordNum <= 0) return;

        // An optional array is used only if it has at least one value per coordinate; otherwise
        // every point gets -1 for that column.
        boolean hasSpeeds = speeds.size() >= coordNum;
        boolean hasBearings = bearings.size() >= coordNum;
        boolean hasAccuracies = accuracies.size() >= coordNum;

        long beginTime = 0;
        double lastLat = -1000;
        double lastLng = -1000;

        sink.beginTransaction();
        for (int i=0; i<coordNum; i++) {
            String[] coord = coords.get(i);
            // A missing altitude is stored as -9999.
            if (coord[2] == null) {
                coord[2] = String.valueOf(-9999);
            }

            /*
            important: for Track insertion, no store periodically here
             */

            String timeText = timestamps.get(i);
            long time;
            try {
                time = DateTimeUtils.parseIsoDate(timeText);
            } catch (IllegalArgumentException e) {
                sink.endTransaction(); // a point that can't be read rolls the track back
                throw new SAXException(
                        formatError(String.format("Unable to parse time: %s", timeText)), e);
            }
            float speed=-1.0f, bearing=-1.0f, accuracy=-1.0f;
            if (hasSpeeds) {
                speed = speeds.get(i);
            }
            if (hasBearings) {
                bearing = bearings.get(i);
            }
            if (hasAccuracies) {
                accuracy = accuracies.get(i);
            }

            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(coord[1]);
                longitude = Double.parseDouble(coord[0]);
            } catch (NumberFormatException e) {
                sink.endTransaction(); // a point that can't be read rolls the track back
                throw new SAXException(
                        formatError(String.format("Unable to parse latitude longitude: %s %s",
                                coord[1], coord[0])),
                        e);
            }
            double altitude;
            try {
                altitude = Double.parseDouble(coord[2]);
            } catch (NumberFormatException e) {
                sink.endTransaction(); // a point that can't be read rolls the track back
                throw new SAXException(
                        formatError(String.format("Unable to parse altitude: %s", coord[2])),
                        e);
            }

            String positionSql = new StringBuilder()
                    .append( "insert or ignore into ").append("tPosition").append(" (lat,lng,alt,positionTime,speed, bearing, accuracy) values( ")
                        .append(latitude)
                .append(",").append(longitude)
                .append(",").append(altitude)
                .append(",").append(time)
                .append(",").append(speed)
                .append(",").append(bearing)
                .append(",").append(accuracy)
            .append(")")
            .toString();
            sink.execSql(positionSql);

            if (lastLat > -500) {
                float distance = ChinaDrivingUtils.calculateDistance(lastLat, lastLng, latitude, longitude);

                totalDistance += distance;

                // When the file gave no speed, it is derived from the previous point: 100 over
                // 10000 ms gives 10.
                if (speed == -1.0f) {
                    if (time != beginTime) {
                        speed = distance * 1000f / (time - beginTime);
                    } else {
                        speed = 0.0f;
                    }
                }
                // maxSpeed keeps the largest speed seen since startMultiTrack reset it.
                maxSpeed = maxSpeed > speed ? maxSpeed : speed;
            }
            beginTime = time;
            lastLat = latitude;
            lastLng = longitude;
        }

        // Only a track that parsed completely is committed and added to savedCount.
        sink.commitTransaction();
        sink.endTransaction();
        savedCount += coordNum;
        Log.d("ChinaDriving", "Locations saved: " + savedCount);
        showProgress("Locations saved: " + savedCount);
        // A null timestamps list stops later when elements from being collected and disables the
        // lookup in addCoord until the next initTrack.
        timestamps = null;
    }

    /**
     * LineString and LinearRing also start this way, so each one opens a new route with zero
     * totals.
     */
    protected void startMultiTrack() {
        Log.i("ChinaDriving", "<gx:MultiTrack>---");
        inMultiTrack = true;
        routeBeginTime = null;
        lastLocation = null;
        totalDistance = 0;
        maxSpeed = 0;
    }

    private void readDataName(Attributes attributes) {
        dataName = attributes.getValue("name");
    }

    /**
     * Validates the route type, computes duration and speeds, queues one tRoute row and flushes
     * everything pending, including queued positions.
     */
    protected void finishMultiTrack() {
        Log.i("ChinaDriving", "</gx:MultiTrack>---");
        inMultiTrack = false;
        Log.i("ChinaDriving", "route time:" + routeBeginTime+"  " + routeEndTime + ", route name:" + routeName);

        long begin;
        long end;
        try {
            begin = DateTimeUtils.parseIsoDate(routeBeginTime);
            end = DateTimeUtils.parseIsoDate(routeEndTime);
        } catch (IllegalArgumentException e) {
            Log .e("ChinaDriving",
                    String.format("Unable to parse time: %s", timeText));
            return;
        }

        if (routeType != null) {
            try {
                int type = Integer.parseInt(routeType);
                // Accepted types are 0–5, 10–22 and 1101–1108; anything else, text that isn't a
                // number, or a missing type becomes 10. So 7 becomes 10, 1105 is kept, and "car"
                // becomes 10.
                if ((type < 0 || type > 22 || (type > 5 && type < 10)) && (type < 1101 || type > 1108)) {
                    routeType = "10";
                }
            } catch (NumberFormatException e) {
                routeType = "10";
            }
        } else {
            routeType = "10";
        }

        long duration = 0;
        float avgSpeed = 0;
        // Duration and average speed are computed only when the synthetic clock never started,
        // meaning the times came from the file; synthetic times are one millisecond apart, so
        // maxSpeed is zeroed and duration stays 0.
        if (clockMillis < 1000) {
            duration = (end - begin);
            if ((end - begin) >= 3000) {
                // With distance in metres, distance * 3600 / milliseconds gives km/h, so 10000
                // over 1800000 ms gives 20; spans under 3000 ms leave the average at 0 and zero
                // maxSpeed.
                avgSpeed = totalDistance * 3600f / (end - begin);
            } else {
                maxSpeed = 0;
            }
        } else {
            maxSpeed = 0;
        }
        // Double quotes inside the name are doubled so the SQL string literal stays intact
        String quotedName = routeName == null ? null : routeName.replace("\"", "\"\"");
        // maxSpeed in m/s times 3.6 is stored as km/h, so 10 m/s is stored as 36.
        String routeSql = "insert or ignore into tRoute (routeName,routeType,beginTime,endTime,duration,distance,averageSpeed,maxSpeed,driveId) values (\""
                +quotedName+"\","+ ChinaDrivingUtils.normalizeRouteType(Integer.parseInt(routeType))
                +"," + begin
                +"," + end
                +"," + duration
                +"," + totalDistance
                +"," + avgSpeed
                +"," + maxSpeed * 3.6
                +",\"" + driveId +"\")";
        pendingSql.add(routeSql);
        flushStatements();
    }

    /**
     * Runs every queued statement in one transaction and starts a new list; does nothing when the
     * queue is null or empty.
     */
    private void flushStatements() {
        if (pendingSql == null || pendingSql.size() <= 0) {
            return;
        }
        Log.d("ChinaDriving", "size of insert  sentence:" + pendingSql.size());
        sink.beginTransaction();
        for (int i=0; i<pendingSql.size(); i++) {
            sink.execSql(pendingSql.get(i));
        }
        sink.commitTransaction();
        sink.endTransaction();
        showProgress("Locations saved: " + savedCount);

        pendingSql = new ArrayList<String>();
    }

    protected void finishPlacemark() throws SAXException {
        insertMarker();
    }

    /**
     * Runs at the closing kml tag, so statements queued after the last route are written before
     * the parse ends.
     */
    protected void finishDocument() {
        flushStatements();
    }

    @Override
    public void startDocument() {
        // Each parsed document, including each kml entry of a KMZ, starts with a new queue.
        pendingSql = new ArrayList<String>();
    }

    /**
     * Opening tags only prepare state; the content is handled when the matching tag closes.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("Placemark")) {
            resetPlacemark();
        } else if (qName.equals("gx:SimpleArrayData")) {
            readDataName(attributes);
        } else if (qName.equals("gx:Track")) {
            initTrack();
        } else if (qName.equals("gx:MultiTrack")) {
            startMultiTrack();
        } else if (qName.equals("LineString")) {
            Log.d("ChinaDriving", "start LineString---");
            startMultiTrack();
        } else if (qName.equals("LinearRing")) {
            Log.d("ChinaDriving", "start LinearRing---");
            startMultiTrack();
        }
    }

    @Override
    public void characters(char[] chars, int offset, int length) {
        // The text is accumulated, since characters can be called multiple times for one element
        String data = new String(chars, offset, length);
        if (textBuffer == null)
            textBuffer = data;
        else
            textBuffer = textBuffer + data;
    }

    /**
     * Names are compared as qName: a parser that does not process namespaces (the default) may
     * leave localName empty.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("kml")) {
            finishDocument();
        } else if (qName.equals("Placemark")) {
            finishPlacemark();
        } else if (qName.equals("coordinates")) {
            readCoordinates();
        } else if (qName.equals("gx:MultiTrack")) {
            finishMultiTrack();
        } else if (qName.equals("gx:Track")) {
            insertTrack();
        } else if (qName.equals("gx:coord")) {
            addCoord();
        } else if (qName.equals("gx:value")) {
            addValue();
        } else if (qName.equals("name")) {
            // The first name seen while routeName is still empty becomes the route name; later
            // names only label placemarks.
            if (textBuffer != null) {
                placemarkName = textBuffer.trim();
                if ("".equals(routeName)) {
                    routeName = placemarkName;
                }
            }
        } else if (qName.equals("description")) {
            if (textBuffer != null) {
                description = textBuffer.trim();
            }
        } else if (qName.equals("routetype")) {
            if (textBuffer != null) {
                routeType = textBuffer.trim();
            }
        } else if (localName.equals("value")) {
            // ignored
        } else if (qName.equals("when")) {
            if (textBuffer != null) {
                timeText = textBuffer.trim();
                // A 10-character date gets midnight appended, and a 16-character date-time without
                // seconds gets :00, so all forms reach the same layout before comparison.
                if (timeText.length() == 10) {
                    timeText += "T00:00:00";
                } else if (timeText.length() == 16) {
                    timeText += ":00";
                }
                if (inMultiTrack && routeBeginTime == null) {
                    routeEndTime = routeBeginTime = timeText;
                    Log.i("ChinaDriving", "route begin time:" + timeText);
                }
                if (timeText.compareTo(routeEndTime) > 0) {
                    routeEndTime = timeText;
                }
                // timestamps is non-null only between initTrack and insertTrack, so only when
                // elements inside a gx:Track are collected.
                if (timestamps != null) {
                    timestamps.add(timeText);
                }
            }
        } else if (localName.equals("styleUrl")) {
            // ignored
        } else if (qName.equals("LineString")) {
            Log.d("ChinaDriving", "end LineString---");
            finishMultiTrack();
        } else if (qName.equals("LinearRing")) {
            Log.d("ChinaDriving", "end LinearRing---");
            finishMultiTrack();
        }
        textBuffer = null;
    }

    /**
     * A new parser is made for each call but the events always reach this instance, so field state
     * carries over between calls.
     */
    private void parseKml(InputStream input) throws IOException,
    ParserConfigurationException, SAXException {
        Log.d("ChinaDriving", "Now begin to parse：" + fileType);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        long time = System.currentTimeMillis();
        parser.parse(input, this);
        time = System.currentTimeMillis() - time;
        Log.d("ChinaDriving", "Total kml parse time: " + time + "ms");
    }

    /**
     * Content URIs from the listed providers are opened through the ContentResolver, and any other
     * string is treated as a file path; importStream closes the stream.
     */
    public void importFile() throws IOException, ParserConfigurationException, SAXException {
        InputStream input;
        if (sourceUri.startsWith("content://com.google.android")
                || sourceUri.startsWith("content://com.android")) {
            Log.d("ChinaDriving", "uri.path2:" + Uri.parse(sourceUri));
            showProgress("Reading kml...");
            input = activity.getContentResolver().openInputStream(Uri.parse(sourceUri));
            Log.d("ChinaDriving", "openInputStream finished---");
        } else {
            input = new FileInputStream(sourceUri);
        }
        // openInputStream can return null, in which case nothing is imported.
        if (input != null) {
            importStream(input);
        }
    }

    public void importStream(InputStream input)
            throws IOException, ParserConfigurationException, SAXException {
        // A fileType other than kml or kmz reads nothing.
        if ("kml".equals(fileType)) {
            showProgress("Parsing kml...");
            parseKml(input);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                    // ignored
                }
            }
        } else if ("kmz".equals(fileType)) {
            // Entries are handled in archive order and share this reader's state; IOException and
            // RuntimeException are logged and end the loop without rethrowing, while SAXException
            // still reaches the caller.
            ZipInputStream kmzInput = new ZipInputStream(input);
            try {
                Log.d("ChinaDriving", "Begin to parse kmz---");
                for (ZipEntry entry = kmzInput.getNextEntry(); entry != null;
                     entry = kmzInput.getNextEntry()) {
                    String entryName = entry.getName();
                    showProgress("Parsing kml: " + entryName);
                    Log.d("ChinaDriving", "Parsing: " + entryName);
                    if (entryName.endsWith("kml")) {
                        InputStream entryInput = null;
                        try {
                            entryInput = new ByteArrayInputStream(readEntryBytes(kmzInput));
                            parseKml(entryInput);
                        } finally {
                            if (entryInput != null) {
                                entryInput.close();
                            }
                        }
                    } else { // image
                        // Every entry whose name doesn't end in kml counts as a photo, but only
                        // names under images/ (with the platform separator) are written.
                        showProgress("Reading photo-" +(++photoCount)+": " + entryName);
                        String imagePath = "images" + File.separatorChar;
                        if (entryName.startsWith(imagePath)) {
                            savePhoto(kmzInput, entryName.substring(imagePath.length()));
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("ChinaDriving", "KmlReader1: unable to import file", e);
            } catch (RuntimeException e) {
                Log.e("ChinaDriving", "KmlReader11: unable to import file", e);
            } finally {
                try {
                    kmzInput.close();
                } catch (IOException e) {
                    Log.e("ChinaDriving", "", e);
                }
            }
        }
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Unless silent is set, activity must be an ImportActivity, since it is cast to reach
     * kmlImportTask.
     */
    private void showProgress(String msg) {
        if (!silent) {
            ((ImportActivity) activity).kmlImportTask.publishMessage(msg);
        }
    }
}
