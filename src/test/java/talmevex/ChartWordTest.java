/*
 * Checks ChartWord's static text helpers: positions held as signed minutes of arc and written as
 * degrees, hemisphere letter and minutes, millisecond times of day, and the word, number and
 * padding helpers.
 */
package talmevex;

import static org.junit.Assert.*;

import org.junit.Test;

/** Parsing and formatting of positions, times and words. */
public class ChartWordTest {

    @Test
    public void latLngRoundTripsThroughItsText() {
        // 59 * 60 + 30.019 = 3570.019 minutes, and a positive value takes the first letter.
        assertEquals("59N30.019", ChartWord.toStringLatLng(3570.019, 'N', 'S'));
        // A negative value takes the second letter, and 11.74621 minutes are rounded to three
        // decimals.
        assertEquals("40S11.746", ChartWord.toStringLatLng(-2411.74621, 'N', 'S'));
        assertEquals(3570.019, ChartWord.parseLatLng("59N30.019", 'N', 'S'), 1e-9);
        assertEquals(-1140.5, ChartWord.parseLatLng("019W00.5", 'E', 'W'), 1e-9);
        // A whole number of minutes, 61 * 60 + 1, is written without decimals.
        assertEquals("61N01", ChartWord.toStringLatLng(3661, 'N', 'S'));
    }

    @Test
    public void badLatLngTextIsRefused() {
        // Each is refused: no letter, no degrees, a letter other than N or S, 61 minutes, 181
        // degrees, no minutes.
        for (String bad : new String[] {"59", "N04", "59E04.2", "59N61.0", "181N00.0", "59N"}) {
            try {
                ChartWord.parseLatLng(bad, 'N', 'S');
                fail(bad);
            } catch (NumberFormatException e) {
                // expected
            }
        }
    }

    @Test
    public void timesAreHoursMinutesSecondsOfTheDay() {
        assertEquals("01:02:03", ChartWord.timeString(3723000));
        // 90000000 ms is 25 hours, and only the time within the day is shown.
        assertEquals("01:00:00", ChartWord.timeString(90000000));
        assertEquals("--:--:--", ChartWord.timeString(-1));
        assertEquals(3723000, ChartWord.parseTimeString("01:02:03"));
    }

    @Test
    public void wordsAndNumbers() {
        assertEquals("40N11.7", ChartWord.getWord("Malaga 40N11.7 03W55.0", 1));
        assertEquals("", ChartWord.getWord("Malaga", 3));
        assertEquals("b c", ChartWord.skipWords("  a  b c", 1));
        assertEquals("-3.14", ChartWord.doubleToString(-3.14159, 2));
        // 2.049 rounds up to 2.05 at two decimals.
        assertEquals("2.05", ChartWord.doubleToString(2.049, 2));
        assertEquals("ab   ", ChartWord.addSpace("ab", 4));
        assertEquals("07", ChartWord.addZero("7", 2));
    }
}
