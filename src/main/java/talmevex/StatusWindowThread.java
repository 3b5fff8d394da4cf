/*
 * Runs a background thread that keeps a StatusWindow showing the own position from a ChartThread
 * and the mouse position from ChartWindow. When the thread starts, it subscribes to the
 * ChartThread's list, and each notification refreshes both displays and resets the quiet counter.
 * Between notifications the loop wakes every 500 ms and, after enough quiet waits, clears the own
 * position. The loop ends when done is set or the window reports that it is closed, then
 * unsubscribes and closes the window.
 */
package talmevex;

public class StatusWindowThread extends Thread implements SubscriberInterface {
	protected StatusWindow statusWindow = null;
	public boolean done = false;
	PosAndSpeed pos = null;
	PosAndSpeed mpos = null;
	String chartInfo;
	String posInfo;
	int nCheck = 0;
	int nWaitsWithoutPos = 0;
	ChartThread chartThread = null;

	static void error(String message) {
		System.err.println("StatusWindowThread: "+message);
		System.exit(0);
	}

	static void debug(String message) {
	}

	public static void println(String message) {
		System.out.println(message);
	}

	public synchronized void subscriberNotification(int posId) {
		pos = chartThread.getOwnPosition();
		debug("updatedPos "+posId+" "+pos);
		statusWindow.updateInfo(pos);
		// newMousePos is preferred, and mousePos is used only when newMousePos is null.
		mpos = ChartWindow.newMousePos;
		if (mpos == null) mpos = ChartWindow.mousePos;
		statusWindow.updateInfoMouse(pos, mpos);
		nWaitsWithoutPos = 0;
	}

	public synchronized void waitForMouseClick() {
		try {
			wait(500);
			
			// no position update for a while: refresh mouse info and clear own position
			if (nWaitsWithoutPos++ > 10)  {
				mpos = ChartWindow.newMousePos;
				if (mpos == null) mpos = ChartWindow.mousePos;
				statusWindow.updateInfoMouse(pos, mpos);
				statusWindow.updateInfo(null);
			}

		} catch (InterruptedException e) {}
	}

	public void run() {
		debug("start");
		chartThread.subscriberList.addSubscriber(this,0);

		while (!done) {
			waitForMouseClick();
			if (statusWindow.closed) done = true;
		}
		chartThread.subscriberList.removeSubscriber(this);
		statusWindow.close();
	}

	public void close() {
		done = true;
		chartThread.subscriberList.removeSubscriber(this);
		statusWindow.close();
	}

	/**
	 * The thread is started here, so the window and chartThread must be set before start() is
	 * called.
	 */
	public StatusWindowThread(ChartThread ct) {
		debug("StatusWindowThread start");
		chartThread = ct;
		statusWindow = new StatusWindow();
		debug("StatusWindow created");
		start();
	}

	static void help() {
		debug("Sorry, no help written");
		return;
	}

	/**
	 * Only scans the leading switches; nothing is started from here.
	 */
	public static void main(String[] args) {
		int i;

		for (i = 0; i < args.length; i++) {
			if ('-' != args[i].charAt(0)) break;
			if (args[i].length() < 2) help();
		}
	
	}

}
