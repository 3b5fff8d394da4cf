/*
 * Program entry point: parses command-line switches, starts the position receivers and an optional
 * TcpClient, opens the ChartWindow, then runs a polling loop on the calling thread. Receivers call
 * subscriberNotification, which forwards positions to the window and wakes the loop through
 * notify. Each pass of the loop waits up to half a second. About every six seconds it checks the
 * GPS state and logs either a position or a timeout to the console, the trace and the TcpClient.
 * Each pass also ticks the window, and when the window closes the loop saves the trace and exits
 * the process. The constructor must finish before run(), because it creates the window and
 * subscribes to ownPositionReceiver.
 */
package talmevex;

import java.util.Date;

/**
 * Start GUI and handle position logging
 */


public class ChartThread implements SubscriberInterface
{
    /**
     * These two reference numbers tell subscriberNotification which source is calling.
     */
    final int           refNumberForTcpClient = -1;

    final int           refNumberForOwnPosition = -2;

    OwnPositionReceiver ownPositionReceiver     = new OwnPositionReceiver();

    static
    ChartTrace          chartTrace  = new ChartTrace();

    ChartData           currentChartData = null;

    ChartWindow         chartWindow = null;

    String              chartInfo;
    String              posInfo;

    int                 checkCount  = 0;

    Date                startDate   = new Date();

    boolean             done        = false;

    /**
     * Holds the last timeout reason printed. It is reset to null when a position is logged, so the
     * next timeout is printed again.
     */
    String              timeoutLogged = null;

    char                aliveIndex = '|';

    static TcpClient    tcpClient       = null;

    /**
     * The position that the next movement prediction in run() starts from.
     */
    PosAndSpeed         latestPositionReportLogged = null;

    /**
     * Starts 10 s in the future, and run() checks only once more than 6 s have passed, so the
     * first status check comes about 16 s after startup.
     */
    long                printTime = System.currentTimeMillis() + 10000;

    public SubscriberList subscriberList = new SubscriberList();

    /**
     * Unlike the error methods of the other classes, this one exits with status 0.
     */
    static void error(String s)  { System.err.println( "ChartThread: " + s ); System.exit(0); }
    static void debug(String s)  { }

    public static void   println(String s) { System.out.println(s); }

    /** Wait at most half a second or until notified
     */
    public synchronized void myWait()
    {
        try
        {
            // run() takes this object's monitor only here, never while it calls into the
            // receivers, and wait() releases it: subscriberNotification gets in while run()
            // loops, and its notify() cuts the wait short.
            wait(500);
        }
        catch (InterruptedException e) {}
    }


    /** From SubscriberInterface
     */
    @Override
    public synchronized void subscriberNotification(int refNumber)
    {
        if (refNumber == refNumberForTcpClient)
        {
            // Has Internet TcpClient got a position report?
            // Handle it just like data from the serial port.
            for (int id = tcpClient.getId(0);  id > 0;   id = tcpClient.getId(id))
            {
                PosAndSpeed pos = tcpClient.getPosAndSpeed(id);

                if (chartWindow != null) chartWindow.updatedPos(id, pos);
            }
        }
        else if (refNumber == refNumberForOwnPosition)
        {
            PosAndSpeed pos = ownPositionReceiver.getPosAndSpeed();
            long now = System.currentTimeMillis();

            // Own positions reach the window only while the latest report is under 5 s old. The
            // null check matters because run() clears chartWindow under this same monitor when the
            // window closes.
            if (pos != null && (ownPositionReceiver.latestPositionReport.timeStamp +5000) -now>0 && chartWindow != null)
            {
                chartWindow.updateOwnPos(pos);
                chartWindow.interpolateAllPositions();
            }

            // Subscribers of this object are told about every own-position notification, whether
            // or not the window was updated.
            subscriberList.notifySubscribers();
        }
        else
        {
            debug("unknown refNumber " + refNumber);
        }

        // Wakes run() from myWait so it reacts at once rather than after the half-second timeout.
        notify();
    }


    /** Log a position to console, trace and position server.
     */
    private void logPosition(PosAndSpeed logPos)
    {
        println(""+logPos);
        chartTrace.logPos(logPos);
        if (tcpClient != null) tcpClient.write("pos " + logPos);
        // The baseline for the next prediction is taken from the receiver at logging time.
        // Clearing timeoutLogged lets a later timeout be reported again.
        latestPositionReportLogged = ownPositionReceiver.getPosAndSpeed();
        timeoutLogged = null;
    }


    /** Log Timeout only once
     */
    private void logTimeout(String reason)
    {
        if (timeoutLogged == null)
        {
            println(reason);
            timeoutLogged = reason;
        }

        // The window's own position is cleared on every timeout check, even when the message is
        // not printed again.
        if (chartWindow != null) chartWindow.updateOwnPos(null);
    }


