/*
 * Reports usage statistics through one HTTP request whose User-Agent header carries the app
 * version, OS release and model, a per-installation random id and display metrics. isMustBeSent
 * reads the last successful send time from default shared preferences and tells the caller whether
 * a day has passed. collectAndSend builds the header, makes the request and records the time via
 * saveLastTime only when no exception occurs. The installation id lives in the same preferences,
 * so it stays stable across runs.
 */
package ru.ralnerel.speedtest.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Statistics {

	private static final String PREFS_LAST_SEND = "stats_last_time";
	private static final String PREFS_INSTALLATION_ID = "stats_installation_id";
	private static final long SEND_INTERVAL = (long) 24*1000*60*60; // daily
	private Context context = null;
	
	public Statistics(Context ctx) {
		this.context = ctx;
	}
	
	public void collectAndSend() {
		String agentVersionPart = extractPackageVersion();
		
		String agentOSPart = "Android " + Build.VERSION.RELEASE + " on " + Build.MODEL;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	
		// a random id of this installation is sent in place of the device's IMEI
		String agentIMEIPart = settings.getString(PREFS_INSTALLATION_ID, UUID.randomUUID().toString());
		// The default UUID persists only because it is written back here; on later runs the stored
		// id is read and rewritten unchanged.
		settings.edit().putString(PREFS_INSTALLATION_ID, agentIMEIPart).commit();
		String display = extractDisplayInfo();
		
		String userAgent = String.format("Mozilla/4.0 (compatible; speedTestAndroid%s; %s; IMEI:%s; %s)", agentVersionPart, agentOSPart, agentIMEIPart, display);
		Log.d("Statistics", userAgent);
		
		try {
			URL url = new URL("http://speedstats.example/speed.txt");
			
		    HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    con.setRequestProperty("User-Agent", userAgent);
		    con.connect();
		    // Reading the response message waits for the server's reply; the body is never read,
		    // so the header is the whole payload.
		    Log.d("Statistics", con.getResponseMessage());
		    con.disconnect();
		    
		    // Reached only without an exception, so a failed request keeps the old time and
		    // isMustBeSent keeps returning true.
		    saveLastTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void saveLastTime() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    	if (settings == null) {
    		Log.w("Statistics", "Using default behaviour for stats");
    	}
    	settings.edit().putLong(PREFS_LAST_SEND, System.currentTimeMillis()).commit();
	}

	public boolean isMustBeSent() {
		boolean res = false;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    	if (settings == null) {
    		Log.w("Statistics", "Using default behaviour for stats");
    		res = true;
    	} else {
    		long lastTime = settings.getLong(PREFS_LAST_SEND, 0);

    		// Zero is the default for a missing key and means nothing was sent yet; otherwise more
    		// than 86,400,000 ms must have passed.
    		if (lastTime == 0) {
    			res = true;
    		} else if ((System.currentTimeMillis() - lastTime) > SEND_INTERVAL) {
    			res = true;
    		}
    	}

		return res;
	}
	
	public String extractPackageVersion() {
		String version = "";
		
		try {
			version = context.getPackageManager().getPackageInfo(
					this.context.getPackageName(), 0).versionName;

			// remove '.' symbols
			version = version.replace(".", "");
			// Drops any remaining non-digits, then pads to three digits: "1.2" becomes "012",
			// while "2.10.5" stays "2105".
			version = version.replaceAll("\\D+","");
			
			while (version.length() < 3) {
			    version = "0" + version;
			}
		} catch (Exception e) {
			// Any failure, including a null versionName, yields an empty version part in the
			// header.
			version = "";
		}
		
		return version;
	}
	
	public String extractDisplayInfo() {
		String res = "";
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Density is rounded, so 1.5 gives 2; a 1080 by 1920 screen at density 3.0 gives
		// "1080x1920x3".
		res = String.format("%dx%dx%d", metrics.widthPixels, metrics.heightPixels, Math.round(metrics.density));
		
		return res;		
	}
}
