/*
 * Loads chart calibration records from a file or a directory tree into a growable array, then
 * scores the charts that contain a position to choose the one to display. The constructor calls
 * readData, which recurses through directories and passes each parsed record to storeChartData,
 * where duplicates are dropped. checkChart runs findChart and, when the winner differs from
 * currentChartData, makes it current and rebuilds chartInfo. titleString (given a position) and
 * translateMetersToPixels (given a positive distance) dereference currentChartData, so a chart
 * must be selected before they are called; plotBorders draws nothing until then.
 */
package talmevex;

import java.io.File;
import java.io.IOException;

/**
 * Holds the calibrated charts and selects which chart to use for a position.
 */

public class ChartSelector
{
    /** Default file name extension of chartplotter files */
    public final static String defaultFileNameExtension = "ecrp";

    /**
     * Starts with 100 slots and only the first nChartData entries are filled; resize doubles the
     * array before each store.
     */
    ChartData  chartData[]       = new ChartData[100];
    int        nChartData        = 0;
    public
    ChartData  currentChartData  = null;

    String  chartInfo;
    String  posInfo;
    int     checkCount           = 0;
    PosAndSpeed  pos             = null;
    PosAndSpeed  oldPos          = null;
    PosAndSpeed  oldMousePos     = null;
    PosAndSpeed  predictedPos    = null;

    /**
     * findChart multiplies the score of every chart whose scale is at least this value by 100000.
     * With the default 0 every chart gets the factor, so it only changes the ranking once it is
     * raised.
     */
    public double minMetersPerPixel  = 0;

    /**
     * Advances through | / - \ on each titleString call, so the end of the title spins as it is
     * refreshed.
     */
    char aliveIndex = '|';

    /**
     * error ends the whole process with status 1, so a failure reported through it never returns
     * to the caller.
     */
    static void error(String s)  { System.err.println( "ChartSelector: " + s ); System.exit(1); }
    static void debug(String s)  { }
    public static void   println(String s) { System.out.println(s); }


    /**
     * Called just before each store. For example, storing the 101st chart grows the array from 100
     * to 200 slots and copies the first 100 entries.
     */
    protected void resize()
    {
        // increase size of array if needed
        if ( nChartData >= chartData.length )
        {
            ChartData[] oldChartData = chartData;
            chartData = new ChartData[2 * oldChartData.length];
            System.arraycopy(oldChartData, 0, chartData, 0, oldChartData.length);
            debug("new size " + chartData.length);
        }
    }


    void readData(String file_name)
    {
        readData(file_name, 0);
    }


    /**
     * depth counts directory levels below the starting path; nesting beyond 100 levels stops the
     * program through error.
     */
    void readData(String file_name, int depth)
    {
        if (depth > 100) { error("to deep! can't parse " + file_name); return; }

        try
        {
            File file = new File(file_name);

            // A missing path ends the program here, before anything is read.
            if (file.exists() == false) error("Chart data file not found: " + file.getAbsolutePath());

            if (file.isDirectory())
            {
                println("parsing directory : " + file.getAbsolutePath());

                String[] dir = file.list();



                // Only subdirectories and files ending in ".ecrp" are followed, in the order
                // file.list returns them. Because storeChartData rejects duplicates, the first
                // copy of a repeated calibration that is read is the one kept.
                for (int i=0; i < dir.length; i++)
                {
                    String fn = file_name + File.separator + dir[i];

                    File test = new File(fn);

                    if (test.isDirectory() || fn.endsWith("." + defaultFileNameExtension) )
                    {
                        readData(fn, depth+1);
                    }
                }
            }
            else
            {
                println("parsing file: " + file.getAbsolutePath());

                FileLineReader fl = new FileLineReader(file_name);

                try
                {
                for(;;)
                {
                    String line  = fl.readLine();

                    // The reader is closed here, when the end of the file is reached.
                    if (line == null) { fl.close(); return; }
                    if (line.length() == 0) continue;

                    if  (line.startsWith("name"))
                    {
                        ChartData chartData = ChartData.loadChartData(fl, ChartWord.skipWords(line, 1));
                        storeChartData(chartData, fl);
                    }
                    else if (line.startsWith("begin"))
                    {
                        ChartData chartData = ChartData.loadChartData(fl, null);
                        storeChartData(chartData, fl);
                    }
                    else if (line.startsWith("!Copyright"))
                    {
                        ChartData chartData = ChartData.loadBsbChartData(fl);
                        storeChartData(chartData, fl);
                    }
                    else
                    {
                        error(fl.getInfo() + " unknown data: " + line);
                    }
                }
                }
                catch (java.io.IOException e) { error(fl.getInfo() + " " + e); }
                catch (NumberFormatException e) { error(fl.getInfo() + " " + e); }
            }
        }
        catch(java.io.IOException  e) { error("" + e); }
    }


