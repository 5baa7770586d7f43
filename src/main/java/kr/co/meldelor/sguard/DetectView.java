/*
 * Shows the details of one detection taken from the launching intent's section, msg and
 * phoneNumber extras. On confirmation it finishes and opens SGuard with check "1", which makes
 * SGuard select its second tab, the history tab.
 */
package kr.co.meldelor.sguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DetectView extends Activity{
	
	Activity act = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		act = this;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detect);
		
		Intent intent = getIntent();
		String section = intent.getStringExtra("section");    // 1 : smish , 2 : URL
		String msg = intent.getStringExtra("msg"); 
		String phone_no = intent.getStringExtra("phoneNumber"); 
		
		String sectionName = "";
		
		TextView detect_content = (TextView)findViewById(R.id.detect_content);
				
		if(section != null) {
			if(section.equals("1"))
				sectionName = getString(R.string.smish);
			else if(section.equals("2"))
				sectionName = getString(R.string.url);
		}
		
		// When section is missing or not "1" or "2", sectionName stays empty and the text starts with
		// the detected string alone.
		detect_content.setText(sectionName+getString(R.string.detected)+"\n"+
				getString(R.string.phoneNo) +" : "+ phone_no+"\n"+
				getString(R.string.content) +" : "+ msg);
		
		// SGuard's onCreate reads only the check extra, so the call extra set here does not affect
		// which tab opens.
		Button confirm = (Button)findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish only marks this activity to close, so the startActivity call after it
				// still runs and opens SGuard.
				DetectView.this.finish();
				Intent intent = new Intent(act, SGuard.class)
				.putExtra("check", "1");
				intent.putExtra("call", "menu");
				
				startActivity(intent);
			}
		});
		
		
	}

}
