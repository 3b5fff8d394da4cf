/*
 * Tests NMEA checksum checking, the decoding of RMC, GLL and PGRMM sentences into a PosAndSpeed,
 * the order in which baud rates are tried, and that a receiver thread and a port read both end
 * once closed. Positions come out in signed minutes of arc, with south and west negative, and
 * times of day come out in milliseconds.
 */
package talmevex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NMEA checksum and sentence decoding, and the receiver's port. */
public class NmeaReceiverTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps a body as $body*HH, where HH is the XOR of all body characters in two upper-case hex
     * digits.
     */
    static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return "$" + body + "*" + String.format("%02X", sum);
    }

    @Test
    public void checksumIsTheXorBetweenDollarAndStar() {
        String ok = sentence("GPGLL,5930.50,N,01900.25,E,123456,A");
        assertEquals(0, NmeaReceiver.isChecksumOk(ok));
        String lower = sentence("GPRMC,1");
        assertTrue(lower, lower.matches(".*[A-F].*"));
        // Only the checksum digits end up lower-cased, because the replace restores the body, and
        // lower-case hex is still accepted.
        assertEquals(0, NmeaReceiver.isChecksumOk(lower.toLowerCase().replace("$gprmc", "$GPRMC")));
        // Changing one body digit keeps the form but breaks the XOR, while dropping the last hex
        // digit makes the checksum itself malformed.
        assertEquals(NmeaReceiver.WrongChecksum, NmeaReceiver.isChecksumOk(ok.replace("5930", "5931")));
        assertEquals(NmeaReceiver.BadChecksum, NmeaReceiver.isChecksumOk(ok.substring(0, ok.length() - 1)));
        // No star, no leading dollar, too short a line and an empty line each give their own code.
        assertEquals(NmeaReceiver.NoChecksum, NmeaReceiver.isChecksumOk("$GPGLL,5930.50,N"));
        assertEquals(NmeaReceiver.NotNmea, NmeaReceiver.isChecksumOk("GPGLL,5930.50,N*00"));
        assertEquals(NmeaReceiver.LineToShort, NmeaReceiver.isChecksumOk("$GP*0"));
        assertEquals(NmeaReceiver.EmptyLine, NmeaReceiver.isChecksumOk(""));
    }

    @Test
    public void gprmcGivesTimePositionSpeedAndTrack() {
        PosAndSpeed p = new PosAndSpeed();
        // 5930.2711 S is -(59 * 60 + 30.2711) and 01900.5341 W is -(19 * 60 + 0.5341), and RMC
        // returns 2.
        assertEquals(2, NmeaReceiver.decodeNMEA(sentence("GPRMC,001304,A,5930.2711,S,01900.5341,W,6.5,45.0,181226,,"), p));
        assertEquals(-3570.2711, p.lat, 1e-9);
        assertEquals(-1140.5341, p.lng, 1e-9);
        assertEquals(6.5, p.speed, 0);
        assertEquals(45.0, p.track, 0);
        // 001304 is 0 h 13 min 4 s, which is 784000 ms.
        assertEquals((13 * 60 + 4) * 1000, p.gpsTimeOfDay);
        assertTrue(p.timeStamp > 0 && p.speedAndTrackTimeStamp > 0);
    }

    @Test
    public void gprmcWithoutFixHasNoTimeAndKeepsThePosition() {
        PosAndSpeed p = new PosAndSpeed(1, 2);
        // Status V means no fix: the time is set to -1, the earlier position stays, and speed and
        // track get no time stamp.
        assertEquals(2, NmeaReceiver.decodeNMEA(sentence("GPRMC,001304,V,,,,,,,181226,,"), p));
        assertEquals(-1, p.gpsTimeOfDay);
        assertEquals(1, p.lat, 0);
        assertEquals(0, p.speedAndTrackTimeStamp);
    }

    @Test
    public void gpgllGivesPositionAndTime() {
        PosAndSpeed p = new PosAndSpeed();
        // GLL returns 1: 5030.50 N is 3030.5, 00410.25 E is 250.25 and 123456 is 45296 s.
        assertEquals(1, NmeaReceiver.decodeNMEA(sentence("GPGLL,5030.50,N,00410.25,E,123456,A"), p));
        assertEquals(3030.5, p.lat, 1e-9);
        assertEquals(250.25, p.lng, 1e-9);
        assertEquals(45296000, p.gpsTimeOfDay);
    }

    @Test
    public void otherSentencesAndBadFieldsAreNotPositions() {
        PosAndSpeed p = new PosAndSpeed();
        // A PGRMM datum other than WGS 84 gives WrongDatum while WGS 84 gives 3, and sentences
        // that are not decoded give 0.
        assertEquals(NmeaReceiver.WrongDatum, NmeaReceiver.decodeNMEA(sentence("PGRMM,NAD27"), p));
        assertEquals(3, NmeaReceiver.decodeNMEA(sentence("PGRMM,WGS 84"), p));
        assertEquals(0, NmeaReceiver.decodeNMEA(sentence("GPGSV,1,1"), p));
        // a bad number is caught, and the fields before it are kept
        assertEquals(0, NmeaReceiver.decodeNMEA(sentence("GPRMC,001304,A,59x0.27,N,01900.53,E,6.5,45.0,181226,,"), p));
        // Here the speed is stored while the bad latitude leaves lat at 0.
        assertEquals(6.5, p.speed, 0);
        assertEquals(0, p.lat, 0);
    }

    @Test
    public void baudRatesAreTriedInTurn() {
        // 0 starts the cycle at 4800, and after that the rates go 38400, 9600, 115200 and back to
        // 4800.
        assertEquals(4800, NmeaReceiver.nextBaudrate(0));
        assertEquals(38400, NmeaReceiver.nextBaudrate(4800));
        assertEquals(9600, NmeaReceiver.nextBaudrate(38400));
        assertEquals(115200, NmeaReceiver.nextBaudrate(9600));
        assertEquals(4800, NmeaReceiver.nextBaudrate(115200));
    }

    @Test
    public void aClosedReceiverEndsWhileItsDeviceKeepsSending() throws Exception {
        File fifo = TestSupport.fifo(tmp.getRoot(), "gps");
        TestSupport.stillGps(fifo, 300, 100);
        NmeaReceiver n = NmeaReceiver.startNmeaReceiver(fifo.getPath());
        // Waits until the thread has read at least one line, so close() reaches a running reader.
        assertTrue(TestSupport.waitFor(() -> n.nmeaLinesReceived > 0, 10000));
        n.close();
        // The thread must end within 10 s although the FIFO is still being written.
        n.join(10000);
        assertFalse(n.isAlive());
    }

    @Test
    public void readingAPortEndsWhenItIsClosed() throws Exception {
        File port = TestSupport.write(tmp.getRoot(), "port", "");
        // An empty regular file stands in as the port.
        ComPortInterface com = ComPort.startCommunication(port.getPath(), ComPort.PROCESS, 0);
        FutureTask<String> read = new FutureTask<>(com::readLine);
        new Thread(read).start();
        // Gives the read time to start before the port is closed.
        Thread.sleep(200);
        com.close();
        // The pending read returns an empty string within 5 s instead of staying blocked.
        assertEquals("", read.get(5, TimeUnit.SECONDS));
    }
}
