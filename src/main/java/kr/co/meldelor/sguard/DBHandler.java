/*
 * Saves one event as a new row of the history table, opening the database through EventsData and
 * closing it again on each call.
 */
package kr.co.meldelor.sguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DBHandler {

	private Context context;
	
	public DBHandler(Context context){
		this.context = context;
	}	
	
	public void addData(String section, String phone_no, String content){
	

		EventsData events = new EventsData(context);
		SQLiteDatabase db = events.getWritableDatabase();
		db.beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put("section", section);
		values.put("phone_no", phone_no);
		// Appending "" turns a null content into the text "null" instead of a SQL NULL.
		values.put("content", content+"");
		
		
		// The pattern uses the default time zone and 24-hour HH, so stored times sort correctly as
		// text.
		Date now = new Date();
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String strNow = sdfNow.format(now);
		
		values.put("history_time", strNow);
		values.put("use_ck", "Y");
		
		db.insertOrThrow("history", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();                                             
		events.close();
		
	}
	
}
