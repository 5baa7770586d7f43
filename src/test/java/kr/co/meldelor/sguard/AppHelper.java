package kr.co.meldelor.sguard;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: opens SGuard's tabs as the app joins them and reads or writes its database. */
class AppHelper {

	/** Starts SGuard, with the extra check when it isn't null, and returns it. */
	static SGuard sguard(String check) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SGuard.class);
		if (check != null) {
			intent.putExtra("check", check);
		}
		return Robolectric.buildActivity(SGuard.class, intent).setup().get();
	}

	/** The activity of SGuard's current tab. */
	static Activity currentTab(SGuard sguard) {
		return sguard.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a view and lets the main looper run what the tap posted (dialog buttons post theirs). */
	static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The drawable resource that the image view id under root shows. */
	static int imageOf(View root, int id) {
		return Shadows.shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String flag(String id) {
		try (EventsData events = new EventsData(RuntimeEnvironment.getApplication());
				Cursor cursor = events.getReadableDatabase().rawQuery(
						"select setting_flag from setting where setting_id=?", new String[] {id})) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	static void setFlag(String id, String value) {
		try (EventsData events = new EventsData(RuntimeEnvironment.getApplication())) {
			ContentValues values = new ContentValues();
			values.put("setting_flag", value);
			events.getWritableDatabase().update("setting", values, "setting_id=?", new String[] {id});
		}
	}

	static void addHistory(String section, String phone, String content, String time, String useCk) {
		try (EventsData events = new EventsData(RuntimeEnvironment.getApplication())) {
			ContentValues values = new ContentValues();
			values.put("section", section);
			values.put("phone_no", phone);
			values.put("content", content);
			values.put("history_time", time);
			values.put("use_ck", useCk);
			events.getWritableDatabase().insertOrThrow("history", null, values);
		}
	}

	/** Each history row as "section phone content", in the order saved. */
	static List<String> history() {
		List<String> rows = new ArrayList<>();
		try (EventsData events = new EventsData(RuntimeEnvironment.getApplication());
				Cursor cursor = events.getReadableDatabase().rawQuery(
						"select section, phone_no, content from history order by history_no", null)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
			}
		}
		return rows;
	}
}
