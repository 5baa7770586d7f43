/*
 * Shows and toggles two on/off flags kept in the setting table: id "01" for smishing and "02" for
 * URL checking. It also reports whether the system allows installs from unknown sources. onResume
 * looks up the views, calls showStatus to set each status image from getCheck and
 * isUnknownSource, and then attaches the click handlers. Each handler reads the current flag, asks
 * for confirmation through an AlertDialog where required, writes the new value with updateEvent
 * and sets the matching image directly. Every image choice also depends on whether the locale
 * language is Korean.
 */
package kr.co.meldelor.sguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SguardSetting extends Activity {
	
	Activity ac = this;
	private  EventsData events;
	
	/**
	 * getCheck reads setting_flag at index 1, so this order matters.
	 */
	private String[] field = {
            "setting_id",
            "setting_flag"};
	
    LinearLayout smish_button, url_button, unknown_button;
    ImageView smish_status, url_status, unknown_status;
    
	/**
	 * Shared by all the click handlers; a new builder is assigned before every dialog.
	 */
	private AlertDialog.Builder ad;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sguard_setting);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Views and listeners are bound in onResume, so showStatus refreshes all three images
		// whenever the screen returns. This includes the return from the system security settings.
		ac = this;
		smish_button = (LinearLayout) findViewById(R.id.smish_button);
		smish_status = (ImageView) findViewById(R.id.smish_status);
		url_button = (LinearLayout) findViewById(R.id.url_button);
		url_status = (ImageView) findViewById(R.id.url_status);
		unknown_button = (LinearLayout) findViewById(R.id.unknown_button);
		unknown_status = (ImageView) findViewById(R.id.unknown_status);

		showStatus();
		smish_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Turning smishing off needs confirmation; turning it on from "N" happens at once.
				// A stored value other than Y or N does nothing.
				if (getCheck("01").equals("Y")) {
					ad = new AlertDialog.Builder(ac);

					ad.setTitle(R.string.smish_alert_title);
					ad.setMessage(R.string.smish_alert_desc);
					ad.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The database write comes first, and then the image is set by
									// hand, because showStatus is not called again here.
									updateEvent("setting_flag", "N", "01");
									if (getResources().getConfiguration().locale
											.getLanguage().equals("ko")) {
										smish_status
												.setImageResource(R.drawable.text_spam_off);
									} else {
										smish_status
												.setImageResource(R.drawable.text_spam_off_en);
									}
								}
							});
					ad.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					// The dialog is not cancelable, so it closes only through yes or no; no leaves
					// the flag unchanged.
					ad.setCancelable(false);
					ad.show();
				} else if (getCheck("01").equals("N")) {

					updateEvent("setting_flag", "Y", "01");

					if (getResources().getConfiguration().locale.getLanguage()
							.equals("ko")) {
						smish_status.setImageResource(R.drawable.text_spam_on);
					} else {
						smish_status.setImageResource(R.drawable.text_spam_on_en);
					}
				}
			}
		});

		url_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Unlike smishing, the URL flag asks for confirmation in both directions.
				if (getCheck("02").equals("Y")) {
					ad = new AlertDialog.Builder(ac);

					ad.setTitle(R.string.url_alert_title_stop);
					ad.setMessage(R.string.url_alert_desc_stop);
					ad.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									updateEvent("setting_flag", "N", "02");
									if (getResources().getConfiguration().locale
											.getLanguage().equals("ko")) {
										url_status
												.setImageResource(R.drawable.text_url_off);
									} else {
										url_status
												.setImageResource(R.drawable.text_url_off_en);
									}
								}
							});
					ad.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					ad.setCancelable(false);
					ad.show();
				} else if (getCheck("02").equals("N")) {

					ad = new AlertDialog.Builder(ac);

					ad.setTitle(R.string.url_alert_title_start);
					ad.setMessage(R.string.url_alert_desc_start);
					// Offers only a neutral yes button and is not cancelable, so tapping yes is
					// the only way out and always sets the flag to Y.
					ad.setNeutralButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									updateEvent("setting_flag", "Y", "02");
									if (getResources().getConfiguration().locale
											.getLanguage().equals("ko")) {
										url_status
												.setImageResource(R.drawable.text_url_on);
									} else {
										url_status
												.setImageResource(R.drawable.text_url_on_en);
									}
								}
							});
					ad.setCancelable(false);
					ad.show();
				}
			}
		});

		
		unknown_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The popup opens only when unknown sources are allowed; otherwise the tap does
				// nothing.
				if(isUnknownSource()){
					final Dialog dialog = new Dialog(ac, R.style.FullHeightDialog);
	
					dialog.setContentView(R.layout.unknown_popup);
					dialog.setCancelable(true);
	
					ImageView imageView = (ImageView) dialog.findViewById(R.id.unknown_popupp);
	
					// Korean keeps the layout's own image; other languages swap in the English
					// one.
					if (getResources().getConfiguration().locale.getLanguage().equals("ko")) {
					}else{
						imageView.setImageResource(R.drawable.unknown_popup_en);
					}
	
					Button yes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
	
					yes.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
	
							// Opens the system security settings, where the unknown-sources option
							// is changed.
							Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
							startActivity(intent);
	
							dialog.dismiss();
	
						}
					});
	
					Button no = (Button) dialog.findViewById(R.id.bmessageDialogNo);
					no.setOnClickListener(new View.OnClickListener() {
	
						public void onClick(View v) {
	
							dialog.dismiss();
	
						}
					});
					dialog.show();
				}
			}
		});
	}

	/**
	 * Sets each status image from the stored state: "N" shows off and "Y" shows on, while any
	 * other value leaves the image unchanged.
	 */
	public void showStatus() {

		if (getCheck("01").equals("N")) {
			if (getResources().getConfiguration().locale.getLanguage().equals(
					"ko")) {
				smish_status.setImageResource(R.drawable.text_spam_off);
			} else {
				smish_status.setImageResource(R.drawable.text_spam_off_en);
			}
		} else if (getCheck("01").equals("Y")) {
			if (getResources().getConfiguration().locale.getLanguage().equals(
					"ko")) {
				smish_status.setImageResource(R.drawable.text_spam_on);
			} else {
				smish_status.setImageResource(R.drawable.text_spam_on_en);
			}
		}

		if (getCheck("02").equals("N")) {
			if (getResources().getConfiguration().locale.getLanguage().equals(
					"ko")) {
				url_status.setImageResource(R.drawable.text_url_off);
			} else {
				url_status.setImageResource(R.drawable.text_url_off_en);
			}
		} else if (getCheck("02").equals("Y")) {
			if (getResources().getConfiguration().locale.getLanguage().equals(
					"ko")) {
				url_status.setImageResource(R.drawable.text_url_on);
			} else {
				url_status.setImageResource(R.drawable.text_url_on_en);
			}
		}

		if (isUnknownSource()) {
			if (getResources().getConfiguration().locale.getLanguage().equals("ko")) {
				unknown_status
						.setImageResource(R.drawable.text_unknown_warning);
			} else {
				unknown_status
						.setImageResource(R.drawable.text_unknown_warning_en);
			}
		} else {
			if (getResources().getConfiguration().locale.getLanguage().equals("ko")) {
				unknown_status
						.setImageResource(R.drawable.text_unknown_normal);
			} else {
				unknown_status
						.setImageResource(R.drawable.text_unknown_normal_en);
			}
		}
	}
	
	/**
	 * Returns "N" when no row matches or the query fails; if several rows share the id, the last
	 * one read wins.
	 */
	private String getCheck(String id) {
		
		String setting_flag = "N";
		Cursor cursor = null;
		events = new EventsData(this);
		try {
			SQLiteDatabase db = events.getReadableDatabase();

			cursor = db.query("setting", field,
                    "setting_id='"+id+"'", null, null,null, null);

         
			while (cursor.moveToNext()) {           
				setting_flag = cursor.getString(1);
			}
	
			cursor.close();
			
		} catch (Exception e) {
            e.printStackTrace();
        } finally{
           if (cursor != null) cursor.close();
           if (events != null) events.close();
        }
		return setting_flag;
	}

	/**
	 * Sets column key to val only on the row whose setting_id equals id; if no such row exists,
	 * nothing changes.
	 */
	private void updateEvent(String key, String val, String id) {

		try {
			events = new EventsData( this );
			
			SQLiteDatabase db = events.getWritableDatabase();
			 
			ContentValues values = new ContentValues();
			values.put(key, val);
			
			db.update("setting", values, "setting_id='"+id+"'", null);
		} catch (Exception e) {
			System.out.println(e);
		} finally{
			if (events != null){
				events.close();
			}
		}
	}
	
    /**
     * Reads the global install_non_market_apps setting, treating a missing value as 0; only 1
     * counts as allowed.
     */
    private boolean isUnknownSource(){
    	if(Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1){
    		return true;
    	}else{
    		return false;
    	}
    }
    
}
