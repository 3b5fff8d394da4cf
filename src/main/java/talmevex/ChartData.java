/*
 * Holds the calibration of one raster chart image: reference points pairing pixel positions with
 * latitude and longitude in minutes of arc, border limits, a datum offset and the image size. The
 * two loaders parse either a keyword text block or a BSB/KAP text header into a new instance,
 * check that enough reference points exist and then call findCalibrationParams. That method fits
 * the affine coefficients A to F and fills in scale and borders. After that, transPos and its
 * helpers convert between positions and pixels, and the distance, bearing and border-distance
 * methods work in pixel space. toString and toJpr write the data back out as text.
 */
package talmevex;

import java.awt.Point;
import java.io.File;
import java.io.IOException;

public class ChartData {
    /**
     * loadChartData prefixes the reader's directory to the given name; loadBsbChartData derives it
     * from the header file's own name.
     */
    public String imgFileName = null;		// chart image file name

    /* for calibration of imge we have to know the position in the image for three positions */
    public ReferencePoint[] ref = new ReferencePoint[6]; // reference points for calibration
    /**
     * Count of filled slots in ref; slots from nref onward are unused. Both loaders and
     * addRefPoint stop at ref.length, which is six.
     */
    public int nref = 0;					// no of used refrence points

    /* Chart borders */
    public double south = 90.*60.;	        // south    /* south border of chart */
    /**
     * Borders are in minutes of arc and start inverted (south at +90 degrees, north at -90, west
     * at +180, east at -180), so setBorder's min and max tests take any reference point.
     * findCalibrationParams treats a north still at -90*60 as no limits given.
     */
    public double north = -90.*60.;         // north    /* north border of chart */
    public double west  = 180.*60.;			// west     /* west border of chart */
    public double east  = -180.*60.;		// east     /* east border of chart */

    /* for position calculation */
    double A = 0.;		// image x-coord. = A*longitude + B*latitude + C
    /**
     * B and C finish the x mapping above; D, E and F are the y mapping. All six stay zero until
     * findCalibrationParams runs, which must happen before any transPos call.
     */
    double B = 0.;
    double C = 0.;
    double D = 0.;		// image y-coord. = D*longitude + E*latitude + F
    double E = 0.;
    double F = 0.;

    /* Helper variable used to determine if reference points are not well located. */
    public long diff = -1;			/* max remainder for reference points after calibration */

    /* Title and comment for the chart */
    public String title = null;		/* title to print */

    /* Image datum */
    public String        datum;	    /* Calibrate data to this datum "WGS-84... */
    /**
     * compLat and compLng are in minutes; they are added to a position before it is mapped to
     * pixels and subtracted again when a pixel is mapped back.
     */
    public String        compDatum; /* Objects are using this datum WGS-84 */
    public double compLat = 0.;	    /* add this lat/lng to objects using datum comp */
    public double compLng = 0.;
    /**
     * Zero means unknown: findCalibrationParams then derives it from the fit, while a nonzero
     * value lets a single reference point suffice.
     */
    public double meters_per_pixel = 0.0;

    /**
     * -1 means the size is unknown; the south-east border check and the size output skip it, and
     * checkAndSetBorder(int, int) fills it only while still -1.
     */
    public int imageHeight = -1;
    public int imageWidth = -1;

    /**
     * Prints the message and ends the whole process with exit status 0; used when calibration has
     * too few points.
     */
    static void error(String text) {
        System.err.println("ChartData: " + text);
        System.exit(0);
    }

    /**
     * Body is empty, so every debug message is discarded.
     */
    static void debug(String text) {
    }

    /* add one reference point to the chart, extend existing reference list */
    public int addRefPoint(ReferencePoint ref2) {
        // Returns 1 without storing when all six slots are taken, 0 after appending at index nref.
        if (nref >= ref.length) {
            debug("to many reference points");
            return 1;
        }
        ref[nref++] = ref2;
        return 0;
    }

