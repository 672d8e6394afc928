/*
 * Exports the current route as a KMZ archive: a zip that holds a doc.kml entry followed by one
 * images/ entry for each camera photo taken during the route's time window. The constructor takes
 * a snapshot of the route from MyApplication.currentRoute and opens the output zip. startWriting
 * then runs WriteKmzTask on a one-thread executor; the task queries photos, writes the KML by
 * calling writeKml, copies the photos and closes the zip. writeKml writes the header and styles,
 * then the optional Photos, markers and tracks folders, then closes the document. The element
 * helpers share the writer and zipStream fields and must be called in document order, since each
 * one prints only its own opening or closing tags.
 */
package com.privilia.android.chinadriving.io.kmz;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.privilia.android.chinadriving.MyApplication;
import com.privilia.android.chinadriving.MyRouteDetailActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RoutePhotoActivity2;
import com.privilia.android.chinadriving.bean.LocationBean;
import com.privilia.android.chinadriving.bean.MarkerBean;
import com.privilia.android.chinadriving.bean.PhotoBean;
import com.privilia.android.chinadriving.entrance.RouteListActivity;
import com.privilia.android.chinadriving.main.MainActivity5;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteDatabase;
import com.privilia.android.chinadriving.coord.DateTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * KmzWriter writes photos, markers, and gps tracks into a zipped file. The file
 * is compressed one which has a suffix called kmz. It generally follow the kml
 * specification.
 */
public class KmzWriter {
  /**
   * Hosting screen; it supplies strings, the content resolver and preferences, and it receives
   * progress and finish callbacks, which are dispatched on its concrete class.
   */
  public Activity activity;
  private String routeName;
  private String routeDesc;
  /**
   * Begin and end of the route in milliseconds; they bound the photo, marker and location queries,
   * and beginTime also stamps the file name.
   */
  public long beginTime;
  public long endTime;
  private String exportDir;
  public String kmzPath;
  private RouteDatabase database;
  private FileOutputStream fileStream;
  /**
   * Stays null when the output file cannot be opened, because the constructor returns before
   * wrapping the stream.
   */
  public ZipOutputStream zipStream;
  /**
   * Created only inside the background task after doc.kml is opened, so each public element method
   * that checks it for null prints nothing before that point.
   */
  public PrintWriter writer;
  private List<LocationBean> locations = new ArrayList<>();
  private List<MarkerBean> markers = new ArrayList<>();
  private List<PhotoBean> photos = new ArrayList<>();

  public KmzWriter(final Activity activity,
                   RouteDatabase database) {
    this.activity = activity;
    this.database = database;
    this.routeName = MyApplication.currentRoute.getRouteName();
    this.routeDesc = MyApplication.currentRoute.getRouteDesc();
    this.beginTime = MyApplication.currentRoute.getBeginTime();
    this.endTime = MyApplication.currentRoute.getEndTime();

    // getExternalFilesDir(null) is the app-specific external directory; the trailing slash lets
    // buildFilePath append the file name directly.
    exportDir = activity.getExternalFilesDir(null).getPath()+"/export" + "/";

    kmzPath = buildFilePath();
    Log.d("ChinaDriving", "kmz path="+ kmzPath);
    try {
      // Opening the stream creates or truncates the file, so exporting a route with the same name
      // and begin time again overwrites the earlier kmz.
      fileStream = new FileOutputStream(kmzPath);
    } catch (FileNotFoundException e) {
      Toast.makeText( activity,
              R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
      e.printStackTrace();
      // Returning here leaves zipStream null.
      return;
    }
    zipStream = new ZipOutputStream(fileStream);
  }

  /**
   * Called from onPostExecute on the main thread after the task ends, so each known screen can
   * dismiss its progress UI; MainActivity5 shows a snackbar instead of a progress view, so it has
   * nothing to close.
   */
  private void refreshActivity() {
    if (activity instanceof RouteListActivity ) {
      ((RouteListActivity) activity).finishProgress();
    } else if( activity instanceof RoutePhotoActivity2) {
      ((RoutePhotoActivity2) activity).finishProgress();
    } else if (activity instanceof MainActivity5) {
      // MainActivity5 needs no finishing step.
    } else if( activity instanceof MyRouteDetailActivity) {
      ((MyRouteDetailActivity)activity).finishProgress();
    }
  }

  // kmz file name : routeName_beginTime.kmz
  private String buildFileName() {
    // The leading underscore in the pattern separates the route name from fourteen digits of begin
    // time in the device's default time zone, so the name ends in an underscore, 14 digits and
    // ".kmz".
    SimpleDateFormat timeFormat =
            new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault());
    StringBuilder sb = new StringBuilder();
    sb.append(DateTimeUtils.makeFileName(routeName));
    sb.append(timeFormat.format(new Date(beginTime)));
    sb.append(".kmz");

    return sb.toString();
  }

