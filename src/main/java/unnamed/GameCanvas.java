/*
 * Runs the game's full-screen canvas through a chain of modes, checked in a fixed order on each
 * paint. The modes are a splash handled by SplashCanvas, a more-games page, a timed message box,
 * and then either a locale pick list or the game screen once Framework.languageChosen is set. Key
 * presses follow the same chain: they move Framework.languageIndex around the pick list and store
 * the chosen name before Framework.startGame runs, and after that they go to Framework.keyTarget.
 * Static flags such as showMessage, dialogOpen and showIntro are shared with other classes and
 * gate both drawing and the pause handling in hideNotify. showBuyDialog opens a purchase dialog,
 * and its answer comes back through onDialogResult.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import portinglib.Framework;

/**
 * Full-screen canvas. While Framework.languageChosen is false it draws a pick list of locale names.
 * Afterwards it draws gameScreen and forwards keys to Framework.keyTarget.
 */
public final class GameCanvas extends Canvas {
   /**
    * Locale names from ResourceLoader.getLocaleNames. This stays null until the first pick-list
    * paint, which also fills the layout fields below, once.
    */
   public String[] menuItems = null;
   public int menuCount = 0;
   /**
    * Index of the first row drawn. It is recomputed on every pick-list paint from
    * Framework.languageIndex.
    */
   public int scrollOffset = 0;
   /**
    * Rows that fit on screen, capped at menuCount. Each row takes rowHeight plus 4 pixels of
    * padding.
    */
   public int visibleRows = 0;
   public int rowHeight = 0;
   /**
    * Y of the list's top edge, chosen so the visible rows sit vertically centred on the canvas.
    */
   public int listTop = 0;
   /**
    * Widest localized name plus 4, capped at the canvas width. It sets the width of the highlight
    * bar.
    */
   public int maxItemWidth = 0;
   public int listHeight = 0;
   /**
    * While set, paint shows only the message box and keyPressed drops keys, unless showMoreGames
    * is also set. paint clears it after a few frames.
    */
   public static boolean showMessage = false;
   public static Image messageImage = null;
   /**
    * Counts message-box paints. The box closes on the paint where the value read before the
    * increment exceeds 3.
    */
   public static int messageFrames = 0;
   public static Image okImage;
   private int canvasWidth;
   private int canvasHeight;
   private ResourceSection gameScreen;
   /**
    * Set while the dialog opened by showBuyDialog is up. hideNotify skips its pause handling while
    * it is set, and onDialogResult clears it.
    */
   public static boolean dialogOpen;
   /**
    * Read once in the constructor from the isShowTB application property.
    */
   public static boolean showTouchBar = false;
   private SplashCanvas splashScreen;
   public Framework midlet;
   public static boolean showMoreGames = false;
   /**
    * While true, hideNotify skips its pause handling. showSplashScreen sets it when the splash is
    * first created.
    */
   public static boolean showIntro = true;

   public GameCanvas() {
      this.gameScreen = new ResourceSection();
      showTouchBar = GameCanvas.readShowTouchBar();
      // Full-screen mode is set before the size is read, so the cached width and height cover the
      // whole screen.
      this.setFullScreenMode(true);
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
   }

   /**
    * Requests a repaint and blocks until it has been processed. Any error from either call is
    * swallowed.
    */
   public final void requestRepaint() {
      try {
         this.repaint();
         this.serviceRepaints();
      } catch (Throwable e) {
      }
   }

