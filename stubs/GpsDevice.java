/*
 * Stand-in for an NMEA GPS device on a serial port (not part of the plotter).
 *
 * Writes one $GPRMC sentence a second (status A, current UTC time and date, position, speed in
 * knots and track, with the checksum NmeaReceiver.isChecksumOk checks) to a path, moving the
 * position on by speed and track. The path is a FIFO (mkfifo) that ChartPlotter reads with
 * -p<path>, or that the SerialPortServer stand-in serves.
 *
 * Usage: java stubs/GpsDevice.java <path> <lat deg> <lng deg> <speed kn> <track deg> <count>
 * Example: java stubs/GpsDevice.java /tmp/gps 59.5 19.0 6 45 600
 */

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class GpsDevice {

    static void error(String s) { System.err.println("GpsDevice: " + s); System.exit(1); }
    static void println(String s) { System.out.println("GpsDevice: " + s); }

    /** Degrees as dd(d)mm.mmmm with the hemisphere field, as NMEA writes them. */
    static String latLng(double deg, int degDigits, char pos, char neg) {
        double a = Math.abs(deg);
        int d = (int) a;
        double min = (a - d) * 60.0;
        return String.format(Locale.ROOT, "%0" + degDigits + "d%07.4f,%c", d, min, deg < 0 ? neg : pos);
    }

    /** The sentence between '$' and '*', with the XOR of its characters appended in hex. */
    static String withChecksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return "$" + body + "*" + String.format("%02X", sum);
    }

    public static void main(String[] args) {
        if (args.length < 6) error("usage: java stubs/GpsDevice.java <path> <lat> <lng> <speed> <track> <count>");
        double lat = Double.parseDouble(args[1]);
        double lng = Double.parseDouble(args[2]);
        double speed = Double.parseDouble(args[3]);
        double track = Double.parseDouble(args[4]);
        int count = Integer.parseInt(args[5]);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HHmmss");
        DateTimeFormatter date = DateTimeFormatter.ofPattern("ddMMyy");

        println("opening " + args[0]);
        try (OutputStream out = new FileOutputStream(args[0], true)) {
            for (int n = 0; n < count; n++) {
                ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                String body = "GPRMC," + now.format(time) + ",A,"
                        + latLng(lat, 2, 'N', 'S') + "," + latLng(lng, 3, 'E', 'W') + ","
                        + String.format(Locale.ROOT, "%.1f,%.1f,", speed, track)
                        + now.format(date) + ",,";
                String line = withChecksum(body);
                out.write((line + "\r\n").getBytes("US-ASCII"));
                out.flush();
                println(line);

                // One second at speed knots is speed/3600 nm, and one nm is one minute of latitude.
                double nm = speed / 3600.0;
                lat += nm * Math.cos(Math.toRadians(track)) / 60.0;
                lng += nm * Math.sin(Math.toRadians(track)) / Math.cos(Math.toRadians(lat)) / 60.0;
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            error("" + e);
        } catch (InterruptedException e) {
            error("" + e);
        }
        println("done");
    }
}
