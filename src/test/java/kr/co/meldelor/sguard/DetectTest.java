/*
 * Covers the two screens that report a threat. DetectView gets the message, the sender and an
 * optional section number as extras, shows them, and on confirm finishes and opens SGuard on the
 * history tab. PackageDialog shows a danger message with exactly one Yes/No pair. A second intent
 * to the same PackageDialog replaces the text without adding buttons.
 */
package kr.co.meldelor.sguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The detection view and the danger dialog. */
@RunWith(RobolectricTestRunner.class)
public class DetectTest {

	/**
	 * The section is left out when null, so the label for an absent extra can be checked.
	 */
	private static DetectView detectView(String section) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetectView.class)
				.putExtra("msg", "get http://x.example/a.apk").putExtra("phoneNumber", "0101");
		if (section != null) {
			intent.putExtra("section", section);
		}
		return Robolectric.buildActivity(DetectView.class, intent).setup().get();
	}

	private static String content(DetectView view) {
		return ((TextView) view.findViewById(R.id.detect_content)).getText().toString();
	}

	@Test
	public void detectViewShowsTheDetectionAndConfirmOpensHistory() {
		DetectView view = detectView("1");
		// Section "1" maps to the "Smishing" label, and the sender and message appear on their own
		// lines under it.
		assertEquals("Smishing detected\nPhone no. : 0101\nContent : get http://x.example/a.apk", content(view));
		AppHelper.click(view.findViewById(R.id.confirm));
		assertTrue(view.isFinishing());
		Intent next = Shadows.shadowOf(view).getNextStartedActivity();
		assertEquals(SGuard.class.getName(), next.getComponent().getClassName());
		// Confirm passes the section on as SGuard's "check" extra, which StartTest shows selects
		// the history tab.
		assertEquals("1", next.getStringExtra("check"));

		assertTrue(content(detectView("2")).startsWith("URL detected\n"));
		// With no section the label before " detected" is empty, and the view is still built.
		assertTrue(content(detectView(null)).startsWith(" detected\nPhone no. : 0101"));
	}

	@Test
	public void packageDialogShowsTheMessageWithOneButtonPair() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackageDialog.class).putExtra("msg", "danger one");
		ActivityController<PackageDialog> controller = Robolectric.buildActivity(PackageDialog.class, intent).setup();
		PackageDialog dialog = controller.get();
		assertEquals("위험 탐지", dialog.toptitle.getText().toString());
		assertEquals("danger one", dialog.desc.getText().toString());
		assertEquals(2, dialog.buttonRow.getChildCount());

		// newIntent goes to the same instance, so a child count still at 2 means the buttons were
		// not added a second time.
		controller.newIntent(new Intent(intent).putExtra("msg", "danger two"));
		assertEquals("danger two", dialog.desc.getText().toString());
		assertEquals(2, dialog.buttonRow.getChildCount());
		assertEquals("Yes", dialog.yes.getText().toString());

		// No only closes the dialog.
		AppHelper.click(dialog.no);
		assertTrue(dialog.isFinishing());
	}
}
