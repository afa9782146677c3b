/*
 * Starts one RobotThread and registers a shutdown hook that calls its stopThread.
 */
package helper;

/**
 * Starts one RobotThread; Ctrl-C stops it and waits for the session to end.
 */
public class Main {
    public static void main(String[] args) {
        RobotThread robotThread = new RobotThread();
        robotThread.startThread();
        // The hook runs when the JVM exits normally or is interrupted, so stopThread still runs
        // after main has returned.
        Runtime.getRuntime().addShutdownHook(new Thread(robotThread::stopThread));
    }
}
