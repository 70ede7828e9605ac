/*
 * Robolectric tests for the main screen's four tabs. They cover switching by touch on the tab
 * strip, the speedometer tab following connectivity broadcasts, the history list and map filled
 * from provider rows, and the about tab's two pages. Each test builds a fresh activity with
 * start() and inserts rows through History. waitForRows polls until the list's asynchronous load
 * shows the expected count. The static helpers waitForRows and text are also used by
 * MeasurementTest and MapActivityTest.
 */
package ru.ralnerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.ralnerel.speedtest.controls.QipSwitcher;

@RunWith(RobolectricTestRunner.class)
public class QipSpeedTestActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private QipSpeedTestActivity start() {
		// setup() takes the activity through create, start and resume, so its views and receivers
		// are in place.
		return Robolectric.buildActivity(QipSpeedTestActivity.class).setup().get();
	}

	@Test
	public void startsOnSpeedometerTabAndSwitchesTabsByTouch() {
		QipSpeedTestActivity activity = start();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.view_flipper);
		QipSwitcher switcher = (QipSwitcher) activity.findViewById(R.id.tab_switcher);
		TextView caption = (TextView) activity.findViewById(R.id.text_tab_caption);
		assertEquals(0, flipper.getDisplayedChild());
		// There are four children, and the first one is shown at start.
		assertEquals(4, flipper.getChildCount());

		// tabs are 64 px wide, 16 px apart: x = 100 is over the second tab, 250 over the fourth
		touch(switcher, MotionEvent.ACTION_DOWN, 100);
		// Pressing only previews a tab: the caption follows the finger, but the flipper keeps its
		// current child.
		assertEquals("History", caption.getText().toString());
		assertEquals(0, flipper.getDisplayedChild());
		touch(switcher, MotionEvent.ACTION_MOVE, 250);
		assertEquals("About", caption.getText().toString());
		// Lifting the finger commits the tab under it, so the flipper moves straight to the fourth
		// child.
		touch(switcher, MotionEvent.ACTION_UP, 250);
		assertEquals(3, flipper.getDisplayedChild());
	}

	/**
	 * Sends one event at x and a fixed y of 10, with down time and event time both set to now,
	 * through the view's usual touch dispatch.
	 */
	private static void touch(QipSwitcher switcher, int action, float x) {
		long now = SystemClock.uptimeMillis();
		switcher.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	@Test
	public void speedometerTabShowsTheNetworkAndFollowsItsChanges() {
		// The operator name is set before the activity starts; it later shows as the provider
		// label of a mobile network.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Beeline");
		QipSpeedTestActivity activity = start();
		TextView name = (TextView) activity.findViewById(R.id.text_network);
		TextView provider = (TextView) activity.findViewById(R.id.text_provider);
		ImageView icon = (ImageView) activity.findViewById(R.id.icon_network);

		// EDGE maps to a 2G label and UMTS to 3G, and mobile networks show the mobile icon.
		connectivityChange(activity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
		assertTrue(name.getText().toString().startsWith("2G"));
		assertEquals("Beeline", provider.getText().toString());
		assertEquals(R.drawable.mobile, shadowOf(icon.getDrawable()).getCreatedFromResId());

		connectivityChange(activity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true);
		assertTrue(name.getText().toString().startsWith("3G"));

		// The Wi-Fi details come from WifiManager's connection info, so they are set before the
		// broadcast; the provider label then holds the SSID.
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("home");
		shadowOf(wifiInfo).setNetworkId(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		connectivityChange(activity, ConnectivityManager.TYPE_WIFI, 0, true);
		assertTrue(name.getText().toString().startsWith("Wi-Fi"));
		assertTrue(provider.getText().toString().contains("home"));
		assertEquals(R.drawable.wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// A disconnected Wi-Fi broadcast sets the label to No connection with the none icon.
		connectivityChange(activity, ConnectivityManager.TYPE_WIFI, 0, false);
		assertEquals("No connection", name.getText().toString());
		assertEquals(R.drawable.none, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The header image opens the speedtest_uri string in a VIEW intent.
		activity.findViewById(R.id.header_image).performClick();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(activity.getString(R.string.speedtest_uri), browse.getDataString());
	}

	/**
	 * Sends the system connectivity broadcast carrying the given NetworkInfo, then idles the main
	 * looper so the activity's receiver runs before the caller asserts. The ConnectivityManager's
	 * active network is left unchanged.
	 */
	private static void connectivityChange(QipSpeedTestActivity activity, int type, int subtype, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		activity.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void historyTabListsSavedMeasurementsNewestFirst() throws Exception {
		QipSpeedTestActivity activity = start();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		View stub = activity.findViewById(R.id.text_empty_list_stub);
		// A fresh database gives an empty list, so the empty-list stub is shown.
		waitForRows(list, 0);
		assertEquals(View.VISIBLE, stub.getVisibility());

		History.insert(app, 1000000000000L, false, 1234567, 512000, 55.75, 37.61, "Moscow");
		// The second row has the later time, so it comes first. Its time is built from a local
		// calendar so the clock shown in the row matches the expected text.
		History.insert(app, new GregorianCalendar(2011, Calendar.MARCH, 13, 15, 46).getTimeInMillis(), true, 123456789, 10000000, 59.93, 30.31, "Saint Petersburg");
		waitForRows(list, 2);
		// Once rows exist, the stub is hidden with GONE.
		assertEquals(View.GONE, stub.getVisibility());

		View newest = list.getAdapter().getView(0, null, list);
		// Speeds show in Mbps with fewer decimals as they grow: 123456789 bps shows as 123 and
		// 10000000 as 10.0, while below, 1234567 shows as 1.23 and 512000 as 0.51.
		assertEquals("123", text(newest, R.id.text_download_speed));
		assertEquals("10.0", text(newest, R.id.text_upload_speed));
		// The time shows as day.month.year, then a line break, then hours:minutes.
		assertEquals("13.03.2011\n15:46", text(newest, R.id.text_time));
		assertEquals("Saint Petersburg", text(newest, R.id.text_location));
		// Rows with connection 1 get the Wi-Fi icon, and rows with connection 0 get the mobile
		// icon.
		assertEquals(R.drawable.wifi, shadowOf(((ImageView) newest.findViewById(R.id.image_network_type)).getDrawable()).getCreatedFromResId());
		View older = list.getAdapter().getView(1, null, list);
		assertEquals("1.23", text(older, R.id.text_download_speed));
		assertEquals("0.51", text(older, R.id.text_upload_speed));
		assertEquals(R.drawable.mobile, shadowOf(((ImageView) older.findViewById(R.id.image_network_type)).getDrawable()).getCreatedFromResId());
	}

	static void waitForRows(ListView list, int rows) throws InterruptedException {
		// Polls up to 200 times with 20 ms sleeps, about four seconds in all, idling the main
		// looper each time so results posted there arrive. The adapter may still be null before
		// the first load.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the wait runs out, this fails and reports the count last seen.
		assertEquals(rows, list.getAdapter().getCount());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void mapTabShowsMarkersAndTheirBalloons() {
		// The rows are inserted before start so the map tab reads both when it is built.
		History.insert(app, 1000000000000L, false, 1234567, 512000, 55.75, 37.61, "Moscow");
		History.insert(app, 1300000000000L, true, 123456789, 10000000, 59.93, 30.31, "Saint Petersburg");
		QipSpeedTestActivity activity = start();
		MapView map = (MapView) ((android.view.ViewGroup) activity.findViewById(R.id.tab_3)).getChildAt(0);
		MarkersOverlay markers = (MarkersOverlay) map.getOverlays().get(0);
		assertEquals(2, markers.size());

		// A tap exactly at the first row's microdegree point hits its marker. That opens a
		// balloon, added as the map's first child, showing that row's speeds and icon.
		assertTrue(markers.onTap(new GeoPoint(55750000, 37610000), map));
		View balloon = map.getChildAt(0);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("1.23", text(balloon, R.id.text_balloon_download));
		assertEquals("0.51", text(balloon, R.id.text_balloon_upload));
		assertEquals(R.drawable.mobile, shadowOf(((ImageView) balloon.findViewById(R.id.image_network_type)).getDrawable()).getCreatedFromResId());

		// A tap at 0, 0 matches no marker and hides the balloon.
		markers.onTap(new GeoPoint(0, 0), map);
		assertEquals(View.GONE, balloon.getVisibility());
	}

	@Test
	public void aboutTabSwitchesBetweenSpeedtestAndQip() {
		QipSpeedTestActivity activity = start();
		TextView title = (TextView) activity.findViewById(R.id.text_app_title);
		TextView description = (TextView) activity.findViewById(R.id.text_app_description);
		TextView version = (TextView) activity.findViewById(R.id.text_version);
		// The about tab opens on the app's own page, with the version line visible.
		assertEquals("QIP SpeedTest", title.getText().toString());
		assertEquals(activity.getString(R.string.about_speedtest_text), description.getText().toString());
		assertEquals("QIP\nVersion 1.0", version.getText().toString());
		assertEquals(View.VISIBLE, version.getVisibility());

		// button_app_qip swaps the title and description and hides the version line;
		// button_app_speedtest brings them back.
		activity.findViewById(R.id.button_app_qip).performClick();
		assertEquals("QIP", title.getText().toString());
		assertEquals(activity.getString(R.string.about_qip_text), description.getText().toString());
		assertEquals(View.GONE, version.getVisibility());

		activity.findViewById(R.id.button_app_speedtest).performClick();
		assertEquals("QIP SpeedTest", title.getText().toString());
		assertEquals(View.VISIBLE, version.getVisibility());
	}
}
