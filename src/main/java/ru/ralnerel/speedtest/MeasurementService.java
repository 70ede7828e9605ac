/*
 * Runs one speed test on the service's worker thread. It downloads from the test server for a
 * fixed window, then streams bytes upward over a raw socket for another window, and records
 * throughput samples into the shared measurement held by the application class, broadcasting
 * progress after each sample. After both phases it waits for a location fix, stores the result
 * through the history content provider, then sends every stored row still marked not uploaded to
 * the results endpoint. Wake and Wi-Fi locks, location updates and open connections are released
 * in the finally block, and any exception during transfer or the fix wait marks the measurement
 * failed, broadcasts a failure and skips saving.
 */
package ru.ralnerel.speedtest;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Date;

import ru.ralnerel.speedtest.util.LocationHelper;
import ru.ralnerel.speedtest.util.ShareHelper;
import ru.ralnerel.speedtest.util.Statistics;

public class MeasurementService extends IntentService {
	/**
	 * Update broadcasts carry the speed returned by the measurement's add methods and a progress
	 * fraction from 0 to 1, which are the extras below.
	 */
	public final static String ACTION_MEASUREMENT_UPDATED = "ru.ralnerel.speedtest.MeasurementService.ACTION_MEASUREMENT_UPDATED";
	public final static String ACTION_MEASUREMENT_FAILED = "ru.ralnerel.speedtest.MeasurementService.ACTION_MEASUREMENT_FAILED";
	public final static String EXTRA_MEASURED_SPEED = "ru.ralnerel.speedtest.MeasurementService.EXTRA_MEASURED_SPEED";
	public final static String EXTRA_MEASURING_PERCENT = "ru.ralnerel.speedtest.MeasurementService.EXTRA_MEASURING_PERCENT";
	private final static String SERVICE_NAME = "QIP Speed Measurement Service";
	private final static String DOWNLOAD_URL = "http://speedtest-server.example/test/download";
	/**
	 * The six slots are filled in order by uploadAllPendingResults: formatted download and upload
	 * speeds, latitude, longitude, OS release, and an isCell flag that is "1" when the stored
	 * connection column is 0.
	 */
	private final static String RESULT_URL = "http://speedtest-server.example/store/?download=%s&upload=%s&latitude=%s&longitude=%s&version=%s&platform=android&isCell=%s";
	/**
	 * Timeouts are in milliseconds.
	 */
	private final static int CONNECTION_TIMEOUT = 30 * 1000;
	private final static int READ_TIMEOUT = 10 * 1000;
	/**
	 * 10,240 bytes, used as the read chunk, the upload chunk, the chunked streaming size and the
	 * socket send buffer size.
	 */
	private final static int BUFFER_SIZE = 10 * 1024;
	/**
	 * Each phase runs for 10,000 ms of elapsed time, measured from just before its timed loop.
	 */
	private final static long DOWNLOAD_TIME_LIMIT = 10 * 1000;
	private final static long UPLOAD_TIME_LIMIT = 10 * 1000;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager wifiManager = null;
	private WifiManager.WifiLock wifiLock = null;
	private Socket outputSocket = null;
	private LocationManager locationManager = null;
	/**
	 * Keeps bestFix as whichever of the current and incoming fix LocationHelper rates better.
	 * Callbacks arrive on the main looper while waitForFix reads bestFix on the worker thread,
	 * which is why that field is volatile.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (LocationHelper.isBetterLocation(location, bestFix)) {
				bestFix = location;
			}
		}
		@Override
		public void onProviderDisabled(String provider) {		
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		} 
	};
	private volatile Location bestFix = null;
	/**
	 * Set by prepareNetworkInfo to the SIM operator name, or to the SSID on Wi-Fi. Both fields
	 * keep these defaults when there is no active network.
	 */
	private String operator = "";
	private boolean isWifi = false; 
	
