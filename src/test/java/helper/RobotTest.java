/*
 * Drives one Robot through its browser against the chat stub, shared by every test. Setup starts
 * the stub, opens the browser, starts the sign-in, confirms it through the stub and then polls
 * until the page leaves the login URL. Each test seeds the stub with messages or friend requests,
 * runs a Robot pass and then checks the stub's record of what Robot sent. The stub answers each
 * query by echoing the message, so a friend's expected reply is its own text.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.JavascriptExecutor;

/**
 * One signed-in Robot on the web chat stand-in. Each pass starts with no unread conversation.
 */
public class RobotTest {
    private static ChatStandIn chat;
    private static Robot robot;

    @BeforeClass
    public static void signIn() throws Exception {
        chat = new ChatStandIn();
        robot = new Robot();
        robot.initBrowser();
        robot.loginZalo();
        // The stub finishes sign-in only when confirmed. Without this post the loop below would
        // poll forever.
        chat.post("/account/confirm", new JSONObject());
        while (robot.getDriver().getCurrentUrl().contains("/account/login")) Thread.sleep(500);
    }

    @AfterClass
    public static void quit() {
        chat.stop();
        robot.destroy();
    }

    private static void pass() throws Exception {
        // The 1.5 s pause gives the page time to show what the stub just received before zaloChat
        // runs.
        Thread.sleep(1500);
        robot.zaloChat();
    }

    @Test
    public void passAnswersEachFriendWithTheSpeechAndKeepsItsRules() throws Exception {
        // The message is 300 characters long, 50 more than the 250 the reply is expected to be cut
        // to.
        String longText = "a".repeat(300);
        chat.receive("Lan", "xin chào");
        chat.receive("Long", longText);
        chat.receive("Yến", "");
        chat.receive("Nhóm Hà Nội", "hi all");
        chat.receive("Đồng hương Huế", "chào cả nhà");
        pass();
        assertEquals("xin chào", chat.sent("Lan").getString(0));
        assertEquals(longText.substring(0, 250), chat.sent("Long").getString(0));
        // An empty message is expected to draw this fixed text instead of an echo.
        assertEquals("....haizzz...", chat.sent("Yến").getString(0));
        // These two conversations must not get their own text echoed back.
        assertFalse(chat.sent("Nhóm Hà Nội").toList().contains("hi all"));
        assertFalse(chat.sent("Đồng hương Huế").toList().contains("chào cả nhà"));
    }

    @Test
    public void youtubeAnswerEndsTheConversation() throws Exception {
        chat.receive("Video", "xem https://youtu.be/abc");
        pass();
        chat.receive("Video", "nữa đi");
        pass();
        // The second message comes after a reply containing a youtu.be link and gets no answer, so
        // exactly one text is sent.
        assertEquals(new JSONArray().put("xem https://youtu.be/abc").toList(), chat.sent("Video").toList());
    }

    @Test
    public void fewerThanThreeUnreadAnswersAllElseOnlyTheUnread() throws Exception {
        chat.receive("An", "một");
        chat.receive("Bình", "hai");
        // Pass 1 answers An and Bình once each. Pass 2 sees only An unread, fewer than three, so
        // Bình is answered again, making 2. Pass 3 sees Chi, Dũng and An unread, which is three,
        // so only those are answered. Bình stays at 2, and An's third text is "sáu".
        pass();
        chat.receive("An", "ba");
        pass();
        assertEquals(2, chat.sent("Bình").length());
        chat.receive("Chi", "bốn");
        chat.receive("Dũng", "năm");
        chat.receive("An", "sáu");
        pass();
        assertEquals(2, chat.sent("Bình").length());
        assertEquals("sáu", chat.sent("An").getString(2));
    }

    @Test
    public void addFriendAcceptsOneRequestAndClosesTheDialog() throws Exception {
        chat.post("/api/request", new JSONObject().put("name", "Minh"));
        chat.post("/api/request", new JSONObject().put("name", "Hoa"));
        Thread.sleep(1500);
        robot.addFriend();
        JSONObject state = chat.state();
        // Of the two requests, exactly one ends up a friend and the other stays pending.
        assertEquals(1, state.getJSONArray("friends").length());
        assertEquals(1, state.getJSONArray("requests").length());
        // The groupNameBtn element must be gone from the page, which shows that the dialog was
        // closed.
        assertNull(((JavascriptExecutor) robot.getDriver()).executeScript("return document.getElementById('groupNameBtn')"));
    }

    @Test
    public void getChatContentReturnsTheServiceJsonOrNull() throws Exception {
        JSONObject answer = new JSONObject(new ServiceAPI().getChatContent("chào", "TGFu"));
        assertEquals("chào", answer.getJSONObject("result").getJSONObject("fulfillment").getString("speech"));
        String serviceUrl = System.getProperty("service.url");
        // Binding port 0 and closing the socket at once gives a port with no listener, so the next
        // call is refused and returns null.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("service.url", "http://127.0.0.1:" + closed.getLocalPort() + "/query");
        }
        try {
            assertNull(new ServiceAPI().getChatContent("chào", "TGFu"));
        } finally {
            // The stub's address is restored because later tests in the same JVM read service.url
            // again.
            System.setProperty("service.url", serviceUrl);
        }
    }
}
