/*
 * Builds the plain-text share message for a measurement and wraps it in an ACTION_SEND intent with
 * a subject. getShareText fills the share_text template with five values in this order: connection
 * type wording, operator name, download speed, upload speed and the measurement's speedtest URI.
 * Each speed passes through formatSpeed and, if long, is trimmed to whole units.
 */
package ru.ralnerel.speedtest.util;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import ru.ralnerel.speedtest.R;
import ru.ralnerel.speedtest.model.Measurement;

public class ShareHelper {

	public static String getShareSubject(Context context, Measurement m) {
	   	return context.getString(R.string.share_subject);
	}

	public static String getShareText(Context context, Measurement m) {
	   	String res;
	   	String template = context.getString(R.string.share_text);
	   	String connectionType = "";
		// Any nonzero connection type selects the Wi-Fi wording; only zero gives the mobile
		// wording.
		if (m.getConnectionType() != 0) {
			connectionType = context.getString(R.string.share_network_wifi);
		} else {
			connectionType = context.getString(R.string.share_network_mobile);
		}
	   	
		String connectionName = m.getOperator();
		String downloadSpeed = formatSpeed(m.getDownloadBPS());
		String uploadSpeed = formatSpeed(m.getUploadBPS());
		    				
		// formatSpeed yields at most four characters below 100, so a longer string is cut at the
		// decimal point: "123.5" becomes "123", while "12.3" and "5.00" stay as they are.
		if (downloadSpeed.length() > 4) {
			downloadSpeed = downloadSpeed.substring(0, downloadSpeed.indexOf('.'));
		}
		
		if (uploadSpeed.length() > 4) {
			uploadSpeed = uploadSpeed.substring(0, uploadSpeed.indexOf('.'));
		}
		
		String url = m.getSpeedtestURI();
	   	res = String.format(template, connectionType, connectionName, downloadSpeed, uploadSpeed, url);
	      
	   	return res;
	}

	public static Intent createShareIntent(Context context, Measurement m) {
	   	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	   	shareIntent.setType("text/plain");

	   	shareIntent.putExtra(Intent.EXTRA_SUBJECT, getShareSubject(context, m));
	   	shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(context, m));

	   	return shareIntent;
	}
	
	public static String formatSpeed(long speed) {
		String res = "";
		float speedMBPS = speed/1000000.0f;
		
		// Ten and above get one decimal, lower values two: 12,345,678 gives "12.3" and 5,000,000
		// gives "5.00". Locale.US keeps '.' as the separator that the trimming in getShareText
		// searches for.
		if (speedMBPS >= 10) {
			res = String.format(Locale.US, "%.1f", speedMBPS);
		} else {
			res = String.format(Locale.US, "%.2f", speedMBPS);
		}
		
		return res;
	}

	

}
