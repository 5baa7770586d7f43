/*
 * Checks the history tab against four stored detections: two smishing rows and one URL row that
 * are shown, and one smishing row whose use_ck is "N". The tab opens with a dialog of the
 * estimated damage prevented, counted from the shown smishing rows. The list is newest first, with
 * an icon per section. Deleting one entry or the whole list changes both the database and the
 * list.
 */
package kr.co.meldelor.sguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history tab, one entry's dialog and clearing the history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Every test starts from these four rows; the "N" row must stay out of the list and out of the
	 * total.
	 */
	@Before
	public void detections() {
		AppHelper.addHistory("1", "0101", "older smishing", "2026-12-01 10:00:00", "Y");
		AppHelper.addHistory("2", "0102", "a url", "2026-12-02 10:00:00", "Y");
		AppHelper.addHistory("1", "0103", "newest smishing", "2026-12-03 10:00:00", "Y");
		AppHelper.addHistory("1", "0104", "hidden", "2026-12-04 10:00:00", "N");
	}

	/**
	 * A check of "1" makes SGuard open on the history tab.
	 */
	private static SguardHistory open() {
		return (SguardHistory) AppHelper.currentTab(AppHelper.sguard("1"));
	}

	/**
	 * Builds the row through the adapter with no view to reuse, the same path the ListView takes.
	 */
	private static View row(SguardHistory history, int position) {
		ListView list = history.findViewById(R.id.history_list);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsShownRowsNewestFirstAndCountsSmishing() {
		SguardHistory history = open();
		// Two shown smishing rows at $300 each give $600; counting the hidden row as well would
		// give $900.
		assertEquals("Damage prevented so far: $600 (estimated)\n",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ListView list = history.findViewById(R.id.history_list);
		// Four rows are stored and only the three with use_ck "Y" are listed.
		assertEquals(3, list.getAdapter().getCount());
		View newest = row(history, 0);
		assertEquals("Phone no. : 0103", text(newest, R.id.toptext));
		assertEquals("Content : newest smishing", text(newest, R.id.middletext));
		assertEquals("Time : 2026-12-03 10:00:00", text(newest, R.id.bottomtext));
		assertEquals(R.drawable.icon_smishing, AppHelper.imageOf(newest, R.id.checkcure));
		assertEquals("Content : a url", text(row(history, 1), R.id.middletext));
		assertEquals(R.drawable.icon_url, AppHelper.imageOf(row(history, 1), R.id.checkcure));
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanAmountIsThreeHundredThousandEach() {
		// With the terms flag at "N" the Korean terms prompt stays closed, so the latest dialog is
		// the amount; here 2 × 300,000 gives 600,000.
		AppHelper.setFlag("03", "N");
		open();
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" 600,000"));
	}

	@Test
	public void deleteInAnEntrysDialogRemovesIt() {
		SguardHistory history = open();
		// Row 1 is the URL entry, so its dialog is titled "URL".
		AppHelper.click(row(history, 1));
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("URL", Shadows.shadowOf(entry).getTitle().toString());
		assertTrue(Shadows.shadowOf(entry).getMessage().toString().contains("Content : a url"));

		AppHelper.click(entry.getButton(AlertDialog.BUTTON_NEGATIVE));
		// Only the tapped row leaves the table; the hidden row stays.
		assertEquals(Arrays.asList("1 0101 older smishing", "1 0103 newest smishing", "1 0104 hidden"), AppHelper.history());
		assertEquals(2, ((ListView) history.findViewById(R.id.history_list)).getAdapter().getCount());
	}

	@Test
	public void deleteAllListEmptiesTheHistory() {
		SguardHistory history = open();
		// The menu delete clears the hidden row too, not only the listed ones.
		Shadows.shadowOf(history).clickMenuItem(history.ID_DELETE);
		assertEquals(Collections.emptyList(), AppHelper.history());
		assertEquals(0, ((ListView) history.findViewById(R.id.history_list)).getAdapter().getCount());
	}
}
