/*
 * Rebuilds the farmacias table of a separate farmacias_copy.db so that each row carries its
 * distance in metres from a given point. updateDB reads every row and computes the distance with
 * the haversine method below. It gathers the rows into INSERT ... SELECT ... UNION SELECT
 * statements of up to 500 rows each, then drops the table, recreates it and runs those statements.
 * Whether the twelve schedule columns are read, written and created depends on whether the
 * farmacias.db behind the Database helper has a festivosprov table. The copy's existing columns
 * must therefore match that choice.
 */
package com.norvatia.farmaguardia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBFarmacias_copy extends SQLiteOpenHelper {
	/**
	 * Helper for farmacias.db, consulted here only to learn whether festivosprov exists; the
	 * copy's own connection comes from this class's SQLiteOpenHelper methods.
	 */
	private Database mdb;

	private static final String DATABASE_NAME = "farmacias_copy.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_FARMACIAS = "farmacias";
	private static final String KEY_ID = "id";
	private static final String KEY_NOMBRE = "nombre";
	private static final String KEY_DIRECCION = "direccion";
	private static final String KEY_CP = "cp";
	private static final String KEY_LOCALIDAD = "localidad";
	private static final String KEY_PROVINCIA = "provincia";
	private static final String KEY_TLF = "tlf";
	private static final String KEY_FAX = "fax";
	/**
	 * Kept in single quotes because these column names begin with a digit, so they cannot be
	 * written bare in the SQL built below.
	 */
	private static final String KEY_12 = "'12h'";
	private static final String KEY_24 = "'24h'";
	private static final String KEY_LAT= "lat";
	private static final String KEY_LON = "lon";
	private static final String KEY_DISTANCIA = "distancia";
	private static final String KEY_LV_HI_1 = "LV_HI_1";
	private static final String KEY_LV_HF_1 = "LV_HF_1";
	private static final String KEY_LV_HI_2 = "LV_HI_2";
	private static final String KEY_LV_HF_2 = "LV_HF_2";
	private static final String KEY_S_HI_1 = "S_HI_1";
	private static final String KEY_S_HF_1 = "S_HF_1";
	private static final String KEY_S_HI_2 = "S_HI_2";
	private static final String KEY_S_HF_2 = "S_HF_2";
	private static final String KEY_H12_HI_1 = "H12_HI_1";
	private static final String KEY_H12_HF_1 = "H12_HF_1";
	private static final String KEY_H12_HI_2 = "H12_HI_2";
	private static final String KEY_H12_HF_2 = "H12_HF_2";

	private static final String DB_FULL_PATH = "data/data/com.norvatia.farmaguardia/databases/farmacias_copy.db";

	/**
	 * Set by onCreate or onUpgrade, that is, when SQLiteOpenHelper finds the file with no schema
	 * version or with one older than DATABASE_VERSION.
	 */
	private boolean mInvalidDatabaseFile = false;
	
	/**
	 * Opens and closes the copy once so SQLiteOpenHelper's create or upgrade callbacks run at
	 * construction time; an SQLiteException only ends the constructor early.
	 */
	public DBFarmacias_copy(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mdb = new Database(context);

		SQLiteDatabase dbRead = null;
		try
		{
			dbRead = getReadableDatabase();

			if (dbRead != null)
			{
				dbRead.close();
			}
		}
		catch (SQLiteException e)
		{
			// The finally block still runs after this return.
			return;
		}
		finally
		{
			if (dbRead != null && dbRead.isOpen())
			{
				dbRead.close();
			}
		}


	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the flag is set and no schema is created here, so the SELECT in updateDB needs a
		// farmacias table already present in the file.
		mInvalidDatabaseFile = true;
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		mInvalidDatabaseFile = true;
		
	}
	
	
	/**
	 * Arguments are the reference point in degrees. It reads all rows through one writable handle
	 * and closes it, then reopens to drop, recreate and refill the table; a failure at any stage
	 * is logged under TAG and stops the stages after it.
	 */
	protected void updateDB(double pLatitude, double pLongitude){
		
		List<String> querys = new ArrayList<String>();
		
		// Rows in the current batch; it goes back to 0 after every 500 rows, so the next row opens
		// a new INSERT.
		int count = 0;
		StringBuffer fiveHundred = new StringBuffer();
		
	    String selectQuery ="SELECT * FROM farmacias";
	    
	    
	    SQLiteDatabase db = this.getWritableDatabase();
		
	 
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    // Checked on Database's farmacias.db, not on this copy; true means columns 13 to 24 are
	    // read below and the table is recreated with them.
	    boolean festivosprov_exists = mdb.isTableExists("festivosprov");
	    // looping through all rows
	    if (cursor.moveToFirst()) {
	        do {
	        	// Text values are escaped for the quoted literals below; index 12, where the
	        	// recreated layout keeps distancia, is not read because a fresh distance replaces
	        	// it.
	        	String id = Database.escapeSql(cursor.getString(0));
	        	String nombre = Database.escapeSql(cursor.getString(1));
	        	String direccion = Database.escapeSql(cursor.getString(2));
	        	String cp = Database.escapeSql(cursor.getString(3));
	        	String localidad = Database.escapeSql(cursor.getString(4));
	        	String provincia = Database.escapeSql(cursor.getString(5));
	        	String tlf = Database.escapeSql(cursor.getString(6));
	        	String fax = Database.escapeSql(cursor.getString(7));
	        	String h12h = Database.escapeSql(cursor.getString(8));
	        	String h24h = Database.escapeSql(cursor.getString(9));
	        	// lat and lon are parsed as numbers at the distance step, where a non-numeric
	        	// value throws NumberFormatException out of updateDB before the table is dropped.
	        	String lat = cursor.getString(10);
	        	String lon = cursor.getString(11);
	        	String LV_HI_1="", LV_HF_1="", LV_HI_2="", LV_HF_2="", S_HI_1="", S_HF_1="", S_HI_2="", S_HF_2="", H12_HI_1="", H12_HF_1="", H12_HI_2="", H12_HF_2="";
	        	if(festivosprov_exists){
	        		// literal returns an unquoted NULL for an empty column, so these values are
	        		// joined into the SQL below without surrounding quotes, unlike the escaped
	        		// strings.
	        		LV_HI_1 = literal(cursor.getString(13));
		        	LV_HF_1 = literal(cursor.getString(14));
		        	LV_HI_2 = literal(cursor.getString(15));
		        	LV_HF_2 = literal(cursor.getString(16));
		        	S_HI_1 = literal(cursor.getString(17));
		        	S_HF_1 = literal(cursor.getString(18));
		        	S_HI_2 = literal(cursor.getString(19));
		        	S_HF_2 = literal(cursor.getString(20));
		        	H12_HI_1 = literal(cursor.getString(21));
		        	H12_HF_1 = literal(cursor.getString(22));
		        	H12_HI_2 = literal(cursor.getString(23));
		        	H12_HF_2 = literal(cursor.getString(24));
	        	}
	        	
	        	// Only rows with coordinates get a distance and are copied
	        	if(!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)){
	        		// Argument order matches the method's (lon1, lat1, lon2, lat2); the result is
	        		// whole metres, so a row 0.01 degrees of latitude north of the point stores
	        		// "1111".
	        		String distance = String.valueOf(calculateDistanceByHarvesineFormula(pLongitude, pLatitude, Double.valueOf(lon), Double.valueOf(lat)));
	        		String query = "";
		        	if(festivosprov_exists){
		        		if (count == 0 ){
		        			// The first row of a batch opens the INSERT and names each column with
		        			// AS; later rows join by UNION and take their column positions from
		        			// it, so this order must match the CREATE TABLE below. UNION also
		        			// merges rows that are identical in every column.
		        			query = "INSERT INTO "+TABLE_FARMACIAS+" SELECT "
		        					+ "'"+id+"' AS "+KEY_ID
	            					+ ", '"+nombre+"' AS "+KEY_NOMBRE
	            					+ ", '"+direccion+"' AS "+KEY_DIRECCION
	            					+ ", '"+cp+"' AS "+KEY_CP
	            					+ ", '"+localidad+"' AS "+KEY_LOCALIDAD
	            					+ ", '"+provincia+"' AS "+KEY_PROVINCIA
	            					+ ", '"+tlf+"' AS "+KEY_TLF
	            					+ ", '"+fax+"' AS "+KEY_FAX
	            					+ ", '"+h12h+"' AS "+KEY_12
	            					+ ", '"+h24h+"' AS "+KEY_24
	            					+ ", '"+lat+"' AS "+KEY_LAT
	            					+ ", '"+lon+"' AS "+KEY_LON
	            					+ ", '"+distance+"' AS "+KEY_DISTANCIA
	            					+ ", "+LV_HI_1+" AS "+KEY_LV_HI_1
	            					+ ", "+LV_HF_1+" AS "+KEY_LV_HF_1
	            					+ ", "+LV_HI_2+" AS "+KEY_LV_HI_2
	            					+ ", "+LV_HF_2+" AS "+KEY_LV_HF_2
	            					+ ", "+S_HI_1+" AS "+KEY_S_HI_1
	            					+ ", "+S_HF_1+" AS "+KEY_S_HF_1
	            					+ ", "+S_HI_2+" AS "+KEY_S_HI_2
	            					+ ", "+S_HF_2+" AS "+KEY_S_HF_2
	            					+ ", "+H12_HI_1+" AS "+KEY_H12_HI_1
	            					+ ", "+H12_HF_1+" AS "+KEY_H12_HF_1
	            					+ ", "+H12_HI_2+" AS "+KEY_H12_HI_2
	            					+ ", "+H12_HF_2+" AS "+KEY_H12_HF_2;
		        			fiveHundred.append(query);
		        		}else{
		        			query = " UNION SELECT '"+id
											+ "', '"+nombre
											+ "', '"+direccion
											+ "', '"+cp
											+ "', '"+localidad
											+ "', '"+provincia
											+ "', '"+tlf
											+ "', '"+fax
											+ "', '"+h12h
											+ "', '"+h24h
											+ "', '"+lat
											+ "', '"+lon
											+ "', '"+distance
											+ "', "+LV_HI_1
											+ ", "+LV_HF_1
											+ ", "+LV_HI_2
											+ ", "+LV_HF_2
											+ ", "+S_HI_1
											+ ", "+S_HF_1
											+ ", "+S_HI_2
											+ ", "+S_HF_2
											+ ", "+H12_HI_1
											+ ", "+H12_HF_1
											+ ", "+H12_HI_2
											+ ", "+H12_HF_2;
		        			fiveHundred.append(query);
		        		}
		        	}else{
		        		if (count == 0 ){
		        			query = "INSERT INTO "+TABLE_FARMACIAS+" SELECT "
		        					+ "'"+id+"' AS "+KEY_ID
	            					+ ", '"+nombre+"' AS "+KEY_NOMBRE
	            					+ ", '"+direccion+"' AS "+KEY_DIRECCION
	            					+ ", '"+cp+"' AS "+KEY_CP
	            					+ ", '"+localidad+"' AS "+KEY_LOCALIDAD
	            					+ ", '"+provincia+"' AS "+KEY_PROVINCIA
	            					+ ", '"+tlf+"' AS "+KEY_TLF
	            					+ ", '"+fax+"' AS "+KEY_FAX
	            					+ ", '"+h12h+"' AS "+KEY_12
	            					+ ", '"+h24h+"' AS "+KEY_24
	            					+ ", '"+lat+"' AS "+KEY_LAT
	            					+ ", '"+lon+"' AS "+KEY_LON
	            					+ ", '"+distance+"' AS "+KEY_DISTANCIA;
		        			fiveHundred.append(query);
		        		}else{
		        			query = " UNION SELECT '"+id
		        					+ "', '"+nombre
		        					+ "', '"+direccion
		        					+ "', '"+cp
		        					+ "', '"+localidad
		        					+ "', '"+provincia
		        					+ "', '"+tlf
		        					+ "', '"+fax
		        					+ "', '"+h12h
		        					+ "', '"+h24h
		        					+ "', '"+lat
		        					+ "', '"+lon
		        					+ "', '"+distance
		        					+"'";
		        			// Same thirteen values as the first-row form; the trailing quote
		        			// closes the distance literal.
		        			fiveHundred.append(query);
		        		}
		        	}

	        		count++;
	        		
	        		// Caps each statement at 500 SELECT terms, the default SQLite limit for a
	        		// compound SELECT; for example, 1203 rows give statements of 500, 500 and 203.
	        		if (count >= 500){
	        			querys.add(fiveHundred.toString()); 
	        			fiveHundred.delete(0, fiveHundred.length());
	        			count = 0;
	        		}
	        	}
	        } while (cursor.moveToNext());
	    }
	    cursor.close();
	    db.close(); // Closing database connection
	    
	    // Flushes the last partial batch; if no row has coordinates, querys stays empty and the
	    // table is recreated with no rows.
	    if (fiveHundred.length() > 0 ){
			querys.add(fiveHundred.toString()); 
		}
	    
		try {
			// From here on the old rows exist only in querys; if creation or an insert fails after
			// the drop, the table is left missing or only partly filled.
			String query = "DROP TABLE " + TABLE_FARMACIAS;
			SQLiteDatabase db_update = this.getWritableDatabase();
			db_update.execSQL(query);
			
			try {
				// distancia is declared VARCHAR with a default of -1.0, so the metre count is
				// stored as text.
				String query2 = "CREATE TABLE " + TABLE_FARMACIAS
						+ " (" + KEY_ID + " VARCHAR PRIMARY KEY NOT NULL DEFAULT (null), "
						+ KEY_NOMBRE + " VARCHAR, "
						+ KEY_DIRECCION + " VARCHAR DEFAULT (null), "
						+ KEY_CP + " VARCHAR DEFAULT (null), "
						+ KEY_LOCALIDAD + " VARCHAR, "
						+ KEY_PROVINCIA + " VARCHAR, "
						+ KEY_TLF + " VARCHAR, "
						+ KEY_FAX + " VARCHAR, "
						+ KEY_12 + " VARCHAR, "
						+ KEY_24 + " VARCHAR, "
						+ KEY_LAT + " VARCHAR, "
						+ KEY_LON + " VARCHAR DEFAULT (null), "
						+ KEY_DISTANCIA + " VARCHAR DEFAULT (-1.0))";
				// Adds the twelve schedule columns in the same order that the INSERT lists them.
				if (festivosprov_exists){
					query2 = "CREATE TABLE " + TABLE_FARMACIAS
							+ " (" + KEY_ID + " VARCHAR PRIMARY KEY NOT NULL DEFAULT (null), "
							+ KEY_NOMBRE + " VARCHAR, "
							+ KEY_DIRECCION + " VARCHAR DEFAULT (null), "
							+ KEY_CP + " VARCHAR DEFAULT (null), "
							+ KEY_LOCALIDAD + " VARCHAR, "
							+ KEY_PROVINCIA + " VARCHAR, "
							+ KEY_TLF + " VARCHAR, "
							+ KEY_FAX + " VARCHAR, "
							+ KEY_12 + " VARCHAR, "
							+ KEY_24 + " VARCHAR, "
							+ KEY_LAT + " VARCHAR, "
							+ KEY_LON + " VARCHAR DEFAULT (null), "
							+ KEY_DISTANCIA + " VARCHAR DEFAULT (-1.0), "
							+ KEY_LV_HI_1 + " VARCHAR DEFAULT (null), "
							+ KEY_LV_HF_1 + " VARCHAR DEFAULT (null), "
							+ KEY_LV_HI_2 + " VARCHAR DEFAULT (null), "
							+ KEY_LV_HF_2 + " VARCHAR DEFAULT (null), "
							+ KEY_S_HI_1 + " VARCHAR DEFAULT (null), "
							+ KEY_S_HF_1 + " VARCHAR DEFAULT (null), "
							+ KEY_S_HI_2 + " VARCHAR DEFAULT (null), "
							+ KEY_S_HF_2 + " VARCHAR DEFAULT (null), "
							+ KEY_H12_HI_1 + " VARCHAR DEFAULT (null), "
							+ KEY_H12_HF_1 + " VARCHAR DEFAULT (null), "
							+ KEY_H12_HI_2 + " VARCHAR DEFAULT (null), "
							+ KEY_H12_HF_2 + " VARCHAR DEFAULT (null))";
				}
						
				db_update.execSQL(query2);
				try {

					// Each batch runs as its own statement with no enclosing transaction, so a
					// failure keeps the batches that already ran.
					for (Iterator<String> itr = querys.iterator(); itr.hasNext();) {
						String execQuery = itr.next();
						db_update.execSQL(execQuery);
					}
					db_update.close();
					Log.i("TAG", "Taskupdate Insert añadidos a la tabla correctamente");
					
				} catch (Exception e) {
					Log.i("TAG", "Taskupdate No se ha podido añadir las querys");
					db_update.close();
				}

			} catch (Exception e) {
				Log.i("TAG", "Taskupdate No se ha podido crear la tabla");
				db_update.close();		
			}

		} catch (Exception e) {
			Log.i("TAG", "Taskupdate No se ha podido borrar la tabla");
		}
	    
	}
    
    /**
     * The value as a quoted SQL literal, or NULL when the column holds none.
     */
    private static String literal(String value) {
    	return value == null ? "NULL" : "'" + Database.escapeSql(value) + "'";
    }

    /**
     * Great-circle distance in whole metres between two points given in degrees, on a sphere of
     * radius 6371 km; the int cast truncates, so 1111.9 m becomes 1111.
     */
    protected int calculateDistanceByHarvesineFormula(double lon1, double lat1, double lon2, double lat2)
    {
    	double earthRadius = 6371;
        double latRad1 = Math.toRadians(lat1);
        double lonRad1 = Math.toRadians(lon1);
        double latRad2 = Math.toRadians(lat2);
        double lonRad2 = Math.toRadians(lon2);
     
        double deltaLat = latRad2 - latRad1;
        double deltaLon = lonRad2 - lonRad1;
     
        double a = Math.sin(deltaLat/2) * Math.sin(deltaLat/2) + Math.cos(latRad1) * Math.cos(latRad2) * Math.sin(deltaLon/2) * Math.sin(deltaLon/2);
        // Math.min keeps the asin argument at or below 1 when rounding pushes sqrt(a) just above
        // it for nearly opposite points.
        double c = 2 * Math.asin(Math.min(1, Math.sqrt(a)));
        double distanceInMeters = earthRadius * c * 1000;

        return (int)distanceInMeters;
    }

}