  private String buildFilePath() {
    File outputDir = new File(exportDir);
    if (!outputDir.exists()) {
      // mkdir makes only the last directory level and its result is ignored; if the directory is
      // still missing, the FileOutputStream in the constructor reports the failure.
      outputDir.mkdir();
    }
    return exportDir + buildFileName();
  }

  /***
   * Extract filename from a full file path
   * @param filePath full file path
   * @return file name only
   */
  private String getFileName(String filePath) {
    // With no separator, lastIndexOf gives -1, so the substring starts at 0 and the whole string
    // comes back; "dir/a.jpg" yields "a.jpg".
    return filePath.substring(filePath.lastIndexOf(File.separator)+1);
  }

  /**
   * Called from onProgressUpdate on the main thread, so touching the activity's views here is
   * allowed.
   */
  private void showProgress(final String message) {
    Log.d("ChinaDriving", message);
    if (activity instanceof RouteListActivity) {
      ((RouteListActivity)activity).showProgress(message);
    } else if (activity instanceof RoutePhotoActivity2) {
      ((RoutePhotoActivity2)activity).showProgress(message);
    } else if (activity instanceof MainActivity5) {
      ((MainActivity5)activity).showMessageSnackbar(message);
    } else if( activity instanceof MyRouteDetailActivity) {
      ((MyRouteDetailActivity)activity).showProgress(message);
    }
  }

  /*
    <ExtendedData>
    <Data name="foo">
      <value>bar</value>
    </Data>
  </ExtendedData>
   */
  private void writeExtendedData(String markerType) {
    // A null or empty type writes nothing, and the placemark gets no ExtendedData block.
    if(markerType != null && !markerType.equals("")) {
        writer.println("<ExtendedData>");
          writer.println("<Data name=\"type\"><value>" +
                  DateTimeUtils.wrapCdata(markerType) + "</value></Data>");
        writer.println("</ExtendedData>");
    }
  }

  /**
   * Written inside the Photos folder. The Icon href below must match the entry name that
   * copyPhotoToZip gives the same photo, so that the overlay resolves to the image stored in the
   * archive.
   */
  private void writePhotoOverlay( PhotoBean photo, String photoAuthor ) {
    if (writer != null) {
      String fileName = getFileName(photo.getPath());
      writer.println("<PhotoOverlay>");
      writer.println("<name>" + DateTimeUtils.wrapCdata(fileName) + "</name>");
      writer.println("<open>1</open>");
      writer.println("<visibility>1</visibility>");
      writer.println("<atom:author><atom:name>" +
              DateTimeUtils.wrapCdata(photoAuthor) + "</atom:name></atom:author>");
        // ISO date format , e.g.  <camera:time>2013-06-12T17:27:22-06:00</camera:time>
        writer.println("<TimeStamp><when>" +
            DateTimeUtils.formatIsoDate(photo.getTakeTime()) + "</when></TimeStamp>");
      writer.println("<styleUrl>#waypoint</styleUrl>");
      // Uses the same "images" + separator + file name form as the zip entry, so both refer to one
      // file.
      writer.println("<Icon> <href>images" + File.separator + fileName + "</href> </Icon>");
      writer.println("<rotation>0</rotation>");
      writer.println("<ViewVolume>  <near>1000</near>  <leftFov>-60</leftFov>  " +
          "<rightFov>60</rightFov>  <bottomFov>-60</bottomFov>  <topFov>60</topFov></ViewVolume>");
      // KML coordinates put longitude first, then latitude, separated by a comma.
      writer.println("<Point><coordinates>"
          + String.valueOf(photo.getLongitude()) + "," + String.valueOf(photo.getLatitude())
          + "</coordinates></Point>");
      writer.println("<shape>rectangle</shape>");
      writer.println("</PhotoOverlay>");
    } else {
      Log.e("ChinaDriving", "printWriter == null");
    }
  }

// <Placemark>
//  <name>photo point name</name>
//  <Point>
//    <coordinates>72.992088,35.892325,0</coordinates>
//  </Point>
//  <ExtendedData>
//    <Data name="foo">
//      <value>bar</value>
//    </Data>
//  </ExtendedData>
// </Placemark>

