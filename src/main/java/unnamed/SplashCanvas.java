/*
 * Runs the start-up splash on its own canvas and thread: a logo with a row of stars, an optional
 * sound question, then a logo animation, and finally a hand-back to the previous screen. The
 * static flags showingLogo, askSound and animating choose the phase. Both run and paint read them,
 * and key or pointer input moves the sequence from the question to the animation. Large screens
 * get a scripted three-slot animation with optional music, while small screens step through whole
 * frames once per second. hideNotify pauses the sequence and stops the music, and a centre key or
 * a tap resumes it. Images and the player are released when run finishes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable {
   private int screenWidth;
   private int screenHeight;
   private MIDlet midlet;
   private Displayable returnDisplayable;
   public static boolean soundEnabled = false;
   private static boolean animating = true;
   private static boolean showingLogo = true;
   public static boolean askSound;
   public static boolean running = true;
   /**
    * True when the height is above 203 px. This selects six logo frames, the background, the
    * scripted animation and the music.
    */
   private static boolean largeScreen;
   /**
    * Read from an app property, default 3. Stars with an index below this count are drawn filled.
    */
   private int starCount;
   /**
    * Picks the MIDI, WAV or MP3 resource for 0, 1 or 2. It can be overridden by an app property.
    */
   private int soundType = 2;
   private static Player music;
   private Image background;
   private Image logoSmall;
   private Image[] logoFrames;
   private Image gameLogo;
   private Image soundAskImage;
   private Image starImage;
   private Image logo51Image;
   private Image logo52Image;
   private static Image moreGameImage;
   private int starsX;
   private int logoY;
   private int starSpacing;
   private int highOffset;
   private int yOffset;
   public static boolean showStars = true;
   public static boolean paused = false;
   private volatile Thread thread;
   public long lastFrameTime = 0L;
   /**
    * The minimum gap between animation iterations, and also the delay of most script rows.
    */
   private static int minFrameMs = 40;
   /**
    * Media time saved by stopMusic, so that playMusic continues from the same point.
    */
   public static long musicPosition = 0L;
   /**
    * Index into animationScript on large screens, or into logoFrames on small ones. paint reads it
    * to pick what to draw.
    */
   private static int frameIndex = 0;
   /**
    * Centre x of the three logo slots. loadImages replaces these for 208x208, 240-high and
    * 320-high screens.
    */
   public int[] logoXs = new int[]{35, 88, 140};
   public int[] starOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
   /**
    * Copied into the script as y offsets. For image 5 the first three values also choose what
    * drawAnimation draws, and a 0 matches none of them, so that slot is left blank.
    */
   public int[] animTags = new int[]{18, 15, -2, 0};
   // Each row: image index and y offset for three logo slots (-1 hides a slot), then the frame delay in ms.
   public int[][] animationScript;

   /**
    * largeScreen must be set before loadImages and createPlayer, because both depend on it.
    * Property text that is not a number makes parseInt throw out of the constructor.
    */
   public SplashCanvas(MIDlet midlet, Displayable returnDisplayable, int width, int height, boolean askSound) {
      this.animationScript = new int[][]{{2, this.starOffsets[6], 0, this.starOffsets[6], 1, this.starOffsets[6], 500}, {2, this.starOffsets[2], 0, this.starOffsets[2], 1, this.starOffsets[2], minFrameMs}, {2, this.starOffsets[1], 0, this.starOffsets[1], 1, this.starOffsets[1], minFrameMs}, {2, this.starOffsets[0], 0, this.starOffsets[0], 1, this.starOffsets[0], minFrameMs, 2}, {-1, this.animTags[0], -1, this.animTags[0], -1, this.animTags[0], minFrameMs}, {-1, this.animTags[0], 5, this.animTags[0], -1, this.animTags[0], minFrameMs}, {-1, this.animTags[0], 5, this.animTags[1], -1, this.animTags[0], minFrameMs}, {-1, this.animTags[0], 5, this.animTags[2], -1, this.animTags[0], minFrameMs}, {-1, this.animTags[0], 5, this.animTags[3], -1, this.animTags[0], minFrameMs}, {-1, this.animTags[0], 5, this.animTags[0], -1, this.animTags[0], minFrameMs}, {-1, this.animTags[0], 5, this.animTags[1], 5, this.animTags[0], minFrameMs, 1}, {-1, this.animTags[0], 5, this.animTags[2], 5, this.animTags[1], minFrameMs}, {5, this.animTags[0], 5, this.animTags[3], 5, this.animTags[2], minFrameMs}, {5, this.animTags[1], 5, this.animTags[0], 5, this.animTags[3], minFrameMs}, {5, this.animTags[2], 5, this.animTags[1], 5, this.animTags[0], minFrameMs}, {5, this.animTags[3], 5, this.animTags[2], 5, this.animTags[1], minFrameMs}, {5, this.animTags[0], 5, this.animTags[3], 5, this.animTags[2], minFrameMs}, {5, this.animTags[1], 5, this.animTags[0], 5, this.animTags[3], minFrameMs}, {5, this.animTags[2], 2, this.starOffsets[0], 5, this.animTags[0], minFrameMs}, {5, this.animTags[3], 2, this.starOffsets[1], 5, this.animTags[1], minFrameMs}, {5, this.animTags[0], 2, this.starOffsets[2], 5, this.animTags[2], minFrameMs}, {5, this.animTags[1], 2, this.starOffsets[3], 5, this.animTags[3], minFrameMs}, {5, this.animTags[2], 2, this.starOffsets[4], 5, this.animTags[0], minFrameMs}, {5, this.animTags[3], 2, this.starOffsets[5], 5, this.animTags[1], minFrameMs}, {3, this.starOffsets[0], 2, this.starOffsets[6], 5, this.animTags[2], minFrameMs}, {3, this.starOffsets[1], 2, this.starOffsets[6], 5, this.animTags[3], minFrameMs}, {3, this.starOffsets[2], 2, this.starOffsets[6], 5, this.animTags[0], minFrameMs}, {3, this.starOffsets[3], 2, this.starOffsets[6], 5, this.animTags[1], minFrameMs}, {3, this.starOffsets[4], 2, this.starOffsets[6], 5, this.animTags[2], minFrameMs}, {3, this.starOffsets[5], 2, this.starOffsets[6], 5, this.animTags[3], minFrameMs}, {4, this.starOffsets[0], 2, this.starOffsets[6], 3, this.starOffsets[6], minFrameMs}, {4, this.starOffsets[1], 2, this.starOffsets[6], 3, this.starOffsets[6], minFrameMs}, {4, this.starOffsets[2], 2, this.starOffsets[6], 3, this.starOffsets[6], minFrameMs}, {4, this.starOffsets[6], 2, this.starOffsets[6], 3, this.starOffsets[6], 1000}};
      running = true;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.returnDisplayable = returnDisplayable;
      SplashCanvas.askSound = askSound;
      String property = midlet.getAppProperty("gplus-star");
      this.starCount = property != null?Integer.parseInt(property.trim()):3;
      // With no stars, paint centres the logo image instead of drawing it beside the star row.
      if(this.starCount == 0) {
         showStars = false;
      }

      property = midlet.getAppProperty("gplus-sound");
      this.soundType = property == null?this.soundType:Integer.parseInt(property.trim());
      this.screenWidth = width;
      this.screenHeight = height;
      largeScreen = this.screenHeight > 203;
      this.loadImages();
      this.createPlayer();
      Display.getDisplay(this.midlet).setCurrent(this);
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * A tap resumes from a pause. Otherwise, during the sound question, only the bottom 33 px strip
    * near each side edge does anything.
    */
   public final void pointerPressed(int x, int y) {
      if(paused) {
         paused = false;
         playMusic();
      } else if(askSound) {
         // Bottom corners act as the left and right soft keys.
         if(x < 23 && y > this.screenHeight - 33) {
            this.keyPressed(-6);
         } else if(x > this.screenWidth - 23 && y > this.screenHeight - 33) {
            this.keyPressed(-7);
         }
      }

   }

   public final void keyReleased(int keyCode) {
   }

   public final void keyPressed(int keyCode) {
      if(paused) {
         // The other codes are accepted as the centre key, matching the pause message.
         if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -20 || keyCode == 103) {
            paused = false;
            playMusic();
         }

      } else if(askSound) {
         // Either branch sets soundEnabled to true, so these keys turn sound on. The keys below
         // turn it off.
         if(keyCode == -6 || keyCode == -21 || keyCode == 21) {
            if(!largeScreen) {
               soundEnabled = !largeScreen;
            } else {
               soundEnabled = largeScreen;
            }

            // Clearing askSound while animating is true moves run into the animation phase.
            animating = true;
            askSound = false;
            GameState.soundOn = true;
         } else if(keyCode == -7 || keyCode == -22 || keyCode == 22) {
            if(!largeScreen) {
               soundEnabled = largeScreen;
            } else {
               soundEnabled = !largeScreen;
            }

            animating = true;
            askSound = false;
            GameState.soundOn = false;
         }

      }
   }

   /**
    * Stopping the music here also records its position for the next playMusic.
    */
   private static void pauseGame() {
      paused = true;
      stopMusic();
   }

   /**
    * This changes nothing, so paused stays set until keyPressed or pointerPressed clears it.
    */
   private static void resumeGame() {
      if(!paused) {
         paused = false;
      }

   }

   public final void hideNotify() {
      pauseGame();
   }

   public final void showNotify() {
      resumeGame();
   }

   /**
    * Phases are checked in priority order: paused, then logo, then sound question, then animation.
    * Once all are done the screen is only cleared.
    */
   public final void paint(Graphics graphics) {
      if(paused) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(16777215);
         graphics.drawString("按5键或中间键继续", this.screenWidth / 2, this.screenHeight / 2 - graphics.getFont().getHeight() / 2, 17);
      } else if(showingLogo) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // Shift binds looser than minus, so with height 320 and a 100 px logo the y is (160 -
         // 100) >> 1 = 30, in the upper half.
         graphics.drawImage(this.gameLogo, this.screenWidth - this.gameLogo.getWidth() >> 1, this.screenHeight / 2 - this.gameLogo.getHeight() >> 1, 20);
         if(showStars) {
            graphics.drawImage(largeScreen?this.logoFrames[2]:this.logoSmall, this.starsX, this.logoY, 20);

            // Centres the star image vertically against the logo image.
            int starY = this.logoY + ((largeScreen?this.logoFrames[2].getHeight():this.logoSmall.getHeight()) - this.starImage.getHeight() >> 1);

            for(int star = 0; star < 5; ++star) {
               // Each star steps by spacing plus half the star width: a 20 px star with spacing 2
               // gives a 12 px step. An offset of 0 shows the filled half, and half the width
               // shows the empty half.
               this.drawStar(this.starsX + (largeScreen?this.logoFrames[2].getWidth():this.logoSmall.getWidth()) + this.starSpacing + star * (this.starSpacing + (this.starImage.getWidth() >> 1)), starY, star < this.starCount?0:this.starImage.getWidth() >> 1, 0, graphics);
            }

         } else {
            graphics.drawImage(largeScreen?this.logoFrames[2]:this.logoSmall, this.screenWidth / 2, this.logoY, 17);
         }
      } else if(askSound) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(this.gameLogo, this.screenWidth - this.gameLogo.getWidth() >> 1, this.screenHeight / 2 - this.gameLogo.getHeight() >> 1, 20);
         if(showStars) {
            graphics.drawImage(largeScreen?this.logoFrames[2]:this.logoSmall, this.starsX, this.logoY, 20);

            int starY = this.logoY + ((largeScreen?this.logoFrames[2].getHeight():this.logoSmall.getHeight()) - this.starImage.getHeight() >> 1);

            for(int star = 0; star < 5; ++star) {
               this.drawStar(this.starsX + (largeScreen?this.logoFrames[2].getWidth():this.logoSmall.getWidth()) + this.starSpacing + star * (this.starSpacing + (this.starImage.getWidth() >> 1)), starY, star < this.starCount?0:this.starImage.getWidth() >> 1, 0, graphics);
            }
         } else {
            graphics.drawImage(largeScreen?this.logoFrames[2]:this.logoSmall, this.screenWidth / 2, this.logoY, 17);
         }

         // The sound question image sits flush with the bottom edge.
         graphics.drawImage(this.soundAskImage, 0, this.screenHeight - this.soundAskImage.getHeight(), 20);
      } else if(animating) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if(largeScreen) {
            this.drawAnimation(graphics);
         } else {
            // On small screens the whole current frame is centred.
            graphics.drawImage(this.logoFrames[frameIndex], this.screenWidth - this.logoFrames[frameIndex].getWidth() >> 1, this.screenHeight - this.logoFrames[frameIndex].getHeight() >> 1, 20);
         }
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      }

   }

   private synchronized void stopThread() {
      if(this.thread != null) {
         this.thread = null;
      }

   }

   // Runs the phases in turn: logo, sound question, logo animation; then returns to the previous screen.
   public final void run() {
      // Counts 500 ms logo ticks. showingLogo turns false once three have passed, about 1.5 s.
      int logoTicks = 0;

      try {
         do {
            if(!showingLogo) {
               do {
                  if(!askSound) {
                     do {
                        if(!animating) {
                           return;
                        }

                        if(largeScreen) {
                           if(frameIndex == 0) {
                              // playMusic does nothing unless sound was chosen and the screen is
                              // large.
                              playMusic();
                           }

                           this.requestRepaint(-1);
                           if(!paused) {
                              // Waits for the row's own delay: 500 ms for the first row, 1000 ms
                              // for the last, and minFrameMs otherwise.
                              Thread.sleep((long)this.animationScript[frameIndex][6]);
                              // A pause during the last frame's sleep keeps that frame, to be
                              // shown again after the resume.
                              if(!paused || frameIndex < this.animationScript.length - 1) {
                                 ++frameIndex;
                              }
                           }

                           long elapsed;
                           // The first pass only records the time. Later passes top up the wait so
                           // that each iteration takes at least minFrameMs.
                           if(this.lastFrameTime == 0L) {
                              this.lastFrameTime = System.currentTimeMillis();
                           } else {
                              if((elapsed = System.currentTimeMillis() - this.lastFrameTime) < (long)minFrameMs) {
                                 Thread.sleep((long)minFrameMs - elapsed);
                              }

                              this.lastFrameTime = System.currentTimeMillis();
                           }

                           // After the last row, and only when not paused, this returns, which
                           // leads through finally to the previous screen.
                           if(frameIndex >= this.animationScript.length && !paused) {
                              animating = false;
                              return;
                           }
                        } else if(!paused) {
                           // Small screens advance one whole logo frame per second.
                           this.requestRepaint(-1);
                           Thread.sleep(1000L);
                           if(!paused || frameIndex < this.logoFrames.length - 1) {
                              ++frameIndex;
                           }
                           if(frameIndex >= this.logoFrames.length && !paused) {
                              animating = false;
                              return;
                           }
                        }
                     } while(true);
                  }

                  // The sound question is redrawn every 200 ms until a key clears askSound.
                  this.requestRepaint(-1);
                  if(paused) {
                     continue;
                  }

                  Thread.sleep(200L);
               } while(true);
            }

            this.requestRepaint(-1);
            if(!paused) {
               Thread.sleep(500L);
               ++logoTicks;
               showingLogo = logoTicks < 3;
            }
         } while(true);
      } catch (Exception e) {
         // Any exception, including an interrupted sleep, ends the splash through the same
         // cleanup.
         e.printStackTrace();
      } finally {
         // Runs on every exit. It clears the flags, and when a previous screen was given it
         // switches back to it and drops the images and the player.
         this.stopThread();
         running = false;
         GameCanvas.showIntro = false;
         if(this.returnDisplayable != null) {
            running = false;
            Display.getDisplay(this.midlet).setCurrent(this.returnDisplayable);
            this.releaseResources();
         }

      }

   }

   /**
    * Any load failure is swallowed, which leaves the remaining image fields null.
    */
   private void loadImages() {
      try {
         this.starImage = Image.createImage("/star.png");
         this.gameLogo = Image.createImage("/gameLogo.png");
         if(askSound) {
            this.soundAskImage = Image.createImage("/soundAsk.png");
         }

         // Loads /logo0.png up to /logo5.png on large screens, or up to /logo2.png on small ones.
         this.logoFrames = new Image[largeScreen?6:3];

         for(int i = 0; i < this.logoFrames.length; ++i) {
            this.logoFrames[i] = Image.createImage("/logo" + i + ".png");
         }

         if(largeScreen) {
            this.background = Image.createImage("/bg.png");
            this.logo51Image = Image.createImage("/logo51.png");
            this.logo52Image = Image.createImage("/logo52.png");
            // Other sizes keep the default slot positions and zero offsets.
            switch(this.screenHeight) {
            case 208:
               if(this.screenWidth == 208) {
                  this.logoXs[0] = 42;
                  this.logoXs[1] = 102;
                  this.logoXs[2] = 163;
               }
               break;
            case 240:
               this.logoXs[0] = 66;
               this.logoXs[1] = 158;
               this.logoXs[2] = 252;
               this.highOffset = 18;
               this.yOffset = 18;
               break;
            case 320:
               this.logoXs[0] = 49;
               this.logoXs[1] = 120;
               this.logoXs[2] = 190;
               this.highOffset = 58;
               this.yOffset = 38;
            }
         } else {
            this.logoSmall = Image.createImage("/logoo.png");
         }

         this.starSpacing = 2;
         // Centres the logo plus five stars: a 240 px width, 20 px star, spacing 2 and 100 px logo
         // give (240 - 60 - 100 - 2) >> 1 = 39.
         this.starsX = this.screenWidth - 5 * (this.starSpacing + this.starImage.getWidth() / 2) - (largeScreen?this.logoFrames[2].getWidth():this.logoSmall.getWidth()) - this.starSpacing >> 1;
         this.logoY = this.screenHeight >> 1;
      } catch (Exception e) {
      }

   }

   private void createPlayer() {
      // Music exists only when the sound question is asked on a large screen.
      if(askSound && largeScreen) {
         try {
            switch(this.soundType) {
            case 0:
               music = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
               break;
            case 1:
               music = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/sound1.wav"), "audio/x-wav");
               break;
            case 2:
               music = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/sound1.mp3"), "audio/mpeg");
            }

            // A soundType outside 0 to 2 reaches here without a new player, and any resulting
            // exception is caught.
            music.realize();
            music.prefetch();
         } catch (Exception e) {
         }

      }
   }

   /**
    * Sets full volume and seeks to the saved position before starting. yield gives the playback a
    * chance to begin.
    */
   private static void playMusic() {
      if(soundEnabled && largeScreen) {
         try {
            if(music != null) {
               VolumeControl volume;
               if((volume = (VolumeControl)music.getControl("VolumeControl")) != null) {
                  volume.setLevel(100);
               }

               if(musicPosition > 0L) {
                  music.setMediaTime(musicPosition);
               }

               music.start();
               Thread.yield();
            }
         } catch (Exception e) {
         }

      }
   }

   private static void stopMusic() {
      if(soundEnabled && largeScreen) {
         try {
            if(music != null) {
               if(musicPosition > 0L) {
                  musicPosition = 0L;
               }

               // Records where playback stopped, so a later playMusic can continue from there.
               musicPosition = music.getMediaTime();
               music.stop();
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * After this the canvas cannot be painted again, since paint would use the cleared images.
    */
   private void releaseResources() {
      this.gameLogo = null;
      this.soundAskImage = null;
      this.starImage = null;
      this.background = null;

      for(int i = 0; i < this.logoFrames.length; ++i) {
         this.logoFrames[i] = null;
      }

      this.logoFrames = null;
      this.logo51Image = null;
      this.logo52Image = null;
      this.logoSmall = null;
      if(music != null) {
         try {
            music.stop();
            music.close();
            music = null;
         } catch (Exception e) {
         }
      }

   }

   /**
    * For each slot, the script gives an image index at slot*2 and a y offset at slot*2+1. Images 3
    * and 4 are drawn at the first and third slot x. Image 5 uses its offset as a tag, and every
    * other index is a logo frame centred at offset + 100 + highOffset.
    */
   private void drawAnimation(Graphics graphics) {
      if(largeScreen) {
         graphics.drawImage(this.background, 0, 0, 0);

         for(int slot = 0; slot < 3; ++slot) {
            if(this.animationScript[frameIndex][slot * 2] != -1) {
               int x = this.logoXs[slot];
               if(this.animationScript[frameIndex][slot * 2] == 3) {
                  x = this.logoXs[0];
               } else if(this.animationScript[frameIndex][slot * 2] == 4) {
                  x = this.logoXs[2];
               }

               if(this.animationScript[frameIndex][slot * 2] == 5) {
                  // Nudges the image-5 pictures one pixel left in the second and third slots.
                  int[] shifts = new int[]{0, -1, -1};
                  if(this.animationScript[frameIndex][slot * 2 + 1] == this.animTags[0]) {
                     graphics.drawImage(this.logo51Image, x + shifts[slot], 73 + this.yOffset, 17);
                  } else if(this.animationScript[frameIndex][slot * 2 + 1] == this.animTags[1]) {
                     graphics.drawImage(this.logoFrames[this.animationScript[frameIndex][slot * 2]], x, 100 + this.highOffset, 3);
                  } else if(this.animationScript[frameIndex][slot * 2 + 1] == this.animTags[2]) {
                     graphics.drawImage(this.logo52Image, x + shifts[slot], 72 + this.yOffset, 17);
                  }
               } else {
                  graphics.drawImage(this.logoFrames[this.animationScript[frameIndex][slot * 2]], x, this.animationScript[frameIndex][slot * 2 + 1] + 100 + this.highOffset, 3);
               }
            }
         }

      }
   }

   /**
    * Area 0 covers the sound-question strip, and any other value the whole screen. serviceRepaints
    * blocks until painting ends, so frame timing includes the drawing.
    */
   private void requestRepaint(int area) {
      int top;
      int width;
      int height;
      switch(area) {
      case 0:
         top = this.screenHeight - this.soundAskImage.getHeight();
         width = this.screenWidth;
         height = this.screenHeight >> 1;
         break;
      default:
         top = 0;
         width = this.screenWidth;
         height = this.screenHeight;
      }

      this.repaint(0, top, width, height);
      this.serviceRepaints();
   }

   // Draws one half of the star image: the left half is a filled star, the right half an empty one.
   private void drawStar(int x, int y, int imageOffsetX, int imageOffsetY, Graphics graphics) {
      graphics.setClip(x, y, this.starImage.getWidth() >> 1, this.starImage.getHeight());
      graphics.drawImage(this.starImage, x - imageOffsetX, y - imageOffsetY, 20);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Static, so it can be drawn without a splash instance. The image is loaded once and then
    * reused.
    */
   public static void drawMoreGame(Graphics graphics, int width, int height) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      if(moreGameImage == null) {
         try {
            moreGameImage = Image.createImage("/moreGame.png");
         } catch (Exception e) {
         }
      }

      graphics.drawImage(moreGameImage, width / 2, height / 2, 3);
   }
}
