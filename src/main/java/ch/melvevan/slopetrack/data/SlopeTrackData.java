/*
 * Keeps the app's SQLite store of ski resorts, raw GPS fixes and computed runs, with each table's
 * schema and column order taken from the F enum. onCreate builds the tables and loads the shipped
 * resort list. importData reads a raw resource on a background task; RunImporter buffers each
 * run's fixes, rejects runs whose time span overlaps an imported one, writes the fixes and then
 * calls storeRun, which reads them back, derives statistics through RunData and inserts one RUN
 * row. Cursor reads use each F's id as the column index, so every query passes the matching
 * columns array. Data-changed listeners are notified after an import and after runs are deleted.
 */
package ch.melvevan.slopetrack.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import ch.melvevan.slopetrack.R;
import ch.melvevan.slopetrack.util.RunData;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.javadocmd.simplelatlng.LatLng;
import com.javadocmd.simplelatlng.LatLngTool;
import com.javadocmd.simplelatlng.util.LengthUnit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

@Singleton
public class SlopeTrackData extends SQLiteOpenHelper implements ISlopeTrackData {

	private final static String DATABASE_NAME = "slopetrack.db";
	/**
	 * Raising this makes onUpgrade drop every table, so stored fixes and runs are lost and resorts
	 * are re-imported.
	 */
	private final static int DATABASE_VERSION = 1;
	
	/**
	 * The constant names are used directly as SQL table names through name().
	 */
	enum T {
		RESORT,
		GPS,
		RUN
	}
	
	/**
	 * Each id must equal the constant's position among its table's constants in declaration order,
	 * because columns is built in that order and cursors are read by id. Time columns are primary
	 * keys, so two fixes with the same millisecond, or two runs with the same start time, cannot
	 * both be stored.
	 */
	enum F {
		RESORT_ID(T.RESORT, 0, "_id", "INTEGER PRIMARY KEY"),
		RESORT_NAME(T.RESORT, 1, "Name", "TEXT"),
		RESORT_LAT(T.RESORT, 2, "Lat", "REAL"),
		RESORT_LON(T.RESORT, 3, "Lon", "REAL"),
		RESORT_URL(T.RESORT, 4, "Url", "TEXT"),
		RESORT_IS_INTERNAL(T.RESORT, 5, "IsInternal", "INTEGER"),
		GPS_TIME(T.GPS, 0, "Time", "INTEGER PRIMARY KEY"),
		GPS_LAT(T.GPS, 1, "Lat", "REAL"),
		GPS_LON(T.GPS, 2, "Lon", "REAL"),
		GPS_ALT(T.GPS, 3, "Alt", "REAL"),
		GPS_SPEED(T.GPS, 4, "Speed", "REAL"),
		GPS_BEARING(T.GPS, 5, "Bearing", "REAL"),
		GPS_ACCURACY(T.GPS, 6, "Accuracy", "REAL"),
		RUN_START_TIME(T.RUN, 0, "StartTime", "INTEGER PRIMARY KEY"),
		RUN_END_TIME(T.RUN, 1, "EndTime", "INTEGER"),
		RUN_RESORT_ID(T.RUN, 2, "ResortId", "INTEGER"),
		RUN_HEIGHT_DIFFERENCE(T.RUN, 3, "HeightDifference", "INTEGER"),
		RUN_MAX_HEIGHT(T.RUN, 4, "MaxHeight", "REAL"),
		RUN_MIN_HEIGHT(T.RUN, 5, "MinHeight", "REAL"),
		RUN_LENGTH(T.RUN, 6, "Length", "REAL"),
		RUN_TOTAL_TIME(T.RUN, 7, "TotalTime", "INTEGER"),
		RUN_MAX_SPEED(T.RUN, 8, "MaxSpeed", "REAL"),
		RUN_AVG_SPEED(T.RUN, 9, "AvgSpeed", "REAL")
		;

		T table;
		int id;
		String name;
		String type;
		
		F(T table, int id, String name, String type) {
			this.table = table;
			this.id = id;
			this.name = name;
			this.type = type;
		}
		
