/*
 * Follows the launch path by hand: IntroActivity, then the activity the intro starts, then
 * SGuard's tab host. It prints each tab's label, which tab is current, and the view tree of the
 * current tab's screen.
 */
package kr.co.meldelor.sguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the README's start command. Starts SGuard under Robolectric, its Android host, as the
 * launcher does, lets the intro's 2 s pass, opens the activity that the intro starts and prints what
 * SGuard's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Taken from the package manager, so it follows the manifest's launcher entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
		System.out.println("launched " + intro.getClass().getSimpleName());
		// The intro starts its next activity after 2 s of main-looper time.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(intro).getNextStartedActivity();
		// The class comes from the intro's intent rather than being named here; the cast at 745
		// expects it to be SGuard.
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("opened " + screen.getClass().getSimpleName());
		TabHost tabs = ((SGuard) screen).getTabHost();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			TextView label = tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText);
			System.out.println("tab " + i + ": " + label.getText() + (i == tabs.getCurrentTab() ? "  <- current" : ""));
		}
		Activity current = ((SGuard) screen).getLocalActivityManager().getCurrentActivity();
		System.out.println("current tab's screen: " + current.getClass().getSimpleName());
		// Starts from the content frame, so only the tab's own views are printed and not the
		// window decor.
		print(current.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// Views without a positive id (NO_ID is -1) print no id.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// For an image with a drawable, the drawable's resource name is printed instead.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			text = " [" + view.getResources().getResourceEntryName(
					shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]";
		}
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		// Walks the tree depth first and indents two more spaces per level.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