  private void writePlacemark( String markerName, String extData,
                               String markerDesc,
                               String iconStyleId,
                               float lat, float lng, long time) {
    writer.println("<Placemark>");
    writer.println("<name>" + DateTimeUtils.wrapCdata(markerName) + "</name>");
    writer.println("<description>" + DateTimeUtils.wrapCdata(markerDesc) + "</description>");
      writer.println("<TimeStamp><when>" +
              DateTimeUtils.formatIsoDate(time) + "</when></TimeStamp>");
    // iconStyleId must be one of the ids declared by writeHeader (start, end, statistics,
    // waypoint), or the reference points at no style.
    writer.println("<styleUrl>#" + iconStyleId + "</styleUrl>");
    writeExtendedData(extData);

    writer.println("<Point>");
    // Be sure to put longitude at first
    writer.println("<coordinates>"
        + String.valueOf(lng) + "," +
        String.valueOf(lat) + "</coordinates>");
    writer.println("</Point>");
    writer.println("</Placemark>");

  }

  /**
   * hotSpot gives, in pixels, the point of the icon image that is placed on the coordinate; the
   * header passes 32,1 for the paddle icons and 20,2 for the pushpins.
   */
  private void writeIconStyle(String id, String iconUrl, int x, int y) {
    writer.println("<Style id=\"" + id + "\"><IconStyle>");
    writer.println("<scale>1.3</scale>");
    writer.println("<Icon><href>" + iconUrl + "</href></Icon>");
    writer.println("<hotSpot x=\"" + x + "\" y=\"" + y + "\" xunits=\"pixels\" yunits=\"pixels\"/>");
    writer.println("</IconStyle></Style>");
  }

  private void writeTrackStyle() {
    writer.println("<Style id=\"track\">");
    // KML colors are in aabbggrr order, so 7f0000ff is red at about half opacity, drawn 4 pixels
    // wide.
    writer.println("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>");
    writer.println("<IconStyle>");
    writer.println("<scale>1.3</scale>");
    writer.println("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>");
    writer.println("</IconStyle>");
    writer.println("</Style>");
  }



  /**
   * The executor has one core thread, one maximum thread and an unbounded queue, so the task runs
   * off the main thread.
   */
  public void startWriting() {
    /*
     * Start a thread to do the conversion.
     */
    BlockingQueue<Runnable> q = new LinkedBlockingQueue<>();
    int cores = 1;
    ThreadPoolExecutor tpe = new ThreadPoolExecutor(cores, cores,
        0L, TimeUnit.MILLISECONDS, q);
    WriteKmzTask task = new WriteKmzTask();
    // executeOnExecutor uses this private pool instead of AsyncTask's shared one.
    task.executeOnExecutor(tpe);
  }

  /**
   * Writes the kmz file in the background.
   */
  class WriteKmzTask extends AsyncTask<String, String, String> {