    /** Returns the latest own position report
     */
    public synchronized PosAndSpeed getOwnPosition()
    {
        return ownPositionReceiver.latestPositionReport;
    }


    public void run()
    {
        if (tcpClient != null)
        {
            tcpClient.subscriberList.addSubscriber(this, refNumberForTcpClient);
        }

        debug("start");

        while (!done)
        {
            myWait();

            long now = System.currentTimeMillis();

            // printTime moves forward only at the end of a check, so the block below runs about
            // once every 6 s whatever the wake-up rate.
            long timeSinceLastPrint = now - printTime;

            if (timeSinceLastPrint > 6000)
            {
                debug("timeSinceLastPrint " + timeSinceLastPrint);

                // The checks run from most to least basic: no receiver in contact, then no report
                // yet, then a report older than 5 s. Only a fresh report reaches logging.
                if (ownPositionReceiver.nmeaReceiverWithContact == null)
                {
                    logTimeout("no GPS detected");
                }
                else if (ownPositionReceiver.latestPositionReport == null)
                {
                    logTimeout("no position from GPS");
                }
                else if ((ownPositionReceiver.latestPositionReport.timeStamp+5000) -now<0)
                {
                    logTimeout("timeout, no position from GPS");
                }
                else
                {
                    if (latestPositionReportLogged == null)
                    {
                        // The first logged fix also fixes the choice of receiver: every receiver
                        // except the one in contact is removed.
                        logPosition(ownPositionReceiver.latestPositionReport);

                        // Select the continuously working GPS
                        ownPositionReceiver.nmeaRemoveOtherReceivers(ownPositionReceiver.nmeaReceiverWithContact);
                    }
                    else
                    {
                        // get delta time since last logged
                        long sinceLast = now - latestPositionReportLogged.timeStamp;
                        // Dead-reckons from the last logged position over the elapsed
                        // milliseconds; sinceLast is cast to int before the call.
                        PosAndSpeed predictedPos = latestPositionReportLogged.calcPredMs((int) sinceLast);

                        // how far off are we from predicted position?
                        double distance = ownPositionReceiver.latestPositionReport.distanceInNm(predictedPos);

                        // A position is logged when at least 90 s have passed or the real position
                        // is more than 0.01 nm from the prediction. A steady course and speed
                        // therefore gives one line per 90 s, while a turn is logged within one
                        // check.
                        if (sinceLast - 90000 >= 0 || distance > 0.01)
                        {
                            logPosition(ownPositionReceiver.latestPositionReport);
                        }
                    }
                }

                // The trace gets its tick on each status check, so its periodic save runs from
                // this loop.
                chartTrace.tick();
                printTime = now;
            }

            if (chartWindow != null)
            {
                chartWindow.tick();

                if (chartWindow.closed)
                {
                    chartWindow.dispose();
                    // chartWindow is cleared under the monitor so that subscriberNotification
                    // cannot use a disposed window.
                    synchronized (this) { chartWindow = null; }  // not while a notification uses it

                    // no receivers are saved, so they are thrown away and terminated
                    ownPositionReceiver.nmeaRemoveOtherReceivers(null);

                    // The TcpClient subscription added at the start of run() is removed here,
                    // before shutdown.
                    if (tcpClient != null)
                    {
                        tcpClient.subscriberList.removeSubscriber(this);
                    }

                    println("closing");
                    // closeDown() writes any unsaved trace and the stop line before the process exits.
                    chartTrace.closeDown();
                    done = true;
                    break;
                }
            }
        }

        println("exit");
        // One more bounded wait of at most half a second comes before the process exits.
        myWait();
        System.exit(0);
    }


    /**
     * Prints usage and ends the process, so a bad switch never returns to the parser.
     */
    static void help()
    {
        println("Usage: java ChartPlotter [switches] [chart-data-file]");
        println("switches:");
        println("-c      Keep mark in center of view");
        println("-?      This text ");
        println("-p<n>   Use serial port <n>. eg COM1 on Windows. ");
        println("-l<n>   Set length of prediction line to <n> in seconds");
        println("-t      Don't plott the blue trace ");
        println("-w<n>   Thickness of the red circle <n>");
        println("-s<r>   Set radius of scale circle to <r> in meters (1852 for 1nm)");
        println("-f<n>   Set log file name to <n> ");
        println("-f      Don't write log file");
        println("-r<n>   Load existing log file <n>");
        println("-m<n>   Connect to a other vehicles position server at host <n>");
        println("-i<n>   Connect to a other vehicles position server at port <n>");
        println("-h<n>   Connect to a serial port server at host <n>");
        println("-n<n>   Connect to a serial port server at port  <n>");
        println("");
        println("Example: java ChartPlotter -pCOM2");


        debug(ChartWord.timeString(21843000));

        System.exit(0);
    }