    /* create string of the chartData */
    @Override
    public String toString() {
        // Writes the keywords loadChartData reads, with lim values in the order south, north,
        // west, east to match the parser's word positions; a title read from a rem line comes back
        // out as title.
        String s = "begin ChartData\n";
        s += "name " + imgFileName + "\n";
        if (datum != null)
            s += "datum " + datum + "\n";
        s += "lim " +
                ChartWord.toStringLatLng(south, 'N', 'S') + " " +
                ChartWord.toStringLatLng(north, 'N', 'S') + " " +
                ChartWord.toStringLatLng(west,  'E', 'W') + " " +
                ChartWord.toStringLatLng(east,  'E', 'W') + "\n";
        for (int i = 0; i < nref; i++)
            s += "ref " + ref[i].toString() + "\n";
        if (compDatum != null)
            s += "comp " + compLat + " " + compLng + " " + compDatum + "\n";
        if (meters_per_pixel != 0.)
            s += "mpp " + meters_per_pixel + "\n";
        if (title != null)
            s += "title " + title + "\n";
        if (imageWidth >= 0 || imageHeight >= 0)
            s += "size " + imageWidth + " " + imageHeight + "\n";
        s += "end\n";
        return s;
    }

    /**
     * True when lat lies within south..north and lng within west..east, ends included; with the
     * initial inverted borders no position qualifies.
     */
    public boolean onChart(PosAndSpeed p) {
        if (p.lat <= north && p.lat >= south && p.lng >= west && p.lng <= east)
            return true;
        return false;
    }

    /* Translate lat, lng to x, y postion in the image */
    public double transPosX(double lat, double lng) { return (A * lng + B * lat + C); }
    /**
     * Forward mapping from minutes of arc to fractional pixel coordinates; transPos adds the datum
     * offset first and rounds the result.
     */
    public double transPosY(double lat, double lng) { return (D * lng + E * lat + F); }

    /* translate from x, y image postion to lat, lng */
    public double transPosLng(int x, int y) { return (E*x - B*y - (E*C-B*F)) / (E*A - B*D); }
    /**
     * Inverse of the two affine equations by Cramer's rule on (x-C, y-F). Example with A=1, B=0,
     * C=0, D=0, E=-2, F=1200: pixel (100, 200) gives lng -200/-2 = 100 and lat (-200+1200)/2 =
     * 500.
     */
    public double transPosLat(int x, int y) { return (D*x - A*y - (D*C-A*F)) / (D*B - A*E); }

