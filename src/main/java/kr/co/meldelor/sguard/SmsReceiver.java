/*
 * Screens each incoming SMS for smishing by fetching the links it contains and inspecting what the
 * server returns. onReceive joins the message parts, finds web URLs and passes each one to
 * checkSmishing. checkSmishing follows Location headers, meta refresh tags and script
 * location.href assignments through checkRedirectLocation, raising a hop counter on each hop,
 * until it reaches a verdict. Each verdict goes to sendResult, which either blocks and records the
 * message or, when setting "02" is "Y", records it and warns the user. The receiver's fields
 * (context, urlStr, msg, msgOriginating) carry state between these calls, and network work runs on
 * the receiving thread after StrictMode is relaxed.
 */
package kr.co.meldelor.sguard;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.util.Patterns;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class SmsReceiver extends BroadcastReceiver {
    private Context context;
    /**
     * urlStr keeps the last URL found in the message body, which is what sendResult reports. msg
     * keeps the body that the toast shows.
     */
    private String msg = "",urlStr;
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String MMS_RECEIVED = "android.provider.Telephony.MMS_RECEIVED";
    public static final String WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    String msgOriginating;
    /**
     * Verdict codes that sendResult compares against.
     */
    static int STAT_ONLY_URL = 0, STAT_SMISHING_DB_EXIST = 1, STAT_SMISHING_DB_NOT_EXIST = 2;
    /**
     * Set once StrictMode has been relaxed, so the policy is changed at most once per onReceive.
     * It is reset at the start of each broadcast.
     */
    private boolean mCanNetworkInMainThread;
	/**
	 * Created with the receiver and bound to the looper of the thread that built it. The toast is
	 * posted through it.
	 */
	private Handler handler = new Handler();
    private String[] field = {"setting_id","setting_flag"};
    private EventsData events;

	@Override
	public void onReceive(Context context, Intent intent) { 
            this.context = context;
            mCanNetworkInMainThread = false;
            if(intent.getAction().equals(SMS_RECEIVED)){
               
                Bundle bundle = intent.getExtras();
                if (null != bundle) {
                    // The "pdus" extra holds one byte array per segment of a possibly multi-part
                    // message.
                    Object[] pdu = (Object[]) bundle.get("pdus");
                    if(pdu != null){
                    	String msg = "";
                        for(int i=0; i< pdu.length; i++){
                          try{
                        	SmsMessage sm =SmsMessage.createFromPdu((byte[])pdu[i]);
                        	// Overwritten for every segment, so the last segment's sender address
                        	// is the one kept.
                        	msgOriginating = sm.getOriginatingAddress();
                        	Logout.d("msgOriginating: "+msgOriginating);
                        	// the parts of a long message are joined and its links looked for in the whole text
                        	msg += sm.getMessageBody();
                        	// Matching waits for the last segment so that a link split across
                        	// segments is found once, in the full text. For example, with three
                        	// PDUs, i=0 and i=1 continue and the search runs at i=2.
                        	if(i < pdu.length - 1) continue;
                        	Logout.d("msgBody: "+ msg);
                        	Matcher m = Patterns.WEB_URL.matcher(msg);
                        	 	while(m.find()){
                        	 	
                            		urlStr = m.group();
                            		Logout.d("urlStr: "+urlStr);
                                    // Each link is checked on its own, starting at hop 1, so a
                                    // message with two links can produce two verdicts and two
                                    // records.
                                    checkSmishing(urlStr, msgOriginating, msg, 1);
                          	 }
                          } catch (Exception e) {
                            e.printStackTrace();
                          }
                        }
                    }
                }
            }else if(intent.getAction().equals(MMS_RECEIVED)){
            	Logout.d("MMS_RECEIVED");
            }else if(intent.getAction().equals(WAP_PUSH_RECEIVED)){
            	Logout.d("WAP_PUSH_RECEIVED");
            }
	}
	

	/**
	 * Walks a link to a verdict. Each redirect re-enters with a higher loop value, and any value
	 * above 5 returns with no verdict at all.
	 */
	void checkSmishing(final String urlStr, final String msgOriginating, final String msg, int loop){
            //To prevent infinite redirection
            if (loop > 5) return;

            // A link whose text already contains ".apk" is blocked without any network access.
            if (urlStr.contains(".apk")) {
                sendResult(STAT_SMISHING_DB_NOT_EXIST, msgOriginating, msg, "block by url");
            } else {
                turnOnCanNetworkInMainThread();
                HttpURLConnection urlConnection = null;
                try {
                    String redirectLocation, contentType, contentDisposition, fileName = null;
                    URL url = getUrlFromUrlStr(urlStr);
                    if (url.getProtocol().toLowerCase().equals("https")) {
                        urlConnection = (HttpsURLConnection) url.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    }
                    // a slow or silent host must not keep the receiver past its time limit
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.connect();

                    contentType = urlConnection.getContentType();
                    contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                    // The Location header is read before anything else because a redirect takes
                    // priority over every content check below.
                    redirectLocation = urlConnection.getHeaderField("Location");
                    try {
                        // getURL gives the address after any redirects the connection followed
                        // itself, and getFile includes the query, so "/get?f=a.apk" also matches.
                        fileName = urlConnection.getURL().getFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logout.d("contentType: " + contentType);
                    Logout.d("contentDisposition: " + contentDisposition);
                    Logout.d("redirectLocation: " + redirectLocation);
                    Logout.d("fileName: " + fileName);
                    if (redirectLocation != null) {
                        checkRedirectLocation(redirectLocation, msgOriginating, msg, loop);
                    } else {
                        if ((fileName != null) && (fileName.contains(".apk"))) {
                            sendResult(STAT_SMISHING_DB_NOT_EXIST, msgOriginating, msg, "block by fileName");
                        } else if ((contentType != null) && (contentType.contains("vnd.android.package-archive"))) {
                            sendResult(STAT_SMISHING_DB_NOT_EXIST, msgOriginating, msg, "block by contentType");
                        } else if ((contentDisposition != null) && (contentDisposition.contains(".apk"))) {
                            sendResult(STAT_SMISHING_DB_NOT_EXIST, msgOriginating, msg, "block by contentDisposition");
                        } else if ((contentType != null) && (contentType.contains("text"))) {
                            String contentText = readStream(urlConnection);
                            Logout.d("contentText: " + contentText);
                            if(!checkMetaPattern(contentText, msgOriginating, msg, loop))
                            	checkScriptPattern(contentText, msgOriginating, msg, loop);
                        } else {
                            // Any other content type, or a missing one, is treated as an ordinary
                            // link.
                            sendResult(STAT_ONLY_URL, msgOriginating, msg, "only url");
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // An unresolvable host, like any other failure below, counts as an ordinary
                    // link rather than a block.
                    sendResult(STAT_ONLY_URL, msgOriginating, msg, "UnknownHostException");
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult(STAT_ONLY_URL, msgOriginating, msg, "Exception");
                } finally {
                    // Nested redirect checks run inside the try block, so every connection in a
                    // chain stays open until the innermost check returns.
                    closeConnection(urlConnection);
                }
            }
    }

    /**
     * Delegates every check to the platform's default hostname verifier.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Passing null key and trust managers makes init use the defaults. The resulting factory
     * becomes the process-wide default for later HttpsURLConnections.
     */
    private static void useDefaultTrustManagers() {
        // Use the platform's default trust managers to validate certificate chains
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors during disconnect are ignored so they cannot replace the verdict already sent.
     */
    void closeConnection(HttpURLConnection urlConnection){
        if(urlConnection != null)
        	try{
        		urlConnection.disconnect();
        	}catch(Exception e){}
    }
	void checkRedirectLocation(String redirectLocation,String msgOriginating, String msg, int loop){
        // Only absolute targets are followed. A relative one such as "/next" ends as an ordinary
        // link.
        if(redirectLocation.contains("://")){
        	checkSmishing(redirectLocation, msgOriginating, msg, loop+1);
        }else{
        	sendResult(STAT_ONLY_URL,msgOriginating,msg,"only url");
        }
	}
	/**
	 * Every refresh tag found produces its own verdict, and the return value tells the caller
	 * whether to skip the script check. Meta hops count twice: at loop 1, loop+1 gives 2 here,
	 * checkRedirectLocation adds 1 again, and checkSmishing runs at 3.
	 */
	boolean checkMetaPattern(String contentText, String msgOriginating, String msg, int loop){
        Pattern p = Pattern.compile("<meta[^>]+refresh[^>]*>", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(contentText);
        boolean found = false;
	    while(m.find()){
	    	found = true;
		    String metaString = m.group();
		    Pattern p2 = Pattern.compile("url=['\"]?([^'\";\\s>]+)", Pattern.CASE_INSENSITIVE);
	    	Matcher m2 = p2.matcher(metaString);
	    	if(m2.find()){
	    		String metaUrl = m2.group(1);
	    		checkRedirectLocation(metaUrl, msgOriginating, msg, loop+1);
	    	}else{
	    		sendResult(STAT_ONLY_URL,msgOriginating,msg,"only url");
	    	}
	    }
	    return found;
	}
	void checkScriptPattern(String contentText, String msgOriginating, String msg, int loop){
		// Only the first quoted location.href assignment in the page is used.
		Pattern p = Pattern.compile("location.href\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(contentText);
		if(m.find()){
	    	String metaUrl = m.group(1);
	    	checkRedirectLocation(metaUrl, msgOriginating, msg, loop+1);
	    }else{
        	sendResult(STAT_ONLY_URL,msgOriginating,msg,"only url");
        }
	}

    /**
     * readLine strips line breaks and they are not re-added, so the lines are joined. Reading
     * stops after the first line that takes the total past 2048 characters, so the result can
     * exceed 2048 by up to one line.
     */
    String readStream(HttpURLConnection urlConnection) throws Exception {
        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        StringBuilder response = new StringBuilder();
        String strLine = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);
        while ((strLine = reader.readLine()) != null) {
            response.append(strLine);
            if(response.length() > 2048){
            	return response.toString();
            }
        }
	    return response.toString();
    }
    URL getUrlFromUrlStr(String urlStr) throws MalformedURLException {
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            url = new URL("http://" + urlStr);
        }
        return url;
    }

    void turnOnCanNetworkInMainThread(){
    	    if(!mCanNetworkInMainThread){
	    		// permitAll allows network calls on this thread. The policy applies per thread and
	    		// stays in force after the receiver returns.
	    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	    		mCanNetworkInMainThread = true;
    		}
    }

    /**
     * Section 1 marks blocked messages and section 2 marks messages that only carry a link.
     */
    void sendResult(int stat, String number, String body, String reason){
		if(stat == STAT_SMISHING_DB_NOT_EXIST){
			// abortBroadcast stops lower-priority receivers of this ordered broadcast from getting
			// the message.
			abortBroadcast();
			showDetectList(context.getResources().getString(R.string.blocked_msg), 
					context.getResources().getString(R.string.blocked_msg_detail, number));
			// The field is used here, not the checked link, so the URL reported is the one taken
			// from the message even when the verdict came from a redirect target.
			insertSmish(urlStr);//add url to server
			saveDetectList(1, number, body);
        }else if(stat == STAT_SMISHING_DB_EXIST){
        	abortBroadcast();
        	saveDetectList(1, number, body);
        	showDetectList(context.getResources().getString(R.string.blocked_msg), 
					context.getResources().getString(R.string.blocked_msg_detail, number));
        }else if(stat == STAT_ONLY_URL){
    		// The link-only warning runs only when setting "02" reads "Y". A missing row or a read
    		// error yields "N".
    		if(getCheck("02").equals("Y")){
    			saveDetectList(2, number, body);
				showNotification();
				// Stored on the receiver because the posted toast reads it later from the field.
				this.msg = body;
				
				backgroundThreadProcessing();
    		}
		}
	}
	
	
	void saveDetectList(int sectionId, String number, String body ){
		// The record is added with the section number as a string.
		DBHandler db = new DBHandler(context);
		db.addData(String.valueOf(sectionId), number, body);
	}
	
	void showNotification(){
		Intent intent = new Intent(context, SGuard.class).putExtra("check", "1");
		intent.putExtra("call", "menu");
		// A random request code keeps each pending intent distinct, so an earlier notification's
		// extras are not reused.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.icon_s_url_192_186px) 
        .setTicker(context.getResources().getString(R.string.detect_url))         // Set the text shown in the statusbar
        .setContentTitle(context.getResources().getString(R.string.detect_url))
        .setContentText(context.getResources().getString(R.string.blocked_msg_pre)+" "
        		+context.getResources().getString(R.string.blocked_msg_detail, msgOriginating))
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build();
		
	    // Sound, vibration and lights all use the defaults. Assigning flags replaces the builder's
	    // flags, so auto-cancel is set again here.
	    notification.defaults = Notification.DEFAULT_ALL;
	    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;      // Clear the notification when it is pressed

        // A random id stops a new notification from replacing an earlier one, unless two ids
        // happen to collide.
        mNM.notify(new Random().nextInt(), notification);
	}
	
	// Show DetectList
	void showDetectList(String msg, String number){
		Intent alarmIntent = new Intent(context, DetectView.class).putExtra("msg", msg).putExtra("phoneNumber", number).putExtra("section", "1");
	    // Request code 0 with FLAG_CANCEL_CURRENT means a newer detection cancels any pending
	    // launch, so only the latest extras are shown.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // An RTC_WAKEUP alarm set to the current time fires at once and opens DetectView, even
	    // while the device sleeps.
	    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
	}
	
	public void insertSmish(final String urlStr){
        Thread mThread = new Thread(new Runnable(){
	        @Override
	        public void run(){
     			// Runs on its own thread. The URL is lowercased, CR and LF become spaces, and the
     			// result is UTF-8 form-encoded into the query. The response is opened and closed
     			// without being read.
     			String lowerUrl = urlStr.toLowerCase();
            	 try {
        			String encodedUrl = URLEncoder.encode(lowerUrl.replaceAll("\n", " ").replaceAll("\r", " "), "UTF-8");
        			Logout.d(encodedUrl);
					URL url = new URL("http://sms-check.example/vaild_check.php?insert=yes&url="+encodedUrl);
					Logout.d("insert url: "+url.toString());
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					rd.close();
	     } catch (Exception e) {
					e.printStackTrace();
				}
    	    }
	   });
       mThread.start();
	}
	private String getCheck(String id){
        String setting =  "N";
        Cursor cursor = null ;
        events = new EventsData(context);
        try {
         SQLiteDatabase db = events.getReadableDatabase();

         // If several rows share the id, the last one read wins.
         cursor = db.query("setting",field,"setting_id=?",new String[]{id},null,null,null);
         while (cursor.moveToNext()) {
        	 setting = cursor.getString(1);
         }
         
        } catch (Exception e) {
         e.printStackTrace();
        } finally {
         if(cursor != null)
	           cursor.close();
	          if(events != null)
	           events.close();
        }
	        return setting;
	}
	
	// UI Thread
	private void backgroundThreadProcessing(){
        // Posting moves the toast onto the handler's looper thread.
        handler.post(doUpdateGUI);
	}
	private Runnable doUpdateGUI = new Runnable() {
	       public void run() {
	           try {
				toast();
			} catch (Exception e) {
				e.printStackTrace();
			}
	       }
	 };
	 public void toast() {
		 // The toast shows the message body followed by the threat notice.
		 String txt = msg + "\n" + context.getString(R.string.url_threat);
		 Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
	 }
	 
}
