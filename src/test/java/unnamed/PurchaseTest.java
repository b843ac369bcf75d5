/*
 * Tests the trial and purchase dialogs that GameCanvas.showBuyDialog opens. Before the game
 * starts, the class launches an external Python server on the http.proxyPort property and waits
 * until a TCP connection to it succeeds. Each dialog step runs on the display's thread through
 * onDisplayThread, and the test waits for it to finish before checking anything. open copies what
 * GameScreen needs and then waits for an OrderCanvas to become current. shown captures the
 * dialog's text by painting it into a Graphics that only records strings. Each test ends back on
 * the game canvas and checks the record stores and the title screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import portinglib.Framework;

/**
 * The trial and purchase dialogs, opened with GameCanvas.showBuyDialog as GameScreen opens them (its
 * launch mode stays 3, so in play nothing opens them) once the game has reached the title menu.
 * The purchase asks the billing stand-in (stubs/billing_server.py, started here on the JVM's
 * http.proxyPort; if that port is already served, that server answers), which answers unpaid.
 */
public class PurchaseTest {
    /**
     * The server process is kept so that stop can end it once all tests have run.
     */
    private static Process billing;

    @BeforeClass
    public static void start() throws Exception {
        final String port = System.getProperty("http.proxyPort");
        billing = new ProcessBuilder("python3", "stubs/billing_server.py", port).redirectErrorStream(true)
                .redirectOutput(new File("target/billing.log")).start();
        GameHarness.waitFor("the billing stand-in", new GameHarness.Check() { public boolean done() {
            try {
                // Connection attempts repeat until one succeeds, and each socket is closed at
                // once.
                new Socket("127.0.0.1", Integer.parseInt(port)).close();
                return true;
            } catch (Exception e) {
                return false;
            }
        } });
        GameHarness.start(false, 0);
        GameHarness.toTitle();
    }

    @AfterClass
    public static void stop() {
        billing.destroy();
    }

    private static Displayable current() {
        return Display.getDisplay(Framework.instance).getCurrent();
    }

    /**
     * GameScreen opens the dialogs and OrderCanvas takes keys on the display's thread (a game frame is
     * painted there), so this runs them there too.
     */
    private static void onDisplayThread(final Runnable job) throws Exception {
        // A one-element array lets the anonymous Runnable set a flag that waitFor's check can
        // read.
        final boolean[] done = new boolean[1];
        Display.getDisplay(Framework.instance).callSerially(new Runnable() {
            public void run() {
                job.run();
                done[0] = true;
            }
        });
        GameHarness.waitFor("the display thread", new GameHarness.Check() { public boolean done() { return done[0]; } });
    }

    /**
     * As GameScreen's command 30 does before it opens a dialog.
     */
    private static OrderCanvas open(final int launchMode) throws Exception {
        // hasSave is copied from GameWorld so the dialog sees the same save state as the game.
        GameScreen.hasSave = GameWorld.hasSave();
        GameScreen.soundEnabled = true;
        onDisplayThread(new Runnable() { public void run() { GameCanvas.showBuyDialog(launchMode); } });
        // dialogOpen is already set when the job returns. The OrderCanvas becoming current is
        // still waited for, since that can come later.
        assertTrue(GameCanvas.dialogOpen);
        GameHarness.waitFor("the dialog", new GameHarness.Check() { public boolean done() { return current() instanceof OrderCanvas; } });
        return (OrderCanvas) current();
    }

    private static void key(final OrderCanvas dialog, final int keyCode) throws Exception {
        onDisplayThread(new Runnable() { public void run() { dialog.keyPressed(keyCode); } });
    }

    private static void backToTheGame() throws Exception {
        GameHarness.waitFor("the game canvas", new GameHarness.Check() { public boolean done() { return current() == Framework.canvas; } });
        assertFalse(GameCanvas.dialogOpen);
        assertFalse(GameCanvas.showMessage);
    }

    /**
     * The strings the dialog draws.
     */
    private static String shown(final OrderCanvas dialog) {
        final StringBuffer text = new StringBuffer();
        // Only drawString records anything, and it adds each string followed by a newline. This
        // lets startsWith check the dialog's first lines in order.
        dialog.paint(new Graphics() {
            public void drawString(final String s, final int x, final int y, final int anchor) {
                text.append(s).append('\n');
            }

            public void setColor(final int rgb) {
            }

            public void setFont(final Font font) {
            }

            public void fillRect(final int x, final int y, final int w, final int h) {
            }
        });
        return text.toString();
    }

    @Test
    public void trialShowsTheTriesLeftAndEnterUsesOneAndStartsTheGame() throws Exception {
        // Opening with true creates the "isTry" store if it is missing. It is given one record
        // whose first byte is 1.
        final RecordStore tries = RecordStore.openRecordStore("isTry", true);
        tries.addRecord(new byte[] {1, 0, 0, 0}, 0, 4);
        tries.closeRecordStore();
        final OrderCanvas dialog = open(3);
        // Launch mode 3 opens the dialog in state 3; the purchase below opens in state 0.
        assertEquals(3, dialog.state);
        // MIG09_trycount 3 less the one try used.
        final int left = Integer.parseInt(GameState.getAttribute("MIG09_trycount")) - 1;
        assertTrue(shown(dialog).indexOf("您有" + left + "次") >= 0);
        key(dialog, -6);
        backToTheGame();
        // The left soft key raised the record's first byte from 1 to 2.
        assertEquals(2, OrderCanvas.loadRecord("isTry")[0]);
        // No save: the opening story starts and the title menu closes.
        assertEquals(2, GameWorld.mode);
        GameHarness.frames(10);
        assertNull(GameHarness.menu());
    }

    @Test
    public void purchaseAsksTheBillingStandInStaysUnpaidAndGoesBackToTheTitle() throws Exception {
        final OrderCanvas dialog = open(0);
        assertEquals(0, dialog.state);
        // The price shown comes from the MIG06_cPrice attribute.
        assertTrue(shown(dialog).indexOf("资费说明：" + GameState.getAttribute("MIG06_cPrice") + "元") >= 0);
        key(dialog, -6);
        // State 2 is reached once the server's answer has come back.
        GameHarness.waitFor("the billing answer", new GameHarness.Check() { public boolean done() { return dialog.state == 2; } });
        // The raw answer "status=115\r\n" is kept as it is, and its number is read into
        // resultCode.
        assertEquals("status=115\r\n", dialog.response);
        assertEquals(115, dialog.resultCode);
        assertTrue(shown(dialog).startsWith("您还没有订购本业务\n请先订购\n"));
        key(dialog, -6);
        backToTheGame();
        // An unpaid answer writes no "isBuy" record.
        assertNull(OrderCanvas.loadRecord("isBuy"));
        GameHarness.frames(10);
        final GameScreen title = GameHarness.menu();
        assertEquals(120, title.game.sceneCode);
        assertTrue(title.isOpen());
        // The title screen is the one held under key 1 in GameState.screens.
        assertSame(title, GameState.screens.get(new Integer(1)));
        assertEquals(2, GameState.command(false));
    }
}
