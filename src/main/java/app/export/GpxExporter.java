/*
 * Writes one ride session as a GPX 1.1 file into the app directory on a worker thread, then
 * reports the outcome either to a TransferCallback or, when none is given, through a progress
 * dialog and toasts. The constructor derives the file name from the session title and start time
 * and shows the dialog. run() creates the directory and writes the header, metadata and track
 * name, then opens SessionDatabase and passes its track cursor to writeTrackPoints, which emits
 * one trkpt per row. run() prepares a Looper on this thread and loops on it at the end so that
 * toasts can be shown before the thread ends.
 */
package app.export;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import de.obretra.bikecomputer.R;
import de.obretra.bikecomputer.data.IOUtils;
import de.obretra.bikecomputer.velohero.VeloHeroApi.TransferCallback;

import app.route.RideSession;
import filter.ElevationFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * a thread which writes a gpx file of a RideSession
 * into the app directory
 * 
 * the track points are read using the {@link SessionDatabase}
 * 
 */
public class GpxExporter extends Thread{

	public Context context;

	/**
	 * Must be non-null by the time run() executes, since run() reads its start time, title and id
	 * without checks.
	 */
	public RideSession session;

	/**
	 * Base name without extension; run() appends ".gpx". Set once in the constructor.
	 */
	public String fileName;
	/**
	 * Created only when no listener is passed and null otherwise, so every later use checks for
	 * null first.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Selects filtered decimal elevations and adds "with Barometer" to the creator attribute.
	 */
	public boolean withBarometer;
	public ElevationFilter elevationFilter;
	
	/**
	 * Stays null on the dialog path; when set, run() reports success or failure to it instead of
	 * showing toasts.
	 */
	public TransferCallback listener;

	public GpxExporter(final Context context, RideSession session, boolean withBarometer, TransferCallback listener) {
		this.session = session;
		this.withBarometer = withBarometer;
		
		String date = null;
		// Underscores instead of separators keep the timestamp usable inside a file name; it is
		// formatted in the device's default time zone.
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",Locale.getDefault());
		try {
			// If this throws, date stays null and the name falls back to the title alone, or to
			// null when there is no title either.
			date = sdf.format(Long.valueOf(session.getStartTime()));
		}catch(Exception parseException){
			Log.e("ExportGPX", "error converting session starttime to date",parseException);
		}

		if (session == null || session.getTitle()== null || session.getTitle().equals("")) {
			//the session is null or has no title -> use the date instead
			fileName = date;
		} else {
			//the session has a title -> use the session's name
			fileName = session.getTitle();
			if (date != null) {
				// A titled session gets the title, an underscore and a space, then the timestamp.
				fileName += "_ " + date;
			}
		}
		this.context = context;
		
		if(listener == null){
			//without a callback the progress is shown in a dialog
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Shown here in the constructor, so the spinner is visible as soon as the exporter is
			// created.
			progressDialog.show();
		}else{
			//with a callback the result is reported to it
			this.listener = listener;
		}
		
	}

	/**
	 * Created on first use with arguments 5.0f and 0 and a start value of 0. Later calls return
	 * the same instance, so every elevation of the export is added to one filter.
	 */
	public final ElevationFilter getElevationFilter() {
		if (elevationFilter == null) {
			elevationFilter = new ElevationFilter(5.0f, 0);
			elevationFilter.setStartValue(0);
		}
		return elevationFilter;
	}

