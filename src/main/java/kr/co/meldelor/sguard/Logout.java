package kr.co.meldelor.sguard;

import android.util.Log;

/**
 * Writes SGuard's debug log lines.
 */
public class Logout {

	public static void d(String msg){
		Log.d("SGuard", msg);
	}
}
