/*
 * Drives a Firefox browser through Selenium to open a web chat page, answer conversations and
 * accept contact requests. initBrowser must run first, because it creates the driver that every
 * other method reads through getDriver; loginZalo then opens the page and waits for the phone
 * field, after which zaloChat and addFriend can be called repeatedly on the same session. zaloChat
 * walks the conversation list, sends a RandomString text to chats whose title holds certain place
 * words, and answers the others with text taken from a ServiceAPI JSON reply. listId is the state
 * kept across calls: Base64 keys of contacts whose reply held a youtu.be link, which later passes
 * skip. destroy ends the browser session.
 */
package helper;

import entity.RandomString;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Robot {
    static final Logger logger = Logger.getLogger(Robot.class);
    protected WebDriver driver;
    public WebDriver getDriver() {
        return driver;
    }
    public void setDriver(WebDriver driver) {
        this.driver = driver;
    }
    /**
     * Relative path, so it is resolved against the process working directory, not the class
     * location.
     */
    private String geckodriver(){
        return "./libs/geckodriver";
    }

    private boolean isLogin = false;

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    /**
     * Only ever appended to by zaloChat, so it grows for the life of the Robot; the getter hands
     * out the live list, not a copy.
     */
    private List<String> listId = new ArrayList<String>();

    public List<String> getListId() {
        return listId;
    }

    public void setListId(List<String> listId) {
        this.listId = listId;
    }

    /**
     * Must be called before any other method here, since driver stays null until the last line
     * assigns it.
     */
    public void initBrowser() {
        if(logger.isInfoEnabled()) {
            logger.info("------------------**  Init the browser **---------------------");
        }
//Code de connect to geckodriver
        System.setProperty("webdriver.gecko.driver", geckodriver());
        System.setProperty("webdriver.firefox.marionette", "true");
        // Sends the browser's own log to /dev/null, which discards it on Unix-like systems.
        System.setProperty("webdriver.firefox.logfile", "/dev/null");
        FirefoxOptions firefoxOptions = new FirefoxOptions();
        FirefoxBinary firefoxBinary = new FirefoxBinary();
        firefoxOptions.setBinary(firefoxBinary);
        FirefoxProfile ffprofile =  new FirefoxProfile();
        // A fresh profile with web notifications turned off, so no permission prompt covers the
        // page.
        ffprofile.setPreference("dom.webnotifications.enabled", false);
        firefoxOptions.setCapability("firefox_profile", ffprofile);
        firefoxOptions.setCapability("marionette", true);
        FirefoxDriver driver = new FirefoxDriver(firefoxOptions);
        // Each findElement call polls up to 10 s for a missing element before throwing.
        driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS);
        this.driver = driver;
    }

    public void loginZalo() {
        // The system property zalo.url overrides the default address, which allows another
        // endpoint without code changes.
        getDriver().navigate().to(System.getProperty("zalo.url", "https://chat.zalo.me"));
        try {
            // Implicit waits are a driver-wide setting, so from here on every lookup in zaloChat
            // and addFriend may block up to 50 s when an element is absent.
            getDriver().manage().timeouts().implicitlyWait(50, TimeUnit.SECONDS);
            if(logger.isInfoEnabled()) {
                logger.info("---------Begin login to Zalo");
            }
            // This waits up to 15 s for the phone number field. A timeout is printed, not thrown, so
            // the caller must check the login state itself.
            WebDriverWait wait = new WebDriverWait(getDriver(), 15);
            wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath("//input[@name=\"phone_num\"]")));
        } catch (Exception e) {
            if(logger.isInfoEnabled()) {
                // The stack trace is printed only when info logging is on; otherwise the failure
                // is silent.
                e.printStackTrace();
            }
        }
    }

    public void zaloChat() {
        if(logger.isInfoEnabled()) {
            logger.info("-----Continue with zaloChat().....");
        }
        // This 15 s wait object is reused further down for the chat input box in each
        // conversation.
        WebDriverWait wait = new WebDriverWait(getDriver(), 15);
        // Throws a timeout if the tab never shows, and nothing in this method catches it, so it
        // reaches the caller.
        wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("message-tab")));
        WebElement messageTab = getDriver().findElement(By.id("message-tab"));
        if (messageTab.isDisplayed()){
            if(logger.isInfoEnabled()) {
                logger.info("\n\n--------Click to message-tab....");
            }
            if(messageTab != null) messageTab.click();
            if(logger.isInfoEnabled()) {
                logger.info("\n\n--------Click to message-tab done....");
            }
        }else{
            if(logger.isInfoEnabled()) {
                logger.info("\n\n--------Not see message-tab....");
            }
        }
        if(logger.isInfoEnabled()) {
            logger.info("--------Begin chat with friends......\n");
        }
        // This and the lookups below are outside any try, so a missing element raises
        // NoSuchElementException to the caller.
        WebElement filterChat = getDriver().findElement(By.className("conv-label-title"));
        if(filterChat.isDisplayed()) {
            filterChat.click();
            // Gives the filter menu a second to open before its items are read.
            try{Thread.sleep(1000);}catch(Exception e) {}
            if(logger.isInfoEnabled()) {
                logger.info("--------Filter chat click!......");
            }
            List<WebElement> filterList = getDriver().findElements(By.className("label-list-item"));
            if(filterList.size() > 0) {
                // Clicks the first item labelled "Tin nhắn chưa đọc"; items that throw while read
                // are skipped and the search goes on.
                for (int ix = 0; ix < filterList.size(); ix++) {
                    try {
                        WebElement filterElement = filterList.get(ix);
                        String filterText = filterElement.getText();
                        if (filterText.contains("Tin nhắn chưa đọc")) {
                            filterElement.click();
                            break;
                        }
                    } catch (Exception ex) {
                    }
                }
                WebElement conversationList = getDriver().findElement(By.id("conversationListId"));
                List<WebElement> conversationItems = conversationList.findElements(By.className("item"));
                // Find Tin nhắn khác
                if(conversationItems.size() < 3){
                    if(logger.isInfoEnabled()) {
                        logger.info("--------Filter chat not found unread message!......");
                    }
                    for (int ix = 0; ix < filterList.size(); ix++) {
                        try {
                            WebElement filterElement = filterList.get(ix);
                            String filterText = filterElement.getText();
                            // click tat ca
                            if (filterText.contains("Tất cả tin nhắn")) {
                                filterElement.click();
                                break;
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            if(logger.isInfoEnabled()) {
                logger.info("--------Filter chat done!......");
            }
        }
        // The list is looked up again so it reflects whichever filter ended up active.
        WebElement conversationList = getDriver().findElement(By.id("conversationListId"));
        List<WebElement> conversationItems = conversationList.findElements(By.className("item"));

        if(logger.isInfoEnabled()) {
            logger.info("--------conversationItems......" + conversationItems.size());
        }
        ServiceAPI serviceAPI = new ServiceAPI();
        Random random = new Random();
        // Each item is handled inside its own try, so one failing conversation only ends that item
        // and the loop moves to the next.
        if(conversationItems.size() > 0) {
            for (int ix = 0; ix < conversationItems.size(); ix++) {
                try {
                    WebElement chatElement = conversationItems.get(ix);
                    String itemText = chatElement.getText();
                    // Skip không cần thiết
                    if (!itemText.contains("Tin nhắn từ người lạ") &&
                            !itemText.contains("Danh sách kết bạn") &&
                            !itemText.contains("Truyền File")) {

                        chatElement.click();
                        Thread.sleep(1000);
                        // Title and preview are read from the list item itself, not from the
                        // opened conversation.
                        WebElement titleElement = chatElement.findElement(By.className("item-title-name"));
                        WebElement messageElement = chatElement.findElement(By.className("item-message"));
                        if (logger.isInfoEnabled()) {
                            logger.info("\n--------titleElement......" + titleElement.getText());
                            logger.info("\n--------messageElement......" + messageElement.getText());
                        }
                        String strFriendName = titleElement.getText();
                        wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("richInput")));
                        WebElement chatbox = getDriver().findElement(By.id("richInput"));
                        if(strFriendName.contains("Hà Nội") ||
                                strFriendName.contains("Đồng hương")){
                            // Two coin flips gate sending, so a visible box gets a message in
                            // about one of four passes; the else branch runs when the box is
                            // hidden or the first flip is false.
                            if (chatbox.isDisplayed() && random.nextBoolean()) {
                                RandomString randomString = new RandomString();
                                String chatMessage = randomString.getRandomStr();
                                if(random.nextBoolean()) {
                                    chatbox.click();
                                    chatbox.sendKeys(chatMessage);
                                    chatbox.sendKeys(Keys.RETURN);
                                    Thread.sleep(1000);
                                    if(logger.isInfoEnabled()) {
                                        logger.info("\n\n\n--------đã gửi tin nhắn tới phòng chát \n\n\n");
                                    }
                                }
                            } else {
                                if(logger.isInfoEnabled()) {
                                    logger.info("\n\n--------Not found chat form....");
                                }
                            }
                        }else {
                            // The title bytes come from the platform default charset, and the
                            // Base64 text is the key stored in listId and matched by checkString.
                            String encoded = Base64.getEncoder().encodeToString(strFriendName.getBytes());
                            // Conversations already recorded in listId get no reply from the
                            // service.
                            if(!checkString(encoded)) {
                                // lấy response
                                String contentCommentJSON = serviceAPI.getChatContent(messageElement.getText(), encoded);
                                String contentComment = null;
                                try {
                                    if (contentCommentJSON != null) {
                                        JSONObject jsonResponse = new JSONObject(contentCommentJSON);

                                        if (jsonResponse.has("result")) {
                                            JSONObject jsonResults = jsonResponse.getJSONObject("result");
                                            if (jsonResults.has("fulfillment")) {
                                                JSONObject jsonFulfillment = jsonResults.getJSONObject("fulfillment");
                                                if (jsonFulfillment.has("speech")) {
                                                    contentComment = (String) jsonFulfillment.get("speech");
                                                    // Replies longer than 255 chars are cut to their
                                                    // first 250; for example a 300-char reply becomes
                                                    // 250 chars, while one of exactly 255 is sent
                                                    // unchanged.
                                                    if(contentComment.length() > 255){
                                                        contentComment = contentComment.substring(0, 250);
                                                    }
                                                    if (logger.isInfoEnabled()) {
                                                        logger.info("\n ----------- contentComment -------------" + contentComment);
                                                        logger.info("\n ----------- jsonFulfillment -------------" + jsonFulfillment);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (logger.isInfoEnabled()) {
                                        e.printStackTrace();//Log exception
                                    }
                                }

                                if (chatbox.isDisplayed()) {
                                    // Fallback text so something is always typed when the service
                                    // gives no usable speech.
                                    if (contentComment == null) contentComment = "....haizzz...";
                                    chatbox.click();
                                    chatbox.sendKeys(contentComment);
                                    // The key is recorded before Enter is pressed, so once this
                                    // reply goes out the contact is skipped by checkString on
                                    // later passes.
                                    if(contentComment.contains("https://youtu.be/")) {
                                        listId.add(encoded);
                                        if (logger.isInfoEnabled()) {
                                            logger.info("\n ----------- this.listId -------------" + listId.toString());
                                        }
                                    }
                                    chatbox.sendKeys(Keys.RETURN);
                                    Thread.sleep(1000);
                                    if (logger.isInfoEnabled()) {
                                        logger.info("\n\n\n--------đã gửi tin nhắn, nghỉ trong 5 giây....." + contentComment + "\n\n\n");
                                    }
                                } else {
                                    if(logger.isInfoEnabled()) {
                                        logger.info("\n\n--------Not found chat form....");
                                    }
                                }
                            }
                        }
                    }

                    // Pause between conversations, also taken for skipped items.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The contact tab must appear within 3 s; the wait sits outside the try, so a timeout reaches
     * the caller.
     */
    public void addFriend() {
        // Cho kết bạn
        WebDriverWait wait = new WebDriverWait(getDriver(), 3);
        wait.until(ExpectedConditions.visibilityOfElementLocated(By.id("contact-tab")));
        WebElement contactTab = getDriver().findElement(By.id("contact-tab"));
        if (contactTab.isDisplayed()) {
            if(logger.isInfoEnabled()) {
                logger.info("\n\n--------Click to contact....");
            }
            contactTab.click();
        }else{
            if(logger.isInfoEnabled()) {
                logger.info("\n\n--------Not see contact....");
            }
        }
        // Xac nhan ket ban
        List<WebElement> friendButtons = getDriver().findElements(By.className("fr-button"));
        if(logger.isInfoEnabled()) {
            logger.info("--------Number of friend confirm is......"+friendButtons.size());
        }
        try {
            if (friendButtons.size() > 0) {
                // At most the first three buttons are examined; with 5 buttons, indexes 0 to 2 are
                // checked and 3 and 4 are ignored.
                int limitFriendTime = friendButtons.size();
                if(limitFriendTime > 3) limitFriendTime = 3;
                for (int ix = 0; ix < limitFriendTime; ix++) {
                    WebElement friendConfirmElement = friendButtons.get(ix);
                    String friendContent = friendConfirmElement.getText();
                    if (friendContent.contains("Đồng ý")) {
                        if (friendConfirmElement.isDisplayed()) {
                            if(logger.isInfoEnabled()) {
                                logger.info("\n\n--------Click to confirm add friend....");
                            }
                            // After one accepted request the loop breaks, so each call accepts at
                            // most one.
                            friendConfirmElement.click();
                            Thread.sleep(1000);
                            // findElements returns an empty list rather than throwing, so this
                            // probes for the groupNameBtn dialog; if it appeared, clicking it
                            // dismisses it.
                            Boolean isPresent = getDriver().findElements(By.id("groupNameBtn")).size() > 0;
                            if(isPresent) {
                                WebElement cancelElement = getDriver().findElement(By.id("groupNameBtn"));
                                cancelElement.click();
                            }
                            break;
                        }
                    }
                }
            }
        }catch (Exception e) {}
    }

    /**
     * Substring match over every stored key: true if any trimmed entry contains search, so an
     * empty search would match as soon as the list has one entry.
     */
    private Boolean checkString(String search){
        for(String str: listId) {
            if(str.trim().contains(search)) return true;
        }
        return false;
    }

    /**
     * Ends the browser session; calling it before initBrowser fails because driver is still null.
     */
    public void destroy() {
        driver.quit();
    }
}
