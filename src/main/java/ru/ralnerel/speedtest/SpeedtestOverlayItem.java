/*
 * A map overlay item that adds to OverlayItem's point, title and text a download bitrate, an
 * upload bitrate and a Wi-Fi flag, each with a plain getter and setter.
 */
package ru.ralnerel.speedtest;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class SpeedtestOverlayItem extends OverlayItem {
    /**
     * Both bitrates start at zero and the flag at false until a setter runs; setters accept any
     * value, negative included, without checks.
     */
    private long downloadBitrate = 0;
    private long uploadBitrate = 0;
    private boolean isWifi = false;

    public SpeedtestOverlayItem(GeoPoint geoPoint, String title, String text) {
        super(geoPoint, title, text);
    }
    
    public boolean isWifi() {
		return isWifi;
	}

	public void setWifi(boolean isWifi) {
		this.isWifi = isWifi;
	}

	public long getUploadBitrate() {
		return uploadBitrate;
	}

	public void setUploadBitrate(long uploadBitrate) {
		this.uploadBitrate = uploadBitrate;
	}

	public long getDownloadBitrate() {
		return downloadBitrate;
	}

	public void setDownloadBitrate(long downloadBitrate) {
		this.downloadBitrate = downloadBitrate;
	}
}
