/*
 * Builds a dialog-like screen entirely in code: a title row with the launcher icon and a fixed
 * heading, a scrollable text showing the intent's msg extra, and a row for buttons. onCreate lays
 * out the views and then calls setting, which fills the text and adds the buttons. When a new
 * intent reaches the running instance, onNewIntent clears the button row and calls setting again,
 * so the screen shows the newer message with one pair of buttons. The done button finishes the
 * activity.
 */
package kr.co.meldelor.sguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PackageDialog extends Activity {
	
	Activity ac = this;
	LinearLayout ll = null;	
	
	TextView desc,toptitle;
	Button yes, no;
	
	ImageView title_img;
	LinearLayout.LayoutParams param;
	ScrollView sv;
	LinearLayout buttonRow = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ac = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 20, 10, 10);

		LinearLayout title = new LinearLayout(this);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(33);
		title.setPadding(10, 0, 10, 10);
		        
        title_img = new ImageView(this);
        title_img.setImageResource(R.drawable.ic_launcher);
        title.addView(title_img);
        
        toptitle = new TextView(this);
        toptitle.setTextSize(22);
        toptitle.setPadding(0, 0, 0, 10);
        toptitle.setText("위험 탐지");
        title.addView(toptitle);
        ll.addView(title);
        
        desc = new TextView(this);
        desc.setTextSize(20);
        desc.setPadding(0, 0, 0, 10);

		param = new LinearLayout.LayoutParams(
				                             LinearLayout.LayoutParams.FILL_PARENT,
				                             LinearLayout.LayoutParams.FILL_PARENT);
		// desc sits inside the scroll view so that a long msg scrolls instead of growing the
		// layout.
		sv = new ScrollView(this);
		sv.setLayoutParams(param);
		sv.addView(desc);

		ll.addView(sv);

		buttonRow = new LinearLayout(this);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		buttonRow.setPadding(0, 10, 0, 0);
		buttonRow.setGravity(Gravity.CENTER);

		// buttonRow stays empty until setting() fills it with the buttons.
		ll.addView(buttonRow);

		setContentView(ll);

		// setting() must run after buttonRow is added, because it adds the buttons to that row.
		setting(getIntent());
	}

	/**
	 * Adds a fresh yes/done button pair to buttonRow each call; callers must clear buttonRow first
	 * or buttons pile up.
	 */
	public void setting(Intent intent) {

		// A missing msg extra gives null, which the TextView shows as empty text.
		desc.setText(intent.getStringExtra("msg"));
		
		yes = new Button(this);
		yes.setText(R.string.yes);
		// setHeight and setWidth take pixels, so the buttons keep these sizes regardless of screen
		// density.
		yes.setHeight(30);
		yes.setWidth(115);
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		buttonRow.addView(yes);

		no = new Button(this);
		no.setText(R.string.done);
		no.setHeight(30);
		no.setWidth(95);
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PackageDialog.this.finish();		
			}
		});
		buttonRow.addView(no);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent instead of the one that
		// started the activity.
		setIntent(intent);
		buttonRow.removeAllViews();
		setting(intent);
	}
	
	
}
