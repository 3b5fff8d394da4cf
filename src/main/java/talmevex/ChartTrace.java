/*
 * Records route positions in an array where null entries mark breaks, appends them to a text log,
 * and reads logs back. logPos writes at traceIndex and clears the slot after it. saveTrace appends
 * the entries from saveIndex up to traceIndex and moves saveIndex forward, so each entry is
 * written once. tick saves about every ten minutes; closeDown saves and then writes the "stop"
 * line. readTrace turns start/stop markers, NMEA sentences and lat/lng lines back into logPos
 * calls. The public methods are synchronized on the instance, so logging, saving and reading the
 * array do not interleave.
 */
package talmevex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Class for storing and reading route trace.
 */


public class ChartTrace
{
    /**
     * Null slots mark breaks between segments (from start/stop or logPos(null)) and the free slot
     * after the newest entry.
     */
    PosAndSpeed[]        trace          = new PosAndSpeed[1024];

    int                  traceIndex     = 0;

    /**
     * Index of the first entry not yet written to the log file; saveTrace moves it up to
     * traceIndex.
     */
    int                  saveIndex      = 0;

    /**
     * Named from the seconds since the epoch at creation. An empty name turns off every file
     * write.
     */
    public
    String               log_file_name  = "ChartPlotter-" + ((System.currentTimeMillis()/1000)) + ".log";

    Date                 startDate      = new Date();

    boolean              done           = false;

    boolean              readPosData    = false;

    /**
     * tick adds 10 s to both sides of its comparison, so the first save comes about ten minutes
     * after construction.
     */
    long                 saveTime       = System.currentTimeMillis() +10000;

    static void error(String s)  { System.err.println( "ChartTrace: " + s ); System.exit(1); }
    static void debug(String s)  { }


    /**
     * Runs after each store in logPos. The 1024th entry, for example, grows the array to 2048
     * slots, so logPos grows the array rather than wrapping to 0.
     */
    protected void resize()
    {
        // increase size of array if needed
        if ( traceIndex >= trace.length )
        {
            PosAndSpeed[] newTrace = new PosAndSpeed[2 * trace.length];
            if (newTrace != null)
            {
                System.arraycopy(trace, 0, newTrace, 0, trace.length);
                trace = newTrace;
                debug("new size " + trace.length);
            }
        }
    }


    public synchronized void plotTrace(ChartComp chart, ChartData cd)
    {
        chart.storeOwnTrace(null);

        // Visits every slot once, starting at traceIndex and wrapping, which gives
        // oldest-to-newest order when the array has wrapped. Null slots are skipped.
        for (int j=0, i = traceIndex; j < trace.length; j++)
        {
            synchronized (this)
            {
                if (trace[i] != null)
                {
                    chart.storeOwnTrace(cd.transPos(trace[i]));
                }

                i++;

                if (i >= trace.length)
                {
                    i = 0;
                }
            }
        }
    }


    public synchronized void saveTrace(FileWriter fw) throws IOException
    {
        // Writes from saveIndex up to traceIndex, passing over the null break marks. More
        // iterations than the array length end the process.
        for (int i = 0; saveIndex != traceIndex; i++)
        {
            if (trace[saveIndex] != null)
            {
                String s = trace[saveIndex].toString();
                fw.write(s + "\n");

                debug("saving " + saveIndex + " " + s);
            }

            saveIndex++;
            if (saveIndex >= trace.length) saveIndex = 0;

            if (i > trace.length)
            {
                error("internal error, thread safe?");
                return;
            }
        }
    }


    public synchronized void saveTrace()
    {
        if (log_file_name.length() > 0)
        {
            debug("opend log file: " + log_file_name);

            try
            {
                // Opened in append mode, so successive saves and comment lines all go to the same
                // file.
                FileWriter fw = new FileWriter(log_file_name, true);

                saveTrace(fw);

                fw.close();

                debug("closed log file: " + log_file_name);
            }
            catch (java.io.IOException e)
            {
                error("" + e);
            }
        }
    }