		/**
		 * Qualifies the column with its table for the join in getVisitedResorts, for example
		 * "RESORT._id" or "RUN.ResortId".
		 */
		String fullName() {
			return table.name() + "." + name;
		}
	}

	/**
	 * Indexed by T ordinal; each entry lists that table's column names in F declaration order, so
	 * a query with it returns column F.id at cursor index F.id.
	 */
	static String[][] columns = new String[T.values().length][];
	
	static {
		for (T table : T.values()) {
			ArrayList<String> tableColumns = new ArrayList<String>();
			for (F f : F.values()) {
				if (f.table == table) {
					tableColumns.add(f.name);
				}
			}
			columns[table.ordinal()] = tableColumns.toArray(new String[0]);
		}
	}
	
	private final Context context;

	/**
	 * Filled by field injection after the constructor returns, so it cannot be used inside the
	 * constructor.
	 */
	@Inject
	IDataNotificationManager dataNotificationManager;
	
	@Inject
	public SlopeTrackData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		this.context = context;
		String unknownResortName = context.getResources().getString(R.string.unknown_resort_name);
		// Id 0 at 0,0 with an empty URL, marked internal and with no runs; getClosestResort
		// returns it when no resort lies within range.
		unknownResort = new Resort(0, unknownResortName, 0, 0, "", true, 0);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds one statement per table by appending each constant in order, for example "CREATE
		// TABLE GPS (Time INTEGER PRIMARY KEY, Lat REAL, ..." with the closing parenthesis added
		// on execution. The tables do not reference each other, so HashMap iteration order does
		// not matter.
		Map<T, String> createSql = new HashMap<T, String>();
		for (F f : F.values()) {
			String s = createSql.get(f.table);
			if (s == null) {
				s = "CREATE TABLE " + f.table.name() + " (";
			} else {
				s += ", ";				
			}
			s += f.name + " " + f.type;
			createSql.put(f.table, s);
		}
		for (String sql : createSql.values()) {
			db.execSQL(sql + ")");
		}
		// Uses the database handed to onCreate, since the helper is still opening it and cannot
		// hand out another one here.
		importResorts(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (T table : T.values()) {
			db.execSQL("DROP TABLE IF EXISTS " + table.name());
		}
		onCreate(db);
	}

	/* Imports sample runs in the background. Each run starts with a line
	 * "resortId;isSampleRun", followed by its measurement lines
	 * "time;lat;lon;altitude;accuracy;speed;bearing", with the time in seconds.
	 * A bearing of -1 means that no bearing is available. All measurements
	 * of a run must be ordered by time.
	 */
	@Override
	public void importData() {
	    // Resources is passed as the task parameter; parsing and inserts run off the UI thread and
	    // listeners are notified in onPostExecute on the UI thread.
	    new ImportAsyncTask().execute(this.context.getResources());
	}

    private class ImportAsyncTask extends AsyncTask<Resources, Void, Void> {
    	
		@Override
		protected Void doInBackground(Resources... params) {
	    	// The task is an inner class, so onPostExecute reaches the outer instance's injected
	    	// notification manager.
	    	Resources resources = params[0];	    	
	    	RunImporter importer = new RunImporter(); // Holds state for importing a sequence of runs.
	        Log.i(getClass().getName(), "Importing sample data.");
	        importData(resources, importer, R.raw.sample_data);
	        Log.i(getClass().getName(), "Importing done.");
            return null;		
		}

		@Override
		protected void onPostExecute(Void result) {
			dataNotificationManager.callOnDataChangedListeners();
		}
    }
    
