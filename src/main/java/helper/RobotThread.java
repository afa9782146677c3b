package helper;

import org.apache.log4j.Logger;

/**
 * Runs one Robot session on its own thread. running is volatile, so a stop from another thread is
 * seen by the loop.
 */
public class RobotThread implements Runnable {
	private Thread thread;
	private volatile boolean running;
	private String threadName = "Automation";
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}

	private String link;
	public String getThreadName() {
		return threadName;
	}
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	public boolean isRunning() {
		return running;
	}
	public void setRunning(boolean running) {
		this.running = running;
	}

	static final Logger logger = Logger.getLogger(RobotThread.class);

	public synchronized void startThread() {
		running = true;
		thread = new Thread(this, threadName);
		thread.start();
	}

	/**
	 * The loops notice the cleared flag only after the current zaloChat pass and its 3 s sleep, or
	 * the current 2 s sign-in check.
	 */
	public void stopThread() {
		running = false;
		// A thread cannot wait for itself to finish
		if (Thread.currentThread() == thread) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Robot robot = new Robot();
		robot.initBrowser();
		robot.loginZalo();

		// Polls the URL every 2 s until it leaves the login page or a stop comes, with no time limit.
		Boolean waitingLogin = true;
		try {
			while (waitingLogin && isRunning()) {
				String currentUrl = robot.getDriver().getCurrentUrl();
				if (currentUrl.contains("/account/login")) {
					if(logger.isInfoEnabled()) {
						logger.info("--------Waiting to login zalo......");
					}
				} else {
					waitingLogin = false;
					if(logger.isInfoEnabled()) {
						logger.info("--------Login zalo to zalo had been success......");
					}
                    // This gives the chat UI 20 s to load after login.
                    Thread.sleep(20000);
					if(logger.isInfoEnabled()) {
						logger.info("-----Continue with chat.....");
					}
					int timeRun = 0;
// This chunk of code manage Thread
					while (isRunning()) {
						timeRun++;
						// sau 8 lần chạy là kết bạn
						if(timeRun % 8 == 5) {
							robot.addFriend();
						}
						robot.zaloChat();
						Thread.sleep(3000);
					}
					if(logger.isInfoEnabled()) {
						logger.info("-----End of session!.....");
					}
				}
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		robot.destroy();
		stopThread();
	}
}