    public synchronized void commentTrace(String commentStr)
    {
        if (log_file_name.length() > 0)
        {
            System.out.println("log file: " + log_file_name);
            try
            {
                FileWriter fw = new FileWriter(log_file_name, true);
                // Each marker line carries this instance's start date, not the current time, so
                // "start" and "stop" show the same date.
                fw.write(commentStr + " " + startDate + "\n");
                fw.close();
            }
            catch (java.io.IOException e)
            {
                error("" + e);
            }
        }
    }


    public synchronized void readTrace(String log_file_name)
    {
        if (log_file_name.length() > 0)
        {
            System.out.println("Loading log file: " + log_file_name);
            try
            {
                FileReader fr = new FileReader(log_file_name);
                readTrace(new BufferedReader(fr));
                fr.close();
            }
            catch (java.io.IOException e)
            {
                error("" + e);
            }
        }
    }


    public synchronized void readTrace(BufferedReader br) throws IOException
    {
        debug("load trace file");

        for(;;)
        {
            String iLine = br.readLine();

            if (iLine == null)
            {
                return;
            }

            if (iLine.length() == 0)       continue;

            if (iLine.startsWith("//"))   continue;

            else if (iLine.startsWith("start"))
            {
                debug("start");
                readPosData = true;
                // A start marker turns on reading of plain position lines and inserts a break, so
                // segments from different runs are not joined.
                logPos(null);
            }
            else if (iLine.startsWith("stop"))
            {
                debug("stop");
                readPosData = false;
                logPos(null);
            }
            else if (iLine.startsWith("$"))
            {
                PosAndSpeed pos = new PosAndSpeed();
                NmeaReceiver.decodeNMEA(iLine, pos);

                // Only NMEA sentences that set speedAndTrackTimeStamp are stored; other sentences
                // are dropped.
                if (pos.speedAndTrackTimeStamp != 0)
                {
                    // positions from GPS
                    debug("pos");
                    logPos(pos);
                }
            }
            else if (readPosData)
            {
                PosAndSpeed pos = new PosAndSpeed();
                pos.lat = ChartWord.parseLatLng(ChartWord.getWord(iLine, 1), 'N', 'S');
                pos.lng = ChartWord.parseLatLng(ChartWord.getWord(iLine, 2), 'E', 'W');

                logPos(pos);
            }
        }
    }


    public synchronized void logPos(PosAndSpeed pos)
    {
        debug("logPos " + traceIndex + " " + pos);

        synchronized (this)
        {
            trace[traceIndex] = pos;

            traceIndex++;

            resize();

            if (traceIndex >= trace.length)
            {
                traceIndex = 0;
            }

            // make sure that there is not any old pos arround !
            trace[traceIndex] = null;
        }
    }


    public ChartTrace()
    {
        debug("ChartTrace");
    }


    public synchronized PosAndSpeed getPos()
    {
        PosAndSpeed result = null;

        synchronized (this)
        {
            int i = traceIndex;

            // Returns a copy of the newest entry. At traceIndex 0 that is the last slot of the
            // array.
            if (i <= 0)
            {
                i = trace.length -1;
            }
            else
            {
                 --i;
            }

            result = new PosAndSpeed(trace[i]);
        }

        return result;
    }


    public synchronized void tick()
    {
        long now = System.currentTimeMillis() +10000;

        // With now shifted by 10 s, a save happens once more than 600 s have passed since the last
        // one, after which saveTime moves to now.
        if (now -saveTime > 600000)
        {
            saveTrace();

            saveTime = now;
        }
    }


    public synchronized void closeDown()
    {
        debug("closeDown");
        done = true;
        // The trace is saved before "stop" is written, so the final positions come before the stop
        // marker in the file.
        saveTrace();
        commentTrace("stop");

        saveTime = System.currentTimeMillis();
    }
}
