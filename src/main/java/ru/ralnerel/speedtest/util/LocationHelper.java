package ru.ralnerel.speedtest.util;

import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import ru.ralnerel.speedtest.R;

/**
 * Helper class to compare and geocode locations
 *
 */
public class LocationHelper {

	/**
	 * 1000 * 60 * 2 = 120,000 ms. This is the window for both the staleness and the newer/older
	 * checks.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {                                                  
	    boolean res = false;
	    // With no current fix, any fresh reading wins.
	    if (currentBestLocation == null) {
	        // A new location is better than no location, unless it is stale
	        res = !isExpiredPoint(location);
	    } else {
	    	
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    // Inside ±2 minutes, time alone does not decide; accuracy and provider are weighed
		    // below.
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;
		
		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {                                                                                                  
		    	res = true;
		    	// If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		    	res = false;
		    } else {
		    
		    	// Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    // More than 200 m worse is only tolerated if the reading is newer and from the
			    // same provider (see below).
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
		
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			    	res = true;
			    } else if (isNewer && !isLessAccurate) {
			    	res = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			    	res = true;
			    }
		    }
	    }
	    
	    return res;
	}

	/**
	 * A null location counts as expired. Age is measured against the device clock, so a fix older
	 * than 120,000 ms is stale.
	 */
	public static boolean isExpiredPoint(Location location) {
		return location == null || (System.currentTimeMillis() - location.getTime()) > TWO_MINUTES;		
	}
	
	/**
	 * Выполняет геокодинг по переданной точке
	 */
	public static String geocode(Context context, Location location) { 			
		String res = "";		
		Geocoder coder = new Geocoder(context);
		
		if (location != null) {
			try {
				List<Address> addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				Address address = addresses.get(0);
			
				// Any failure, including an empty result list, ends with the undefined-location
				// text.
				if (address != null && address.getMaxAddressLineIndex() >= 0) {
					res = address.getAddressLine(0) + ", " + address.getLocality();				
				} else {
					res = context.getString(R.string.location_undefined);
				}
			} catch (Exception e) {
				res = context.getString(R.string.location_undefined);				
			}
		} else {
			res = context.getString(R.string.location_undefined);			
		}
		
		return res;
	}


	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
}