	public MeasurementService() {
		super(SERVICE_NAME);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		prepareNetworkInfo();
		
		setWakeLock();
		setWifiLock();
		setNotification();
		
		((QipSpeedTestApplication)getApplication()).resetMeasurement();
		
		// The shared measurement was just replaced with a fresh instance, so samples from an
		// earlier run are not mixed in; every later call goes through the static field.
		QipSpeedTestApplication.currentMeasurement.startMeasuring();
		
		QipSpeedTestApplication.currentMeasurement.setConnectingState();
		notifyUpdated(0, 0);
		
		HttpURLConnection uploadConnection = null;
		HttpURLConnection downloadConnection = null;
		boolean uploadHttpUsed = false;
		
		try {
			downloadConnection = createConnection(DOWNLOAD_URL, false);
			downloadConnection.connect();
			
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			long current = 0;
			long startTime = 0;
			long currentStartTime = 0;
			long fixTime = 0;
			
			InputStream inputStream = downloadConnection.getInputStream();
			
			// The first byte is consumed here and not counted, so timing starts only once the
			// server is actually sending, and connection setup does not lower the rate.
			waitForPacket(inputStream);
			
			currentStartTime = SystemClock.elapsedRealtime();

			startTime = SystemClock.elapsedRealtime();
			
			QipSpeedTestApplication.currentMeasurement.setDownloadState(); 
			
			// Bytes accumulate in current until 500 ms have passed since the sample start or the
			// phase limit is reached. The sample is then reported over [currentStartTime, fixTime]
			// and the counter restarts. For example, 61,440 bytes in 500 ms become one addDownload
			// call, and at 2,500 ms elapsed the progress is 2500/10000 = 0.25.
			do {
				read = inputStream.read(buffer, 0, buffer.length);
				if (read < 0) break;
				current += read;
				
				fixTime = SystemClock.elapsedRealtime();
				if (fixTime - currentStartTime >= 500 || fixTime - startTime >= DOWNLOAD_TIME_LIMIT) {
					long bps = QipSpeedTestApplication.currentMeasurement.addDownload(currentStartTime, fixTime, current);
					current = 0;
					currentStartTime = fixTime;
					notifyUpdated(bps, Math.min((float)(fixTime - startTime) / DOWNLOAD_TIME_LIMIT, 1.0f));
				}				
			}
			while (fixTime - startTime < DOWNLOAD_TIME_LIMIT);
			
			QipSpeedTestApplication.currentMeasurement.setConnectingState();
			notifyUpdated();
			
			// On failure this returns null, so the write in waitForPacket throws and control goes
			// to the catch below.
			OutputStream outputStream = getOutputStream();
			
			// The start time is taken before the warm-up write, so that write uses part of the
			// 10-second window but its bytes are never counted.
			startTime = SystemClock.elapsedRealtime();
			waitForPacket(outputStream);
			current = 0;
			
			currentStartTime = SystemClock.elapsedRealtime();
			QipSpeedTestApplication.currentMeasurement.setUploadState(); 
			
			// Each pass sends the whole buffer, whatever it last held, and counts buffer.length
			// bytes per flush, using the same 500 ms sampling as the download loop.
			do {
				outputStream.write(buffer, 0, buffer.length);
				outputStream.flush();
				
				current += buffer.length;
				
				fixTime = SystemClock.elapsedRealtime();
				if (fixTime - currentStartTime >= 500 || fixTime - startTime >= UPLOAD_TIME_LIMIT) {
					long bps = QipSpeedTestApplication.currentMeasurement.addUpload(currentStartTime, fixTime, current);
					current = 0;
					currentStartTime = fixTime;
					notifyUpdated(bps, Math.min((float)(fixTime - startTime) / UPLOAD_TIME_LIMIT, 1.0f));
				}				
			}
			while (fixTime - startTime < UPLOAD_TIME_LIMIT);
			
			QipSpeedTestApplication.currentMeasurement.endMeasuring();
			notifyUpdated();
			
			// Location listening starts only after both transfers. Statistics are sent while fixes
			// arrive, and if waitForFix finds no fix it throws, which takes the failure path, so
			// nothing is saved without a location.
			startListenLocations();
			
			sendStats();
			waitForFix();
		}
		catch (Exception e) {
			QipSpeedTestApplication.currentMeasurement.error();
			notifyFailed();
			e.printStackTrace();
			return;
		}
		finally {
			// The finally block also runs after the early return in the catch. It releases the
			// locks, removes location updates and closes the socket, nulling the field so the next
			// intent opens its own.
			unsetWakeLock();
			unsetWifiLock();
			stopListenLocations();
			removeNotification();
			if (downloadConnection != null) {
				downloadConnection.disconnect();
			}
			if (uploadHttpUsed) {
				uploadConnection.disconnect();
			}
			if (outputSocket != null) {
				try {
					outputSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputSocket = null;
			}
		}
		
		// Saving and uploading happen only on success, after the locks have been released.
		saveMeasurement();
		uploadAllPendingResults();
		
		QipSpeedTestApplication.currentMeasurement.complete();
		
		notifyUpdated();
	}
	
	protected Intent createBroadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		// Limits delivery to receivers in this app's package.
		intent.setPackage("ru.ralnerel.speedtest");
		
		return intent;
	}
	