    public ChartThread(String args[])
    {
        // The whole set-up runs holding this object's monitor, so a notification arriving during
        // construction waits until the window exists.
        synchronized (this)
        {
            String chartFileName = ".";

            String tcpClientHost        = null;
            int    tcpClientPort        = TcpClient.DEFAULT_PORT;
            boolean testAllSerialPorts  = false;
            int    i                    = 0;

            // Switches are read until the first argument that does not start with '-'. The next
            // argument, if any, is the chart path, which defaults to ".". A bare "-" shows help
            // and exits.
            while ( i < args.length && args[i].charAt(0)=='-')
            {
                if (args[i].length()<2) help();

                switch (args[i].charAt(1))
                {
                    case 'c': { ChartWindow.alwaysCenter  = true;                           break; }
                    case 's': { ChartWindow.scaleCircleRadius = Integer.valueOf(args[i].substring(2)); break;}
                    case 'p': { ownPositionReceiver.nmeaAddReceiver(args[i].substring(2));  break; }
                    case 'a': { testAllSerialPorts        = true;                           break;  }
                    case 't': { ChartWindow.trace         = false;                          break;  }
                    case 'l': { ChartWindow.predictionTime= Integer.parseInt(args[i].substring(2));break;}
                    case 'w': { ChartWindow.thickness     = Integer.parseInt(args[i].substring(2));break;}
                    // "-f" with no name sets an empty log file name, which turns off log writes in
                    // ChartTrace because its write methods check the length.
                    case 'f': { chartTrace.log_file_name  = args[i].substring(2);           break; }
                    // "-r" loads an existing log into the trace before this run's "start" line is
                    // written.
                    case 'r': { chartTrace.readTrace(       args[i].substring(2));           break; }
                    case 'm': { tcpClientHost             = args[i].substring(2);           break; }
                    case 'i': { tcpClientPort             = Integer.parseInt(args[i].substring(2));break;}
                    case 'h': { ComPortTcpIp.hostName               = args[i].substring(2);           break; }
                    case 'n': { ComPortTcpIp.tcpipPort              = Integer.parseInt(args[i].substring(2));break;}
                    default                        : {help();                               break; }
                }
                i++;
            }

            // The log begins with a start line that its readers need; closeDown ends it with stop.
            chartTrace.commentTrace("start");

            if (args.length > i)
            {
                chartFileName = args[i++];
            }


            println(ChartVersion.name);
            println("You may not use this program as your only means of navigation.");
            println("Copyright 1998-2008 Example Authors www.chartplotter.example");
            println("You use this program on your own risk!");
            println("Donateware?");
            println("If you find this program useful or otherwise want to make a contribution,");
            println("please send some money to UNICEF (http://www.unicef.org/)");

            // get notacitons about received position strings
            ownPositionReceiver.subscriberList.addSubscriber(this, refNumberForOwnPosition);

            if (ComPortTcpIp.tcpipPort != 0)
            {
                // The server is tested once. If the test returns nonzero, host and port are reset
                // to null and 0.
                if (ComPortTcpIp.test() != 0)
                {
                    println("No server found at " + ComPortTcpIp.hostName +  ":" + ComPortTcpIp.tcpipPort);
                    ComPortTcpIp.hostName  = null;
                    ComPortTcpIp.tcpipPort = 0;
                }
            }
            else
            {
                println("Not using com port ip server");
            }

            // "-a" starts a receiver for every known port name, alongside any given with "-p".
            if (testAllSerialPorts)
            {
                println("trying to open all com ports");

                for (int j=0; j < ComPortTcpIp.nPortNames; j++)
                {
                    ownPositionReceiver.nmeaAddReceiver(ComPortTcpIp.portNames[j]);  // start listen thread
                }
            }

            // A TcpClient exists only when "-m" was given; it is subscribed to later, in run().
            if (tcpClientHost != null)
            {
                tcpClient = new TcpClient();
                tcpClient.hostname = tcpClientHost;
                tcpClient.port     = tcpClientPort;
                tcpClient.start(); // start thread
            }

            debug("communication started");

            debug("ChartThread " + chartFileName);

            // Selects which chart is used is decided in this class.
            chartWindow = new ChartWindow(chartFileName, chartTrace, this, ownPositionReceiver);

            debug("ChartWindow created");
        }
    }


    public static void main(String args[])
    {
        // run() ends with System.exit, so the line after it is not reached on normal shutdown.
        new ChartThread(args).run();

        debug("main done");
    }
}
