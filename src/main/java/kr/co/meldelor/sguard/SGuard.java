/*
 * Main screen hosting three tabs, for settings, history and about, each of which runs its own
 * activity. The launching intent's check extra picks the starting tab: when it is absent the
 * settings tab is shown, and "1" gives the history tab. On Korean devices it reads setting 03
 * through getCheck and, while that flag is Y, shows a terms dialog that cannot be cancelled.
 * Agreeing writes N through updateEvent, so the dialog stops appearing. Disagreeing closes the
 * screen. Both helpers create and close their own EventsData on each call and store it in the
 * events field.
 */
package kr.co.meldelor.sguard;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class SGuard extends TabActivity {
	
	private EventsData events;
	
	/**
	 * The column order matters because getCheck reads index 1, which is setting_flag.
	 */
	private String[] field = {"setting_id","setting_flag"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.sguard);
		TabHost tabHost = getTabHost();

		// 설정 탭
		View settingTab = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		TextView settingText = (TextView)settingTab.findViewById(R.id.tabsText);
		ImageView settingIcon = (ImageView)settingTab.findViewById(R.id.menu_setting);
		
		// 기록 탭
		View historyTab = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		TextView historyText = (TextView)historyTab.findViewById(R.id.tabsText);
		ImageView historyIcon = (ImageView)historyTab.findViewById(R.id.menu_setting);
		
		// 정보 탭
		View aboutTab = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);
		TextView aboutText = (TextView)aboutTab.findViewById(R.id.tabsText);
		ImageView aboutIcon = (ImageView)aboutTab.findViewById(R.id.menu_setting);
		
		// 환경설정
		Intent intentSetting = new Intent(this,SguardSetting.class);
		settingText.setText(getString(R.string.setting));
		settingIcon.setImageResource(R.drawable.tab_bg_setting);
		TabHost.TabSpec tabSpecSetting = tabHost.newTabSpec("tab1");
		tabSpecSetting.setIndicator(settingTab);
		tabSpecSetting.setContent(intentSetting);
		tabHost.addTab(tabSpecSetting);
		intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// 기록
		Intent intentHistory = new Intent(this,SguardHistory.class);
		historyIcon.setImageResource(R.drawable.tab_bg_history);
		historyText.setText(getString(R.string.history));
		TabHost.TabSpec tabSpecHistory = tabHost.newTabSpec("tab2");
		tabSpecHistory.setIndicator(historyTab);
		tabSpecHistory.setContent(intentHistory);
		tabHost.addTab(tabSpecHistory);
		intentHistory.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// 정보
		Intent intentAbout = new Intent(this,About.class);
		aboutIcon.setImageResource(R.drawable.tab_bg_about);
		aboutText.setText(getString(R.string.about));
		TabHost.TabSpec tabSpecAbout = tabHost.newTabSpec("tab3");
		tabSpecAbout.setIndicator(aboutTab);
		tabSpecAbout.setContent(intentAbout);
		tabHost.addTab(tabSpecAbout);
		intentAbout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// 시작 탭 선택
		String check = getIntent().getStringExtra("check");	
		Logout.d("check : "+check);
		
		// A check value other than null or "1" leaves the tab that TabHost selected while the tabs
		// were being added.
		if(check == null)
			tabHost.setCurrentTab(0);
		else if(check.equals("1"))
			tabHost.setCurrentTab(1);
		
		
		String lang = getResources().getConfiguration().locale.getLanguage();
		
		// getCheck returns "N" when no row matches, so in that case the dialog is not shown.
		if(lang.equals("ko") && getCheck("03").equals("Y")){
			
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
	        ab.setTitle(R.string.agree_title)
	        .setIcon(R.drawable.icon_about_on)
	        .setMessage(getString(R.string.terms_of_use))
	        .setCancelable(false)
	        .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int which) {
	            	
	    			// Storing N makes getCheck("03") stop returning Y, so the dialog does not
	    			// appear on later starts.
	    			updateEvent("setting_flag","N","03");
	    			
	    			dialog.dismiss();
	            }
	        }).setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            	// Declining finishes SGuard and leaves the flag at Y, so the dialog is shown
	            	// again on the next start.
	            	SGuard.this.finish();
	            	
	            	dialog.dismiss();
	            }
	        });
	        AlertDialog alert = ab.create();
	        alert.show();

	        // The dialog's message view exists only after show() has built the dialog, so its text
	        // size is changed here and not on the builder.
	        TextView messageText = (TextView)alert.findViewById(android.R.id.message);
	        messageText.setTextSize(12);
			
		}
		
		
	}
	
	/**
	 * Queries the setting rows whose setting_id equals the argument and returns the flag of the
	 * last one the cursor visits. It returns "N" when none match; for 03 the seeded value is Y
	 * until updateEvent changes it.
	 */
	private String getCheck(String setting_id){
		
		events = new EventsData(SGuard.this);
		String check = "N";	
		Cursor cursor = null;
		
		try{
			cursor = events.getReadableDatabase().query
					(
							"setting", field, "setting_id='"+setting_id+"'", null, null, null, null
					);	
			
			while( cursor.moveToNext() ){
				check = cursor.getString(1);
			}  
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			cursor.close();
			events.close();
		}	
		
		return check;
	}
	
	/**
	 * Sets column key to value on every setting row with the given id. Exceptions are printed and
	 * swallowed, so callers receive no sign that the write failed.
	 */
	private void updateEvent(String key,String value,String settingId) {
		
		 try{

			 Logout.d(key +"/"+ value);
			 events = new EventsData(this);
			 SQLiteDatabase db = events.getWritableDatabase(); 
			 ContentValues values = new ContentValues();

			 values.put(key, value);
			 
			 // No row is updated when settingId matches nothing; that case gives no error.
			 db.update("setting", values, "setting_id='"+settingId+"'", null);

		 } catch(Exception e){
			 e.printStackTrace();	  
		 } finally {
			 if(events != null){
				 events.close();
			 }
		 }
	}
	
	
	@Override
	public void onBackPressed() 
    { 
          super.onBackPressed(); 
    } 

}