    /* Find parameters for position calculation */
    public void findCalibrationParams() {
        // The first three slots are read before nref is checked. Three or more points give an
        // exact fit through the first three, two give an axis-aligned scale with no rotation, and
        // one with a known meters_per_pixel builds the scale from that.
        ReferencePoint p1 = ref[0];
        ReferencePoint p2 = ref[1];
        ReferencePoint p3 = ref[2];
        if (nref >= 3) {
            double m1, m2, m3;
            // m1, m2 and m3 are shared sub-terms of the closed-form solution of x = A*lng + B*lat
            // + C through p1, p2 and p3; D, E and F reuse the same denominators with y in place of
            // x, so further points only enter the error check below.
            m1 = p1.lat * p3.lng - p3.lat * p1.lng;
            m2 = p2.lat * p1.lng - p1.lat * p2.lng;
            m3 = p1.lng - p2.lng;
            C = (m1 * (p1.lng * p2.x  - p2.lng * p1.x) + m2 * (p3.x * p1.lng - p1.x * p3.lng)) / (m1 * m3 + m2 * (p1.lng - p3.lng));
            B = (-C * m3 + p1.lng * p2.x - p2.lng * p1.x) / m2;
            A = (p1.x - C - B * p1.lat) / p1.lng;
            F = (m1 * (p1.lng * p2.y  - p2.lng * p1.y) + m2 * (p3.y * p1.lng - p1.y * p3.lng)) / (m1 * m3 + m2 * (p1.lng - p3.lng));
            E = (-F * m3 + p1.lng * p2.y - p2.lng * p1.y) / m2;
            D = (p1.y - F - E * p1.lat) / p1.lng;
        } else if (nref >= 2) {
// there should be at least three reference points
            A = (p2.x - p1.x) / (p2.lng - p1.lng);
            B = 0.;
            C = -A * p1.lng + p1.x;
            D = 0.;
            // Each axis scales independently, x from longitude only and y from latitude only.
            // Example: p1 (x 0, y 0, lat 600, lng 0) and p2 (x 100, y 200, lat 500, lng 100) give
            // A = 1, C = 0, E = -2, F = 1200, so p2 maps back to y = -2*500 + 1200 = 200.
            E = (p2.y - p1.y) / (p2.lat - p1.lat);
            F = -E * p1.lat + p1.y;
        } else if (nref == 1 && meters_per_pixel != 0.) {
            // Pixels per minute of longitude shrink by the cosine of the latitude, converted from
            // minutes to radians via PI/(180*60); E is negative so that image y grows as latitude
            // falls, putting north up.
            A = PosAndSpeed.meters_per_minute / meters_per_pixel * Math.cos(Math.PI * p1.lat / (180. * 60));
            B = 0.;
            C = -A * p1.lng + p1.x;
            D = 0.;
            E = -(PosAndSpeed.meters_per_minute / meters_per_pixel);
            F = -E * p1.lat + p1.y;
        } else {
            // Also reached when one point is given without a scale; error exits the process.
            error("To few reference points");
        }

        /* Calculate the biggest difference between calculated position and the reference points, in x,y position */
        for (int i = 3; i < nref; i++) {
            // Only points past the first three are checked, since a three-point fit passes through
            // those exactly; diff keeps the largest residual in pixels and stays -1 when nref is
            // at most three.
            double dx = transPosX(ref[i].lat, ref[i].lng) - ref[i].x;
            double dy = transPosY(ref[i].lat, ref[i].lng) - ref[i].y;
            long diff_temp = Math.round(Math.sqrt(dx*dx + dy*dy));	/* Error in pixels */
            if (diff_temp > diff) diff = diff_temp;
        }
        // With no scale given, step 100 minutes north of the first reference point and measure the
        // pixel distance moved: if that is 500 pixels, it is 5 pixels per minute, so
        // meters_per_pixel becomes PosAndSpeed.meters_per_minute / 5.
        if (meters_per_pixel == 0.) {
            double latStep = 100;
            double dx = transPosX(ref[0].lat + latStep, ref[0].lng) - ref[0].x;   /* latStep minutes lat */
            double dy = transPosY(ref[0].lat + latStep, ref[0].lng) - ref[0].y;
            meters_per_pixel = PosAndSpeed.meters_per_minute / (Math.sqrt(dx*dx + dy*dy) / latStep);
            debug("scale " + meters_per_pixel + "  meters per pixel " + latStep + " " + dx + " " + dy);
        }

        // A north still at its initial -90*60 means no lim line was given, so the borders come
        // from the reference points' extremes; either way they are then checked against the image.
        if (north == -90*60)
            setBorder();
		checkAndSetBorder();
    }

    /**
     * Fills each image dimension only while it is still unknown, rechecking the borders after each
     * one, so a size already read from the chart data is kept.
     */
    public void checkAndSetBorder(int height, int width) {
        if (height >= 0 && imageHeight < 0) {
            imageHeight = height;
            checkAndSetBorder();
        }
        if (width >= 0 && imageWidth < 0) {
            imageWidth = width;
            checkAndSetBorder();
        }
    }

	/**
	 * A north-west corner mapping to negative pixels, or, once both sizes are known, a south-east
	 * corner beyond width or height, makes the borders fall back to the reference-point extremes.
	 */
	public void checkAndSetBorder() {
        Point northWest = transPos(new PosAndSpeed(north, west));
        if (northWest.x < 0 || northWest.y < 0) {
            System.out.println("Warning NW limit outside image " + imgFileName + " " + northWest);
            resetBorder();
        }
		if (imageWidth >= 0 && imageHeight >= 0) {
			Point southEast = transPos(new PosAndSpeed(south, east));
			if (southEast.x > imageWidth || southEast.y > imageHeight) {
				System.out.println("Warning SE limit outside image " + imgFileName + " " + southEast);
				resetBorder();
			}
		}
    }

    /**
     * Restores the inverted initial borders before setBorder, because setBorder only widens them;
     * without the reset the old limits would survive.
     */
    public void resetBorder() {
        south = 90 * 60.;
        north = -90 * 60.;
        west  = 180 * 60.;
        east = -180 * 60.;
        System.out.println("Using old style border " +
                ChartWord.toStringLatLng(south, 'N', 'S') + " " +
                ChartWord.toStringLatLng(north, 'N', 'S') + " " +
                ChartWord.toStringLatLng(west,  'E', 'W') + " " +
                ChartWord.toStringLatLng(east,  'E', 'W'));
        setBorder();
    }