    // Collects the locations of the imported runs and stores each run.
    private class RunImporter {
    	/**
    	 * Resort id recorded in the RUN row of the open run.
    	 */
    	int resortId;
        SortedSet<RunForImport> runSet = new TreeSet<RunForImport>(); // Runs imported so far, used for overlap checks.
        ArrayList<ContentValues> measurements = new ArrayList<ContentValues>();
		/**
		 * -1 means no run is open; otherwise 0 or 1. The value only marks an open run and is not
		 * written to the database here.
		 */
		int isSampleRun = -1;
		/**
		 * -1 until the open run gets its first measurement; then that measurement's time becomes
		 * the run's start time.
		 */
		long firstRunTime;
		/**
		 * Time of the latest accepted measurement, which becomes the run's end time when it is
		 * finished.
		 */
		long prevTime = -1;
		
		/**
		 * Finishes the previous run first. If that run overlapped and was not stored, its buffered
		 * measurements are dropped by the clear below. Any value other than 0 or 1 is logged and
		 * then treated as 1, so 2 becomes 1.
		 */
		public void addRun(int resortId, int isSampleRun) throws DataFormatException {
			finishRun();
			if (isSampleRun != 0 && isSampleRun != 1) {
				Log.e(SlopeTrackData.class.getName(), "Sample run should be 0 or 1: " + Integer.toString(isSampleRun));
			}
			measurements.clear();
			this.isSampleRun = (isSampleRun == 0) ? 0 : 1;
			this.resortId = resortId;
			firstRunTime = -1;
		}
		
		/**
		 * Times are rounded to the nearest millisecond, for example 12.3456 s gives 12345.6 + 0.5,
		 * truncated to 12346 ms. A measurement that throws is skipped by the caller, and the run
		 * goes on with the next line.
		 */
		public void addMeasurement(double timeDouble, double lat, double lon, double altitude, 
								   double accuracy, double speed, double bearing ) throws DataFormatException {
			// Convert seconds to milliseconds.
			long time = (long)(1000 * timeDouble + 0.5);
			// Order is checked only inside a run, since firstRunTime is -1 for a run's first
			// measurement. Equal times pass here but then fail on the GPS primary key when the run
			// is stored.
			if (firstRunTime != -1 && time < prevTime) {
				throw new SlopeTrackData.DataFormatException();
			}
			if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
				throw new SlopeTrackData.DataFormatException();
			}
			// -1 leaves the bearing column NULL, which locationFromCursor reads back as a location
			// without a bearing.
			if (bearing != -1 && (bearing < 0 || bearing > 360)) {
				throw new SlopeTrackData.DataFormatException();
			}
			ContentValues values = new ContentValues();
			values.put(F.GPS_TIME.name, time);
			values.put(F.GPS_LAT.name, lat);
			values.put(F.GPS_LON.name, lon);
			values.put(F.GPS_ALT.name, altitude);
			values.put(F.GPS_SPEED.name, speed);
            if (bearing != -1) {
                values.put(F.GPS_BEARING.name, bearing);
            }
            values.put(F.GPS_ACCURACY.name, accuracy);
            
            measurements.add(values);
            prevTime = time;
			if (firstRunTime == -1) {
				firstRunTime = time;
			}
		}
		