    /** Try it this is a valid calibration data that we can use to view charts
     */
    private void storeChartData(ChartData chartData, FileLineReader fl)
    {
        // A null result from a loader is ignored.
        if (chartData != null)
        {
            boolean dupe = false;
            // The loop continues after a match, so every matching chart already stored is
            // reported, but a single match is enough to drop the new chart.
            for (int i=0; i<nChartData; i++)
            {
                if (chartData.isDuplicate(this.chartData[i]))
                {
                    System.out.println("Duplicate calibration " + fl.getFileName() + " " + chartData.imgFileName + " " + this.chartData[i].imgFileName);
                    dupe = true;
                }
            }

            // now it ok,add chart to internal map
            if (dupe == false)
            {
                resize();
                this.chartData[nChartData++] = chartData;
            }
        }
    }


    /**
     * Returns null when there are no charts, and the first chart when pos1 is unknown. Otherwise
     * it scores every chart that contains pos1 and returns the highest-scoring one.
     */
    ChartData findChart(PosAndSpeed pos1, PosAndSpeed pos2)
    {
        double max = 0;
        int    index = 0;

        if (nChartData == 0) {debug("No charts found"); return null; }

        if (pos1 == null && nChartData > 0)
        {
            debug("no known position, using first chart in list");
            return chartData[0];
        }


        for (int i=0; i<nChartData; i++)
        {
            if (chartData[i].onChart(pos1))
            {
                // faktor, 1 i mitten av kartan..
                double value = chartData[i].pixelsToChartBorder(pos1);

                // The base score is the distance to the border divided by the scale squared. A
                // chart at 2 m/pixel with 400 pixels to its border scores 400/4 = 100, while one
                // at 10 m/pixel with 1000 pixels scores 1000/100 = 10. Detailed charts with the
                // position well inside them therefore win.
                double fak = chartData[i].meters_per_pixel * chartData[i].meters_per_pixel;

                value /= fak;

                // Do we have a second position then give better value to chart
                // that may be good for plotting route
                if (pos2 != null && chartData[i].onChart(pos2))
                {
                    // A chart that also contains pos2 scores four times higher.
                    value *= 4;
                }

                // The current chart gets a 40% bonus, so it is kept unless another chart beats it
                // by more than that factor. This stops the display flipping between charts of
                // nearly equal score.
                if (chartData[i] == currentChartData) value *= 1.4;

                // Do we have forced selected of charts?
                if (chartData[i].meters_per_pixel >= minMetersPerPixel)
                {
                    value *= 100000;
                }

                // Poor chart accuracy?
                if (chartData[i].diff > 20)
                {
                    // A calibration error (diff) above 20 pixels divides the score by 1000.
                    value /= 1000.0;
                }

                if (chartData[i].datum != null)
                {
                    // A chart with a datum scores ×4, and ×16 when the datum starts with "WGS".
                    // Charts without a datum also get ×4 when both compensation offsets are zero.
                    value *= 4.0;
                    if (chartData[i].datum.startsWith("WGS"))
                    {
                        value *= 4.0;
                    }
                }
                else if (chartData[i].compLat == 0.0 && chartData[i].compLng == 0.0)
                {
                    // No compensation set. It could be much better to use one of the other charts
                    // if this is not a suitable chart!
                    value *= 4.0;
                }


                debug("examining " + new File(chartData[i].imgFileName).getName() + " " + chartData[i].pixelsToChartBorder(pos1) + " " + chartData[i].meters_per_pixel + " " + value);

                // Only a strictly higher score replaces the leader, so ties keep the earlier
                // chart. If no chart contains pos1, index stays 0 and the first chart is returned.
                if (value > max)
                {
                    index = i;
                    max = value;
                }
            }
        }

        return chartData[index];
    }


    /** Convert distance in meters to approximate number of pixels
     */
    int translateMetersToPixels(double meters)
    {
        // A distance of zero or less gives -1. Otherwise the result is rounded: for example, 100 m
        // at 2.5 m/pixel gives 40 pixels.
        if (meters <= 0) return -1;
        return (int) Math.round(meters/currentChartData.meters_per_pixel);
    }