    /**
     * Widens the borders to include every used reference point and never narrows them, so its
     * result depends on the values it starts from.
     */
    public void setBorder() {
        for (int i = 0; i < nref; i++) {
            if (ref[i].lat < south) south = ref[i].lat;
            if (ref[i].lat > north) north = ref[i].lat;
            if (ref[i].lng < west)  west  = ref[i].lng;
            if (ref[i].lng > east)  east  = ref[i].lng;
        }
    }

    public static int round(double x) {
        // Math.round gives a long; the cast keeps only its low 32 bits.
        return (int) Math.round(x);
    }

    /* Translate postion in minutes to pixels (Compensate for different datum */
    public Point transPos(PosAndSpeed p) {
        if (p == null) return null;
        Point p1 = new Point();
        // Both coordinates map the offset-shifted position; round uses Math.round, which rounds
        // halves up.
        p1.x = round(transPosX(p.lat + compLat, p.lng + compLng));
        p1.y = round(transPosY(p.lat + compLat, p.lng + compLng));
        return p1;
    }

    public PosAndSpeed transPos(Point o) {
        if (o == null) return null;
        PosAndSpeed p = new PosAndSpeed();
        // Reverses transPos: the inverse mapping yields the shifted position, so the offset is
        // subtracted to get back to the object's datum.
        p.lat = transPosLat(o.x, o.y) - compLat;
        p.lng = transPosLng(o.x, o.y) - compLng;
        return p;
    }

    /* load chart information from text file */
    public static ChartData loadChartData(FileLineReader f, String imgName) throws IOException {
        // With imgName given, the name comes from the caller, a name line is rejected, and an
        // empty line or end of input ends the block. Without it, empty lines are skipped and only
        // an end line may end the block, so end of input throws.
        String s;
        ChartData temp = new ChartData();    // create new chart data element
        boolean firstLine = false;
        if (imgName != null) {
            temp.imgFileName = f.getDirName() + File.separator + imgName;
            firstLine = true;
        }
        while (true) {
            if ((s = f.readLine()) == null) {
                if (firstLine) break;
                throw new IOException("unexpected end of file (no end)");
            }
            if (s.length() == 0) {      /* empty line = end of image info when the image name was given */
                if (!firstLine) continue;
                break;
            }
            // Keywords are matched by prefix in this order, so a line is handled by the first
            // branch whose word it starts with.
            if (s.startsWith("name")) {
                if (temp.imgFileName != null)
                    throw new IOException("more than one image name");
                if (firstLine)
                    throw new IOException("unexpected input");
                temp.imgFileName = f.getDirName() + File.separator + ChartWord.skipWords(s, 1);
            } else if (s.startsWith("ref")) {
                // More than six ref lines throw rather than being dropped.
                if (temp.nref >= temp.ref.length) throw new IOException("to much data: " + s);
                temp.ref[temp.nref++] = new ReferencePoint(ChartWord.skipWords(s, 1));
            } else if (s.startsWith("lim")) {
                // Words 1 to 4 of a lim line are south, north, west and east, the order toString
                // writes.
                temp.south = ChartWord.parseLatLng(ChartWord.getWord(s, 1), 'N', 'S');
                temp.north = ChartWord.parseLatLng(ChartWord.getWord(s, 2), 'N', 'S');
                temp.west  = ChartWord.parseLatLng(ChartWord.getWord(s, 3), 'E', 'W');
                temp.east  = ChartWord.parseLatLng(ChartWord.getWord(s, 4), 'E', 'W');
            } else if (s.startsWith("comp")) {
                // The two offsets are read as minutes, and the rest of the line after them is the
                // datum name.
                temp.compLat = Double.valueOf(ChartWord.getWord(s, 1)).doubleValue();
                temp.compLng = Double.valueOf(ChartWord.getWord(s, 2)).doubleValue();
                temp.compDatum = ChartWord.skipWords(s, 3);
            } else if (s.startsWith("rem") || s.startsWith("title")) {
                temp.title = ChartWord.skipWords(s, 1);
            } else if (s.startsWith("datum")) {
                temp.datum = ChartWord.skipWords(s, 1);
            } else if (s.startsWith("mpp")) {
                temp.meters_per_pixel = Double.valueOf(ChartWord.getWord(s, 1)).doubleValue();
            } else if (s.startsWith("begin")) {
                // A begin line here would open a second block inside this one.
                throw new IOException("unknown input data: " + s);
            } else if (s.startsWith("end")) {
                break;
            } else if (s.startsWith("size")) {
                temp.imageWidth = Integer.valueOf(ChartWord.getWord(s, 1)).intValue();
                temp.imageHeight = Integer.valueOf(ChartWord.getWord(s, 2)).intValue();
            } else {
                throw new IOException("unknown input data: " + s);
            }
        }
        if (temp.imgFileName == null) throw new IOException("no image name");
        // Requires two reference points, or one with a positive meters_per_pixel, matching the
        // cases findCalibrationParams can fit without exiting.
        if (temp.nref < 1 || (temp.nref < 2 && temp.meters_per_pixel <= 0.))
            throw new IOException("no ref points");
        temp.findCalibrationParams();   /* calculate calibration parameters from reference points */
        debug("loaded calibration parameters for " + temp.imgFileName);
        return temp;    // return reference to new chart data element
    }

