/*
 * Runs whole RobotThread sessions against the chat stub. One session signs in, answers a friend
 * and is stopped while a second message waits. The other is stopped before sign-in is ever
 * confirmed. Both fail only by throwing or by passing their timeouts.
 */
package helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RobotThreadTest {
    @Test(timeout = 300000)
    public void sessionSignsInAnswersAFriendAndStops() throws Exception {
        ChatStandIn chat = new ChatStandIn();
        try {
            RobotThread robotThread = new RobotThread();
            robotThread.startThread();
            // The 8 s wait lets the thread reach the login page before the stub confirms sign-in.
            Thread.sleep(8000);
            chat.post("/account/confirm", new org.json.JSONObject());
            chat.receive("Lan", "xin chào");
            while (chat.sent("Lan").isEmpty()) Thread.sleep(1000);
            chat.receive("Lan", "cảm ơn");
            // The stop comes while "cảm ơn" is still unanswered, and the first reply must still be
            // the echo.
            robotThread.stopThread();
            assertEquals("xin chào", chat.sent("Lan").getString(0));
        } finally {
            chat.stop();
        }
    }

    @Test(timeout = 120000)
    public void stopBeforeSignInEndsTheSession() throws Exception {
        ChatStandIn chat = new ChatStandIn();
        try {
            RobotThread robotThread = new RobotThread();
            robotThread.startThread();
            Thread.sleep(8000);
            // The session is stopped while it still waits on the login page, and the 120 s timeout
            // fails the test if stopping hangs.
            robotThread.stopThread();
        } finally {
            chat.stop();
        }
    }
}
