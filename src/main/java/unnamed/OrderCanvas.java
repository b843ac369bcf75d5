/*
 * Shows a paginated purchase or free-trial screen on a full-screen canvas, sends the order request
 * over HTTP on a worker thread, and shows the result before handing control back. The constructor
 * reads layout and order settings from application properties and picks a state through setState,
 * while a thread running run() repaints about every 100 ms so paint and drawFooter render the
 * current state. keyPressed and pointerPressed drive the transitions: confirming in state 0 moves
 * to state 1 and starts a thread that calls requestOrder through the inner HttpClient and then
 * sets state 2. Purchase and trial usage persist in single-record stores handled by loadRecord,
 * saveRecord and readTryCount. Each key that leaves the dialog reports to the listener through
 * onDialogResult, restores the previous screen and calls reset, which ends the repaint loop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the constructor can start the repaint loop on a thread that runs this
 * canvas itself.
 */
public final class OrderCanvas extends Canvas implements Runnable {
    /**
     * Set to this canvas just before it is shown and cleared by reset; it is the Displayable
     * passed to setCurrent.
     */
    public OrderCanvas instance = null;
    private HttpClient httpClient;
    /**
     * Set by HttpClient.fetch when Connector.open throws ConnectionNotFoundException; reset clears
     * it.
     */
    public boolean connectFailed = false;
    private int width;
    private int height;
    private String sender;
    private String cpId;
    private String cpServiceId;
    private String packageId;
    private String channelId;
    private String price;
    private String monthOrder;
    private String finalVersion;
    private String fid;
    /**
     * In state 0 with confirmEnabled, the first confirm shows the extra confirmation text and sets
     * this false, so the second confirm starts the order; leaving with the back key sets it true
     * again.
     */
    public boolean ready = true;
    public boolean confirmEnabled = false;
    /**
     * The constructor sets this false unless tbSoftKeyReverse is "true"; it only swaps the corners
     * where drawFooter draws labels, while the key mapping in keyPressed stays the same.
     */
    public boolean softKeyReverse = true;
    public boolean touchScreen = false;
    /**
     * Values used here: 0 order offer, 1 connecting, 2 result, 3 free-trial offer, 10 a loading
     * message; paint, drawFooter, keyPressed and pointerPressed all branch on it.
     */
    public int state;
    /**
     * Loop condition of run(); reset sets it false, which stops the repaint thread after its
     * current frame.
     */
    private boolean running = true;
    private Displayable previousScreen;
    private MIDlet midlet = null;
    private GameCanvas listener = null;
    /**
     * Filled from messageTable only on the non-trial path of the constructor; requestOrder looks
     * up the result code as a decimal string key.
     */
    public Hashtable errorMessages = new Hashtable();
    private String title = "";
    private String line1 = "";
    private String line2 = "";
    private String hint1 = "";
    private String hint2 = "";
    // Result code -> message; title, line1 and line2 are delimited by &, #, * and %.
    private final String[][] messageTable = {{"115", "&您还没有订购本业务#请先订购*%"}, {"126", "&您的手机号码#无法使用本业务*%"}, {"127", "&您的手机号码#余额不足*%"}, {"1301", "&激活成功#本次激活不扣费*请继续游戏%"}, {"1312", "&用户请求消费#业务所属的套餐*不存在订购关系%"}, {"1318", "&用户请求消费#业务所属的套餐*为下线状态%"}, {"1323", "&未找到用户下载#记录请重新下载*%"}, {"1325", "&用户向servlet#发送请求时参数不全*%"}, {"1833", "&此业务已下线#*%"}, {"1876", "&请使用中国移动#手机号码使用本业务*%"}};
    /**
     * Exclusive end index in text of each wrapped row, built by wrapText; the last entry is
     * text.length().
     */
    private int[] lineBreaks = null;
    /**
     * The layout fields below are defaults; the constructor overwrites them from the font and the
     * tb* application properties.
     */
    private int fontHeight = 20;
    private int marginW = 20;
    private int topY = 2;
    private int canvasWidth = 240;
    private int canvasHeight = 320;
    private int rowHeight = 24;
    private int pageCount = 0;
    /**
     * Rows drawn per page, from canvasHeight / rowHeight - 2 or tbMaxRows when that is positive;
     * pageCount is the ceiling of rows over this value.
     */
    private int rowsPerPage = 0;
    private int maxRows = 0;
    private int currentPage;
    private String text = null;
    /**
     * Height of the bottom touch strip and width of each corner tap zone in pointerPressed;
     * drawFooter also insets the touch page labels by this amount.
     */
    private int btnOffset = 50;
    /**
     * Raw body of the last request; null after a network failure, which makes paint show hint1 and
     * hint2 instead of line1 and line2.
     */
    public String response = "";
    public String orderUrl;
    public String orderUrlDisplay;
    public int resultCode;
    private boolean purchased = false;
    private boolean purchaseSuccess = false;
    public Thread worker;
    /**
     * Frame counter for the connecting text; paint switches colour on every fifth frame.
     */
    public int blinkTick = 0;
    /**
     * Counts painted frames in state 1; paint gives up and moves to state 2 once it passes 500.
     */
    public static int loadingTicks = 0;
    /**
     * Progress marker overwritten at each step of fetch and readBody; this class only writes it.
     */
    public static int debugStep = 0;
    public int pageBlink = 0;
    /**
     * Trial allowance from MIG09_trycount; being static, it keeps an earlier value when the
     * property is missing.
     */
    private static int tryCount;
    /**
     * Trials already used, loaded from the "isTry" store and written back after each accepted
     * trial.
     */
    public static int usedTries;
    private Font font;