    /**
     * Parses the text header of a BSB/KAP chart. A line starting with a tag such as BSB/, KNP/ or
     * REF/ sets mode, and a line starting with two spaces continues the last tagged record, so its
     * fields are read according to mode.
     */
    public static ChartData loadBsbChartData(FileLineReader f) throws IOException {
        String s;
        ChartData temp = new ChartData();   // create new chart data element
        String mode = "";

        String fileName = f.getFileName();
        // Swaps a three-letter extension for PNG, e.g. "chart.KAP" becomes "chart.PNG". Any other
        // name leaves no image name.
        if (fileName.endsWith("KAP") || fileName.endsWith("DAT") || fileName.endsWith("kap") || fileName.endsWith("dat"))
            temp.imgFileName = fileName.substring(0,fileName.length()-3) + "PNG";
        debug("BSB image file name = " + temp.imgFileName);

        while (true) {
            // End of input, which FileLineReader also gives at the Ctrl-Z NUL line, or an empty
            // line ends the text header.
            if ((s = f.readLine()) == null)
                break;
            if (s.length() == 0) {      /* empty line = end of image info */
                debug("empty line");
                break;
            }
            if (s.startsWith("BSB/")) {
                mode = "BSB";
                int i2 = 4;
                // Scans for N, A, = ending at i2; when found, i2 sits on the '=', otherwise it
                // reaches the line length, and the next step moves one past either.
                while (i2 < s.length() && (s.charAt(i2-2) != 'N' || s.charAt(i2-1) != 'A' || s.charAt(i2) != '='))
                    i2 += 1;
                i2 += 1;
                while (i2 < s.length() && s.charAt(i2) == ' ')
                    i2 += 1;
                if (i2 <= s.length())   // past the end: no "NA=" field, no title
                    temp.title = s.substring(i2, s.length());
            } else if (s.startsWith("KNQ/")) {
                // KNQ records set the mode, but none of their fields are read.
                mode = "KNQ";
            } else if (s.startsWith("KNP/")) {
                mode = "KNP";
                int i2 = 4;
                // A UN= value starting with MET appends METER to mode, which the continuation
                // tests still match by prefix.
                while (i2 < s.length() && (s.charAt(i2-2) != 'U' || s.charAt(i2-1) != 'N' || s.charAt(i2) != '='))
                    i2 += 1;
                i2 += 1;
                if (i2 < s.length() && s.substring(i2, s.length()).startsWith("MET"))
                    mode += " METER";

                i2 = 4;
                // The first of DX= or DY= supplies meters_per_pixel, read up to the next comma.
                while (i2 < s.length() && (s.charAt(i2-2) != 'D' || (s.charAt(i2-1) != 'X' && s.charAt(i2-1) != 'Y') || s.charAt(i2) != '='))
                    i2 += 1;
                i2 += 1;
                if (i2 < s.length()) {
                    String s3 = "";
                    while (i2 < s.length() && s.charAt(i2) != ',') {
                        s3 += s.charAt(i2);
                        i2 += 1;
                    }
                    temp.meters_per_pixel = Double.parseDouble(s3);
                }

                i2 = 4;
                // Only a GD= value starting with WGS84 sets the datum, stored as WGS-84; any other
                // value leaves it unset.
                while (i2 < s.length() && (s.charAt(i2-2) != 'G' || s.charAt(i2-1) != 'D' || s.charAt(i2) != '='))
                    i2 += 1;
                i2 += 1;
                if (i2 < s.length() && s.substring(i2, s.length()).startsWith("WGS84"))
                    temp.datum = "WGS-84";
            } else if (s.startsWith("  ")) {
                // Continuation lines are read by the mode of the preceding tagged line, so KNP
                // fields split across lines are found either way.
                if (mode.startsWith("BSB")) {
                    String s2 = "";
                    String s3 = "";
                    int i2 = 2;
                    // RA= holds width then height, separated by a comma; scanning starts at index
                    // 2 since the line begins with two spaces.
                    while (i2 < s.length() && (s.charAt(i2-2) != 'R' || s.charAt(i2-1) != 'A' || s.charAt(i2) != '='))
                        i2 += 1;
                    i2 += 1;
                    if (i2 < s.length()) {
                        while (i2 < s.length() && s.charAt(i2) != ',') {
                            s2 += s.charAt(i2);
                            i2 += 1;
                        }
                        int width = Integer.parseInt(s2);
                        i2 += 1;
                        while (i2 < s.length() && s.charAt(i2) != ',') {
                            s3 += s.charAt(i2);
                            i2 += 1;
                        }
                        int height = Integer.parseInt(s3);
                        temp.imageWidth = width;
                        temp.imageHeight = height;
                    }
                } else if (mode.startsWith("KNP")) {
                    int i2 = 4;
                    while (i2 < s.length() && (s.charAt(i2-2) != 'U' || s.charAt(i2-1) != 'N' || s.charAt(i2) != '='))
                        i2 += 1;
                    i2 += 1;
                    if (i2 < s.length() && s.substring(i2, s.length()).startsWith("MET"))
                        mode += " METER";

                    i2 = 4;
                    while (i2 < s.length() && (s.charAt(i2-2) != 'D' || (s.charAt(i2-1) != 'X' && s.charAt(i2-1) != 'Y') || s.charAt(i2) != '='))
                        i2 += 1;
                    i2 += 1;
                    if (i2 < s.length()) {
                        String s3 = "";
                        while (i2 < s.length() && s.charAt(i2) != ',') {
                            s3 += s.charAt(i2);
                            i2 += 1;
                        }
                        temp.meters_per_pixel = Double.parseDouble(s3);
                    }

                    i2 = 4;
                    while (i2 < s.length() && (s.charAt(i2-2) != 'G' || s.charAt(i2-1) != 'D' || s.charAt(i2) != '='))
                        i2 += 1;
                    i2 += 1;
                    if (i2 < s.length() && s.substring(i2, s.length()).startsWith("WGS84"))
                        temp.datum = "WGS-84";
                } else if (mode.startsWith("KNQ")) {
                }
            } else if (s.startsWith("REF/")) {
                mode = "REF";
                // A REF line's comma-separated fields are an index, which is skipped, then x, y,
                // latitude and longitude in degrees. Degrees are multiplied by 60, so
                // REF/1,100,200,54.5,10.25 gives x 100, y 200, lat 3270, lng 615.
                if (temp.nref < temp.ref.length) {
                    String s2 = "";
                    String s3 = "";
                    double lat, lng;
                    String s4 = "";
                    String s5 = "";
                    int i2 = 4;
                    int x, y;
                    while (i2 < s.length() && s.charAt(i2) != ',')
                        i2 += 1;
                    i2 += 1;
                    while (i2 < s.length() && s.charAt(i2) != ',') {
                        s2 += s.charAt(i2);
                        i2 += 1;
                    }
                    x = Integer.parseInt(s2);
                    i2 += 1;
                    while (i2 < s.length() && s.charAt(i2) != ',') {
                        s3 += s.charAt(i2);
                        i2 += 1;
                    }
                    y = Integer.parseInt(s3);
                    i2 += 1;
                    while (i2 < s.length() && s.charAt(i2) != ',') {
                        s4 += s.charAt(i2);
                        i2 += 1;
                    }
                    lat = 60 * Double.parseDouble(s4);
                    i2 += 1;
                    while (i2 < s.length() && s.charAt(i2) != ',') {
                        s5 += s.charAt(i2);
                        i2 += 1;
                    }
                    lng = 60 * Double.parseDouble(s5);
                    temp.ref[temp.nref++] = new ReferencePoint(x, y, lat, lng);
                } else {
                    // A REF line beyond the six slots ends reading altogether.
                    debug("enough or too many reference points");
                    break; /* terminate reading */
                }
              } else {
                    // Character 26 is Ctrl-Z, which ends the header whatever follows it; other
                    // unrecognized lines are ignored.
                    char cc = s.charAt(0);
                    if (cc == 26) {
                        debug("found " + "CTRL-Z");
                        cc = s.charAt(1);
                        if (cc == 0) {
                            debug("found null");
                        }
                        else {
                            debug("stop reading the file even if the expected end sequence was not found");
                        }
                        break; /* terminate reading */
                    }
            }
        }
        // A file name without a KAP or DAT ending left no image name, so this throws.
        if (temp.imgFileName == null) throw new IOException("no image name");
        if (temp.nref < 1 || (temp.nref < 2 && temp.meters_per_pixel <= 0.))
            throw new IOException("no ref points");
        temp.findCalibrationParams();   /* calculate calibration parameters from reference points */
        debug("loaded calibration parameters for " + temp.imgFileName);
        // Borders are replaced by the positions of inset pixels, overriding what
        // findCalibrationParams set. North and west come from pixel (100, 110), south and east
        // from 100 pixels left of the right edge and 90 above the bottom.
        temp.north = temp.transPosLat(100, 110);
        temp.west = temp.transPosLng(100, 110);
        temp.south = temp.transPosLat(temp.imageWidth - 100, temp.imageHeight - 90);
        temp.east = temp.transPosLng(temp.imageWidth - 100, temp.imageHeight - 90);
        return temp;
    }

