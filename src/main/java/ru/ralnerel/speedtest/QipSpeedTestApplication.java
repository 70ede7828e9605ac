/*
 * Holds the single in-memory measurement that the service and activity share through a static
 * field. resetMeasurement swaps in a new instance, so any code still holding the old reference
 * keeps seeing its earlier values.
 */
package ru.ralnerel.speedtest;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.ralnerel.speedtest.model.Measurement;

public class QipSpeedTestApplication extends Application {
	protected static Measurement currentMeasurement = new Measurement();
	
	protected class ChangesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MeasurementService.ACTION_MEASUREMENT_UPDATED)) {
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	protected void resetMeasurement() {
		currentMeasurement = new Measurement();
	}
}
