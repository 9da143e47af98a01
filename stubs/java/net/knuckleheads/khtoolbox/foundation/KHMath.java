// Stand-in for the KH toolbox's KHMath (net.knuckleheads.khtoolbox, a library no registry serves):
// great-circle distance in miles and fixed-decimal number formatting.
package net.knuckleheads.khtoolbox.foundation;

import java.util.Locale;

public class KHMath {

	private static final double EARTH_RADIUS_MILES = 3958.8;

	/** Haversine distance between two latitude/longitude points (degrees), in miles. */
	public static double distanceBetweenPoints(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return EARTH_RADIUS_MILES * c;
	}

	/** value with exactly decimals fraction digits, '.' as separator, no grouping (1 decimal: 0.96 gives "1.0"). */
	public static String getStringFromDouble(double value, int decimals) {
		return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
	}
}