    /**
     * Returns 0 if either position is null. Both positions are rounded to pixels, and the pixel
     * distance times meters_per_pixel divided by meters per minute gives the distance in minutes
     * of arc.
     */
    public double xyDistanceInNm(PosAndSpeed pos1, PosAndSpeed pos2) {
        if (pos1 == null || pos2 == null) return 0;
        Point ps1 = transPos(pos1);
        Point ps2 = transPos(pos2);
        double dist = pixDistance(ps1, ps2);
        debug("distance in pixels " + dist);
        return dist * meters_per_pixel / PosAndSpeed.meters_per_minute;
    }

    /**
     * Bearing in degrees clockwise from image up, treating falling y as north, with each quadrant
     * using the angle against its nearer axis. dx 10, dy -10 gives asin(10/14.14) = 45; dx 10, dy
     * 10 gives 90 + 45 = 135; dx -10, dy 10 gives 270 - 45 = 225. Points under one pixel apart
     * return 0 with a message.
     */
    public double xyBearingInDeg(PosAndSpeed pos1, PosAndSpeed pos2) {
        double bearingDeg = 0.;

        if (pos1 == null || pos2 == null) return bearingDeg;
        Point p1 = transPos(pos1);
        Point p2 = transPos(pos2);
        int dx = p2.x - p1.x;
        int dy = p2.y - p1.y;
        double dist = pixDistance(p1, p2);
        if (dist >= 1.) {
            if (dx >= 0 && dy <= 0) {
                bearingDeg = Math.asin(Math.abs(dx) / dist) * 180. / Math.PI;
            } else if (dx >= 0 && dy >= 0) {
                bearingDeg = 90. + Math.acos(Math.abs(dx) / dist) * 180. / Math.PI;
            } else if (dx <= 0 && dy <= 0) {
                bearingDeg = 360. - Math.acos(Math.abs(dy) / dist) * 180. / Math.PI;
            } else if (dx <= 0 && dy >= 0) {
                bearingDeg = 270. - Math.acos(Math.abs(dx) / dist) * 180. / Math.PI;
            } else {
                System.err.println("internal error in bearing calculation");
            }
        } else {
            System.err.println("Could not calculate bearing (distance to short)");
        }
        return bearingDeg;
    }

