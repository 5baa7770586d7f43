/*
 * Screens an incoming SMS in a started service: onStart copies the intent's msg, phoneNumber and
 * sms_pid extras into fields and launches a SmsCheckStart worker thread. The worker reads on/off
 * flags from the setting table through getCheck and sends link-like messages to a remote checker
 * over HTTPS. On a matching reply, or a local URL match, it records a row in the history table,
 * posts a toast to the main thread through the handler and sets an immediate alarm that opens
 * DetectView. The worker and the toast share result_section and the outer msg field.
 */
package kr.co.meldelor.sguard;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SmsCheck extends Service{
	/**
	 * The service itself; the worker thread uses it for database access, strings and system
	 * services.
	 */
	Context ctx = this;
	/**
	 * Created when the service is constructed, which Android does on the main thread, so posted
	 * runnables run there, where a Toast can be shown.
	 */
	private Handler handler = new Handler();
	private Notification notification;
	private NotificationManager notificationManager;
	public static final int NOTIFICATION_ID = 1;
	private String msg = "";
	private String phoneNumber = "";
	private String sms_pid = "";
	/**
	 * Set to "1" or "2" by the worker just before it posts the toast; any other value leaves the
	 * toast label blank.
	 */
	private String result_section = "";
	private Runnable doUpdateGUI = new Runnable() {
		public void run() {
			try {
				toast();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId){
		// The system can restart a started service with a null intent, in which case nothing is
		// checked.
		if(intent != null){
		msg = intent.getStringExtra("msg");
		phoneNumber = intent.getStringExtra("phoneNumber");
		sms_pid = intent.getStringExtra("sms_pid");
		// The thread keeps its own message and number, so a second start doesn't change them.
		SmsCheckStart check = new SmsCheckStart(msg, phoneNumber);
		check.start();
		super.onStart(intent, startId);
		}
	}
	private void backgroundThreadProcessing() {
		handler.post(doUpdateGUI);
	}

	public void toast() {
		String label = "";
		Context context = ctx.getApplicationContext();
		// For example, result_section "1" shows msg, a line break, then the smish string followed
		// by the detected string.
		if (result_section != null && result_section.equals("1")) {
			label = getString(R.string.smish);
		}else if(result_section != null && result_section.equals("2")) {
			label = getString(R.string.url_threat);
		}
			Toast toast = Toast.makeText(context, msg + "\n" + label + " " + getString(R.string.detected),
					Toast.LENGTH_LONG);
			toast.show();

	}
	/**
	 * Writes one history row per detection with use_ck fixed to "Y"; content+"" stores a null
	 * message as the text "null".
	 */
	public void addData(String section,String phone_no, String content, String history_time) {
		EventsData events = new EventsData(ctx);
		SQLiteDatabase db = events.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("section", section);
		values.put("phone_no", phone_no);
		values.put("content", content+"");
		values.put("history_time", history_time);
		values.put("use_ck","Y");
		db.insertOrThrow("history", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		events.close();
	}
	class SmsCheckStart extends Thread{
		private String msg, phoneNumber;
		public SmsCheckStart(String msg, String phoneNumber){
				this.msg = msg;
				this.phoneNumber = phoneNumber;
				}
		public void run(){
				// A missing setting row makes getCheck return "N", so the whole check is skipped
				// unless flag 01 is stored as "Y".
				if(getCheck("01").equals("Y")){
					smishCheck();
				}
		}
		public void smishCheck(){
			// Loose substring pre-filter: a bare "/" or "jp" is enough, so "a/b" passes and is
			// sent to the server.
			String text = msg.toLowerCase();
			if(	text.indexOf("http://") != -1 ||  text.indexOf("https://") != -1 || 
					text.indexOf("www.") != -1 || text.indexOf(".kr") != -1 || text.indexOf(".com") != -1 || 
					text.indexOf(".apk") != -1 ||  text.indexOf("jp") != -1 || text.indexOf(".net") != -1 || 
					text.indexOf("/") != -1 ){
					try {
							// Line breaks are flattened to spaces and the whole message is
							// URL-encoded so it fits in one query parameter.
							text = text.replaceAll("\n", " ").replaceAll("\r", " "); 
							text = URLEncoder.encode(text, "UTF-8");
							// ask the pattern server to classify the message
							URL checkUrl = new URL("https://checker.example/vaild_check_test.php?url="+text);
							HttpURLConnection conn = (HttpURLConnection) checkUrl.openConnection();
							BufferedReader reader = new BufferedReader( new InputStreamReader(conn.getInputStream(), "UTF-8"));
							StringBuffer buffer = new StringBuffer();
							// Reads one char at a time until end of stream; the full body is then
							// compared exactly, so any extra whitespace matches neither reply
							// below.
							while (true) {
								int ch = reader.read();
								if (ch == -1) {
									break;
								}
								buffer.append((char) ch);
			 				}
							reader.close();
							String reply = buffer.toString();
							// The first reply hands off to the local URL check when flag 02 is
							// "Y"; the second marks the message as section 1; any other reply does
							// nothing.
							if(reply.equals("WOWHACKER")){
								if(getCheck("02").equals("Y")){
									urlCheck();
								}
							}else if(reply.equals("MELDELOR")){
								result_section = "1";
								Date d = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
								String  time= sdf.format(d);
								// result_section is already "1" here, so the queued toast picks
								// the smish label even though it runs after this thread continues.
								backgroundThreadProcessing();
								addData("1", phoneNumber, msg, time);
								CharSequence tickerText = ctx.getString(R.string.smish_detected);
								long when = System.currentTimeMillis();
								notification = new Notification(0,
								tickerText, when);
								notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
								noti(msg,phoneNumber);
								Intent notificationIntent = new Intent(ctx, DetectView.class).putExtra("msg", msg).putExtra("phoneNumber",phoneNumber)
										.putExtra("section", "1");
								// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
								// pending intent, so DetectView receives this message's extras.
								PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
							    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);  
							    // An alarm at the current time fires at once and can wake the
							    // device, launching DetectView.
							    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), contentIntent);  
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
		/**
		 * Only reached from smishCheck; its list differs from the pre-filter by requiring ".jp",
		 * adding ".so" and dropping the bare "/".
		 */
		public void urlCheck(){
			try {
				String text = msg.toLowerCase();
				text = text.replaceAll("\n", " ").replaceAll("\r", " ");
				text = text.replaceAll(" ", "%20");
				if(	text.indexOf("http://") != -1 ||  text.indexOf("https://") != -1 || 
				 text.indexOf("www.") != -1 || text.indexOf(".kr") != -1 || text.indexOf(".com") != -1 || 
				 text.indexOf(".apk") != -1 ||  text.indexOf(".jp") != -1 || text.indexOf(".net") != -1||
				 text.indexOf(".so") != -1)
				{
					result_section = "2";
					Date d = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
					String  time= sdf.format(d);
					// A message containing "@" still sets result_section to "2" but gets no toast,
					// record or alarm.
					if(text.indexOf("@")==-1){
						backgroundThreadProcessing();
						addData("2", phoneNumber, msg, time);
						CharSequence tickerText = ctx.getString(R.string.smish_detected);
						long when = System.currentTimeMillis();
						notification = new Notification(0,
								tickerText, when);
						notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
						noti(msg,phoneNumber);
						Intent notificationIntent = new Intent(ctx, DetectView.class).putExtra("msg", msg).putExtra("phoneNumber",phoneNumber)
								.putExtra("section", "2");
						PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);  
						alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), contentIntent);  
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
		public void noti(String msg,String phoneNumber)
        {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(SmsCheck.this)
                        .setContentTitle(phoneNumber)
                        .setContentText(msg)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
		private  String[] field = new String[] {"setting_id", "setting_flag"};
		/**
		 * Returns "N" when no row matches or the query throws; if several rows share the id, the
		 * last one read wins.
		 */
		private String getCheck(String id) {
			EventsData events = new EventsData(ctx);
			Cursor cursor = null;
			String flag = "N";
			try {
				SQLiteDatabase db = events.getReadableDatabase();
				cursor = db.query("setting", field, "setting_id=?", new String[] {id}, null, null, null);
				while (cursor.moveToNext()) {
					// Index 1 is setting_flag, following the column order in field.
					flag = cursor.getString(1);
					}
			} catch (Exception e) {
				e.printStackTrace();
	 		} finally {
	 			if (cursor != null) {
					cursor.close();
				}
				if (events != null) {
					events.close();
				}
			}
			return flag;
		}
		

}