    /**
     * The steps keep a fixed order: doc.kml is opened and written before any photo entry, and the
     * kml entry is closed before copyPhotoToZip opens the next entry.
     */
    @Override
    protected String doInBackground(String... params) {
      Log.d("ChinaDriving", "WriteKmzTask-doInBackground()------");
      try {
        publishProgress(kmzPath + "\nwrite kmz file---");
        ContentResolver cr = activity.getContentResolver();
        ArrayList<PhotoBean> photos = ChinaDrivingUtils.queryCameraPhotos(
                cr, beginTime, endTime);
        // Fills in photo positions from the recorded route before writePhotoOverlay reads them.
        database.assignPhotoLocations(beginTime, endTime, photos);

        String photoAuthor = ChinaDrivingUtils.getDefaultString(activity,
                "pref_nickname_by_aid", "");
        ZipEntry entry = new ZipEntry("doc.kml");
        zipStream.putNextEntry(entry);
        // Wraps the zip stream so each println goes into whichever entry is open; writeKml flushes
        // it before closeEntry so the buffered text lands in doc.kml.
        writer = new PrintWriter(zipStream);


        // build kml file in kmz
        writeKml(photos, photoAuthor);

        zipStream.closeEntry();

        // Put photo files to kmz.
        Log.d("ChinaDriving", "begin to write photo files ");
        int photoCount = photos.size();
        Log.d("ChinaDriving", "photo count=" + photoCount);
        // Photos are copied in the same order in which doc.kml lists them; progress counts are
        // one-based, so the first of three shows "write photo: 1-3".
        for( int index=0; index < photoCount; index++) {
          PhotoBean photo = photos.get(index);
          String photoPath = photo.getPath();
          publishProgress(kmzPath + "\nwrite photo: " + (index+1) + "-" + photoCount);
          copyPhotoToZip(zipStream,  photoPath);
        }

        if (kmzPath != null) {
          publishProgress(kmzPath + "\nDone.");
        } else {
          publishProgress("\nDone.");
        }
      } catch (IOException e) {
        e.printStackTrace();
        Log.e("ChinaDriving", "IO Exception when writing kmz file", e);
      } finally {
        // Closing the zip writes its central directory, which zip readers need to open the
        // archive; closing the zip stream also closes the underlying file stream.
        if (zipStream != null) {
          try {
            zipStream.close();
          } catch (IOException e1) {
            Log.e("ChinaDriving", "unable to close kmz output stream.");
          }
        }
        // Any other failure is swallowed as well.
        return "";
      }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
      // Only the first value is read, since each publishProgress call passes one string.
      Log.d("ChinaDriving", "KmzWriter-onProgressUpdate():"+ progress[0]);
      showProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
      // Runs after doInBackground returns, whether or not writing succeeded, because its finally
      // block always returns.
      refreshActivity();
    }
  }

  /**
   * Opens a Folder and leaves it open; endFolder must follow after its contents.
   */
  public void startFolder(String folderName) {
    if (writer != null) {
      writer.println("<Folder><name>" + DateTimeUtils.wrapCdata(folderName) + "</name>");
      writer.println("<open>1</open>");
    }
  }

  /**
   * Writes the start placemark first, then opens the route placemark and its gx:MultiTrack, which
   * stay open until endRoutePlacemark.
   */
  public void startTrack(String trackName, float lat, float lng, float alt, long time) {
    if (writer != null) {
      writePlacemark(
              activity.getString(R.string.marker_route_start),
              "",
              "",
              "start",
              lat, lng, time
      );

      writer.println("<Placemark id=\"tour\">");
      writer.println("<name>" + DateTimeUtils.wrapCdata(trackName) + "</name>");
      writer.println("<description></description>");
      writer.println("<styleUrl>#track</styleUrl>");
      writer.println("<gx:MultiTrack>");
      // In absolute mode, coordinate altitudes are read as heights above sea level; gx:interpolate
      // 0 leaves the sub-tracks of the MultiTrack unconnected.
      writer.println("<altitudeMode>absolute</altitudeMode>");
      writer.println("<gx:interpolate>0</gx:interpolate>");
    }
  }

