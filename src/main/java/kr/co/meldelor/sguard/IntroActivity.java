/*
 * Shows a splash screen, in Korean when the device language is ko and in English otherwise. After
 * two seconds it opens SGuard and closes itself with a fade.
 */
package kr.co.meldelor.sguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class IntroActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		String lang = getResources().getConfiguration().locale.getLanguage();
		
		if(lang.equals("ko")){
			setContentView(R.layout.intro);
		}else{
			setContentView(R.layout.intro_en);
		}
		
		// The handler is kept in a field so that onBackPressed can cancel the pending start;
		// otherwise SGuard would still open after the user has backed out.
		handler = new Handler();
		handler.postDelayed(startMain, 2000); //2초후에 startMain이 실행됩니다.
		
		
	}

	Handler handler;
	
	Runnable startMain = new Runnable() {
		@Override
		public void run() {
	    	Intent intent = new Intent(IntroActivity.this,SGuard.class); //인텐트 생성. 
	    	startActivity(intent); //인텐트 전달.
	    	IntroActivity.this.finish(); //인트로 액티비티 종료
	    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); //효과
		}
	};

	@Override
	public void onBackPressed() {
	  super.onBackPressed();
	  handler.removeCallbacks(startMain); //예약 취소
	} //종료시 예약을 취소한다.
}
