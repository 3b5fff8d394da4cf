/*
 * Tests PosAndSpeed arithmetic on positions in minutes of arc. It covers moving a position along
 * its track and speed, the distance and bearing between two points, the arrival-time text, and the
 * log line written by toString and read back by the string constructor.
 */
package talmevex;

import static org.junit.Assert.*;

import org.junit.Test;

/** Prediction, distance, bearing and arrival times of positions. */
public class PosAndSpeedTest {

    /**
     * Builds a position at the given minutes, with track in degrees and speed in knots.
     */
    static PosAndSpeed moving(double lat, double lng, double track, double speed) {
        PosAndSpeed p = new PosAndSpeed(lat, lng);
        p.track = track;
        p.speed = speed;
        return p;
    }

    @Test
    public void predictionMovesBySpeedAndTrack() {
        // 10 knots for 6 minutes is one nautical mile, one minute of latitude.
        PosAndSpeed north = moving(3600, 1140, 0, 10).calcPredMs(360000);
        assertEquals(3601, north.lat, 1e-9);
        assertEquals(1140, north.lng, 1e-9);
        // east at 60N a mile is two minutes of longitude
        PosAndSpeed east = moving(3600, 1140, 90, 10).calcPredMs(360000);
        assertEquals(3600, east.lat, 1e-9);
        // cos 60° is one half, so the mile east spans two minutes of longitude: 1140 becomes 1142.
        assertEquals(1142, east.lng, 1e-9);
    }

    @Test
    public void distanceAndBearing() {
        PosAndSpeed a = new PosAndSpeed(3570, 1140);
        // Ten minutes of latitude apart is expected to be 10 scaled by 6356000 / 6366707, about
        // 9.983 nm, and a null other position gives 0.
        assertEquals(10 * 6356000.0 / 6366707.0, a.distanceInNm(new PosAndSpeed(3580, 1140)), 1e-3);
        assertEquals(0, PosAndSpeed.distanceInNm(a, null), 0);
        // Due north comes out as 360, not 0.
        assertEquals(360, a.bearingInDeg(new PosAndSpeed(3580, 1140)), 1e-9);
        assertEquals(90, a.bearingInDeg(new PosAndSpeed(3570, 1150)), 1e-9);
        assertEquals(180, a.bearingInDeg(new PosAndSpeed(3560, 1140)), 1e-9);
        assertEquals(270, a.bearingInDeg(new PosAndSpeed(3570, 1130)), 1e-9);
    }

    @Test
    public void estimatedTimeToArrival() {
        PosAndSpeed boat = moving(3570, 1140, 0, 0);
        assertEquals("At this speed you will never get there", boat.estimatedTimeToArrival(new PosAndSpeed(3580, 1140)));
        boat.speed = 5;
        boat.gpsTimeOfDay = 12 * 3600000;
        String eta = boat.estimatedTimeToArrival(new PosAndSpeed(3580, 1140));
        // 9.98 nm at 5 knots
        assertTrue(eta, eta.startsWith(" ETA-direct: Time to arrival 1 h 59 m"));
        // About 9.983 nm at 5 knots takes 1.997 h, so starting from 12:00 the arrival falls at
        // 13:59.
        assertTrue(eta, eta.contains("Arrive at 13:59:"));
        assertTrue(eta, eta.contains("ETA-90 deg: Time to arrival 1 h 59 m"));
    }

    @Test
    public void theLogLineIsReadBack() {
        PosAndSpeed p = moving(3570.019, 1140.037, 45, 6);
        p.gpsTimeOfDay = 259000;
        // 259000 ms is 00:04:19, and track and speed carry one decimal.
        assertEquals("00:04:19 59N30.019 19E00.037 45.0 6.0", p.toString());
        // A word after the log fields becomes the name.
        PosAndSpeed back = new PosAndSpeed(p + " boat");
        assertEquals(259000, back.gpsTimeOfDay);
        assertEquals(3570.019, back.lat, 1e-9);
        assertEquals(45, back.track, 0);
        assertEquals("boat", back.name);
    }
}