  /**
   * Closes only the gx:Track opened by startGxTrack; endRoutePlacemark closes the MultiTrack and
   * the Placemark.
   */
  public void endTrack() {
    if (writer != null) {
      writer.println("</gx:Track>");
    }
  }

  /**
   * With lat 31.2, lng 121.5 and alt 10 this prints "<gx:coord>121.5 31.2 10.0</gx:coord>", while
   * alt -9999 prints "<gx:coord>121.5 31.2</gx:coord>".
   */
  public void writeCoord(float lat,float lng, float alt) {
    // Be sure to put longitude at first
    if(writer != null) {
      // gx:coord separates values with spaces, longitude first, then latitude, then altitude,
      // which is left out when it is the stored "no altitude" value -9999.
      writer.println("<gx:coord>" + lng + " " + lat + (alt > -9998 ? " " + alt : "") + "</gx:coord>");
    }
  }

  /**
   * Ends the track folder.
   */
  public void endFolder()  {
    if (writer != null) {
      writer.println("</Folder>");
    }
  }

  /**
   * Must follow endTrack: it closes the MultiTrack and the route placemark from startTrack, then
   * adds the end marker as a sibling placemark in the same folder.
   */
  public void endRoutePlacemark(float lat, float lng, float alt, long time) {
    if (writer != null) {
      writer.println("</gx:MultiTrack>");
      writer.println("</Placemark>");

      writePlacemark( activity.getString(R.string.marker_route_end),
              "",
              "",
              "end",
              lat, lng, time);
    }
  }



  /**
   * Closes the xml document.
   */
  public void endDocument() {
    // Closes the Document and kml elements opened by writeHeader; it does not flush, because
    // writeKml does that.
    if (writer != null) {
      writer.println("</Document>");
      writer.println("</kml>");
    }
  }