	/**
	 * Stores the percent as the shared measurement's completion before broadcasting, so code
	 * reading the measurement sees the same progress as receivers.
	 */
	protected void notifyUpdated(long speed, float percent) {
		Intent bcast = createBroadcast(ACTION_MEASUREMENT_UPDATED);
		bcast.putExtra(EXTRA_MEASURED_SPEED, speed);
		bcast.putExtra(EXTRA_MEASURING_PERCENT, percent);
		
		QipSpeedTestApplication.currentMeasurement.setCompleted(percent);
		
		sendBroadcast(bcast, null);
	}
	
	/**
	 * Used at state changes; it sends zero values and leaves the stored completion unchanged.
	 */
	protected void notifyUpdated() {
		Intent bcast = createBroadcast(ACTION_MEASUREMENT_UPDATED);
		bcast.putExtra(EXTRA_MEASURED_SPEED, 0);
		bcast.putExtra(EXTRA_MEASURING_PERCENT, 0);
		
		sendBroadcast(bcast, null);
	}
	
	protected void notifyFailed() {
		Intent bcast = createBroadcast(ACTION_MEASUREMENT_FAILED);
		
		sendBroadcast(bcast, null);
	}
	
	/**
	 * Only the download calls this, with createOutput false, so the request stays a plain
	 * connection with the timeouts set. The true branch would configure an uncached, chunked POST.
	 */
	private HttpURLConnection createConnection(String url, boolean createOutput) throws IOException {
		URL connectionURL = new URL(url);
		HttpURLConnection result = (HttpURLConnection) connectionURL.openConnection();
		result.setConnectTimeout(CONNECTION_TIMEOUT);
		result.setReadTimeout(READ_TIMEOUT);
		
		if (createOutput) {
			result.setDefaultUseCaches(false);
			result.setUseCaches(false);
			result.setDoOutput(true);
			result.setChunkedStreamingMode(BUFFER_SIZE);
			result.setRequestMethod("POST");
		}
		
		return result;
	}
	