   public final synchronized void paint(Graphics graphics) {
      // A separate SplashCanvas handles the splash, so this canvas draws nothing while it runs.
      if (SplashCanvas.running) {
         this.showSplashScreen();
         return;
      }
      if (GameCanvas.showMoreGames) {
         // The more-games page and the message box use a fixed 240 by 320 area rather than the
         // cached canvas size.
         SplashCanvas.drawMoreGame(graphics, 240, 320);
         SceneLoader.update();
         return;
      }
      if (GameCanvas.showMessage) {
         graphics.setColor(0xFFFFFF);
         graphics.fillRect(0, 0, 240, 320);
         if (GameCanvas.messageImage == null) {
            try {
               // The image is loaded lazily and dropped again when the message closes, so it holds
               // memory only while shown.
               GameCanvas.messageImage = Image.createImage("/mbox.png");
            } catch (Exception e) {
            }
         }
         // Anchor 3 is HCENTER | VCENTER, which centres the image on the 240 by 320 area.
         graphics.drawImage(GameCanvas.messageImage, 120, 160, 3);
         try {
            // Sleeping inside the synchronized paint paces the box at about half a second per
            // paint. It also holds the canvas lock, so the synchronized key handlers wait
            // meanwhile.
            Thread.sleep(500L);
         } catch (Exception e) {
         }
         // The counter is post-incremented. It reads 0, 1, 2 and 3 on the first four paints, so
         // the box closes on the fifth paint, which still draws it.
         if (GameCanvas.messageFrames++ > 3) {
            GameCanvas.showMessage = false;
            GameCanvas.messageImage = null;
         }
         return;
      }
      // Drawing errors on the pick-list and game paths are swallowed, so a failing frame does not
      // escape paint.
      try {
         if (!Framework.languageChosen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.setColor(-1);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            // The layout is computed once, on the first pick-list paint, because it needs the
            // Graphics font.
            if (this.menuItems == null) {
               this.menuItems = ResourceLoader.getLocaleNames();
               this.menuCount = this.menuItems.length;
               this.rowHeight = graphics.getFont().getHeight();
               // Example: a height of 320 and rowHeight 20 give (320 - 12) / 24 = 12 rows, or
               // fewer if menuCount is smaller. The 12 pixels match the 6 reserved above and below
               // for the scroll arrows.
               this.visibleRows = Math.min(this.menuCount, (this.canvasHeight - 12) / (this.rowHeight + 4));
               // >> binds more loosely than -, so the whole leftover height is halved. With 12
               // rows of 24 pixels on a 320 canvas, (320 - 288) >> 1 = 16.
               this.listTop = this.canvasHeight - this.visibleRows * (this.rowHeight + 4) >> 1;
               for (int i = 0; i < this.menuCount; ++i) {
                  // Widths are measured on the localized text, because that is what gets drawn.
                  this.maxItemWidth = Math.max(this.maxItemWidth, graphics.getFont().stringWidth(ResourceLoader.localize(this.menuItems[i])));
               }
               // The += adds the 4 pixels of padding before the cap is applied.
               this.maxItemWidth = Math.min(this.maxItemWidth += 4, this.canvasWidth);
               this.listHeight = this.visibleRows * (this.rowHeight + 4);
            }
            // Keeps row Framework.languageIndex on the last visible row once it passes the window.
            // With 5 visible rows and languageIndex at 7, the offset is 3 and rows 3 to 7 are shown.
            this.scrollOffset = Math.max(0, Framework.languageIndex - this.visibleRows + 1);
            // The arrows appear only when some rows are hidden. Both are drawn whatever the scroll
            // position.
            if (this.visibleRows < this.menuCount) {
               // Two triangles, each 6 pixels wide: one points up with its apex 6 pixels above
               // listTop, and one points down with its apex 6 pixels below the list.
               graphics.fillTriangle(this.canvasWidth >> 1, this.listTop - 6, this.canvasWidth - 6 >> 1, this.listTop - 2, this.canvasWidth + 6 >> 1, this.listTop - 2);
               graphics.fillTriangle(this.canvasWidth >> 1, this.listTop + this.listHeight + 6, this.canvasWidth - 6 >> 1, this.listTop + this.listHeight + 2, this.canvasWidth + 6 >> 1, this.listTop + this.listHeight + 2);
            }
            // Text starts 2 pixels into each padded row, so the highlight bar drawn from rowY - 2
            // frames it evenly.
            int rowY = this.listTop + 2;
            int idx = this.scrollOffset;
            while (idx < this.scrollOffset + this.visibleRows && idx < this.menuCount) {
               if (idx == Framework.languageIndex) {
                  graphics.setColor(16711680);
                  graphics.fillRect((this.canvasWidth - this.maxItemWidth) / 2, rowY - 2, this.maxItemWidth, this.rowHeight + 4);
                  graphics.setColor(-1);
               }
               // Anchor 17 is TOP | HCENTER, which centres each name horizontally at rowY.
               graphics.drawString(ResourceLoader.localize(this.menuItems[idx]), this.canvasWidth >> 1, rowY, 17);
               ++idx;
               rowY += this.rowHeight + 4;
            }
            // The OK icon sits at a fixed spot near the bottom-left of a 240 by 320 screen.
            GameCanvas.drawOkIcon(2, 310, graphics);
         } else {
            // After a language is chosen, the game screen draws itself and is then passed to
            // Framework.paintFrame.
            this.gameScreen.draw(graphics);
            Framework.paintFrame(this.gameScreen);
         }
      } catch (Throwable e) {
      }
   }