  /**
   * Writes the header and opens the XML document. Sets kml and
   * the styles used by the document.
   */
  public void writeHeader(String kmlName, String kmlDesc) {

    // The gx and atom namespaces are declared here because later elements use gx:Track, gx:coord
    // and atom:author.
    if (writer != null) {
      writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      writer.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\"");
      writer.println("xmlns:gx=\"http://www.google.com/kml/ext/2.2\"");
      writer.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
      writer.println("<Document>");
      writer.println("<open>1</open>");
      writer.println("<visibility>1</visibility>");
      writer.println("<name>" + DateTimeUtils.wrapCdata(kmlName) + "</name>");
      writer.println("<description>" + DateTimeUtils.wrapCdata(kmlDesc) + "</description>");
      writer.println("<atom:author><atom:name>" +
              DateTimeUtils.wrapCdata("Created from ChinaDriving") + "</atom:name></atom:author>");

      // Styles are declared before any placemark refers to them by id.
      writeTrackStyle();
      writeIconStyle("start", "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png",32, 1);
      writeIconStyle("end", "http://maps.google.com/mapfiles/kml/paddle/red-circle.png",32, 1);
      writeIconStyle("statistics", "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png",20, 2);
      writeIconStyle("waypoint", "http://maps.google.com/mapfiles/kml/pushpin/blue-pushpin.png",20, 2);
    } else {
      Log.e("ChinaDriving", "printWriter == null");
    }
  }

  /**
   * The main execution method to write the doc.kml file
   */
  public void writeKml(List<PhotoBean> photos,  String photoAuthor) {
    Log.d("ChinaDriving", "Now begin to write kml in kmz file---");
    writeHeader(routeName, routeDesc);
    Log.d("ChinaDriving", "1. header finished---"+  photos.size());
    // 1. Photos
    if(photos.size() > 0) {
      startFolder("Photos");
      for (PhotoBean photo : photos) {
        writePhotoOverlay(photo, photoAuthor);
      }

      endFolder();
    }
    Log.d("ChinaDriving", "2. photoOverlay finished---");

    // 2. Markers. A marker is a point on the route picked up by the user.
    List<MarkerBean> markers =
            database.getMarkers(beginTime, endTime);
    // Each marker becomes a waypoint-styled placemark named by its title and stamped with its make
    // time.
    if(markers.size() > 0) {
      startFolder(activity.getString(R.string.markers));
      for (MarkerBean marker : markers) {
        writePlacemark(
                marker.getTitle(),
                "",
                "",
                "waypoint",
                (float) marker.getLatitude(), (float) marker.getLongitude(),
                marker.getMakeTime());
      }

      endFolder();
    }
    Log.d("ChinaDriving", "3. markers finished---");

    // 3. Build Track List
    List<LocationBean> locations =
            database.getLocationBeans(beginTime, endTime,
                    MyApplication.currentRoute.getSpeedThreshold());

    int trackPtCount = locations.size();
    if(trackPtCount > 0) {
      startFolder(activity.getString(R.string.tracks));
      // The first point supplies the start marker's position and time.
      LocationBean pt = locations.get(0);
      startTrack(
              routeName, (float) pt.getLatitude(), (float) pt.getLongitude(),
              (float) pt.getAltitude(), pt.getLocationTime()
      );

      // gx:Track lists all when elements first, then the coord elements, and the n-th when pairs
      // with the n-th coord; both loops therefore walk the same list in the same order.
      startGxTrack();
      for (LocationBean point : locations) {
        writeWhen(point.getLocationTime());
      }
      for (LocationBean point : locations) {
        writeCoord((float) point.getLatitude(), (float) point.getLongitude(),
                (float) point.getAltitude());
      }

      endTrack();

      // trackPtCount is at least 1 here, so the index is valid; with a single point, the start and
      // end markers fall on the same spot.
      LocationBean lastPt = locations.get(trackPtCount - 1);
      endRoutePlacemark(
              (float) lastPt.getLatitude(),
              (float) lastPt.getLongitude(),
              (float) lastPt.getAltitude(),
              lastPt.getLocationTime()
      );

      endFolder();
    }
    Log.d("ChinaDriving", "4. locations finished---");
    endDocument();

    // Pushes the PrintWriter's buffered text into the open doc.kml entry before the caller's
    // closeEntry; otherwise the end of the KML could still sit in the buffer when the entry is
    // closed.
    writer.flush();
    Log.d("ChinaDriving", "End of writing kml in kmz.---");
  }

  public void startGxTrack() {
    if (writer != null) {
      writer.println("<gx:Track>");
    }
  }

  public void copyPhotoToZip(ZipOutputStream zipOutput,
                             String photoPath)  throws IOException {
    Log.d("ChinaDriving", "begin to write photo to kmz:" + photoPath);
    File file = new File(photoPath);
    // The entry name matches the href that writePhotoOverlay writes.
    ZipEntry zipEntry = new ZipEntry("images" + File.separator + getFileName(photoPath));
    // The entry is opened before the file is read, so a missing or unreadable photo leaves an
    // empty or partial entry rather than stopping the export.
    zipOutput.putNextEntry(zipEntry);

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      byte[] buf = new byte[8192];
      int read = 0;
      // read returns -1 at end of file; each pass copies only the bytes actually read.
      while ((read = fis.read(buf)) != -1)
        zipOutput.write(buf, 0, read);
    } catch(FileNotFoundException e) {
      Log.e("ChinaDriving", "File not found:" + photoPath, e);
    } catch (IOException e) {
      Log.e("ChinaDriving", "IOException", e);
    } finally {
      if(fis != null) {
        // An IOException from close is not caught here; it reaches the catch in doInBackground, so
        // any photos not yet copied are skipped.
        fis.close();
      }
    }

    zipOutput.closeEntry();
    Log.d("ChinaDriving", "end to write photo----.");
  }

  /**
   * Writes one bare when element inside gx:Track; writeKml calls it once for each point before any
   * writeCoord.
   */
  public void writeWhen(long timeInMs) {
    if (writer != null) {
      writer.println("<when>" + DateTimeUtils.formatIsoDate(timeInMs) + "</when>");
    }
  }
  
}
