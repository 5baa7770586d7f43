/*
 * Covers how the app opens. The intro hands over to SGuard after 2 s unless back is pressed first.
 * SGuard has three tabs, and its "check" extra picks which one opens. In a Korean locale a terms
 * prompt appears until the user agrees, and agreeing is stored as flag "03". The about tab shows
 * the app's information.
 */
package kr.co.meldelor.sguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The intro, SGuard's tabs with the terms prompt, and the about tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void introOpensSGuardAfterTwoSecondsUnlessBackIsPressed() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// After 1 s nothing has started yet; the second second reaches the 2 s delay.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(intro).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(SGuard.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());

		IntroActivity left = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Back pressed before the delay ends cancels the start.
		left.onBackPressed();
		// 5 more seconds show the start is not just late.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(left).getNextStartedActivity());
	}

	@Test
	public void checkExtraPicksTheStartTab() {
		SGuard plain = AppHelper.sguard(null);
		assertEquals(3, plain.getTabHost().getTabWidget().getTabCount());
		// With no "check", the first tab (settings) is current.
		assertEquals(0, plain.getTabHost().getCurrentTab());
		assertTrue(AppHelper.currentTab(plain) instanceof SguardSetting);
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no terms prompt outside a Korean locale

		// A check of "1" opens tab 1, the history.
		SGuard fromDetection = AppHelper.sguard("1");
		assertEquals(1, fromDetection.getTabHost().getCurrentTab());
		assertTrue(AppHelper.currentTab(fromDetection) instanceof SguardHistory);
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanTermsPromptUntilAgreedAndDisagreeCloses() {
		SGuard first = AppHelper.sguard(null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Disagreeing closes SGuard, and flag "03" stays "Y".
		AppHelper.click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(first.isFinishing());
		assertEquals("Y", AppHelper.flag("03"));

		AppHelper.sguard(null);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// Agreeing sets flag "03" to "N".
		AppHelper.click(again.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("N", AppHelper.flag("03"));

		AppHelper.sguard(null);
		// With the flag at "N" no new prompt is shown, so the latest dialog is still the one
		// answered.
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutTabShowsTheAppsInformation() {
		SGuard sguard = AppHelper.sguard(null);
		// Tab 2 is the about tab.
		sguard.getTabHost().setCurrentTab(2);
		About about = (About) AppHelper.currentTab(sguard);
		ViewGroup content = about.findViewById(android.R.id.content);
		// The TextView is the only child of the content frame.
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith("SGuard 1.0"));
	}
}