   private static void drawOkIcon(int x, int y, Graphics graphics) {
      // The clip is reset to the full 240 by 320 area first, because earlier drawing may have
      // narrowed it. Anchor 20 below is TOP | LEFT.
      graphics.setClip(0, 0, 240, 320);
      if (okImage == null) {
         try {
            // Loaded on first use and kept in the static field for later paints.
            okImage = Image.createImage("/ok.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      graphics.drawImage(okImage, x, y, 20);
   }

   public final synchronized void keyPressed(int keyCode) {
      // Keys go, in priority order, to the more-games page, are dropped while a message shows,
      // drive the pick list, or are passed to Framework.keyTarget.
      if (GameCanvas.showMoreGames) {
         // The codes other than KEY_NUM5 are device-specific.
         if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5 || keyCode == 21 || keyCode == 103 || keyCode == -21) {
            MoreGames.open();
            return;
         }
         // This group ends the MIDlet through notifyDestroyed. Any other key on the more-games
         // page is ignored.
         if (keyCode == -7 || keyCode == 22 || keyCode == -22) {
            Framework.instance.notifyDestroyed();
         }
         return;
      }
      if (GameCanvas.showMessage) {
         return;
      }
      if (!Framework.languageChosen) {
         // The index wraps at both ends of the list.
         if (keyCode == -1 || keyCode == KEY_NUM2 || keyCode == 1 || keyCode == -50) {
            --Framework.languageIndex;
            if (Framework.languageIndex < 0) {
               // Example: with 6 names, moving up from index 0 lands on index 5, and moving down
               // from 5 returns to 0.
               Framework.languageIndex = this.menuCount - 1;
            }
         } else if (keyCode == -2 || keyCode == KEY_NUM8 || keyCode == 2 || keyCode == -56) {
            ++Framework.languageIndex;
            if (Framework.languageIndex >= this.menuCount) {
               Framework.languageIndex = 0;
            }
         } else if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6 || keyCode == 6 || keyCode == -53 || keyCode == 5) {
            // Stores the chosen name and sets Framework.languageChosen, so later paints and keys
            // take the game path.
            Framework.localeName = this.menuItems[Framework.languageIndex];
            Framework.languageChosen = true;
            // This runs after languageChosen is set, so any paint it triggers already takes the
            // game path.
            Framework.startGame();
         }
         // The repaint happens after every pick-list key, including keys that match no group.
         this.repaint();
         this.serviceRepaints();
         return;
      }
      // Framework.keyTarget has to be non-null once a language is chosen, because every later
      // press is passed to it.
      Framework.keyTarget.keyPressed(keyCode);
   }

   public final synchronized void keyReleased(int keyCode) {
      // Releases before a language is chosen are dropped, so the pick list never forwards them.
      if (!Framework.languageChosen) {
         return;
      }
      Framework.keyTarget.keyReleased(keyCode);
   }

   /**
    * Repeats are ignored, so holding a key moves the pick list only one step.
    */
   public final synchronized void keyRepeated(int keyCode) {
   }

   public final void sizeChanged(int width, int height) {
      // Only the cached size changes. The pick-list layout fields keep the values from their first
      // computation.
      this.canvasWidth = width;
      this.canvasHeight = height;
   }

   public final void showNotify() {
      int width = this.getWidth();
      int height = this.getHeight();
      // The current size is compared with the cache, and sizeChanged runs only when they differ.
      if (this.canvasWidth != width || this.canvasHeight != height) {
         this.sizeChanged(width, height);
      }
      // Bits of Framework.notifyFlags decide whether resumeRequest (bit 0) and startApp (bit 1)
      // run on every show.
      if ((Framework.notifyFlags & 1) != 0) {
         this.midlet.resumeRequest();
      }
      if ((Framework.notifyFlags & 2) != 0) {
         try {
            // A MIDletStateChangeException from startApp is ignored.
            this.midlet.startApp();
         } catch (MIDletStateChangeException e) {
         }
      }
   }

   public final void hideNotify() {
      // No pause handling happens while dialogOpen or showIntro is set.
      if (dialogOpen || GameCanvas.showIntro) {
         return;
      }
      // Bit 3 (value 8) clears the running state first, and bit 2 (value 4) then reports the pause
      // with notifyPaused.
      if ((Framework.notifyFlags & 8) != 0) {
         this.midlet.setRunning(false);
      }
      if ((Framework.notifyFlags & 4) != 0) {
         this.midlet.notifyPaused();
      }
   }

   public static void showBuyDialog(int idx) {
      // When GameState is active, scene 0 is reset first. The dialog then opens only if
      // OrderCanvas.loadRecord finds no isBuy record, and it receives the current displayable, the
      // MIDlet, the shared canvas and idx.
      if (GameState.active) {
         SceneLoader.reset(0);
      }
      if (OrderCanvas.loadRecord("isBuy") == null) {
         new OrderCanvas(240, 320, Display.getDisplay(Framework.instance).getCurrent(), Framework.instance, Framework.canvas, idx);
         // Set only when the dialog was created, so hideNotify keeps running the game while it is
         // up.
         dialogOpen = true;
      }
   }

   public final void onDialogResult(boolean confirmed) {
      GameScreen gameScreen;
      // Branches on confirmed, GameScreen.hasSave and GameScreen.soundEnabled. Two confirmed paths
      // continue the world, one opens a titled menu, one shows a label, and a decline only syncs a
      // new screen. dialogOpen is cleared after any path that returns normally.
      if (confirmed) {
         if (GameScreen.hasSave) {
            if (GameScreen.soundEnabled) {
               GameScreen.awaitingReply = true;
               GameScreen.dialogShown = true;
               // When GameState is active, it is reset and re-entered at 0 before the titled menu
               // opens.
               if (GameState.active) {
                  GameState.active = true;
                  GameState.reset();
                  GameState.enter(0);
               }
               MenuScreen.createTitled(TextTable.text(83), TextTable.text(83), 2304);
            } else {
               // Opens a GameScreen with 120, activates and closes it, then continues GameWorld
               // and syncs state. The branch below repeats the same sequence.
               gameScreen = new GameScreen(120);
               gameScreen.setActive(true);
               gameScreen.close();
               GameWorld.continueGame();
               GameState.refresh();
               GameWorld.instance.syncState();
            }
         } else if (GameScreen.soundEnabled) {
            gameScreen = new GameScreen(120);
            gameScreen.setActive(true);
            gameScreen.close();
            GameWorld.continueGame();
            GameState.refresh();
            GameWorld.instance.syncState();
         } else {
            MenuScreen.createLabel(TextTable.text(438), TextTable.text(438));
         }
      } else {
         gameScreen = new GameScreen(120);
         gameScreen.setActive(true);
         gameScreen.close();
         // On a decline, the new screen syncs its own state instead of continuing GameWorld.
         // GameState is then reset if it is active.
         gameScreen.syncState();
         if (GameState.active) {
            GameState.active = true;
            GameState.reset();
            GameState.enter(0);
         }
      }
      dialogOpen = false;
   }

   private static boolean readShowTouchBar() {
      String value = Framework.instance.getAppProperty("isShowTB");
      // A missing property counts as false. The value is trimmed and lower-cased, so " TRUE " also
      // reads as true.
      if (value == null) {
         value = "false";
      }
      return "true".equals(value.trim().toLowerCase());
   }

   private void showSplashScreen() {
      // The splash is created only once. Later paints while it runs do nothing, and showIntro is
      // raised so hideNotify leaves the game alone.
      if (this.splashScreen == null) {
         GameCanvas.showIntro = true;
         this.splashScreen = new SplashCanvas(Framework.instance, Display.getDisplay(Framework.instance).getCurrent(), 240, 320, true);
      }
   }

}
