/*
 * Feeds TripCalculator four walking fixes and checks both the TripStatistics it builds and its
 * current elevation and speed. walk() places the fixes 0.001° of latitude and 10 s apart, with
 * altitudes 100, 110, 105 and 120 and speeds from 10 to 13. It passes a chosen smoothing window
 * with each fix.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.privilia.android.chinadriving.coord.EnergyCalculator;
import com.privilia.android.chinadriving.stats.TripCalculator;
import com.privilia.android.chinadriving.stats.TripStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The trip statistics and the current elevation and speed the charts draw.
 */
@RunWith(RobolectricTestRunner.class)
public class TripCalculatorTest {

    private static Location fix(double lat, double altitude, float speed, long time) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(121.0);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setTime(time);
        return location;
    }

    private static TripCalculator walk(int smoothing) {
        TripCalculator calculator = new TripCalculator(1);
        double[] altitudes = {100, 110, 105, 120};
        for (int i = 0; i < altitudes.length; i++) {
            // Each step is 0.001° of latitude, about 111 m, and 10 s; the speed rises by 1 with
            // each fix.
            calculator.addLocation(fix(31.0 + i * 0.001, altitudes[i], 10f + i, 1000000L + i * 10000L),
                    smoothing, false, EnergyCalculator.ActivityType.WALKING, 70);
        }
        return calculator;
    }

    @Test
    public void distanceTimeElevationAndSpeedFollowTheLocations() {
        TripCalculator calculator = walk(1);
        TripStatistics stats = calculator.getTripStatistics();
        // Three steps of about 111 m give about 333 m.
        assertEquals(333.0, stats.getTotalDistance(), 1.5);
        // From the first fix to the last: 3 × 10000 ms.
        assertEquals(30000L, stats.getTotalTime());
        assertEquals(30000L, stats.getMovingTime());
        // Only climbs count: +10 and +15. The 5 m drop is left out.
        assertEquals(25.0, stats.getElevationGain(), 1e-9);
        assertEquals(100.0, stats.getMinElevation(), 1e-9);
        assertEquals(120.0, stats.getMaxElevation(), 1e-9);
        // The highest speed is 13, from the last fix.
        assertEquals(13.0, stats.getMaxSpeed(), 1e-6);
        // With a window of 1, the current values are those of the last fix.
        assertEquals(120.0, calculator.getElevation(), 1e-9);
        assertEquals(13.0, calculator.getSpeed(), 1e-6);
        assertTrue(stats.getCalorie() > 0);
    }

    @Test
    public void currentValuesAreAveragedOverTheWindow() {
        TripCalculator calculator = walk(2);
        // A window of 2 averages the last two fixes: (105 + 120) / 2 = 112.5 m and (12 + 13) / 2 =
        // 12.5.
        assertEquals((105 + 120) / 2.0, calculator.getElevation(), 1e-9);
        assertEquals((12 + 13) / 2.0, calculator.getSpeed(), 1e-6);
        // the distance is not smoothed
        assertEquals(333.0, calculator.getTripStatistics().getTotalDistance(), 1.5);
    }
}