    boolean checkChart(PosAndSpeed pos1, PosAndSpeed pos2)
    {
        // Returns true only when the selected chart changes. Otherwise the current chart and
        // chartInfo are left untouched.
        ChartData chartData = findChart(pos1, pos2);

        if (chartData != null && chartData != currentChartData)
        {
            // Calibration parameters are computed when a chart is selected, before it becomes
            // current, so later coordinate transforms use them.
            chartData.findCalibrationParams();

            currentChartData = chartData;

            println("selected chart " + chartData.imgFileName);
            println("scale " + chartData.meters_per_pixel + " meters per pixel");
            // A negative diff means the accuracy is unknown; chartInfo then shows " -" in place of
            // the pixel count.
            println("inaccuracy " + ( (chartData.diff >= 0) ? (" " + chartData.diff + " pixels") : " unknown" ) );

            if (chartData.diff > 20) println("Warning! Bad accuracy. Perhaps a reference point problem.");

            chartInfo = (new File(chartData.imgFileName)).getName() + ( (chartData.diff >= 0) ? (" " + chartData.diff) : " -" );

            if (chartData.title != null)
            {
                chartInfo += "  " + chartData.title;
                println(chartData.title);
            }

            // The program name is appended only while the info string is under 30 characters,
            // which keeps long titles from being crowded.
            if (chartInfo.length() < 30)
            {
                chartInfo += "  " + ChartVersion.name;
            }

            checkCount = 10;
            return true;
        }

        return false;
    }


    String titleString(PosAndSpeed pos)
    {
        if ( pos != null )
        {
            // Adds the current chart's compensation offsets to the GPS latitude and longitude, so
            // the shown coordinates match the chart. The latitude, longitude, track and speed
            // fields are padded to 9, 10, 5 and 5 characters.
            posInfo = ChartWord.addSpace(ChartWord.toStringLatLng(pos.lat + currentChartData.compLat, 'N', 'S'), 9)
                    + ChartWord.addSpace(ChartWord.toStringLatLng(pos.lng  + currentChartData.compLng, 'E', 'W'), 10)
                    + ChartWord.addSpace("" + pos.track, 5) + ChartWord.addSpace("" +pos.speed, 5);
        }
        else
        {
            posInfo = "No data from GPS";
        }

        switch (aliveIndex)
        {
            case '|':  aliveIndex = '/';  break;
            case '/':  aliveIndex = '-';  break;
            case '-':  aliveIndex = '\\'; break;
            default :  aliveIndex = '|';  break;
        }

        return chartInfo + "  " + posInfo + " " + aliveIndex;
    }


    /** Plot the borders of all covered areas,
     *  using the currently used chart as pos and size reference.
     */
    public void plotBorders(ChartComp chart)
    {
        println("plotBorders");

        // uses currently used chart as pos and size reference.
        if (currentChartData != null)
        {
            for (int i=0; i<nChartData; i++)
            {
                ChartData cd = chartData[i];

                if ( cd != null )
                {
                    // Builds the four corners of each chart's north/south/east/west bounds, to be
                    // drawn in the pixel space of the current chart.
                    PosAndSpeed ll = new PosAndSpeed(cd.south, cd.west);
                    PosAndSpeed lr = new PosAndSpeed(cd.south, cd.east);
                    PosAndSpeed ur = new PosAndSpeed(cd.north, cd.east);
                    PosAndSpeed ul = new PosAndSpeed(cd.north, cd.west);

                    // draw gridline
                    if ( ChartData.pixDistance(currentChartData.transPos(ll), currentChartData.transPos(ur)) > 8 )
                    {
                        chart.gridLine(currentChartData.transPos(ll), currentChartData.transPos(lr), null);
                        chart.gridLine(currentChartData.transPos(lr), currentChartData.transPos(ur), null);
                        chart.gridLine(currentChartData.transPos(ur), currentChartData.transPos(ul), null);
                        chart.gridLine(currentChartData.transPos(ul), currentChartData.transPos(ll), null);

                        if ( ChartData.pixDistance(currentChartData.transPos(ll), currentChartData.transPos(ur)) > 160 )
                        {
                            chart.gridLine(currentChartData.transPos(ll), currentChartData.transPos(ll), "" + (new File(cd.imgFileName)));
                        }
                    }
                }
            }
        }
    }


    /** Creates a selector etc.
     */
    public ChartSelector(String calibFileName)
    {
        super();

        // read caliberation data

        println("loading data " + calibFileName);

        // All loading happens in the constructor, so nChartData is final once it returns.
        readData(calibFileName);

        if (nChartData == 0)
        {
            println("no charts found.");
            println("Try \"Calibrate Chart\" (it is found in the \"file\" menu).");
        }

        println("data loaded");
    }
}