    /* distance between two points */
    public static double pixDistance(Point p1, Point p2) {
        // Straight-line pixel distance from the integer coordinate differences.
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        return  Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Distance in pixels from p to the borders, each measured along the same latitude or
     * longitude, capped at 200. Below speed 1, the nearest of all four borders counts. A moving
     * position ignores borders behind its track: track 90 skips west and checks east, north and
     * south, while track 0 skips only south.
     */
    public double pixelsToChartBorder(PosAndSpeed p) {
        double dist = 200.;     // default 200 pixels to chart border
        Point currPos = transPos(p);
        Point east = transPos(new PosAndSpeed(p.lat, this.east));
        Point west = transPos(new PosAndSpeed(p.lat, this.west));
        Point north = transPos(new PosAndSpeed(this.north, p.lng));
        Point south = transPos(new PosAndSpeed(this.south, p.lng));
        double distEast = pixDistance(currPos, east);
        double distWest = pixDistance(currPos, west);
        double distNorth = pixDistance(currPos, north);
        double distSouth = pixDistance(currPos, south);
        if (p.speed < 1.) {
            if (dist > distEast) dist = distEast;
            if (dist > distWest) dist = distWest;
            if (dist > distNorth) dist = distNorth;
            if (dist > distSouth) dist = distSouth;
        } else {
            if (p.track > 20. && p.track < 160.) {
                // ignore west
            } else {
                if (dist > distWest) dist = distWest;
            }
            if (p.track > 200. && p.track < 340.) {
                // ignore east
            } else {
                if (dist > distEast) dist = distEast;
            }
            if (p.track > 110. && p.track < 250.) {
                // ignore north
            } else {
                if (dist > distNorth) dist = distNorth;
            }
            if (p.track > 290. || p.track < 70.) {
                // ignore south
            } else {
                if (dist > distSouth) dist = distSouth;
            }
        }
        return dist;
    }

    /**
     * Relative comparison, where the gap must be under one millionth of the sum's size. Example:
     * 5400 and 5400.001 differ by 0.001 against a limit of 0.0108, so they match.
     */
    public static boolean isAlmostSame(double val1, double val2) {
        return Math.abs(val1 - val2) < Math.abs(0.000001 * (val1 + val2));
    }

    /**
     * Each of the five values must agree within the isAlmostSame tolerance.
     */
    public boolean isDuplicate(ChartData a) {
        // only position and scale are compared, not image file and info
        return (isAlmostSame(this.meters_per_pixel, a.meters_per_pixel) &&
            isAlmostSame(this.south, a.south) &&
            isAlmostSame(this.north, a.north) &&
            isAlmostSame(this.west, a.west) &&
            isAlmostSame(this.east, a.east));
    }

    /**
     * Builds a key=value calibration text for other chart plotters. It writes the version, the
     * name from title, the datum with WGS-84 written as WGS84, a Mercator projection, and one rp
     * line per reference point giving degrees (minutes divided by 60) and then x and y. Lines
     * starting with // carry the remaining fields as comments.
     */
    public String toJpr() {
        String s = "";
        s += "// This file is not used by EIT ChartPlotter. It is provided in case maps are to be imported to other chart plotters such as Fugawi.\n";
        s += "// For file format see: http://www.fugawi.com/docs/jprdoc.pdf\n";
        s += "vr=1.16\n";
        s += "nm=" + title +"\n";
        if (datum != null) {
            if (datum.startsWith("WGS-84")) {
                s += "dm=WGS84\n";
            } else {
                s += "dm=" + datum + "\n";
            }
        }
        s += "// lim " +
            ChartWord.toStringLatLng(south, 'N', 'S') + " " +
            ChartWord.toStringLatLng(north, 'N', 'S') + " " +
            ChartWord.toStringLatLng(west,  'E', 'W') + " " +
            ChartWord.toStringLatLng(east,  'E', 'W') + "\n";
        s += "// Dont know which projection to use here, will try Mercator.\n";
        s += "pr=Mercator\n";
        for (int i = 0; i < nref; i++) {
            ReferencePoint r = ref[i];
            double latDeg = r.lat / 60.;
            double lngDeg = r.lng / 60.;
            s += "rp" + i + "=" + latDeg + "," + lngDeg + "," + r.x + "," + r.y + "\n";
        }
        if (compDatum != null)
            s += "// comp " + compDatum + "\n";
        if (meters_per_pixel != 0.)
            s += "// meters per pixel " + meters_per_pixel + "\n";
        if (imageWidth >= 0 || imageHeight >= 0)
            s += "// size " + imageWidth + " " + imageHeight + "\n";
        s += "// end\n";
        return s;
    }
}