    /**
     * Drops references to the screen, midlet, listener and HTTP client and sets running false, so
     * the repaint thread exits and this canvas can no longer act on keys that reach the listener.
     */
    private void reset() {
        this.connectFailed = false;
        this.httpClient = null;
        this.previousScreen = null;
        this.midlet = null;
        this.listener = null;
        this.running = false;
        this.blinkTick = 0;
        this.instance = null;
    }

    private void setState(int state) {
        // States without text still reset paging to a single page, so keyPressed and
        // pointerPressed stop turning pages.
        this.pageCount = 1;
        this.currentPage = 1;
        String msg = null;
        switch (state) {
            case 0:
                msg = "游戏名称：开心仓鼠大作战\n服务提供商：示例开发商\n资费说明：^元\n点击“确认”按钮确认购买。一次激活，终身使用，激活需联网,如您曾激活过本游戏则此次激活不扣费。";
                // Splices the price into the one '^' in the template; with price "4" the fee line
                // ends with 4 and the yuan character.
                setText(new StringBuffer().append(msg.substring(0, msg.indexOf("^"))).append(this.price).append(msg.substring(msg.indexOf("^") + 1)).toString());
                break;
            case 3:
                // setState(3) relies on midlet already being assigned, which the constructor does
                // before calling it.
                String tryCountProp = this.midlet.getAppProperty("MIG09_trycount");
                if (tryCountProp != null) {
                    tryCount = Integer.parseInt(tryCountProp);
                }
                // readTryCount returns -1 or -2 when the store fails, which raises the number
                // shown.
                usedTries = readTryCount();
                // Example: tryCount 3 and usedTries 1 give 2 free trials shown; accepting in state
                // 3 then stores 2.
                int remaining = tryCount - usedTries;
                msg = "您有^次免费试玩机会。";
                setText(new StringBuffer().append(msg.substring(0, msg.indexOf("^"))).append(remaining).append(msg.substring(msg.indexOf("^") + 1)).toString());
                break;
        }
        // The state is assigned after setText, so the new text and page count are in place when it
        // changes.
        this.state = state;
    }

