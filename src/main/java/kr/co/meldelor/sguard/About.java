/*
 * Shows the about_info string resource as the about tab's whole screen, in one plain TextView
 * padded 20 pixels on each side.
 */
package kr.co.meldelor.sguard;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The about tab of SGuard: the app's information.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView info = new TextView(this);
		info.setPadding(20, 20, 20, 20);
		info.setText(R.string.about_info);
		setContentView(info);
	}
}