	// Opens a raw socket and writes the HTTP upload request headers by hand
	private OutputStream getOutputStream() {
		OutputStream result = null;
		
		try {
			// Kept in a field so onHandleIntent's finally block can close it.
			outputSocket = new Socket();
			SocketAddress s = new InetSocketAddress("speedtest-server.example", 80);
			
			outputSocket.setSoTimeout(READ_TIMEOUT);
			outputSocket.setSendBufferSize(BUFFER_SIZE);
			outputSocket.connect(s, CONNECTION_TIMEOUT);
			result = outputSocket.getOutputStream();
			
			// The upload loop stops on its time limit, not on the declared body length.
			String query = "POST /test/upload HTTP/1.1" + "\n"
		     + "Host: speedtest-server.example" + "\n"
		     + "Content-Length: 103809024" + "\n"
		     + "Connection: close" + "\n"
		     + "\n";
			result.write(query.getBytes());
			result.flush();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Each row with uploaded = 0 becomes one GET request. The whole response body is read as text
	 * and stored as speedtest_uri with uploaded = 1. A row whose request fails stays at 0 and is
	 * tried again the next time this runs.
	 */
	private void uploadAllPendingResults() {
		final String AUTHORITY = "ru.ralnerel.speedtest.history";
		final String MEASUREMENTS_TABLE = "measurements";
		
		Uri measurementsUri = Uri.parse("content://" + AUTHORITY + "/" + MEASUREMENTS_TABLE);
		Cursor cursor = getContentResolver().query(measurementsUri, null, "uploaded = 0", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				
				long download_bps = cursor.getLong(cursor.getColumnIndex("download_bps"));
				long upload_bps = cursor.getLong(cursor.getColumnIndex("upload_bps"));

				String download = ShareHelper.formatSpeed(download_bps);
				String upload = ShareHelper.formatSpeed(upload_bps);

				// saveMeasurement stores connection as 1 for Wi-Fi and 0 otherwise, so isCell is
				// "1" for non-Wi-Fi rows.
				String url = String.format(RESULT_URL, download, upload,
						Double.toString(cursor.getDouble(cursor.getColumnIndex("latitude"))),
						Double.toString(cursor.getDouble(cursor.getColumnIndex("longitude"))),
						Build.VERSION.RELEASE, cursor.getInt(cursor.getColumnIndex("connection")) == 0 ? "1" : "0");
				
				
				try {
					URL connectionURL = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) connectionURL.openConnection();
					
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.setReadTimeout(CONNECTION_TIMEOUT);
					
					connection.connect();
					int read = 0;
					byte[] buffer = new byte[1024];
					String uri = "";
					BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
					// Each chunk is decoded on its own with the default charset and appended until
					// end of stream.
					while ((read = stream.read(buffer, 0, buffer.length)) >= 0) {
						if (read > 0) uri = uri + new String(buffer, 0, read);
					}
					stream.close();
					connection.disconnect();
					
					// When the row is the measurement just saved, the returned text is also set on
					// the in-memory measurement.
					if (id == QipSpeedTestApplication.currentMeasurement.getId()) {
						QipSpeedTestApplication.currentMeasurement.setSpeedtestURI(uri);
					}
					
					Uri updateUri = Uri.parse("content://" + AUTHORITY + "/" + MEASUREMENTS_TABLE
							+ "/" + Integer.toString(id));
					
					ContentValues values = new ContentValues();
					values.put("speedtest_uri", uri);
					values.put("uploaded", 1);
					
					getContentResolver().update(updateUri, values, null, null);
					
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			
			// Exceptions are caught per row inside the loop, so one failed upload does not stop
			// the remaining rows before the cursor is closed.
			cursor.close();
		}
	}
	
	/**
	 * Seeds bestFix from the last known GPS fix, falling back to the network provider, and drops
	 * both if LocationHelper calls them expired. Both providers are then registered with zero
	 * minimum time and distance on the main looper, because this worker thread has no looper of
	 * its own.
	 */
	private void startListenLocations() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		bestFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (LocationHelper.isExpiredPoint(bestFix)) {
			bestFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (LocationHelper.isExpiredPoint(bestFix)) {
				bestFix = null;
			}
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper()); 
	}
	
	private void stopListenLocations() {
		// The finally block can run before startListenLocations was ever reached, which leaves
		// locationManager null.
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	// Waits up to about 60 seconds for a location fix
	private void waitForFix() throws InterruptedException {
		int waitTime = 0;
		// Polls every 100 ms, so 600 passes is about 60 s, and returns as soon as the listener
		// sets bestFix.
		while (waitTime < 600 || bestFix != null) {
			if (bestFix != null) break;
			waitTime ++;
			Thread.sleep(100);
		}
		
		// With no fix, the exception sends onHandleIntent into its failure path.
		if (bestFix == null) throw new InterruptedException();
	}
	
	private void prepareNetworkInfo() {
		ConnectivityManager connect = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		// With no active network, isWifi stays false and operator stays empty.
		NetworkInfo active = connect.getActiveNetworkInfo();
		if (active != null) {
			isWifi = active.getType() == ConnectivityManager.TYPE_WIFI;
			operator = telephony.getSimOperatorName();
			if (isWifi && wifiManager != null) {
				WifiInfo info = wifiManager.getConnectionInfo();
				// A null SSID is stored as an empty operator.
				operator = info.getSSID() != null ? info.getSSID() : ""; 
			}
		}
	}
	
	private void saveMeasurement() {
		// Runs only after waitForFix returned, so bestFix is non-null here.
		String name = LocationHelper.geocode(this, bestFix);
		Log.d(getClass().getSimpleName(), name);
		
		ContentValues values = new ContentValues();
		values.put("connection", isWifi ? 1 : 0);
		values.put("download_bps", QipSpeedTestApplication.currentMeasurement.getDownloadBPS());
		values.put("latitude", bestFix.getLatitude());
		values.put("longitude", bestFix.getLongitude());
		values.put("operator", operator);
		values.put("time", (new Date()).getTime());
		values.put("title", name);
		values.put("upload_bps", QipSpeedTestApplication.currentMeasurement.getUploadBPS());
		values.put("uploaded", 0);
		
		Uri uri = Uri.parse("content://ru.ralnerel.speedtest.history/measurements");
		Uri result = getContentResolver().insert(uri, values);
		
		// The last segment of the inserted row's URI is taken as its id, which
		// uploadAllPendingResults compares against to attach the result text.
		QipSpeedTestApplication.currentMeasurement.setId(Integer.parseInt(result.getLastPathSegment()));
		QipSpeedTestApplication.currentMeasurement.setOperator(operator);
		QipSpeedTestApplication.currentMeasurement.setConnectionType(isWifi ? 1 : 0);
	}
	
	private void setWakeLock() {
		// Releasing any held lock first keeps a repeated call from leaving an earlier lock
		// acquired.
		unsetWakeLock();
		
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off during the test.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Qip SpeedTest Wake Lock");
		wakeLock.acquire();
	}
	
	private void unsetWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		
		wakeLock = null;
	}
	
	private void setWifiLock() {
		unsetWifiLock();
		
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Full mode keeps the Wi-Fi radio active while the lock is held.
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Qip SpeedTest Wifi Lock");
		wifiLock.acquire();
	}
	
	private void unsetWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		
		wifiLock = null;
	}
	
	private void setNotification() {
	}
	
	private void removeNotification() {
	}
	
	private void sendStats() {
		Statistics stats = new Statistics(this);
		// Statistics itself decides whether a send is due.
		if (stats.isMustBeSent()) {
			stats.collectAndSend();
		}
	}
	
	// Blocks until the first byte of the response arrives
	private void waitForPacket(InputStream stream) throws IOException {
		// End of stream before any byte throws, which fails the measurement.
		if (stream.read() < 0) {
			throw new IOException("Stream is empty");
		}
	}
	
	// Sends one zero-filled buffer before timing starts
	private void waitForPacket(OutputStream stream) throws IOException {
		// The new array is zero-filled, and its bytes are not added to the upload count.
		byte[] empty = new byte[BUFFER_SIZE];
		stream.write(empty, 0, empty.length);
		stream.flush();
	}
}
