/*
 * Robolectric tests for a full measurement. Each test taps Measure on the main activity and runs
 * MeasurementService's handler on a worker thread against a local SpeedTestServer. It then checks
 * the shared QipSpeedTestApplication.currentMeasurement, the screen, the saved history row and
 * what the server received. setUp fakes the phone's SIM operator, device id and location
 * permissions, resets the shared measurement and starts the server before building the activity;
 * tearDown closes the server. The fields that record states, progress and speedometer motion are
 * filled by measure() while the worker runs and are read by the tests afterwards.
 */
package ru.ralnerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import ru.ralnerel.speedtest.controls.Speedometer;
import ru.ralnerel.speedtest.model.Measurement;
import ru.ralnerel.speedtest.util.ShareHelper;
import speedtestserver.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
	/**
	 * Device id given to the telephony shadow; the stats ping check uses it to confirm the id is
	 * left out.
	 */
	private static final String IMEI = "356938035643809";
	private final Application app = RuntimeEnvironment.getApplication();
	private SpeedTestServer server;
	private QipSpeedTestActivity activity;
	/**
	 * Texts of the state label seen while the progress layout was visible. It is a set, so each
	 * text counts once however many polls saw it.
	 */
	private final Set<String> statesSeen = new HashSet<String>();
	/**
	 * This flag and speedometerMoved turn true once any poll sees a positive value, and they stay
	 * true.
	 */
	private boolean progressSeen = false;
	private boolean speedometerMoved = false;

	@Before
	public void setUp() throws Exception {
		// what a phone has: a SIM operator, an IMEI, the app's permissions and a fresh location fix
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Beeline");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// currentMeasurement is static, so it is reset here; otherwise one test's result would
		// leak into the next.
		QipSpeedTestApplication.currentMeasurement = new Measurement();
		// The server starts before the activity exists and is closed in tearDown, so the port is
		// free for the next test.
		server = new SpeedTestServer(80);
		activity = Robolectric.buildActivity(QipSpeedTestActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private void giveLocationFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.75);
		fix.setLongitude(37.61);
		// The fix is stamped with the current clock so it is recent when the service looks for it;
		// tests that skip this call expect the measurement to fail.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Taps Measure and runs the started service as Android would: on a worker thread, while the main looper turns. */
	private void measure() throws Exception {
		activity.findViewById(R.id.button_measure).performClick();
		// Pops the intent the click passed to startService. The activity only asks for the
		// service, so the test has to run it.
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MeasurementService.class.getName(), started.getComponent().getClassName());
		// The service is only created, not started; onHandleIntent is then called directly so the
		// work runs off the main thread.
		final MeasurementService service = Robolectric.buildIntentService(MeasurementService.class, started).create().get();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				service.onHandleIntent(started);
			}
		});
		worker.start();
		TextView state = (TextView) activity.findViewById(R.id.text_measurement_state);
		// The worker posts UI work and broadcasts to the main looper, so the loop turns the looper
		// in 100 ms slices until the worker ends, sampling the screen each time.
		while (worker.isAlive()) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// State text is recorded only while the progress layout is shown, so labels left on
			// screen after the run are not counted.
			if (activity.findViewById(R.id.measurement_progress_layout).getVisibility() == View.VISIBLE) {
				statesSeen.add(state.getText().toString());
			}
			progressSeen |= ((ProgressBar) activity.findViewById(R.id.progress_measurement)).getProgress() > 0;
			speedometerMoved |= ((Speedometer) activity.findViewById(R.id.speedometer)).getAbsoluteValue() > 0;
			// A short sleep lets the worker thread make progress between slices.
			Thread.sleep(2);
		}
		// One last idle delivers whatever the service posted just before its thread ended.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void measuresSavesAndUploadsTheResult() throws Exception {
		giveLocationFix();
		measure();

		// All three phase labels must have been on screen at some poll; the failure message prints
		// the set that was seen.
		assertTrue(statesSeen.toString(), statesSeen.contains("Connecting…") && statesSeen.contains("Measuring download…") && statesSeen.contains("Measuring upload…"));
		assertTrue(progressSeen);
		assertTrue(speedometerMoved);
		Measurement result = QipSpeedTestApplication.currentMeasurement;
		assertEquals(Measurement.STATUS_COMPLETED, result.getStatus());
		assertTrue(result.getDownloadBPS() > 0 && result.getUploadBPS() > 0);
		assertTrue(server.uploadedBytes > 0);
		// Both the Share and Measure buttons show again once the run completes.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_share_current).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_measure).getVisibility());
		assertNotEquals("0.00", ((TextView) activity.findViewById(R.id.text_download)).getText().toString());
		assertNotEquals("0.00", ((TextView) activity.findViewById(R.id.text_upload)).getText().toString());

		Cursor row = app.getContentResolver().query(History.MEASUREMENTS, null, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		// The in-memory result carries the id of the row the service saved.
		assertEquals(result.getId(), row.getInt(row.getColumnIndex("_id")));
		assertEquals(result.getDownloadBPS(), row.getLong(row.getColumnIndex("download_bps")));
		assertEquals(result.getUploadBPS(), row.getLong(row.getColumnIndex("upload_bps")));
		assertEquals(55.75, row.getDouble(row.getColumnIndex("latitude")), 1e-9);
		assertEquals(37.61, row.getDouble(row.getColumnIndex("longitude")), 1e-9);
		assertEquals("Beeline", row.getString(row.getColumnIndex("operator")));
		// No Wi-Fi network is set in this test, so the row is saved as mobile, with connection 0.
		assertEquals(0, row.getInt(row.getColumnIndex("connection")));
		// After the upload the row is marked as uploaded and keeps the link the server sent back.
		assertEquals(1, row.getInt(row.getColumnIndex("uploaded")));
		assertEquals("http://speedtest-server.example/result/1", row.getString(row.getColumnIndex("speedtest_uri")));
		assertEquals("http://speedtest-server.example/result/1", result.getSpeedtestURI());
		row.close();
		String stored = server.storedResults.get(0);
		// The server's stored form starts with the download speed formatted as ShareHelper formats
		// it, followed by the upload.
		assertTrue(stored, stored.startsWith("download=" + ShareHelper.formatSpeed(result.getDownloadBPS()) + "&upload="));
		// The coordinates from the fix sit in the middle, and a mobile run ends with isCell=1.
		assertTrue(stored, stored.contains("&latitude=55.75&longitude=37.61&") && stored.endsWith("&platform=android&isCell=1"));
		assertEquals(1, server.statsPings.size());
		// There must be exactly one stats ping, with a browser-style user agent naming the
		// platform and without the device id.
		assertTrue(server.statsPings.get(0), server.statsPings.get(0).startsWith("Mozilla/4.0 (compatible; speedTestAndroid010; Android "));
		assertFalse(server.statsPings.get(0), server.statsPings.get(0).contains(IMEI));

		// A second run on the same activity stores a second result but sends no further stats
		// ping.
		measure();
		assertEquals(Measurement.STATUS_COMPLETED, QipSpeedTestApplication.currentMeasurement.getStatus());
		assertEquals(2, server.storedResults.size());
		assertEquals(1, server.statsPings.size());
	}

	@Test
	public void aDownloadThatEndsEarlyIsMeasuredByWhatCame() throws Exception {
		final List<Long> speeds = new ArrayList<Long>();
		// Collects every speed the service broadcasts during the run; a broadcast without the
		// extra counts as 0.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				speeds.add(intent.getLongExtra(MeasurementService.EXTRA_MEASURED_SPEED, 0));
			}
		}, new IntentFilter(MeasurementService.ACTION_MEASUREMENT_UPDATED));
		// Setting downloadChunks on the server makes the download end early. The result must still
		// be completed, with a positive download speed and no negative broadcast speed.
		server.downloadChunks = 10;
		giveLocationFix();
		measure();

		assertEquals(Measurement.STATUS_COMPLETED, QipSpeedTestApplication.currentMeasurement.getStatus());
		assertTrue(QipSpeedTestApplication.currentMeasurement.getDownloadBPS() > 0);
		for (long speed : speeds) {
			assertTrue(speeds.toString(), speed >= 0);
		}
	}

	@Test
	public void failsWhenTheServerIsDown() throws Exception {
		giveLocationFix();
		// The server is closed before measuring, so the service cannot connect; tearDown closes it
		// a second time.
		server.close();
		measure();
		assertFailed();
	}

	@Test
	public void failsWithoutALocationFix() throws Exception {
		// There is no giveLocationFix call here, so the service has no recent fix.
		measure();
		assertFailed();
		// A failed run saves no history row.
		assertEquals(0, app.getContentResolver().query(History.MEASUREMENTS, null, null, null, null).getCount());
	}

	/**
	 * Shared checks for a failed run: an error status, an alert titled Measurement failed still
	 * showing, and the Measure button shown again so the user can retry.
	 */
	private void assertFailed() {
		assertEquals(Measurement.STATUS_ERROR, QipSpeedTestApplication.currentMeasurement.getStatus());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Measurement failed", shadowOf(dialog).getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_measure).getVisibility());
	}

	@Test
	public void sharesTheCurrentResultWithItsNetwork() throws Exception {
		// Makes the phone look connected to a Wi-Fi network named home, both in WifiManager and as
		// the active network, so the share text uses the Wi-Fi wording.
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID("home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		giveLocationFix();
		measure();

		activity.findViewById(R.id.button_share_current).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share the result", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Measurement result = QipSpeedTestApplication.currentMeasurement;
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		String download = ShareHelper.formatSpeed(result.getDownloadBPS());
		String upload = ShareHelper.formatSpeed(result.getUploadBPS());
		// The expected text is the Wi-Fi label with the SSID, both speeds as shown() cuts them,
		// then the result link the server gave.
		assertEquals("My Wi-Fi internet (" + wifiInfo.getSSID() + "): download " + shown(download)
				+ " Mbps, upload " + shown(upload) + " Mbps. http://speedtest-server.example/result/1", text);
	}

	/** A speed as the share text gives it: whole Mbps from 100 up. */
	private static String shown(String speed) {
		// A string longer than four characters, such as 123.45, is cut at the decimal point to
		// 123, while 1.23 or 10.0 are kept whole.
		return speed.length() > 4 ? speed.substring(0, speed.indexOf('.')) : speed;
	}

	@Test
	public void resetIsOfferedAfterAFinishedMeasurementAndClearsIt() throws Exception {
		// A menu prepared before any run must stay empty, so Reset is offered only once a result
		// exists.
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());

		giveLocationFix();
		measure();
		activity.onPrepareOptionsMenu(menu);
		assertEquals("Reset", menu.getItem(0).getTitle().toString());

		// Selecting Reset and then idling the looper lets the activity apply the reset before the
		// checks run.
		activity.onOptionsItemSelected(menu.getItem(0));
		ShadowLooper.idleMainLooper();
		// The shared measurement is back to empty, Share is hidden but keeps its layout space, and
		// the speed text returns to 0.00.
		assertEquals(Measurement.STATUS_EMPTY, QipSpeedTestApplication.currentMeasurement.getStatus());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_measure).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_share_current).getVisibility());
		assertEquals("0.00", ((TextView) activity.findViewById(R.id.text_download)).getText().toString());
	}

	@Test
	public void aFinishedMeasurementShowsInHistoryAndOnTheMap() throws Exception {
		giveLocationFix();
		measure();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The history list loads asynchronously, so the test waits until the new row arrives.
		QipSpeedTestActivityTest.waitForRows(list, 1);
		// The service saves no place name, so the row shows the Unknown place text.
		assertEquals("Unknown place", QipSpeedTestActivityTest.text(list.getAdapter().getView(0, null, list), R.id.text_location));
		// The history map is the first child of the tab_3 layout.
		MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.tab_3)).getChildAt(0);
		assertEquals(1, ((MarkersOverlay) map.getOverlays().get(0)).size());
	}
}