    private void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, this.width, this.height);
    }

    /**
     * Runs on the worker thread and blocks on the network. It returns true for result code 1300,
     * for 1301, and for any parsed code when finalVersion is not "true"; it returns false on
     * network failure or any other code, leaving title and lines for paint.
     */
    public final boolean requestOrder(String sender, String cpId, String cpServiceId, String packageId, String fidOrChannel) {
        // monthOrder "true" adds packageId to the query; fid "true" sends the last argument as
        // fid, otherwise as channelId. The worker always passes channelId as that argument.
        if (this.monthOrder.equals("true")) {
            if (this.fid.equals("true")) {
                // orderUrl sends the service path, taken by substringAfter from the first slash at
                // index 10 or later, to a fixed gateway address; orderUrlDisplay is the full
                // direct form used by the parallel request in fetch.
                this.orderUrl = new StringBuffer().append("http://10.0.0.172:80/").append(substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)).append("?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&packageId=").append(packageId).append("&fid=").append(fidOrChannel).toString();
                this.orderUrlDisplay = new StringBuffer().append("http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&packageId=").append(packageId).append("&fid=").append(fidOrChannel).toString();
            } else {
                this.orderUrl = new StringBuffer().append("http://10.0.0.172:80/").append(substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)).append("?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&packageId=").append(packageId).append("&channelId=").append(fidOrChannel).toString();
                this.orderUrlDisplay = new StringBuffer().append("http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&packageId=").append(packageId).append("&channelId=").append(fidOrChannel).toString();
            }
        } else if (this.fid.equals("true")) {
            this.orderUrl = new StringBuffer().append("http://10.0.0.172:80/").append(substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)).append("?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&fid=").append(fidOrChannel).toString();
            this.orderUrlDisplay = new StringBuffer().append("http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&fid=").append(fidOrChannel).toString();
        } else {
            this.orderUrl = new StringBuffer().append("http://10.0.0.172:80/").append(substringAfter("http://gmp.i139.cn/bizcontrol/OrderSingleGame", "/", 10)).append("?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&channelId=").append(fidOrChannel).toString();
            this.orderUrlDisplay = new StringBuffer().append("http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&channelId=").append(fidOrChannel).toString();
        }
        // request returns null after all fetch attempts fail or on any decoding exception.
        String str = this.httpClient.request(this.orderUrl, this.orderUrlDisplay, "GET", null);
        this.response = str;
        // Failure text goes to hint1 and hint2, which paint picks because response is now null.
        if (str == null) {
            this.title = "联网失败";
            this.hint1 = "如多次失败";
            this.hint2 = "请重新启动游戏";
            return false;
        }
        // Example: a body "status=1300\r\n" yields "1300". A body without a numeric status makes
        // parseInt throw, so the worker ends before setState(2) and paint's 500-frame limit later
        // moves to state 2.
        this.resultCode = Integer.parseInt(extractBetween(str, "status=", "\r"));
        String str3 = (String) this.errorMessages.get(String.valueOf(this.resultCode));
        // Non-final builds mark the game as bought for any code, so the next constructor call
        // skips the dialog through loadRecord("isBuy").
        if (this.resultCode == 1300 || this.finalVersion.equals("false")) {
            saveRecord("isBuy", String.valueOf(true).getBytes());
        }
        if (this.resultCode == 1300) {
            this.title = "您已购买成功:";
            this.line1 = new StringBuffer().append("花费").append(this.price).append("元").toString();
            this.line2 = "请继续游戏";
            return true;
        }
        // Table entries split on &, # , * and % into title, line1 and line2; a code missing from
        // the table only sets a title that includes the code.
        if (str3 != null) {
            this.title = extractBetween(str3, "&", "#");
            this.line1 = extractBetween(str3, "#", "*");
            this.line2 = extractBetween(str3, "*", "%");
        } else {
            this.title = new StringBuffer().append("激活失败:").append(this.resultCode).toString();
        }
        // Any build whose finalVersion is not "true" replaces the title with a test message
        // showing price and code and reports success.
        if (!this.finalVersion.equals("true")) {
            this.title = new StringBuffer().append("测试成功:").append(this.price).append("元:").append(this.resultCode).toString();
            return true;
        }
        // Code 1301 keeps its table message and counts as success.
        if (this.resultCode == 1301) {
            return true;
        }
        return false;
    }

    /**
     * Frame loop for all states; state 1 animation and its timeout depend on these repaints.
     */
    public final void run() {
        while (this.running) {
            long currentTime = System.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until paint finishes, so frame time includes drawing.
            serviceRepaints();
            // Sleeps only the rest of the 100 ms frame; if a sleep ends early the inner loop
            // sleeps again.
            while (System.currentTimeMillis() - currentTime < 100) {
                try {
                    Thread.sleep(100 - (System.currentTimeMillis() - currentTime));
                } catch (Exception e) {
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // With several pages, up and down game actions turn pages first; the same key code then
        // still goes through the soft-key mapping below.
        if (this.pageCount > 1) {
            handleKey(keyCode);
        }
        // Common left soft-key codes are mapped to 100 (confirm) and right soft-key codes to 101
        // (back); -11 also counts as back.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            keyCode = 100;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            keyCode = 101;
        }
        if (keyCode == -11) {
            keyCode = 101;
        }
        // State 0 ends by falling through into state 1's return; in state 1 keys do nothing while
        // the request runs.
        switch (this.state) {
            case 0:
                switch (keyCode) {
                    case 100:
                        // Orders at once when confirmEnabled is false; otherwise only after the
                        // extra confirmation text has been shown and ready cleared.
                        if (!this.confirmEnabled || !this.ready) {
                            setState(1);
                            // The old worker reference is dropped and memory collected, with a
                            // short pause, before a new request thread starts.
                            if (this.worker != null) {
                                this.worker = null;
                            }
                            System.gc();
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            // The worker stores requestOrder's result in purchased and
                            // purchaseSuccess and then switches to state 2, which paint and
                            // keyPressed use next.
                            this.worker = new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    OrderCanvas.setPurchased(OrderCanvas.this, OrderCanvas.this.requestOrder(OrderCanvas.this.getSender(OrderCanvas.this), OrderCanvas.this.getCpId(OrderCanvas.this), OrderCanvas.this.getCpServiceId(OrderCanvas.this), OrderCanvas.this.getPackageId(OrderCanvas.this), OrderCanvas.this.getChannelId(OrderCanvas.this)));
                                    OrderCanvas.setPurchaseSuccess(OrderCanvas.this, OrderCanvas.isPurchased(OrderCanvas.this));
                                    OrderCanvas.setStateOf(OrderCanvas.this, 2);
                                }
                            });
                            this.worker.start();
                            break;
                        } else {
                            // Second confirmation text, shown once before the order when
                            // confirmEnabled is set.
                            String msg = "尊敬的客户，您即将购买：\n游戏名称：开心仓鼠大作战\n服务提供商：示例服务商\n资费说明^元\n点击“确定”按钮确认购买。\n中国移动";
                            setText(new StringBuffer().append(msg.substring(0, msg.indexOf("^"))).append(this.price).append(msg.substring(msg.indexOf("^") + 1)).toString());
                            this.ready = false;
                            repaint();
                            serviceRepaints();
                            break;
                        }
                    case 101:
                        // Back in state 0: the listener is told the purchase did not happen and
                        // the previous screen returns.
                        this.ready = true;
                        this.listener.onDialogResult(false);
                        Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
                        reset();
                        // When GameState.exitRequested is set, GameState.reset and
                        // GameState.enter(0) are called after leaving the dialog.
                        if (GameState.exitRequested) {
                            GameState.exitRequested = true;
                            GameState.reset();
                            GameState.enter(0);
                            break;
                        }
                        break;
                }
            case 1:
                return;
            case 2:
                switch (keyCode) {
                    case 100:
                        // Confirm on the result screen passes purchaseSuccess to the listener and
                        // writes "isBuy" again under the same condition requestOrder used.
                        this.listener.onDialogResult(this.purchaseSuccess);
                        if (this.purchaseSuccess && (this.resultCode == 1300 || this.finalVersion.equals("false"))) {
                            saveRecord("isBuy", String.valueOf(true).getBytes());
                        }
                        Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
                        reset();
                        break;
                }
                return;
            case 3:
                switch (keyCode) {
                    case 100:
                        // Accepting a trial counts it, tells the listener to proceed and stores
                        // the count as four little-endian bytes in "isTry".
                        usedTries++;
                        this.listener.onDialogResult(true);
                        saveRecord("isTry", intToBytes(usedTries));
                        Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
                        reset();
                        return;
                    // Declining a trial reports false and follows the same GameState exit path as
                    // the back key in state 0.
                    case 101:
                        this.listener.onDialogResult(false);
                        Display.getDisplay(this.midlet).setCurrent(this.previousScreen);
                        reset();
                        if (GameState.exitRequested) {
                            GameState.exitRequested = true;
                            GameState.reset();
                            GameState.enter(0);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        // Taps only act in states 0, 2 and 3, and only in the bottom strip of height btnOffset.
        switch (this.state) {
            case 0:
            case 2:
            case 3:
                // Example with width 240, height 320 and btnOffset 50: y above 270; x in 1..49
                // acts as left soft key, 191..239 as right, 51..119 previous page, 121..189 next
                // page; x of 50, 120 or 190 does nothing.
                if (y > this.height - this.btnOffset) {
                    if (x > 0 && x < this.btnOffset) {
                        keyPressed(-6);
                        return;
                    }
                    if (x > this.width - this.btnOffset && x < this.width) {
                        keyPressed(-7);
                        return;
                    } else if (x < this.width / 2 && x > this.btnOffset) {
                        prevPage();
                        return;
                    } else {
                        if (x > this.width / 2 && x < this.width - this.btnOffset) {
                            nextPage();
                            return;
                        }
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clears to black every frame, then draws the current state; the font is set up front because
     * drawFooter and drawString use it.
     */
    public final void paint(Graphics g) {
        fillBackground(g, 0);
        if (this.font != null) {
            g.setFont(this.font);
        }
        switch (this.state) {
            case 0:
                g.setColor(16777215);
                if (this.font != null) {
                    g.setFont(this.font);
                }
                drawPage(g, this.currentPage, this.rowsPerPage, this.rowHeight, this.lineBreaks, 0, 0, this.topY, this.text);
                drawFooter(g);
                return;
            case 1:
                // At the 100 ms frame pace, 500 frames give about 50 seconds before the loading
                // screen gives up.
                loadingTicks++;
                this.blinkTick++;
                // The colour changes on one frame out of five, which makes the connecting text
                // blink.
                if (this.blinkTick > 3) {
                    g.setColor(16716287);
                    this.blinkTick = 0;
                } else {
                    g.setColor(16777215);
                }
                // Anchor 17 is HCENTER | TOP, so text is centred on x.
                g.drawString("联网中，请稍等", this.width >> 1, this.height >> 1, 17);
                if (loadingTicks > 500) {
                    loadingTicks = 0;
                    this.title = "联网失败";
                    this.line1 = "如多次失败";
                    this.line2 = "请重新启动游戏";
                    // Timeout leaves the failure text in line1 and line2; paint shows these only
                    // while response is non-null.
                    setState(2);
                    return;
                }
                return;
            case 2:
                g.setColor(16777215);
                g.drawString(this.title, this.width >> 1, 10, 17);
                // A null response means the request failed, so the hint lines replace the result
                // lines.
                if (this.response == null) {
                    g.drawString(this.hint1, this.width >> 1, 40, 17);
                    g.drawString(this.hint2, this.width >> 1, 70, 17);
                } else {
                    g.drawString(this.line1, this.width >> 1, 40, 17);
                    g.drawString(this.line2, this.width >> 1, 70, 17);
                }
                drawFooter(g);
                return;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
                g.setColor(16777215);
                if (this.font != null) {
                    g.setFont(this.font);
                }
                drawPage(g, this.currentPage, this.rowsPerPage, this.rowHeight, this.lineBreaks, 0, 0, this.topY, this.text);
                drawFooter(g);
                return;
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
                g.setColor(16777215);
                g.drawString("载入中..", this.width >> 1, this.height >> 1, 17);
                return;
            default:
                return;
        }
    }

    /**
     * Returns the text between the first delim1 and the next delim2, or "" when either is missing.
     */
    private static String extractBetween(String str, String delim1, String delim2) {
        int start = str.indexOf(delim1);
        if (start > -1) {
            start += delim1.length();
        }
        // The search for delim2 starts one past the text start, so a delim2 right after delim1 is
        // not matched; for "&A#B*C%" with "&" and "#" the result is "A".
        int end = str.indexOf(delim2, start + 1);
        if (start > -1 && end > -1) {
            return str.substring(start, end);
        }
        return "";
    }

    /**
     * Returns what follows the first delim at or after fromIndex; example: "abcdefghij/kl/m" with
     * "/" and 10 gives "kl/m". When delim is absent it drops only the first character.
     */
    private static String substringAfter(String str, String delim, int fromIndex) {
        int start = str.indexOf(delim, fromIndex);
        if (start == -1) {
            start = 0;
        }
        return str.substring(start + 1);
    }

    /**
     * Each store holds a single value: the first write adds it and later writes overwrite record
     * 1.
     */
    private static void saveRecord(String storeName, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Record ID 1 is the first record added to a fresh store, which the branch above
                // guarantees.
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            return;
        } catch (Throwable th) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e3) {
            }
            throw th;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e4) {
        }
    }

    /**
     * Returns record 1 of the named store, or null when the store is empty or opening or reading
     * fails.
     */
    public static byte[] loadRecord(String storeName) {
        RecordStore store = null;
        byte[] result = null;
        try {
            // Opening with create set means a first lookup creates an empty store and returns
            // null, which the constructor reads as not bought.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() >= 1) {
                result = store.getRecord(1);
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            return result;
        } catch (Throwable th) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e3) {
            }
            throw th;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e4) {
        }
        return result;
    }

    /**
     * Always returns 3 whatever MIDlet is passed, so a caller using it as launchMode gets the
     * free-trial path of the constructor.
     */
    public static int getLaunchMode(MIDlet midlet) {
        return 3;
    }

    /**
     * Returns the stored trial count, 0 when the store has no record, -1 when reading failed and
     * the store closed, and -2 when closing failed.
     */
    private static int readTryCount() {
        RecordStore store = null;
        boolean found = false;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("isTry", true);
            if (store.getNumRecords() >= 1) {
                found = true;
                data = store.getRecord(1);
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return -1;
            } catch (RecordStoreException e2) {
                return -2;
            }
        } catch (Throwable th) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e3) {
                return -2;
            }
            throw th;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e4) {
            return -2;
        }
        if (!found) {
            return 0;
        }
        return bytesToInt(data);
    }

    /**
     * Little-endian decode; bytes {2, 1, 0, 0} give 258. It expects at least four bytes, as
     * intToBytes writes.
     */
    private static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 255) | ((bytes[1] << 8) & 65280) | ((bytes[2] << 16) & 16711680) | ((bytes[3] << 24) & (-16777216));
    }

    /**
     * Little-endian encode, the inverse of bytesToInt; 258 becomes {2, 1, 0, 0}.
     */
    private static byte[] intToBytes(int value) {
        byte[] b = new byte[4];
        b[3] = (byte) (255 & (value >> 24));
        b[2] = (byte) (255 & (value >> 16));
        b[1] = (byte) (255 & (value >> 8));
        b[0] = (byte) ((255 & value) >> 0);
        return b;
    }

    /**
     * Layout fields and price must be set before setState, because setState(0) and setState(3)
     * call setText, which wraps text with them.
     */
    public OrderCanvas(int width, int height, Displayable previousScreen, MIDlet midlet, GameCanvas listener, int launchMode) {
        this.ready = true;
        this.width = width;
        this.height = height;
        this.previousScreen = previousScreen;
        this.midlet = midlet;
        this.listener = listener;
        // Small plain system font (face 0, style 0, size 8); its height is the default row metric.
        this.font = Font.getFont(0, 0, 8);
        this.canvasWidth = this.width;
        this.canvasHeight = this.height;
        this.fontHeight = this.font.getHeight();
        String tbFontH = midlet.getAppProperty("tbFontH");
        // Negative property values are ignored; a non-numeric value makes parseInt throw out of
        // the constructor.
        if (tbFontH != null && Integer.parseInt(tbFontH) >= 0) {
            this.fontHeight = Integer.parseInt(tbFontH);
        }
        // Rows default to two pixels more than the font height unless tbRowH overrides them.
        this.rowHeight = this.fontHeight + 2;
        String tbRowH = midlet.getAppProperty("tbRowH");
        if (tbRowH != null && Integer.parseInt(tbRowH) >= 0) {
            this.rowHeight = Integer.parseInt(tbRowH);
        }
        this.marginW = 10;
        String tbMarginW = midlet.getAppProperty("tbMarginW");
        if (tbMarginW != null && Integer.parseInt(tbMarginW) >= 0) {
            this.marginW = Integer.parseInt(tbMarginW);
        }
        this.topY = 2;
        String tbTopY = midlet.getAppProperty("tbTopY");
        if (tbTopY != null && Integer.parseInt(tbTopY) >= 0) {
            this.topY = Integer.parseInt(tbTopY);
        }
        this.confirmEnabled = false;
        String tbConfirm = midlet.getAppProperty("tbConfirm");
        if (tbConfirm != null && tbConfirm.equals("true")) {
            this.confirmEnabled = true;
        }
        String tbMaxRows = midlet.getAppProperty("tbMaxRows");
        if (tbMaxRows != null && Integer.parseInt(tbMaxRows) >= 0) {
            this.maxRows = Integer.parseInt(tbMaxRows);
        }
        this.btnOffset = 50;
        String tbBtnOffset = midlet.getAppProperty("tbBtnOffset");
        if (tbBtnOffset != null && Integer.parseInt(tbBtnOffset) >= 0) {
            this.btnOffset = Integer.parseInt(tbBtnOffset);
        }
        this.softKeyReverse = false;
        String tbSoftKeyReverse = midlet.getAppProperty("tbSoftKeyReverse");
        if (tbSoftKeyReverse != null && tbSoftKeyReverse.equals("true")) {
            this.softKeyReverse = true;
        }
        this.touchScreen = false;
        String tbTouchScreen = midlet.getAppProperty("tbTouchScreen");
        if (tbTouchScreen != null && tbTouchScreen.equals("true")) {
            this.touchScreen = true;
        }
        // Read before setState because the state 0 offer text splices this price in.
        this.price = midlet.getAppProperty("MIG06_cPrice");
        setState(launchMode);
        // The trial path shows the canvas at once and skips the order properties, the message
        // table and the HTTP client.
        if (launchMode == 3) {
            this.instance = this;
            this.running = true;
            Display.getDisplay(midlet).setCurrent(this.instance);
            Thread orderThread = new Thread(this);
            orderThread.start();
            setFullScreenMode(true);
            return;
        }
        this.sender = midlet.getAppProperty("MIG01_sender");
        this.cpId = midlet.getAppProperty("MIG02_cpId");
        this.channelId = midlet.getAppProperty("MIG03_channelId");
        this.finalVersion = midlet.getAppProperty("MIG04_isFinalVersion");
        this.cpServiceId = midlet.getAppProperty("MIG05_cpServiceId");
        this.monthOrder = midlet.getAppProperty("MIG07_isMonthOrder");
        this.packageId = midlet.getAppProperty("MIG08_packageId");
        this.fid = midlet.getAppProperty("MIG10_fid");
        for (int i = 0; i < this.messageTable.length; i++) {
            this.errorMessages.put(this.messageTable[i][0], this.messageTable[i][1]);
        }
        this.httpClient = new HttpClient();
        this.instance = this;
        this.running = true;
        // Without an "isBuy" record the offer dialog is shown; with one, the listener is told at
        // once that the game is bought and the canvas is never shown.
        if (loadRecord("isBuy") == null) {
            Display.getDisplay(midlet).setCurrent(this.instance);
            Thread orderThread2 = new Thread(this);
            orderThread2.start();
        } else {
            this.listener.onDialogResult(true);
        }
        setFullScreenMode(true);
    }

    /**
     * Scans one character at a time, adding its width, and records a break at each newline or when
     * the running width reaches maxWidth. Example: "ab\ncd" gives {2, 5} if neither row reaches
     * the width limit.
     */
    private static int[] wrapText(int maxWidth, String text, Font font) {
        boolean isNewLine = text.indexOf(10) != -1;
        // Fixed room for 200 breaks; longer text throws ArrayIndexOutOfBoundsException.
        int[] breaks = new int[200];
        int lineWidth = 0;
        int breakCount = 0;
        int i = 0;
        while (i < text.length()) {
            boolean isNewLineChar = false;
            if (isNewLine) {
                // The break sits on the newline itself, so the next row starts with it and
                // drawPage strips it.
                isNewLineChar = i + 1 <= text.length() && text.substring(i, i + 1).compareTo("\n") == 0;
            }
            boolean doBreak = isNewLineChar;
            if (doBreak) {
                breaks[breakCount] = i;
                lineWidth = 0;
                breakCount++;
            } else {
                if (i + 1 <= text.length()) {
                    lineWidth += font.stringWidth(text.substring(i, i + 1));
                } else {
                    lineWidth += font.stringWidth(text.substring(i));
                }
                // The character at i ends the row's width count but starts the next row, because
                // rows end before their break index.
                if (lineWidth >= maxWidth) {
                    breaks[breakCount] = i;
                    lineWidth = 0;
                    breakCount++;
                }
            }
            i++;
        }
        // A closing break at text.length() makes the last partial row drawable.
        breaks[breakCount] = text.length();
        int breakCount2 = breakCount + 1;
        int[] result = new int[breakCount2];
        for (int i2 = 0; i2 < result.length; i2++) {
            result[i2] = breaks[i2];
        }
        return result;
    }

    /**
     * Rewraps the text and recomputes pages; it also resets currentPage to 1.
     */
    private void setText(String text) {
        this.text = text;
        // Wrap width is the inner width rounded down to a multiple of fontHeight; example: 240
        // wide, margins 10, font 18 gives 220 / 18 * 18 = 216.
        this.lineBreaks = wrapText(((this.canvasWidth - this.marginW) - this.marginW) / this.fontHeight * this.fontHeight, text, this.font);
        this.rowsPerPage = (this.canvasHeight / this.rowHeight) - 2;
        if (this.maxRows > 0) {
            this.rowsPerPage = this.maxRows;
        }
        // Ceiling division; example: 30 rows at 14 per page give 2 + 1 = 3 pages.
        this.pageCount = (this.lineBreaks.length / this.rowsPerPage) + (this.lineBreaks.length % this.rowsPerPage == 0 ? 0 : 1);
        this.currentPage = 1;
        String tbTopY = this.midlet.getAppProperty("tbTopY");
        // Without tbTopY the page is centred vertically: 320 high, 14 rows of 20 gives (320 - 280)
        // / 2 = 20.
        if (tbTopY == null) {
            this.topY = (this.height - (this.rowsPerPage * this.rowHeight)) / 2;
        } else if (Integer.parseInt(tbTopY) >= 0) {
            this.topY = Integer.parseInt(tbTopY);
        }
    }

    /**
     * Draws only the rows of currentPage, each from the previous break to its own, at topY plus
     * one rowHeight per row.
     */
    private void drawPage(Graphics g, int currentPage, int rowsPerPage, int rowHeight, int[] lineBreaks, int yOffset, int xOffset, int topY, String text) {
        int lineCount = (currentPage - 1) * rowsPerPage;
        for (int i = lineCount; i < lineBreaks.length && i < currentPage * rowsPerPage; i++) {
            // A row that is only a newline draws nothing but still takes its slot, giving a blank
            // line.
            if (text.substring(i > 0 ? lineBreaks[i - 1] : 0, lineBreaks[i]).compareTo("\n") != 0) {
                int newLineOffset = 0;
                // A leading newline is skipped by starting one character later.
                if (text.substring(i > 0 ? lineBreaks[i - 1] : 0, lineBreaks[i]).indexOf(10) != -1) {
                    newLineOffset = 1;
                }
                // Anchor 20 is TOP | LEFT, so rows start at the margin.
                g.drawString(text.substring(i > 0 ? lineBreaks[i - 1] + newLineOffset : 0, lineBreaks[i]), this.marginW + xOffset, topY + (rowHeight * (i - lineCount)) + yOffset, 20);
            }
        }
    }

    /**
     * Wraps from the first page to the last.
     */
    private void prevPage() {
        if (this.pageCount <= 1) {
            return;
        }
        this.currentPage--;
        if (this.currentPage < 1) {
            this.currentPage = this.pageCount;
        }
        repaint();
    }

    /**
     * Wraps from the last page to the first.
     */
    private void nextPage() {
        if (this.pageCount <= 1) {
            return;
        }
        this.currentPage++;
        if (this.currentPage > this.pageCount) {
            this.currentPage = 1;
        }
        repaint();
    }

    /**
     * Game action 1 is UP and 6 is DOWN; getGameAction can throw for unmapped key codes, which is
     * caught and ignored.
     */
    private void handleKey(int key) {
        try {
            int keyCode = getGameAction(key);
            switch (keyCode) {
                case 1:
                    prevPage();
                    break;
                case 6:
                    nextPage();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * With several pages it draws a blinking current/total indicator and, on touch screens, page
     * labels beside the corner zones, then the soft-key labels for the state.
     */
    private void drawFooter(Graphics g) {
        if (this.pageCount > 1) {
            this.pageBlink++;
            if (this.pageBlink > 3) {
                g.setColor(3368601);
                this.pageBlink = 0;
            } else {
                g.setColor(16777215);
            }
            g.drawString(new StringBuffer().append(this.currentPage).append("/").append(this.pageCount).append("页").toString(), this.width >> 1, this.height - this.fontHeight, 17);
            g.setColor(16777215);
            if (this.touchScreen) {
                // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing labels in the
                // bottom corners.
                g.drawString("上页", 3 + this.btnOffset, this.height - 3, 36);
                g.drawString("下页", (this.width - 3) - this.btnOffset, this.height - 3, 40);
            }
        }
        switch (this.state) {
            case 0:
                if (this.softKeyReverse) {
                    g.drawString("返回", 3, this.height - 3, 36);
                    g.drawString("确定", this.width - 3, this.height - 3, 40);
                    return;
                } else {
                    g.drawString("确定", 3, this.height - 3, 36);
                    g.drawString("返回", this.width - 3, this.height - 3, 40);
                    return;
                }
            case 1:
            default:
                return;
            case 2:
                // The result screen has only a confirm label, matching keyPressed, which handles
                // only code 100 in state 2.
                if (this.softKeyReverse) {
                    g.drawString("确定", this.width - 3, this.height - 3, 40);
                    return;
                } else {
                    g.drawString("确定", 3, this.height - 3, 36);
                    return;
                }
            case 3:
                if (this.softKeyReverse) {
                    g.drawString("返回", 3, this.height - 3, 36);
                    g.drawString("进入", this.width - 3, this.height - 3, 40);
                    return;
                } else {
                    g.drawString("进入", 3, this.height - 3, 36);
                    g.drawString("返回", this.width - 3, this.height - 3, 40);
                    return;
                }
        }
    }

    /**
     * The worker thread in keyPressed reaches private fields through these static accessors; each
     * setter returns the value it stored.
     */
    static /* synthetic */ boolean setPurchased(OrderCanvas orderCanvas, boolean z) {
        orderCanvas.purchased = z;
        return z;
    }

    static /* synthetic */ String getSender(OrderCanvas orderCanvas) {
        return orderCanvas.sender;
    }

    static /* synthetic */ String getCpId(OrderCanvas orderCanvas) {
        return orderCanvas.cpId;
    }

    static /* synthetic */ String getCpServiceId(OrderCanvas orderCanvas) {
        return orderCanvas.cpServiceId;
    }

    static /* synthetic */ String getPackageId(OrderCanvas orderCanvas) {
        return orderCanvas.packageId;
    }

    static /* synthetic */ String getChannelId(OrderCanvas orderCanvas) {
        return orderCanvas.channelId;
    }

    static /* synthetic */ boolean setPurchaseSuccess(OrderCanvas orderCanvas, boolean z) {
        orderCanvas.purchaseSuccess = z;
        return z;
    }

    static /* synthetic */ boolean isPurchased(OrderCanvas orderCanvas) {
        return orderCanvas.purchased;
    }

    /**
     * Lets the worker switch to state 2 after requestOrder returns.
     */
    static /* synthetic */ void setStateOf(OrderCanvas orderCanvas, int i) {
        orderCanvas.setState(i);
    }

    /**
     * Does the blocking HTTP work for requestOrder; connection fields are shared with the thread
     * that fetch starts.
     */
    private final class HttpClient {
        private HttpConnection connection;
        private HttpConnection directConnection;
        private int maxAttempts = 3;

        // Requests through the gateway; a direct request is started in parallel.
        private byte[] fetch(String url, final String directUrl, final String method) {
            // Single-element arrays let the anonymous thread write the direct request's status
            // code.
            int[] code = {Integer.MAX_VALUE};
            final int[] directCode = {Integer.MAX_VALUE};
            int attempt = 0;
            OrderCanvas.debugStep = 200;
            // Up to three attempts; only ConnectionNotFoundException and IOException, including
            // InterruptedIOException, lead to another attempt, while other failures return null at
            // once.
            while (attempt < 3) {
                try {
                    if (0 >= this.maxAttempts) {
                        continue;
                    }
                    this.connection = (HttpConnection) Connector.open(url);
                    OrderCanvas.debugStep = 202;
                    // The gateway request carries the target host in X-Online-Host; the direct
                    // request uses the standard Host header.
                    this.connection.setRequestProperty("X-Online-Host", "gmp.i139.cn");
                    OrderCanvas.debugStep = 203;
                    this.connection.setRequestMethod(method);
                    OrderCanvas.debugStep = 204;
                    this.connection.setRequestProperty("Content-Type", "xml/plain");
                    OrderCanvas.debugStep = 205;
                    // getResponseCode sends the request and blocks until the status line arrives.
                    code[0] = this.connection.getResponseCode();
                    OrderCanvas.debugStep = 206;
                    // The direct request starts only after the gateway has answered, on its own
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                OrderCanvas.debugStep = 207;
                                HttpClient.this.directConnection = (HttpConnection) Connector.open(directUrl);
                                OrderCanvas.debugStep = 208;
                                System.out.println(new StringBuffer().append("directUrl:").append(directUrl).toString());
                                HttpClient.this.directConnection.setRequestProperty("Host", "gmp.i139.cn");
                                OrderCanvas.debugStep = 209;
                                HttpClient.this.directConnection.setRequestMethod(method);
                                HttpClient.this.directConnection.setRequestProperty("Content-Type", "xml/plain");
                                OrderCanvas.debugStep = 210;
                                directCode[0] = HttpClient.this.directConnection.getResponseCode();
                                OrderCanvas.debugStep = 211;
                            } catch (Exception e) {
                                OrderCanvas.debugStep = 212;
                            }
                        }
                    }).start();
                    OrderCanvas.debugStep = 214;
                    // A gateway 200 wins: the direct connection is closed if already open and the
                    // gateway body is read.
                    if (code[0] == 200) {
                        try {
                            if (this.directConnection != null) {
                                this.directConnection.close();
                            }
                        } catch (Exception e15) {
                        }
                        OrderCanvas.debugStep = 303;
                        // readBody runs before the finally block, because the return value is
                        // computed first; only afterwards are both connections closed.
                        return readBody(this.connection);
                    }
                    // directCode is checked right after the thread starts, so it is 200 only if
                    // that thread has already got its status code.
                    if (directCode[0] == 200) {
                        try {
                            if (this.connection != null) {
                                this.connection.close();
                            }
                        } catch (Exception e17) {
                        }
                        OrderCanvas.debugStep = 304;
                        return readBody(this.directConnection);
                    }
                    OrderCanvas.debugStep = 305;
                    return null;
                } catch (SecurityException e5) {
                    OrderCanvas.debugStep = 306;
                    return null;
                } catch (ConnectionNotFoundException e6) {
                    OrderCanvas.debugStep = 307;
                    OrderCanvas.this.connectFailed = true;
                    attempt++;
                } catch (InterruptedIOException e8) {
                    OrderCanvas.debugStep = 308;
                    attempt++;
                } catch (IOException e10) {
                    OrderCanvas.debugStep = 309;
                    attempt++;
                } catch (Throwable th) {
                    OrderCanvas.debugStep = 310;
                    return null;
                } finally {
                    // Runs after each attempt, whatever the outcome, and nulls the fields so the
                    // next attempt opens fresh connections.
                    try {
                        if (this.connection != null) {
                            this.connection.close();
                            this.connection = null;
                        }
                        if (this.directConnection != null) {
                            this.directConnection.close();
                            this.directConnection = null;
                        }
                    } catch (Exception e14) {
                    }
                }
            }
            return null;
        }

        /**
         * Reads the whole response body into memory; on any Exception it closes the streams and
         * returns what was buffered in rawData, which is null if the failure came before
         * toByteArray.
         */
        private byte[] readBody(HttpConnection con) {
            InputStream is = null;
            byte[] rawData = null;
            ByteArrayOutputStream baos = null;
            OrderCanvas.debugStep = 400;
            try {
                try {
                    OrderCanvas.debugStep++;
                    is = con.openInputStream();
                    OrderCanvas.debugStep++;
                    baos = new ByteArrayOutputStream(512);
                    OrderCanvas.debugStep++;
                    // Reads one byte at a time until the stream reports -1.
                    int ch = is.read();
                    while (ch > -1) {
                        baos.write(ch);
                        ch = is.read();
                    }
                    OrderCanvas.debugStep++;
                    rawData = baos.toByteArray();
                    try {
                        baos.close();
                        if (is != null) {
                            is.close();
                        }
                        System.gc();
                    } catch (Exception e) {
                    }
                } catch (Exception e2) {
                    try {
                        if (baos != null) {
                            baos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        System.gc();
                    } catch (Exception e3) {
                    }
                }
                return rawData;
            } catch (Throwable th) {
                try {
                    if (baos != null) {
                        baos.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    System.gc();
                } catch (Exception e4) {
                }
                throw th;
            }
        }

        // Retries while nothing or a markup ('<') response was received.
        public final String request(String url, String directUrl, String method, byte[] body) {
            // Makes at most two fetch calls, each with up to three connection attempts; a body
            // starting with '<' (byte 60) triggers the second call, and after that the body is
            // returned as it is. An empty body throws on rawData[0] and yields null.
            String result;
            try {
                byte[] rawData = null;
                int attempt = 0;
                while (true) {
                    if (rawData != null && rawData[0] != 60) {
                        break;
                    }
                    if (attempt >= 2) {
                        break;
                    }
                    rawData = fetch(url, directUrl, method);
                    attempt++;
                }
                if (rawData != null) {
                    // The body is decoded as UTF-8, which requestOrder then parses for "status=".
                    result = new String(rawData, "UTF-8");
                } else {
                    result = null;
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