		/**
		 * Runs are compared only by start time. An earlier run overlaps if it ends at or after the
		 * new start; a later run overlaps if it starts at or before the new end. Example: with
		 * (100, 200) stored, (150, 300) is logged and skipped because 200 >= 150, while (250, 300)
		 * is stored.
		 */
		public void finishRun() {
	        if (isSampleRun != -1) {				
	        	// Check if this run overlaps with runs imported before.
	        	RunForImport run = new RunForImport(firstRunTime, prevTime);
	        	RunForImport earlierRun = null;
	        	try {
	        		// headSet holds runs starting strictly before this one, and last() is the
	        		// nearest of them; an empty set throws NoSuchElementException, which leaves
	        		// null.
	        		earlierRun = runSet.headSet(run).last();
	        	} catch (NoSuchElementException e) {
	        		// Nothing to do.
	        	}
	        	if (earlierRun != null && earlierRun.endTime >= run.startTime) {
	    			Log.e(SlopeTrackData.class.getName(), String.format("(%d, %d) overlaps with (%d, %d)",
	    														    earlierRun.startTime, earlierRun.endTime,
	    														    run.startTime, run.endTime));
	        	} else {
		        	RunForImport laterRun = null;
		        	try {
		        		// tailSet includes a run with the same start time, so an identical start
		        		// is always caught as an overlap here.
		        		laterRun = runSet.tailSet(run).first();
		        	} catch (NoSuchElementException e) {
		        		// Nothing to do.
		        	}
		        	if (laterRun != null && laterRun.startTime <= run.endTime) {
		    			Log.e(SlopeTrackData.class.getName(), String.format("(%d, %d) overlaps with (%d, %d)",
					    											     laterRun.startTime, laterRun.endTime,
					    											     run.startTime, run.endTime));
		        	} else {
		            	// Locations must be stored before the run, because storeRun reads them
		            	// back from the database to compute the run's derived values. The run
		            	// counts for the overlap checks only once it is stored.
		        		storeLocations(measurements);
		        		// If storeLocations throws, its transaction is rolled back and the
		        		// exception reaches the line handler in importData, so no RUN row is
		        		// written and the run stays open.
		        		storeRun(firstRunTime, prevTime, resortId);
		            	runSet.add(run);
		        		measurements.clear();
		            	isSampleRun = -1;
		        	}
	        	}
			}
		}
	}
    
    /**
     * Ordering uses only startTime, so the TreeSet treats two runs with the same start as one
     * element.
     */
    private static class RunForImport implements Comparable<RunForImport> {
		long startTime;
		long endTime;
		
		public RunForImport(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
		
		@Override
		public int compareTo(RunForImport r) {
			return Long.signum(startTime - r.startTime);
		}
    }
    
	/**
	 * The field count picks the line kind: 2 fields open a run, 7 or 10 fields add a measurement,
	 * anything else is logged. Any exception on a line, including DataFormatException, a parse
	 * error or an SQLException from finishing the previous run, skips only that line.
	 */
	private static void importData(Resources resources, RunImporter importer, int resourceId) {
        try {    	
	        BufferedReader in = 
	        		new BufferedReader(new InputStreamReader(resources.openRawResource(resourceId)));  
	        for(String line = in.readLine(); line != null; line = in.readLine()) {
	                // Trailing empty fields are dropped by split, so a line ending in ";" has
	                // fewer fields and may fall into the invalid branch.
	                String[] s = line.split(";");
	                try {
	                	if (s.length == 2) {
	                		importer.addRun(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
	                	} else if (s.length == 7) {
	                		// This is a location update from the GPS or from a test. Update run location table.
	                		double uptime = Double.parseDouble(s[0]);
	                		double lat = Double.parseDouble(s[1]);
	                		double lon = Double.parseDouble(s[2]);
	                		double altitude = Double.parseDouble(s[3]);
	                		double accuracy = Double.parseDouble(s[4]);
	                		double speed = Double.parseDouble(s[5]);
	                		double bearing = Double.parseDouble(s[6]);
	                		importer.addMeasurement(uptime, lat, lon, altitude, accuracy, speed, bearing);
	                	} else if (s.length == 10) {
	                		// Ten fields: time, position, altitude and accuracy start at field 1, speed and bearing are fields 7 and 8.
		                    double uptime = Double.parseDouble(s[1]);
		                    double lat = Double.parseDouble(s[2]);
	                		double lon = Double.parseDouble(s[3]);
	                		double altitude = Double.parseDouble(s[4]);
	                		double accuracy = Double.parseDouble(s[5]);
	                		double speed = Double.parseDouble(s[7]);
	                		double bearing = Double.parseDouble(s[8]);
	                		importer.addMeasurement(uptime, lat, lon, altitude, accuracy, speed, bearing);	                		
	                	} else {
	                		Log.e("Data import", "Invalid run data: " + line);
	                	}
	                } catch(Exception e) {
	                	Log.w("Data import", e.toString());
	                	Log.e("Data import", "Invalid run data: " + line);
	                }
	        }
            in.close();
            // Stores the last run, which no following header line triggers. It is skipped if
            // reading throws IOException; a failed store, such as of times already stored, is
            // logged like a failed line.
            importer.finishRun();
	    } catch (IOException | SQLException e) {
	        Log.e("Data import", e.toString());
	    }
        Log.i("Data import", "Imported measurements data.");
	}

	/**
	 * Each line is "id;name;lat;lon" with an optional fifth URL field; ids come from the file and
	 * every row is marked internal with 1. A name containing ";" changes the field count and the
	 * line is rejected.
	 */
	private void importResorts(SQLiteDatabase db) {
        try {    	
	        BufferedReader in = new BufferedReader(
	        		new InputStreamReader(context.getResources().openRawResource(R.raw.skiresorts)));  
	        for(String line = in.readLine(); line != null; line = in.readLine()) {
	                String[] s = line.split(";");
	                if (s.length < 4 || s.length > 5) {
	            		Log.e(getClass().getName(), "Invalid ski resort: " + line);	                	
	                } else {
	                	try {
		                	int id = Integer.parseInt(s[0]);	                	
		                	String name = s[1];	 
		                	double lat = Double.parseDouble(s[2]);
		                	double lon = Double.parseDouble(s[3]);
		                	// With four fields the URL column is stored as NULL.
		                	String url = (s.length == 5) ? s[4] : null;
			                ContentValues values = new ContentValues();                    
			                values.put(F.RESORT_ID.name, id);
			                values.put(F.RESORT_NAME.name, name);
			                values.put(F.RESORT_LAT.name, lat);
			                values.put(F.RESORT_LON.name, lon);
			                values.put(F.RESORT_URL.name, url);
			                values.put(F.RESORT_IS_INTERNAL.name, 1);
			                db.insertOrThrow(T.RESORT.name(), null, values);
	                	} catch(NumberFormatException e) {
	    	                Log.w(getClass().getName(), e.toString());
		            		Log.e(getClass().getName(), "Invalid ski resort: " + line);	                	
	                	}
	                }
	        }
            in.close();
	    } catch (IOException e) {
	        Log.e(getClass().getName(), e.toString());
	    }
        Log.i(getClass().getName(), "Imported ski resort data");
	}

	// Store a location.
	@Override
	public synchronized void storeLocation(Location location) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(F.GPS_TIME.name, location.getTime());
		values.put(F.GPS_LAT.name, location.getLatitude());
		values.put(F.GPS_LON.name, location.getLongitude());
		if (location.hasAltitude()) {
			values.put(F.GPS_ALT.name, location.getAltitude());
		}
		if (location.hasSpeed()) {
			values.put(F.GPS_SPEED.name, location.getSpeed());
		}
		if (location.hasBearing()) {
			values.put(F.GPS_BEARING.name, location.getBearing());
		}
		if (location.hasAccuracy()) {
			values.put(F.GPS_ACCURACY.name, location.getAccuracy());
		}
		db.insertOrThrow(T.GPS.name(), null, values);
	}
	
	/**
	 * One transaction for all rows: if any insert throws, setTransactionSuccessful is skipped and
	 * endTransaction rolls back every row from this call.
	 */
	public synchronized void storeLocations(Iterable<ContentValues> locations) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			for (ContentValues values : locations) {
				db.insertOrThrow(T.GPS.name(), null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * NULL columns leave the matching Location attribute unset, so hasAltitude, hasSpeed,
	 * hasBearing and hasAccuracy report what was stored.
	 */
	private static Location locationFromCursor(Cursor c) {
		Location l = new Location("GPS_DB");
		l.setTime(c.getLong(F.GPS_TIME.id));
		l.setLatitude(c.getDouble(F.GPS_LAT.id));
		l.setLongitude(c.getDouble(F.GPS_LON.id));
		if (!c.isNull(F.GPS_ALT.id)) {
			l.setAltitude(c.getDouble(F.GPS_ALT.id));
		}
		if (!c.isNull(F.GPS_SPEED.id)) {
			l.setSpeed(c.getFloat(F.GPS_SPEED.id));
		}
		if (!c.isNull(F.GPS_BEARING.id)) {
			l.setBearing(c.getFloat(F.GPS_BEARING.id));
		}
		if (!c.isNull(F.GPS_ACCURACY.id)) {
			l.setAccuracy(c.getFloat(F.GPS_ACCURACY.id));
		}
		return l;
	}
	
	// Get the last stored GPS locations.
	@Override
	public synchronized List<Location> getLastLocations(int count) {
		// Newest first; only the first count rows are read, so a count of zero or less returns an
		// empty list.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(T.GPS.name(), columns[T.GPS.ordinal()], null, null, null, null, F.GPS_TIME.name + " DESC");
		ArrayList<Location> result = new ArrayList<Location>();
		while (count > 0 && c.moveToNext()) {
			result.add(locationFromCursor(c));
			--count;
		}
		c.close();
		return result;		
	}

	@Override
	public synchronized List<Location> getLocations(long startTime, long endTime) {
		SQLiteDatabase db = this.getReadableDatabase();
		return getLocations(db, startTime, endTime);
	}

	/**
	 * Takes the database so storeRun can reuse the writable handle it already holds.
	 */
	private List<Location> getLocations(SQLiteDatabase db, long startTime, long endTime) {		
		// Both ends are inclusive and results are in ascending time. Deletion uses an exclusive
		// end: for fixes at 1000 and 2000 with the range 1000 to 2000, both are returned but only
		// 1000 is deleted.
		String where = String.format("? <= %s AND %s <= ?", F.GPS_TIME.name, F.GPS_TIME.name);
		String[] whereArgs = { Long.toString(startTime), Long.toString(endTime) };
        Cursor c = db.query(T.GPS.name(), columns[T.GPS.ordinal()], where, whereArgs, null, null, F.GPS_TIME.name);
		ArrayList<Location> result = new ArrayList<Location>();
		while (c.moveToNext()) {
			result.add(locationFromCursor(c));
		}		
		c.close();
		return result;
	}
	
	@Override
	public synchronized void deleteLocations(long startTime, long endTime) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(T.GPS.name(), getLocationsWhere(startTime, endTime), getLocationsWhereArgs(startTime, endTime));
	}

	private String getLocationsWhere(long startTime, long endTime) {
		String where = String.format("? <= %s AND %s < ?", F.GPS_TIME.name, F.GPS_TIME.name);
		return where;
	}
	
	private String[] getLocationsWhereArgs(long startTime, long endTime) {
		String[] whereArgs = { Long.toString(startTime), Long.toString(endTime) };
		return whereArgs;
	}

	@Override
	public synchronized int addResort(String name, double lat, double lon) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();                    
        values.put(F.RESORT_NAME.name, name);
        values.put(F.RESORT_LAT.name, lat);
        values.put(F.RESORT_LON.name, lon);
        return
        	(int)db.insertOrThrow(T.RESORT.name(), null, values);		
	}
	
	/**
	 * A negative runCountField means the query has no count column and the count is 0. Internal
	 * means only that the IsInternal column is not NULL.
	 */
	private static Resort resortFromCursor(Cursor c, int runCountField) {
		int runCount = 0;
		if (runCountField >= 0) {
			runCount = c.getInt(runCountField);
		}
    	return new Resort(c.getInt(F.RESORT_ID.id), 
    					  c.getString(F.RESORT_NAME.id), 
    					  c.getDouble(F.RESORT_LAT.id), 
    					  c.getDouble(F.RESORT_LON.id),
    					  c.getString(F.RESORT_URL.id),
    					  !c.isNull(F.RESORT_IS_INTERNAL.id),
    					  runCount);
	}
	
	@Override
	public synchronized List<Resort> getResorts() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(T.RESORT.name(), columns[T.RESORT.ordinal()], null, null, null, null, F.RESORT_NAME.name);
		ArrayList<Resort> result = new ArrayList<Resort>();
		while (c.moveToNext()) {
			result.add(resortFromCursor(c, -1));
		}
		c.close();
		return result;
	}
	
	@Override
	public synchronized List<Resort> getVisitedResorts(long minStartTime, long maxStartTime) {
		SQLiteDatabase db = this.getReadableDatabase();
		String[] resortColums = columns[T.RESORT.ordinal()];
		// This local array shadows the static columns field for the rest of the method.
		String[] columns = new String[resortColums.length + 1];
		for (int i = 0; i < resortColums.length; ++i) {
			columns[i] = resortColums[i];
		}
		// Placed last so its index is columns.length - 1, after the resort columns whose positions
		// match F ids. The unqualified resort column names do not occur in RUN, so they resolve
		// without a table prefix.
		columns[columns.length - 1] = "SUM(1) AS RunCount";
		String where = F.RUN_START_TIME.name + " >= ? AND " + F.RUN_START_TIME.name + " <= ?";
		String[] whereArgs = { Long.toString(minStartTime), Long.toString(maxStartTime) };
		Cursor c = db.query(T.RESORT.name() + " INNER JOIN " + T.RUN.name() + 
				            " ON (" + F.RESORT_ID.fullName() + " = " + F.RUN_RESORT_ID.fullName() + ")",
				            columns, where, whereArgs, 
				            F.RESORT_ID.name, null, F.RESORT_NAME.name);
		ArrayList<Resort> result = new ArrayList<Resort>();
		while(c.moveToNext()) {
			result.add(resortFromCursor(c, columns.length - 1));
		}
		c.close();
		return result;
	}
	
	private final Resort unknownResort;
	@Override
	public Resort getUnknownResort() {
		return unknownResort;
	}
		
	@Override
    public synchronized Resort getClosestResort(double lat, double lon) {
        // Default search radius of 50 km.
        return getClosestResort(lat, lon, 50);
    }

    @Override
    public synchronized Resort getClosestResort(double lat, double lon, int maxRange) {
		// Scans all resorts in name order and keeps the nearest one strictly closer than maxRange;
		// a tie keeps the first found. Example: resorts at 60 km and 20 km with maxRange 50 give
		// the 20 km one, and with none under 50 km the result is unknownResort.
		LatLng o = new LatLng(lat, lon);
		Resort result = unknownResort;
		double shortestDistanceKm = maxRange;
		for (Resort resort : this.getResorts()) {
			LatLng pt = new LatLng(resort.getLat(), resort.getLon());
			double distanceKm = LatLngTool.distance(o, pt, LengthUnit.KILOMETER);
			if (distanceKm < shortestDistanceKm) {
				shortestDistanceKm = distanceKm;
				result = resort;
			}
		}
		return result;
    }

	@Override
	public synchronized Resort getResortById(int id) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	String[] values = { Integer.toString(id) };
        Cursor c = db.query(T.RESORT.name(), columns[T.RESORT.ordinal()], F.RESORT_ID.name + " = ?", values, null, null, F.RESORT_NAME.name);
        // Returns null when no resort has this id.
        Resort result = c.moveToNext() ? resortFromCursor(c, -1) : null;
        c.close();
        return result;
	}
	
	@Override
	public synchronized void deleteResort(Resort resort) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Runs whose ResortId points to the deleted resort are not removed here.
		db.delete(T.RESORT.name(), F.RESORT_ID.name + " = ?", new String[] { Integer.toString(resort.getId()) });
	}
	
	/* Check that the resort is in the database. The method checks only the
	 * ID field, so it may not mean that the instance matches exactly the 
	 * resort stored in the database.
	 */
	@Override
	public synchronized boolean resortExists(Resort resort) {
		return getResortById(resort.getId()) != null;
	}
	
	@Override
	public synchronized long[] getRunStartTimes(int resortId) {
		SQLiteDatabase db = this.getReadableDatabase();
		String where = null;
		String[] whereArgs = null;
		if (resortId >= 0) {
			where = F.RUN_RESORT_ID.name + " = ?";
			whereArgs = new String[] {Integer.toString(resortId) };
		}
		Cursor c = db.query(T.RUN.name(), new String[] { F.RUN_START_TIME.name }, where, whereArgs, null, null, F.RUN_START_TIME.name);
		long[] result = new long[c.getCount()];
		for (int i = 0; i < result.length; ++i) {
			c.moveToNext();
			result[i] = c.getLong(0);
		}
		c.close();
		return result;		
	}
	
	/**
	 * Filters on start time only, with the start inclusive and the end exclusive. getRunsWhereArgs
	 * must use the same resortId so the placeholders and arguments stay in step.
	 */
	private String getRunsWhere(long startTime, long endTime, int resortId) {
		String where = String.format("? <= %s AND %s < ?", F.RUN_START_TIME.name, F.RUN_START_TIME.name);
		if (resortId >= 0) {
			where += " AND " + F.RUN_RESORT_ID.name + " = ?";
		}
		return where;
	}
	
	private String[] getRunsWhereArgs(long startTime, long endTime, int resortId) {
		return resortId >= 0 ? 
			new String[] { Long.toString(startTime), Long.toString(endTime), Integer.toString(resortId) } :
			new String[] { Long.toString(startTime), Long.toString(endTime) };
	}
	
	@Override
	public synchronized List<Run> getRuns(long startTime, long endTime, int resortId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(T.RUN.name(), columns[T.RUN.ordinal()], getRunsWhere(startTime, endTime, resortId), getRunsWhereArgs(startTime, endTime, resortId), null, null, F.RUN_START_TIME.name);
		ArrayList<Run> result = new ArrayList<Run>();
		while (c.moveToNext()) {
			Run run = new Run(c.getLong(F.RUN_START_TIME.id), c.getLong(F.RUN_END_TIME.id), c.getInt(F.RUN_RESORT_ID.id));
			RunData runData = new RunData(run.getStartTime(), run.getEndTime());
			runData.setFromDatabase(c.getInt(F.RUN_HEIGHT_DIFFERENCE.id),
									c.getFloat(F.RUN_MAX_HEIGHT.id),
									c.getFloat(F.RUN_MIN_HEIGHT.id),
									c.getFloat(F.RUN_LENGTH.id),
									c.getLong(F.RUN_TOTAL_TIME.id),
									c.getFloat(F.RUN_MAX_SPEED.id),
									c.getFloat(F.RUN_AVG_SPEED.id));
			run.setRunData(runData);
			result.add(run);
		}
		c.close();
		return result;
	}
	
	@Override
	public synchronized void deleteRuns(long startTime, long endTime, int resortId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(T.RUN.name(), getRunsWhere(startTime, endTime, resortId), getRunsWhereArgs(startTime, endTime, resortId));	
		// Listeners run on the calling thread while this instance's lock is still held.
		dataNotificationManager.callOnDataChangedListeners();
	}
	
	@Override
	public synchronized void storeRun(long startTime, long endTime, int resortId) {
		SQLiteDatabase db = this.getWritableDatabase();
		List<Location> locations = getLocations(db, startTime, endTime);
		RunData runData = new RunData(startTime, endTime);
		runData.calculateDerivedData(this, locations);
		ContentValues values = new ContentValues();
		values.put(F.RUN_START_TIME.name, startTime);
		values.put(F.RUN_END_TIME.name, endTime);
		values.put(F.RUN_RESORT_ID.name, resortId);
		values.put(F.RUN_HEIGHT_DIFFERENCE.name, runData.getHeightDifference());
		values.put(F.RUN_MAX_HEIGHT.name, runData.getMaxHeight());
		values.put(F.RUN_MIN_HEIGHT.name, runData.getMinHeight());
		values.put(F.RUN_LENGTH.name, runData.getRunLength());
		values.put(F.RUN_TOTAL_TIME.name, runData.getTotalTime());
		values.put(F.RUN_MAX_SPEED.name, runData.getMaxSpeed());
		values.put(F.RUN_AVG_SPEED.name, runData.getAverageSpeedExcludingStops());
		db.insert(T.RUN.name(), null, values);
	}
	
	// Exception for invalid import data.
	public static class DataFormatException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
