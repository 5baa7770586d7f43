/*
 * Opens the app's SQLite file sguard.db and defines its schema: a setting table of id/flag pairs
 * and a history table of logged events. On first creation it seeds three settings. When the
 * version changes it drops both tables and rebuilds them, so an upgrade discards all saved history
 * and settings.
 */
package kr.co.meldelor.sguard;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventsData extends SQLiteOpenHelper {

	
	    public EventsData(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	 
	    // Creating Tables
	    @Override
	    public void onCreate(SQLiteDatabase db) {

	    	db.execSQL("CREATE TABLE setting"+ 
	                "(setting_id text, setting_flag text); ");
	        
	    	// history_no is an integer primary key, so SQLite assigns it when DBHandler inserts a
	    	// row without it.
	    	db.execSQL("CREATE TABLE history "+ 
	                "(history_no integer primary key, section text, phone_no text, content text, history_time text, use_ck text); ");
	  
	    	db.execSQL("INSERT INTO setting (setting_id,setting_flag) values('01','Y') ");
	    	db.execSQL("INSERT INTO setting (setting_id,setting_flag) values('02','N') ");
	    	// SGuard reads setting 03 and shows its terms dialog while the flag is Y, then writes
	    	// N when the user agrees.
	    	db.execSQL("INSERT INTO setting (setting_id,setting_flag) values('03','Y') ");
	    }
	 
	    // Upgrading database
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        // Drop older table if existed
	        
	    	db.execSQL("DROP TABLE IF EXISTS setting ");
	    	db.execSQL("DROP TABLE IF EXISTS history ");
	    	
	        // Create tables again
	        onCreate(db);
	    }
	    
	    // Database Version
	    private static final int DATABASE_VERSION = 5;
	 
	    // Database Name
	    private static final String DATABASE_NAME = "sguard.db";

}
