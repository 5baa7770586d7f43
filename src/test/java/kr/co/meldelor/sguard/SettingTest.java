/*
 * Drives the settings tab, which is SGuard's first tab. Each status image is checked against the
 * matching row of the setting table. The smishing switch ("01") asks only before turning off. The
 * URL switch ("02") asks in both directions. The unknown-sources button opens a warning only when
 * the system allows installs from unknown sources.
 */
package kr.co.meldelor.sguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The switches and the unknown-sources warning on SGuard's settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * Dialog buttons post their handlers, so AppHelper.click runs the looper before the database
	 * is read.
	 */
	private static void answer(int button) {
		AppHelper.click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
	}

	@Test
	public void smishingSwitchAsksBeforeOffAndTurnsOnAtOnce() {
		Activity setting = AppHelper.currentTab(AppHelper.sguard(null));
		// Smishing detection starts switched on.
		assertEquals(R.drawable.text_spam_on_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.smish_status));

		AppHelper.click(setting.findViewById(R.id.smish_button));
		// Declining leaves the flag at "Y".
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Y", AppHelper.flag("01"));

		AppHelper.click(setting.findViewById(R.id.smish_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("N", AppHelper.flag("01"));
		assertEquals(R.drawable.text_spam_off_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.smish_status));

		// Keeps the last dialog so the next tap can be shown to open none.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		AppHelper.click(setting.findViewById(R.id.smish_button));
		// Turning smishing back on opens no dialog at all; the latest dialog is still the one from
		// turning it off.
		assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Y", AppHelper.flag("01"));
		assertEquals(R.drawable.text_spam_on_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.smish_status));
	}

	@Test
	public void urlSwitchAsksBothWays() {
		Activity setting = AppHelper.currentTab(AppHelper.sguard(null));
		// URL detection starts switched off.
		assertEquals(R.drawable.text_url_off_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.url_status));

		AppHelper.click(setting.findViewById(R.id.url_button));
		// Turning it on is confirmed with the neutral button, not the positive one.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Y", AppHelper.flag("02"));
		assertEquals(R.drawable.text_url_on_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.url_status));

		AppHelper.click(setting.findViewById(R.id.url_button));
		// Declining the off prompt keeps "Y".
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Y", AppHelper.flag("02"));

		AppHelper.click(setting.findViewById(R.id.url_button));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("N", AppHelper.flag("02"));
		assertEquals(R.drawable.text_url_off_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.url_status));
	}

	@Test
	public void unknownSourcesWarningOnlyWhenAllowed() {
		Activity setting = AppHelper.currentTab(AppHelper.sguard(null));
		// With the system setting at its default the status is normal and the button opens no
		// dialog.
		assertEquals(R.drawable.text_unknown_normal_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.unknown_status));
		AppHelper.click(setting.findViewById(R.id.unknown_button));
		assertNull(ShadowDialog.getLatestDialog());

		// The status is read when the tab is built, so a new SGuard is started after the system
		// value changes.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "install_non_market_apps", 1);
		setting = AppHelper.currentTab(AppHelper.sguard(null));
		assertEquals(R.drawable.text_unknown_warning_en, AppHelper.imageOf(setting.getWindow().getDecorView(), R.id.unknown_status));

		AppHelper.click(setting.findViewById(R.id.unknown_button));
		Dialog popup = ShadowDialog.getLatestDialog();
		// No only closes the popup, and no settings screen is opened.
		AppHelper.click(popup.findViewById(R.id.bmessageDialogNo));
		assertFalse(popup.isShowing());
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		AppHelper.click(setting.findViewById(R.id.unknown_button));
		popup = ShadowDialog.getLatestDialog();
		// Yes closes the popup and opens the system security settings.
		AppHelper.click(popup.findViewById(R.id.bmessageDialogYes));
		assertFalse(popup.isShowing());
		assertEquals(Settings.ACTION_SECURITY_SETTINGS,
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