	/**
	 * write the track points from the cursor within a segment tag
	 * 
	 * @param xmlWriter
	 * @param c
	 * @param gmt
	 * @throws IOException
	 */
	public final void writeTrackPoints(XmlSerializer xmlWriter, Cursor c,
			String gmt) throws IOException {
		
		// Local time without a zone; the gmt suffix passed in by run() is appended to each value.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault());

		xmlWriter.text("\n");
		xmlWriter.startTag("", "trkseg");

		// An empty cursor still produces an empty trkseg element.
		if (c.moveToFirst()) {

			do {

				xmlWriter.text("\n");
				xmlWriter.startTag("", "trkpt");

				// Coordinates are stored as integers in millionths of a degree; for example,
				// 52520000 becomes 52.52.
				final int lat = c.getInt(c.getColumnIndex("lat"));
				final int lon = c.getInt(c.getColumnIndex("lon"));

				xmlWriter.attribute(null, "lat", Float.toString(lat / 1E6f));
				xmlWriter.attribute(null, "lon", Float.toString(lon / 1E6f));

				// -1 marks a missing elevation, so both an absent elev column and any stored
				// negative value skip the ele element.
				int ele = -1;
				int column = c.getColumnIndex("elev");
				if (column > -1) {
					ele = c.getInt(column);
				}
				if (ele > -1) {
					xmlWriter.text("\n");
					xmlWriter.startTag("", "ele");
					if (withBarometer) {
						getElevationFilter().addValue(ele);
						double eleVal = getElevationFilter().getFilteredValue();
						// Locale.US keeps the decimal point as "." whatever the device locale; for
						// example, 123.456 is written as 123.46.
						xmlWriter.text(String.format(Locale.US, "%.2f", eleVal));
					} else {
						xmlWriter.text(Integer.toString(ele));
					}
					xmlWriter.endTag("", "ele");
				}
				long time = -1;
				column = c.getColumnIndex("time");
				if (column > 0) {
					time = c.getLong(column);
				}
				// A time element is written only when a positive timestamp was read.
				if (time > 0) {

					xmlWriter.text("\n");
					xmlWriter.startTag("", "time");
					// Gives values of the form yyyy-MM-ddTHH:mm:ss+02:00.
					xmlWriter.text(String.format("%s%s", format.format(new Date(time)), gmt));
					xmlWriter.endTag("", "time");
				}
				xmlWriter.text("\n");
				xmlWriter.endTag("", "trkpt");
				
			} while (c.moveToNext());
		}

		xmlWriter.text("\n");
		xmlWriter.endTag("", "trkseg");

		// The cursor is closed here, so the caller must not use it afterwards.
		c.close();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void run(){
		
		// Gives this worker thread a message queue; the Toast calls and the Handler in the finally
		// block need one.
		Looper.prepare();
		
		File exportDir = IOUtils.getAppDirectory(context);

		if (!exportDir.exists()) {
			boolean dirCreated = exportDir.mkdirs();
			// A failed mkdirs is only logged; opening the FileOutputStream below then fails and
			// the catch block reports the error.
			if (!dirCreated) {
				Log.w("ExportGPX", "error creating dir");
			}
		}

		final String gpxName = fileName + ".gpx";
		final String path = exportDir + "/" + gpxName;

		//timezone offset like +0200, converted below to +02:00
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		// Pattern Z uses the formatter's default time zone, not the GMT calendar, so it yields the
		// device's current offset.
		final SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
		final Date today = cal.getTime();
		String gmt = sdf.format(today);
		try {
			// Inserts a colon after the sign and hours, so +0200 becomes +02:00 and -0530 becomes
			// -05:30.
			gmt = gmt.substring(0, 3) + ":" + gmt.substring(3);
		} catch (Exception e) {
			Log.w("ExportGPX", "error date format");
		}
		BufferedOutputStream bos = null;
		try {

			final XmlSerializer xmlWriter = Xml.newSerializer();
			bos = new BufferedOutputStream(
					new FileOutputStream(path), 8192);

			xmlWriter.setOutput(bos, "UTF-8");
			xmlWriter.startDocument("UTF-8", Boolean.TRUE);
			xmlWriter.setPrefix("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			xmlWriter.setPrefix("gpx", "http://www.topografix.com/GPX/1/1");

			// <gpx xmlns="http://www.topografix.com/GPX/1/1"
			// creator="..." xmlns:xsi=
			// "http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation=
			// "http://www.topografix.com/GPX/1/1 http://www.topografix.com/gpx/1/1/gpx.xsd" version="1.1">
			xmlWriter.startTag("", "gpx");

			xmlWriter.attribute(null, "version", "1.1");
			// Stays empty if the package lookup fails, so the creator then reads "BikeComputer "
			// with a trailing space.
			String version = "";
			try {
				PackageInfo pInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (Exception versionException) {
				Log.e("ExportGPX", "could not retrieve version name",
						versionException);
			}
			if (withBarometer) {
				xmlWriter.attribute(null, "creator", String.format(Locale.US,
						"%s %s %s", "BikeComputer", version, "with Barometer"));
			} else {
				xmlWriter
						.attribute(null, "creator",
								String.format(Locale.US, "%s %s",
										"BikeComputer", version));
			}
			xmlWriter
					.attribute(
							"http://www.w3.org/2001/XMLSchema-instance",
							"schemaLocation",
							"http://www.topografix.com/GPX/1/1 http://www.topografix.com/gpx/1/1/gpx.xsd");
			// The default namespace is written as an ordinary attribute on the gpx element.
			xmlWriter.attribute(null, "xmlns",
					"http://www.topografix.com/GPX/1/1");

			// <metadata>
			// <time>session start time</time>
			// </metadata>
			xmlWriter.text("\n");
			xmlWriter.startTag("", "metadata");
			xmlWriter.text("\n");
			xmlWriter.startTag("", "time");

			// Session start time, formatted in local time with the offset computed above.
			xmlWriter.text(String.format("%s%s", new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault())
					.format(Long.valueOf(session.getStartTime())), gmt));
			xmlWriter.text("\n");

			xmlWriter.endTag("", "time");
			xmlWriter.text("\n");
			xmlWriter.endTag("", "metadata");

			// <trk>
			xmlWriter.text("\n");
			xmlWriter.startTag("", "trk");

			// <name>session title</name>
			xmlWriter.text("\n");
			xmlWriter.startTag("", "name");
			if (session.getTitle() != null) {
				xmlWriter.text(session.getTitle());
			}

			xmlWriter.endTag("", "name");

			// The database is opened only after the header is written, so a failure here leaves a
			// partial file on disk.
			SessionDatabase database = new SessionDatabase(context);
			if (database.openDatabase()) {
				Cursor cursor = database.getTrackCursor(session.getSessionId());
				//write open cursor
				writeTrackPoints(xmlWriter, cursor, gmt);
			} else {
				
				if (progressDialog != null && progressDialog.isShowing())
					try{
						progressDialog.dismiss();
					}catch(Exception e){
						Log.e("ExportGPX", "error hiding progress", e);
					}
				if(listener != null){
					listener.onTransferFailed("error accessing the db ");
				}else{
					Toast.makeText(context, R.string.error_database_access,	Toast.LENGTH_SHORT).show();
				}
				// This returns without closing the gpx element, but the finally block still closes
				// the file and enters the looper.
				return;
			}

			xmlWriter.text("\n");
			xmlWriter.endTag("", "trk");
			xmlWriter.text("\n");
			xmlWriter.endTag("", "gpx");
			xmlWriter.endDocument();
			// Closing here flushes the buffer before success is reported; the finally block closes
			// the stream again.
			bos.close();
			database.close();

			// hide the progress and report success to the user
			if (progressDialog != null){ 
				if(progressDialog.isShowing()){
				try{
						progressDialog.dismiss();
				}catch(Exception e){
					Log.e("ExportGPX", "error hiding progress", e);
				}
				}
			}
			if(listener != null){
				// The callback receives the full path of the written file.
				listener.onTransferSucceeded(path);
			}else {
				final String write_succes_yourfile = context.getResources()
						.getString(R.string.backup_success);
				Toast.makeText(context,
						write_succes_yourfile + "\n"
								+ path, Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			// Any exception during writing ends up here, including a failure to open the file; the
			// message goes to the callback, or a short toast is shown instead.
			Log.e("ExportGPX", "error writing the gpx file ", e);
			if(listener != null){
				listener.onTransferFailed("error writing the gpx file :" + e.getMessage());
			}else{
				Toast.makeText(context, "error writing the gpx file ", Toast.LENGTH_SHORT)
					.show();
			}
			if (progressDialog != null && progressDialog.isShowing())
				try {
					progressDialog.dismiss();
				} catch (Exception e1) {
					Log.e("ExportGPX", "error hiding progress", e);
				}
		
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					Log.e("ExportGPX", "error closing the gpx file", e);
				}
			}
			// This runs the queue so the toasts posted above can be shown (a long one for 3.5 s);
			// then the looper quits and run() ends.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Quits the looper started below, which lets run() return.
					Looper.myLooper().quit();
				}
			}, 4000);
			// Blocks until the quit posted above, about four seconds later, so each export thread
			// stays alive that long, on success and on failure.
			Looper.loop();
		}
	}
}
