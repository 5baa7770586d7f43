/*
 * Exercises the detection paths for incoming SMS: SmsReceiver through a real ordered broadcast
 * built from hand-encoded PDUs, and the SmsCheck service through its worker threads. Both are
 * tested against the pattern server and local HTTP pages. A lower-priority receiver records every
 * broadcast SGuard lets pass, so an empty record means the message was held back. Results are read
 * from the history table, the next scheduled alarm (which opens DetectView), toasts and
 * notifications, and the links the pattern server recorded. Both servers start once for the class,
 * and each test reads them in its own order.
 */
package kr.co.meldelor.sguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import patternserver.PatternServer;

/**
 * An incoming SMS delivered as the system does (an ordered SMS_RECEIVED broadcast
 * with pdus) and the SmsCheck service, against the pattern server's stand-in and web pages served
 * here on pages.example (stubs/hosts points it and the server's names at this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	/**
	 * Shared by all tests. Its `recorded` answers whether a link was reported, and `report` below
	 * adds one.
	 */
	private static PatternServer patternServer;
	private static HttpServer pages;
	/**
	 * Base URL of the local pages; its port is only known after binding.
	 */
	private static String site;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<Intent> passedOn = new ArrayList<>();

	@BeforeClass
	public static void servers() throws Exception {
		// Ports 80 and 443 let URLs without a port, such as the ones SmsReceiver and report use,
		// reach it.
		patternServer = new PatternServer().start(80, 443);
		// Port 0 lets the system pick a free port; a backlog of 0 keeps the system default.
		pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site = "http://pages.example:" + pages.getAddress().getPort();
		page("/plain", "text/html", null, "<html><body>a plain page</body></html>");
		// Each of the next routes leads to an APK a different way: a 302 redirect, a meta refresh,
		// a script that sets location.href, an APK content type, and an attachment named .apk.
		page("/moved", "text/html", site + "/game.apk", "");
		page("/game.apk", "application/octet-stream", null, "PK");
		page("/meta", "text/html", null, "<html><meta http-equiv=\"refresh\" content=\"0; url=" + site + "/m.apk\"></html>");
		page("/script", "text/html", null, "<script>location.href='" + site + "/s.apk';</script>");
		page("/type", "application/vnd.android.package-archive", null, "PK");
		page("/attach", "application/octet-stream", null, "PK");
		// Waits 10 s before an empty 204 reply, longer than the 8 s that
		// aSlowPageDoesNotHoldTheMessage allows.
		pages.createContext("/slow", exchange -> {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		// A thread pool lets the slow route sleep without stalling the other routes; the default
		// executor would run every handler on the one dispatcher thread.
		pages.setExecutor(Executors.newCachedThreadPool());
		pages.start();
	}

	private static void page(String path, String type, String location, String body) {
		pages.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			if (path.equals("/attach")) {
				exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"update.apk\"");
			}
			if (location != null) {
				exchange.getResponseHeaders().set("Location", location);
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Sends 302 when a Location is given and 200 otherwise. A length of -1 tells
			// HttpServer there is no body, so the empty redirect body is never streamed.
			exchange.sendResponseHeaders(location != null ? 302 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@AfterClass
	public static void stopServers() {
		// stop(0) closes at once instead of waiting for open exchanges.
		patternServer.stop();
		pages.stop(0);
	}

	@Before
	public void receiverAfterSGuard() {
		IntentFilter filter = new IntentFilter(SmsReceiver.SMS_RECEIVED);
		// Ordered broadcasts reach higher priorities first, so this receiver only sees a message
		// after SGuard's receiver has let it through.
		filter.setPriority(-1);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn.add(intent);
			}
		}, filter);
	}

	/** An SMS-DELIVER PDU from an international number, with GSM 7-bit text. */
	private static byte[] pdu(String digits, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Zero-length service-centre address, then the first octet, the digit count and the
		// international address type that makes the number start with "+".
		out.write(0);
		out.write(0x04);
		out.write(digits.length());
		out.write(0x91);
		// Digits are packed two per octet with each pair swapped; an odd count is padded with F.
		// For example "82" becomes parseInt("28", 16) = 0x28.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		// Two zero octets, then the fixed seven octets that come before the text length.
		out.write(0);
		out.write(0);
		out.writeBytes(new byte[] {0x62, 0x21, (byte) 0x81, 0x31, 0x54, 0, 0});
		// The length counts septets, one per character.
		out.write(text.length());
		int bits = 0, septets = 0;
		for (char c : text.toCharArray()) {
			// Packs 7-bit characters low bits first. For "Hi", 0x48 waits in 7 bits; adding 0x69
			// << 7 gives 0x34C8, so 0xC8 is written and 6 bits (0x34) stay.
			septets |= (c & 0x7F) << bits;
			for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) {
				out.write(septets & 0xFF);
			}
		}
		// Writes the bits left in a final partial octet, such as 0x34 in the "Hi" example.
		if (bits > 0) {
			out.write(septets);
		}
		return out.toByteArray();
	}

	/** Delivers one message, sent in the given parts. */
	private static void receive(String... parts) {
		// Each part is its own PDU from the same sender, as with a long message split by the
		// network.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu("821012345678", parts[i]);
		}
		Intent sms = new Intent(SmsReceiver.SMS_RECEIVED).putExtra("pdus", pdus);
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
		// Runs the receivers the broadcast queued on the main looper before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Fires the next scheduled alarm and returns the intent of the activity that it started. */
	private static Intent firedAlarm() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Detections schedule DetectView through AlarmManager, so firing the alarm is what starts
		// the activity.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		return Shadows.shadowOf(app).getNextStartedActivity();
	}

	private static void awaitRecorded(String link) throws InterruptedException {
		// The report happens off the main thread; this polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !patternServer.recorded(link); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void smsWithAnApkLinkIsBlockedSavedAndReported() throws Exception {
		// The host and path are mixed case, while the recorded link at 593 is all lower case.
		receive("Your parcel http://Pages.example/Track.apk");
		// Nothing reached the later receiver, so the message was held back.
		assertEquals(Collections.emptyList(), passedOn);
		assertEquals(Arrays.asList("1 +821012345678 Your parcel http://Pages.example/Track.apk"), AppHelper.history());
		Intent detection = firedAlarm();
		assertEquals(DetectView.class.getName(), detection.getComponent().getClassName());
		assertEquals("1", detection.getStringExtra("section"));
		awaitRecorded("http://pages.example/track.apk");
		assertTrue(patternServer.recorded("http://pages.example/track.apk"));
	}

	@Test
	public void pagesThatLeadToAnApkAreBlocked() {
		// The URL check is on, yet every route is still saved as section "1" and held back.
		AppHelper.setFlag("02", "Y");
		List<String> expected = new ArrayList<>();
		for (String path : new String[] {"/moved", "/meta", "/script", "/type", "/attach"}) {
			receive("Coupon " + site + path);
			expected.add("1 +821012345678 Coupon " + site + path);
		}
		assertEquals(expected, AppHelper.history());
		assertEquals(Collections.emptyList(), passedOn);
	}

	@Test
	public void otherLinksAreSavedAsUrlsOnlyWhileTheUrlCheckIsOn() {
		// With the URL check at its default (off), a link that leads to no APK is neither saved
		// nor held.
		receive("Hello " + site + "/plain");
		receive("Hello http://nowhere.example/x");
		assertEquals(Collections.emptyList(), AppHelper.history());
		assertEquals(2, passedOn.size());

		// With it on, both links are saved as section "2", each raises a notification, and both
		// messages still pass through, giving 4 in total.
		AppHelper.setFlag("02", "Y");
		receive("Hello " + site + "/plain");
		receive("Hello http://nowhere.example/x");
		assertEquals(Arrays.asList("2 +821012345678 Hello " + site + "/plain", "2 +821012345678 Hello http://nowhere.example/x"),
				AppHelper.history());
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(2, Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals("Hello http://nowhere.example/x\nURL threat", ShadowToast.getTextOfLatestToast());
		assertEquals(4, passedOn.size());
	}

	@Test
	public void theLinkOfALongMessageIsCheckedWhole() {
		// The link is split across the two parts and only ends in ".apk" once the parts are
		// joined.
		receive("Pay at http://pages.example/inv", "oice.apk today");
		assertEquals(Arrays.asList("1 +821012345678 Pay at http://pages.example/invoice.apk today"), AppHelper.history());
	}

	@Test
	public void aSlowPageDoesNotHoldTheMessage() {
		long start = System.currentTimeMillis();
		receive("Hi " + site + "/slow");
		// receive returns well before the 10 s route answers, and the message is passed on.
		assertTrue(System.currentTimeMillis() - start < 8000);
		assertEquals(1, passedOn.size());
	}

	/** Starts SmsCheck as the system does and waits for its check to end. */
	private static void check(String msg) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsCheck.class)
				.putExtra("msg", msg).putExtra("phoneNumber", "0101");
		// Flags 0 and start id 1, as the system passes them for a first start.
		Robolectric.buildService(SmsCheck.class, intent).create().startCommand(0, 1);
		awaitChecks();
	}

	private static void awaitChecks() throws InterruptedException {
		// Joins every live SmsCheckStart thread, for up to 10 s each, then runs what they posted
		// to the main looper, such as toasts.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SmsCheck.SmsCheckStart) {
				thread.join(10000);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Reports a link to the pattern server as SmsReceiver does when it blocks one. */
	private static void report(String link) throws Exception {
		new URL("http://sms-check.example/vaild_check.php?insert=yes&url=" + link).openStream().close();
	}

	@Test
	public void serverCheckFindsAReportedLink() throws Exception {
		// The report is lower case and the message is mixed case, yet the check matches them.
		report("http://bad.example/win.apk");
		check("You WON: http://Bad.example/win.apk");
		assertEquals(Arrays.asList("1 0101 You WON: http://Bad.example/win.apk"), AppHelper.history());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You WON: http://Bad.example/win.apk\nSmishing "));
		assertEquals("1", firedAlarm().getStringExtra("section"));
	}

	@Test
	public void serverCheckOfOtherLinksFollowsTheSettings() throws Exception {
		check("see http://fine.example/page");
		assertEquals(Collections.emptyList(), AppHelper.history());

		AppHelper.setFlag("02", "Y");
		check("see http://fine.example/page");
		// Holds only an address and a www host and no http link, so nothing is saved for it.
		check("mail me@fine.example or www.fine.example");
		assertEquals(Arrays.asList("2 0101 see http://fine.example/page"), AppHelper.history());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("see http://fine.example/page\nURL threat "));
		assertEquals("2", firedAlarm().getStringExtra("section"));

		report("http://off.example/x.apk");
		// With smishing detection off, even a reported APK link adds no row.
		AppHelper.setFlag("01", "N");
		check("get http://off.example/x.apk");
		assertEquals(1, AppHelper.history().size());
	}

	@Test
	public void twoMessagesCloseTogetherAreEachCheckedAsSent() throws Exception {
		report("http://two.example/a.apk");
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<SmsCheck> service = Robolectric.buildService(SmsCheck.class,
				new Intent(app, SmsCheck.class).putExtra("msg", "get http://two.example/a.apk").putExtra("phoneNumber", "0101"));
		service.create().startCommand(0, 1);
		// A second start reaches the same service instance before the first check ends.
		service.withIntent(new Intent(app, SmsCheck.class).putExtra("msg", "see http://two.example/b").putExtra("phoneNumber", "0202"))
				.startCommand(0, 2);
		awaitChecks();
		// Only the reported link is saved, and with its own sender 0101. The second message's link
		// is unreported and the URL check is off, so it adds nothing.
		assertEquals(Arrays.asList("1 0101 get http://two.example/a.apk"), AppHelper.history());
	}
}
