/*
 * Runs the front end of the game as a state machine, one step per call: logo, splash screen, main
 * menu, options, high scores, credits, help browser, an extra external menu, a confirmation screen
 * and reloading. Each call handles the current value of the static byte state, draws or loads a
 * little, reads keyStates, and sets state so the next call carries on from there. Most screens
 * come as a pair: an entry state draws the static frame, and a looping state redraws and reads
 * keys each frame. resumeRequested sends a looping state back to its entry state so the screen is
 * rebuilt. Statics such as menuIndex, stepCount, entryIndex, lineCount and resourcePath are reused
 * as scratch by different states, so their meaning depends on the current state; returnState and
 * pendingState record where to go after a shared screen.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends GameCanvas implements Runnable {
   /**
    * Event code passed to openDialog by every help-browser state (79, 82, 83, 84).
    */
   private static final int EVENT_DIALOG_CTRL_APPLY = 161;
   private static final String SPRITE_FILE = "/SPRITE.pak";
   private static final String SPLASH_FILE = "/splash.png";

   int animFrame2 = 0;
   /**
    * These four arrays are parallel, indexed by icon number; only entry 6 is used here, to cut the
    * blinking badge out of /int_240x.png on the main menu.
    */
   int[] iconOffsetX = {3, 26, 3, 26, 51, 81, 153};
   int[] iconOffsetY = {3, 3, 41, 41, 68, 4, 40};
   int[] iconWidth = {23, 23, 23, 23, 124, 74, 32};
   int[] iconHeight = {37, 37, 37, 37, 19, 34, 13};
   static short[] cellValues;
   static short[] shortBuffer;
   int displayFlags;
   static int cycleCount;
   static int hudState;
   static int inputMode;
   static boolean resumeRequested;
   static int layerIndex;
   static int frameDelta;
   static int menuIndex;
   static boolean redraw;
   /**
    * Deadline for the logo: state 2 moves on only after this time has passed and ended is also
    * true, so the logo shows for at least 3000 ms.
    */
   static long logoEndTime;
   static long[] highScores;
   static String[] highNames;
   static SpriteSheet[] entities;
   static AnimationPlayer arrowSprite;
   static AnimationPlayer centreBlock;
   static int lineCount;
   static int entryCount;
   static int entryIndex;
   static int dotX;
   static int animFrame;
   static int stepCount;
   String resourcePath;
   static int listTop;
   static int listRow;
   static int listScrollDir;
   static int listSelection;
   static int cheatStep;
   static boolean cheatUnlocked;
   static int gameStartMode;
   static int savedProgress;
   static int rowOffset;
   static int sceneIndex;
   static int waveIndex;
   static int extraValue;
   static int alphaLevel;
   static int delayTicks;
   static int fadeStep;
   static int keyCode;
   static int textAlign;
   static int highlightIndex;
   static int idleTimer;
   static int axisValue;
   static int areaIndex;
   static int blockCount;
   static int optionMarkPos;
   static int lastMenuIndex;
   /**
    * Text resources as raw bytes, picked by fixed index and decoded as ISO8859_1 wherever a String
    * is needed.
    */
   static byte[][] stringTable;
   static Image[] images;
   int softKeyMode;
   boolean ended;
   static int volume;
   static boolean musicPending;
   static int musicState;
   static int sceneScroll;
   static boolean screenDirty;
   static boolean bgAnimEnabled;
   static int frameCounter;
   static boolean bgAnimVisible;
   /**
    * Current state; -1 is set after the final save in state 30 and when the splash image fails to
    * load, and values with no case here fall to default and do nothing.
    */
   static byte state;
   /**
    * State to return to after a shared screen: credits, the extra menu and the confirmation screen
    * all read it when they finish.
    */
   static byte returnState;
   /**
    * Stored just before state is set to 118, as the state to take after it.
    */
   static byte pendingState;
   static Graphics graphics;
   static boolean showNewIcon;
   static boolean vibrationOn;
   /**
    * Per-key input flags read every frame; most screens treat a negative entry as a press, while
    * the help list in state 84 tests for the exact value 1.
    */
   static byte[] keyStates;

   /**
    * Advances the front end by one step. It is called repeatedly, and every case returns after its
    * own work, so long jobs such as loading are spread over several calls and the screen can be
    * redrawn between them.
    */
   private void runStateMachine() {
      switch (state) {
         case 0:
            System.currentTimeMillis();
            state = 1;
            return;

         case 1:
            fillScreen(0);
            // A negative result leaves state at 1, so the logo pak load is tried again on the next
            // call.
            if (loadPak("/VIDEO_LOGO.pak", 0) < 0) {
               return;
            }

            fillScreen(0);
            startScript(0, 12, 0x7b, 2, 1, 2, 2);
            state = 2;
            logoEndTime = System.currentTimeMillis() + 3000L;
            return;

         case 2:
            // A resume goes back to state 1, which reloads the logo pak and restarts the timer.
            if (resumeRequested) {
               state = 1;
               resumeRequested = false;
               return;
            }

            if (bgAnimEnabled && bgAnimVisible) {
               restartScript();
            }

            if (ended && System.currentTimeMillis() > logoEndTime) {
               state = 3;
               return;
            }
            return;

         case 3:
            if (highScores != null) {
               highScores = null;
            }
            // Fresh tables hold three high scores with their names and twelve entity slots; state
            // 117 then resets menuIndex and moves on to state 4.
            highScores = new long[3];
            if (highNames != null) {
               highNames = null;
            }
            highNames = new String[3];
            if (entities != null) {
               entities = null;
            }
            entities = new SpriteSheet[12];
            for (int i = 0; i < 12; i++) {
               entities[i] = null;
            }
            state = 117;
            return;

         case 4:
            fillScreen(0);
            // Starts the sprite load; state 5 waits until loadStatus reports -1 before moving on.
            loadImage(SPRITE_FILE, 3, 3, 0);
            startScript(6, 12, 0x7b, 2, 1, 2, 2);
            menuIndex = 0;
            state = 5;
            return;

         case 5:
            if (resumeRequested) {
               state = 4;
               resumeRequested = false;
               return;
            }

            if (loadStatus() == -1) {
               state = 6;
            }
            return;

         case 6:
            // Loads resource set 0 and the saved slot once the sprites are ready, then shows the
            // two-choice prompt in states 10 and 11.
            loadResources(0);
            loadSlot(false);
            state = 10;
            return;

         case 10:
            // The state is switched first and everything drawn below is the static frame that
            // state 11 keeps on screen.
            state = 11;
            drawScanlineRect(0, 0, 240, 294);
            startScript(0, 12, 0x6a, 2, 1, 2, 2);
            restartScript();
            clipFullScreen();
            drawBytes(stringTable[12], 0, 5, 240/2, 224, 0x11);
            drawBytes(stringTable[0], 0, 5, 2, 292, 0x24);
            drawBytes(stringTable[1], 0, 5, 238, 292, 0x28);
            return;

         case 11:
            if (resumeRequested) {
               state = 10;
               resumeRequested = false;
               return;
            }
            // Key 14 or key 5 leads to setOptionValue(66), and key 13 alone to setOptionValue(0);
            // with no key pressed the state stays at 11. The same setter takes volume in state 17,
            // where volume steps through 0, 33, 66 and 99.
            if (keyStates[14] >= 0 && keyStates[5] >= 0) {
               if (keyStates[13] < 0) {
                  setOptionValue(0);
                  state = 12;
                  drawBytes(stringTable[163], 0, 6, 120, 245, 17);
               }
               return;
            }
            state = 12;
            setOptionValue(66);
            drawBytes(stringTable[163], 0, 6, 120, 245, 17);
            return;

         case 12:
            // Resets the players and entities and saves with -1 before the splash screen in state
            // 122; AppState is initialised here, before the main menu can use it.
            resetPlayers();
            resetPlayers();
            persistGameData(true, -1);
            resetEntities();
            menuIndex = 0;
            state = 122;
            AppState.init(GLoftMMPB.instance);
            return;

         case 13:
            if (resumeRequested) {
               menuIndex = 0;
               resumeRequested = false;
            }
            if (musicPending) {
               playSound(0, 1, 80);
            }
            // Builds the main menu over five calls, using menuIndex as the sub-step counter 0 to
            // 4; the last step swaps in the real row, lastMenuIndex or 0 when that is -1.
            if (menuIndex == 0) {
               entryCount = 0;
               if (musicState != 0) {
                  playSound(0, 1, 80);
               }
               menuIndex++;
            } else if (menuIndex == 1) {
               centreBlock.sheetIndex = 2;
               centreBlock.imageIndex = 3;
               centreBlock.setAnimation(28);
               System.gc();
               menuIndex++;
            } else if (menuIndex == 2) {
               startScript(6, 12, 0xc7, 2, 1, 2, 2);
               menuIndex++;
            } else if (menuIndex == 3) {
               drawScanlineRect(0, 0, 240, 294);
               drawBytes(stringTable[28], 0, 5, 240/2, 6, 0x11);
               menuIndex++;
            } else if (menuIndex == 4) {
               menuIndex = lastMenuIndex == -1 ? 0 : lastMenuIndex;
               state = 15;
               redraw = true;
            }
            return;

         case 15:
            if (resumeRequested) {
               state = 13;
               menuIndex = 0;
               fillScreen(0);
               resumeRequested = false;
            }

            // hidden key sequence on the main menu
            if (cheatStep == 0 && keyStates[7] < 0) {
               // Each step needs its own key, in order; a wrong key does not reset the count.
               // cheatStep is never moved past 5, so the final check runs again on every frame
               // that key 8 is held.
               cheatStep = 1;
            } else if (cheatStep == 1 && keyStates[9] < 0) {
               cheatStep = 2;
            } else if (cheatStep == 2 && keyStates[8] < 0) {
               cheatStep = 3;
            } else if (cheatStep == 3 && keyStates[10] < 0) {
               cheatStep = 4;
            } else if (cheatStep == 4 && keyStates[7] < 0) {
               cheatStep = 5;
            } else if (cheatStep == 5 && keyStates[8] < 0) {
               cheatUnlocked = true;
               playSound(15, 1, 100);
            }

            // Keys 1 and 2 move the highlight up and down; select (key 5 or 14) is checked only
            // when neither is pressed.
            if (keyStates[1] >= 0 && keyStates[1] >= 0) {
               if (keyStates[2] >= 0 && keyStates[2] >= 0) {
                  if (keyStates[5] < 0 || keyStates[14] < 0) {
                     playSound(15, 1, 100);
                     // without the extra entry the rows after the second one are shifted by one
                     if (!AppState.extraMenuEnabled && menuIndex >= 2) {
                        menuIndex++;
                     }

                     // Choices: rows 0 and 1 start a game in mode 1 or 2 through state 34, row 2
                     // opens the extra menu, row 3 the options, row 4 the credits, and row 5 the
                     // confirmation screen through state 27. Without the extra menu, the selected
                     // row 2 becomes case 3, the options.
                     switch (menuIndex) {
                        case 0:
                           gameStartMode = 1;
                           state = 34;
                           break;
                        case 1:
                           gameStartMode = 2;
                           state = 34;
                           break;
                        case 2:
                           returnState = 13;
                           state = 24;
                           break;
                        case 3:
                           state = 16;
                           break;
                        case 4:
                           returnState = 13;
                           state = 21;
                           break;
                        case 5:
                           returnState = 13;
                           state = 27;
                           break;
                        default:
                           break;
                     }

                     // The next screen starts with its first row selected.
                     menuIndex = 0;
                  }
               } else {
                  // With the extra menu the rows run from 0 to 5, without it from 0 to 4, and
                  // moving down from the last row wraps to 0; for example 4 becomes 0 when the
                  // extra menu is off.
                  menuIndex = !AppState.extraMenuEnabled ? (menuIndex < 4 ? menuIndex + 1 : 0) : (menuIndex < 5 ? menuIndex + 1 : 0);
                  redraw = true;
               }
            } else {
               menuIndex = menuIndex > 0 ? menuIndex - 1 : (!AppState.extraMenuEnabled ? 4 : 5);
               redraw = true;
            }

            // A choice made above has already changed the state, so this frame draws nothing more.
            if (state != 15) {
               return;
            }

            restartScript();
            // The rows are drawn 10 pixels lower when there are only five of them, keeping the
            // smaller list centred in the box.
            int offset = 10;
            if (AppState.extraMenuEnabled) {
               offset = 0;
            }

            if (redraw) {
               clipFullScreen();
               drawScanlineRect(0, 22, 240, 199);
               graphics.setColor(16757289);
               drawDottedBorder(5, 35, 230, 151, 8);
               int posX, posY;

               if (!AppState.extraMenuEnabled) {
                  posX = 23; posY = 217;
               } else {
                  posX = 9; posY = 231;
               }

               drawScanlineBand(posX, posY, 43 + offset + 10, 21, 13, menuIndex, true);

               // Strings 29 to 34 are the six row labels. Without the extra menu, label 31 (i ==
               // 2) is skipped and each later label moves up a row, matching the index shift used
               // on select; while the badge is shown, row 2 is drawn 16 pixels left to make room
               // for it.
               for (int i = 0; i < 6; i++) {
                  if (AppState.extraMenuEnabled) {
                     if (i != 2) {
                        drawBytes(stringTable[29 + i], 0, i == menuIndex ? 5 : 6, 240/2, 45 + i * 21 + 10, 0x11);
                     } else if (showNewIcon) {
                        drawBytes(stringTable[29 + i], 0, i == menuIndex ? 5 : 7, (240/2) - 16, 45 + i * 21 + 10, 0x11);
                     } else {
                        drawBytes(stringTable[29 + i], 0, i == menuIndex ? 5 : 7, 240/2, 45 + i * 21 + 10, 0x11);
                     }
                  } else if (i != 2) {
                     int row = i < 2 ? i : i - 1;
                     drawBytes(stringTable[29 + i], 0, row == menuIndex ? 5 : 6, 240/2, 45 + offset + row * 21 + 10, 0x11);
                  }
               }

               redraw = false;
            }
            clipFullScreen();

            if (AppState.extraMenuEnabled) {
               try {
                  // animFrame2 counts frames, so the badge shows for frames 0 to 4 of every ten
                  // and is hidden for 5 to 9; redraw is kept true so the menu under the badge is
                  // repainted each frame. For example a count of 11 is folded back to 1.
                  if (showNewIcon) {
                     redraw = true;
                     if (animFrame2 > 10) animFrame2 %= 10;
                     if (animFrame2 < 5) {
                        // The image is loaded on the first visible frame; any exception, including
                        // a failed load, only skips the badge for that frame.
                        if (images[23] == null) images[23] = Image.createImage("/int_240x.png");
                        // The badge is drawn at x 200 and y (294 - 13) / 2 - 45 = 95, using icon
                        // 6's size and offset in the shared image.
                        graphics.setClip(200, ((294 - iconHeight[6]) / 2) - 45, iconWidth[6], iconHeight[6]);
                        graphics.drawImage(images[23], 200 - iconOffsetX[6], ((294 - iconHeight[6]) / 2) - iconOffsetY[6] - 45, 20);
                        animFrame2++;
                     } else {
                        animFrame2++;
                     }
                  }
               } catch (Exception e) {
               }
            }

            clipFullScreen();
            clipFullScreen();
            // The left soft label is blank and the right one shows string 8.
            drawLabel(" ", false);

            try {
               drawLabel(new String(stringTable[8], "ISO8859_1"), true);
            } catch (UnsupportedEncodingException e) {
            }
            return;

         case 16:
            // Entry state of the options menu: draws the title and frame once, then hands over to
            // state 17 with row 0 selected.
            entryCount = 0;
            startScript(6, 12, 0xc7, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            menuIndex = 0;
            state = 17;
            drawBytes(stringTable[32], 0, 5, 240/2, 6, 0x11);
            centreBlock.sheetIndex = 2;
            centreBlock.imageIndex = 3;
            centreBlock.setAnimation(28);
            redraw = true;
            return;

         case 17:
            if (resumeRequested) {
               state = 16;
               resumeRequested = false;
               return;
            }
            if (bgAnimEnabled && bgAnimVisible) {
               restartScript();
            }

            if (keyStates[1] >= 0 && keyStates[1] >= 0) {
               if (keyStates[2] >= 0 && keyStates[2] >= 0) {
                  if (keyStates[5] < 0 || keyStates[14] < 0) {
                     playSound(15, 1, 100);
                     // Rows 2 to 4 act on select: state 18 for high scores, state 76 for the
                     // five-line table, and row 4 stores 82 in pendingState before going to state
                     // 118. Rows 0 and 1 are changed with keys 3 and 4 below instead.
                     switch (menuIndex) {
                        case 2:
                           state = 18;
                           break;
                        case 3:
                           state = 76;
                           break;
                        case 4:
                           pendingState = 82;
                           state = 118;
                           break;
                        default:
                           break;
                     }
                  }
               } else {
                  menuIndex = menuIndex < 4 ? menuIndex + 1 : 0;
                  redraw = true;
               }
            } else {
               menuIndex = menuIndex > 0 ? menuIndex - 1 : 4;
               redraw = true;
            }

            switch (menuIndex) {
               case 0:
                  if (keyStates[3] >= 0 && keyStates[3] >= 0) {
                     if (keyStates[4] >= 0 && keyStates[4] >= 0) {
                        break;
                     }
                     // Volume cycles 0, 33, 66, 99: one step up from 99 gives 132, which wraps to
                     // 0, and one step down from 0 gives -33, which wraps to 99.
                     volume += 33;
                     if (volume > 99) {
                        volume = 0;
                     }
                     setOptionValue(volume);
                     redraw = true;
                     playSound(15, 1, 100);
                  } else {
                     volume -= 33;
                     if (volume < 0) {
                        volume = 99;
                     }
                     setOptionValue(volume);
                     redraw = true;
                     playSound(15, 1, 100);
                  }
                  break;
               case 1:
                  // Either key 3 or key 4 toggles vibration; playNote(500) runs only when it is
                  // switched on.
                  if (keyStates[3] >= 0 && keyStates[4] >= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
                     break;
                  }
                  vibrationOn = !vibrationOn;
                  if (vibrationOn) {
                     playNote(500);
                  }
                  redraw = true;
                  break;
               default:
                  break;
            }

            // The full frame is repainted only when redraw is set; otherwise only the selected row
            // is redrawn below each frame.
            if (redraw) {
               drawScanlineRect(0, 22, 240, 199);
               clipFullScreen();
               graphics.setColor(16757289);
               drawDottedBorder(5, 35, 230, 151, 8);
               if (softKeyMode == 1) {
                  drawScanlineRect(190, 284, 240, 294);
               }
               drawScanlineBand(23, 217, 48, 29, 13, menuIndex, true);
            }

            clipFullScreen();
            if (redraw || menuIndex == 0) {
               drawBytes(stringTable[22], 0, 5 + (menuIndex == 0 ? 0 : 2), 32, 50, 20);
               // Maps the volume onto labels 24 to 27; any value other than 0, 33 or 66 shows
               // label 27.
               int id = volume == 0 ? 24 : (volume == 33 ? 25 : (volume == 66 ? 26 : 27));
               if (menuIndex == 0) {
                  drawBytes(stringTable[id], 0, 5, 181, 50, 0x11);
               } else {
                  if (volume != 0) {
                     drawBytes(stringTable[27], 0, 7, 181, 50, 0x11);
                  }

                  drawBytes(stringTable[id], 0, 6, 181, 50, 0x11);
               }
               // Arrow frames 4 and 5 mark the selected row, frames 0 and 1 the others.
               arrowSprite.drawSprite(160, 50, 0, 4, menuIndex == 0 ? 4 : 0, 0);
               arrowSprite.drawSprite(200, 50, 0, 4, menuIndex == 0 ? 5 : 1, 0);
            }

            if (redraw || menuIndex == 1) {
               drawBytes(stringTable[23], 0, 5 + (menuIndex == 1 ? 0 : 2), 32, 79, 20);
               drawBytes(stringTable[0 + (vibrationOn ? 0 : 1)], 0, 5 + (menuIndex == 1 ? 0 : 1), 181, 79, 0x11);
               arrowSprite.drawSprite(160, 79, 0, 4, menuIndex == 1 ? 4 : 0, 0);
               arrowSprite.drawSprite(200, 79, 0, 4, menuIndex == 1 ? 5 : 1, 0);
            }

            if (redraw || menuIndex == 2) {
               drawBytes(stringTable[35], 0, 5 + (menuIndex == 2 ? 0 : 2), 240/2, 108, 0x11);
            }

            if (redraw || menuIndex == 3) {
               drawBytes(stringTable[37], 0, 5 + (menuIndex == 3 ? 0 : 2), 240/2, 137, 0x11);
            }

            if (redraw || menuIndex == 4) {
               drawBytes(stringTable[38], 0, 5 + (menuIndex == 4 ? 0 : 2), 240/2, 166, 0x11);
            }

            clipFullScreen();

            try {
               drawLabel(new String(stringTable[3], "ISO8859_1"), false);
            } catch (UnsupportedEncodingException e) {
            }

            // The select label is shown only for rows 2 to 4, which are the rows that react to
            // select.
            if (menuIndex > 1) {
               try {
                  drawLabel(new String(stringTable[8], "ISO8859_1"), true);
               } catch (UnsupportedEncodingException e) {
               }
            } else {
               drawLabel(" ", true);
            }

            redraw = false;
            // Back returns to state 13, which rebuilds the main menu from its first sub-step.
            if (keyStates[13] < 0) {
               playSound(15, 1, 100);
               state = 13;
               menuIndex = 0;
               clipFullScreen();
            }
            return;

         case 18:
            // Entry state of the high-score screen: draws string 35 as an upper-case title once,
            // then state 19 draws the table every frame.
            startScript(12, 12, 0xc1, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            try {
               if (resourcePath != null) {
                  resourcePath = null;
               }
               resourcePath = new String(stringTable[35], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            drawText(resourcePath.toUpperCase(), 0, 5, 240/2, 8, 0x11);
            resourcePath = null;
            entryIndex = 0;
            state = 19;
            return;

         case 19:
            if (resumeRequested) {
               state = 18;
               resumeRequested = false;
               return;
            }

            if (bgAnimEnabled && bgAnimVisible) {
               restartScript();
            }

            drawScanlineRect(0, 22, 240, 193);
            clipFullScreen();

            graphics.setColor(16757289);
            drawDottedBorder(5, 35, 230, 151, 8);

            entryIndex++;
            entryIndex %= 4;
            // high score table, best entry first
            for (int a = 0; a < 3; a++) {
               // Rows are 45 pixels apart and read the arrays backwards, so highNames[2] and
               // highScores[2] come first; the score is padded with spaces by padText before it is
               // drawn.
               drawBytes(stringTable[44 + a], 0, 5 + a, 53, 53 + (a * 45), 24);
               drawText(highNames[2 - a].toLowerCase(), 0, 5 + a, 53, 65 + (a * 45), 24);
               graphics.setColor(255, 96, 13);
               clipFullScreen();
               graphics.fillRect(56, 53 + (a * 45), 163, 1);
               resourcePath = Long.toString(highScores[2 - a]);
               drawText(padText(resourcePath, " "), 1, 5 + a, 220, 57 + (a * 45), 24);
            }

            try {
               drawLabel(new String(stringTable[3], "ISO8859_1"), false);
               drawLabel(" ", true);
            } catch (UnsupportedEncodingException e) {
            }
            // Back goes through state 20, which runs the garbage collector and then returns to the
            // options menu.
            if (keyStates[13] < 0) {
               playSound(15, 1, 100);
               state = 20;
            }
            return;

         case 20:
            System.gc();
            state = 16;
            return;

         case 21:
            // animFrame is reused here as the vertical scroll offset of the credits, starting 133
            // pixels down.
            animFrame = 133;
            startScript(12, 12, 0xc1, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            try {
               if (resourcePath != null) {
                  resourcePath = null;
               }
               resourcePath = new String(stringTable[36], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            drawText(resourcePath.toUpperCase(), 0, 5, 240/2, 8, 0x11);
            // Resource set 2 is loaded for the credits; every way out of the credits loads set 0
            // again.
            loadResources(2);
            entryIndex = 0;
            state = 22;
            return;

         case 22:
            if (resumeRequested) {
               loadResources(0);
               state = 21;
               resumeRequested = false;
               return;
            }
            if (bgAnimEnabled && bgAnimVisible) {
               restartScript();
            }
            drawScanlineRect(0, 22, 240, 193);

            graphics.setColor(16757289);
            drawDottedBorder(5, 35, 230, 151, 8);

            entryIndex++;
            entryIndex %= 4;
            // scroll the credits upwards and wrap around
            if (animFrame <= -(shortBuffer.length * 20))
               animFrame = 133;
            // Line a is drawn at y 48 + a * 20 + animFrame, and the offset falls by 2 each frame.
            // Once it reaches -(length * 20) every line has left the top, and it restarts at 133;
            // with 10 entries that happens at -200.
            animFrame -= 2;
            graphics.setClip(-2, 48, 244, 130);
            stepCount = -1;
            for (int a = 0; a < shortBuffer.length; a++) {
               if (shortBuffer[a] != -1) {
                  try {
                     if (resourcePath != null) {
                        resourcePath = null;
                     }
                     resourcePath = new String(stringTable[shortBuffer[a]], "ISO8859_1");
                     // Entry 3 is replaced by "v. " and the MIDlet-Version property from the
                     // application descriptor.
                     if (shortBuffer[a] == 3)
                        resourcePath = new StringBuffer().append("v. ").append(((MIDlet) GLoftMMPB.instance).getAppProperty("MIDlet-Version")).toString();
                  } catch (UnsupportedEncodingException e) {
                  }
                  // Only lines whose y lies between 38 and 188 are drawn; the clip set above trims
                  // them to the box.
                  if ((48 + (a * 20)) + animFrame > 38 && (48 + (a * 20)) + animFrame < 188)
                     drawText(resourcePath.toLowerCase(), 0, stepCount != -1 && a != 1 ? 5 : 7, 120, (48 + (a * 20)) + animFrame, 0x11);
               }
               stepCount = shortBuffer[a];
            }

            if (keyStates[13] < 0) {
               playSound(15, 1, 100);
               state = 23;
            }

            clipFullScreen();
            try {
               drawLabel(" ", true);
               drawLabel(new String(stringTable[72], "ISO8859_1"), false);
            } catch (UnsupportedEncodingException e) {
            }
            return;

         case 23:
            // Leaves the credits for returnState, which is 13 when they were opened from the main
            // menu.
            state = returnState;
            resourcePath = null;
            loadResources(0);
            System.gc();
            return;

         case 24:
            // The extra menu opens only when extraMenuEnabled is set, clearing the badge;
            // otherwise the state goes straight back to the main menu loop.
            if (AppState.extraMenuEnabled) {
               showNewIcon = false;
               loadSlot(true);
               state = 25;
               AppState.open(new StringBuffer().append(new String(stringTable[5])).append("........").toString(), 0);
               return;
            }
            state = 15;
            return;

         case 25:
            if (resumeRequested) {
               loadResources(0);
               state = 25;
               resumeRequested = false;
               return;
            }

            AppState.paint(graphics);
            // The first pressed key in this order is turned into an option code for
            // AppState.handleKey, or 0 when none is pressed; a true result closes the menu,
            // restores full-screen mode and rebuilds the main menu.
            int option = 0;
            if (keyStates[1] < 0) {
               option = 21;
            } else if (keyStates[2] < 0) {
               option = 32;
            } else if (keyStates[3] < 0) {
               option = 23;
            } else if (keyStates[4] < 0) {
               option = 24;
            } else if (keyStates[13] < 0) {
               option = 26;
            } else if (keyStates[14] < 0 || keyStates[5] < 0) {
               option = 25;
            }

            if (AppState.handleKey(option)) {
               setFullScreenMode(true);
               state = 13;
               playSound(15, 1, 100);
               resourcePath = null;
               loadResources(0);
               System.gc();
            }
            return;

         case 26:
            // States 26 and 27 both lead to the confirmation screen; menuIndex 10 selects the
            // reload path in state 30 and 9 the save-and-end path.
            menuIndex = 10;
            state = 28;
            return;

         case 27:
            menuIndex = 9;
            state = 28;
            return;

         case 28:
            clipFullScreen();
            fillScreen(0);
            drawScanlineRect(0, 0, 240, 294);
            stepCount = 0;
            state = 29;
            resetEntities();
            return;

         case 29:
            if (resumeRequested) {
               state = 28;
               resumeRequested = false;
               return;
            }

            int text;
            int image;
            int title;
            int rect;
            // When returnState is 31, a second set of strings is used and the message is 7 for
            // menuIndex 9 or 6 otherwise; in every other case the message is string menuIndex
            // itself, 9 or 10.
            if (returnState != 31) {
               text = 11;
               image = 1;
               title = 0;
               rect = menuIndex;
            } else {
               text = 12;
               image = 14;
               title = 13;
               rect = menuIndex == 9 ? 7 : 6;
            }
            drawBytes(stringTable[rect], 0, 5, 240/2, 146, 0x21);
            drawBytes(stringTable[text], 0, 6, 240/2, 147, 0x11);
            drawBytes(stringTable[image], 0, 5, 238, 292, 0x28);
            drawBytes(stringTable[title], 0, 5, 2, 292, 0x24);

            // Key 14 confirms; key 13 cancels.
            if (keyStates[14] < 0) {
               playSound(15, 1, 100);
               state = 30;
               return;
            }

            if (keyStates[13] < 0) {
               playSound(15, 1, 100);
               // a negative index marks a cancelled confirmation
               menuIndex *= -1;
               state = 30;
            }
            return;

         case 30:
            // A cancel made menuIndex negative, for example 9 became -9, so the screen returns to
            // returnState without doing anything.
            if (menuIndex < 0) {
               state = returnState;
               menuIndex = 0;
               return;
            }
            if (screenDirty) {
               clipFullScreen();
               fillScreen(0);
               drawScanlineRect(0, 0, 240, 294);
               stepCount = 0;
            }

            drawScanlineRect(0, 180, 240, 294);
            graphics.setClip(0, 0, 240, 294);

            drawBytes(stringTable[125], 0, 6, 240/2, 220, 17);

            // Reload path: one step per call through stepCount 0 to 4 (save, unload, menu setup,
            // sprites, menu pak), ending in the main menu.
            if (menuIndex == 10) {
               // load one step per frame and show the progress bar
               switch (stepCount) {
                  case 0:
                     persistGameData(true, savedProgress);
                     break;
                  case 1:
                     unloadAll();
                     break;
                  case 2:
                     setMenuItem(0, 4);
                     break;
                  case 3:
                     loadImage(SPRITE_FILE, 4, 6, 0);
                     break;
                  case 4:
                     ended = true;
                     // A failed load returns before stepCount is increased, so step 4 runs again
                     // on the next call.
                     if (loadPak("/VIDEO_MENU.pak", 0) < 0) {
                        return;
                     }
                     loadResources(0);
                     menuIndex = 0;
                     state = 13;
                     break;
                  default:
                     break;
               }
               stepCount++;
               graphics.setColor(16578560);
               // The bar grows in quarters of 240 pixels: stepCount 1 gives 1000 / 4 * 240 / 1000
               // = 60 pixels, and stepCount 4 gives the full 240.
               graphics.fillRect(0, 247, 1000 * stepCount / 4 * 240 / 1000, 2);
               return;
            }
            // Any other confirmed choice, such as 9 from the main menu, saves and then sets state
            // to -1.
            fillScreen(0);
            persistGameData(true, savedProgress);
            state = -1;
            return;

         case 34:
            fillScreen(0);
            setPaused(false);
            // A new game unpauses and goes on through state 118 with 42 kept in pendingState.
            pendingState = 42;
            state = 118;
            return;

         case 76:
            // Entry state of the five-line table: draws string 37 as an upper-case title once,
            // then hands over to state 77.
            startScript(12, 12, 0xc1, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            try {
               if (resourcePath != null) {
                  resourcePath = null;
               }
               resourcePath = new String(stringTable[37], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            drawText(resourcePath.toUpperCase(), 0, 5, 240/2, 6, 0x11);
            resourcePath = null;
            entryIndex = 0;
            state = 77;
            return;

         case 77:
            if (resumeRequested) {
               state = 76;
               resumeRequested = false;
               return;
            }

            if (bgAnimEnabled && bgAnimVisible) {
               restartScript();
            }

            drawScanlineRect(0, 22, 240, 193);
            clipFullScreen();

            graphics.setColor(16757289);
            drawDottedBorder(5, 35, 230, 151, 8);

            entryIndex++;
            entryIndex %= 4;
            for (int a = 0; a < 5; a++) {
               stepCount = 0;
               if (a == 3)
                  stepCount = 44;
               // Labels 48 to 52 are drawn from x 40, with row 3 indented by 44 pixels, and values
               // 53 to 57 are drawn at x 220; lineCount keeps the number drawBytes returns for the
               // value.
               drawBytes(stringTable[48 + a], 0, 5, 40 + stepCount, 55 + (a * 25), 24);
               lineCount = drawBytes(stringTable[53 + a], 0, 5, 220, 55 + (a * 25), 24);
               graphics.setColor(255, 96, 13);
               clipFullScreen();
               // dotted leader between the label and its value
               for (dotX = stepCount; dotX < 180 - lineCount - 3; dotX += 2) {
                  if (dotX % 4 >= 2)
                     graphics.fillRect(40 + dotX, 63 + (a * 25), 2, 1);
               }
            }

            try {
               drawLabel(new String(stringTable[3], "ISO8859_1"), false);
            } catch (UnsupportedEncodingException e) {
            }
            drawLabel(" ", true);
            if (keyStates[13] < 0) {
               playSound(15, 1, 100);
               state = 78;
            }
            return;

         case 78:
            state = 16;
            return;

         case 79:
            // Entry state of the fifteen-page help view: starts at page 0 with the scene scroll at
            // 0.
            menuIndex = 0;
            resetCells();
            state = 80;
            sceneScroll = 0;
            openDialog(true, false, EVENT_DIALOG_CTRL_APPLY, -1);
            return;

         case 80:
            if (resumeRequested) {
               state = 79;
               resumeRequested = false;
               return;
            }

            try {
               if (resourcePath != null) {
                  resourcePath = null;
               }
               resourcePath = new String(stringTable[58 + menuIndex], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            // entry format: title#level|position[$...]
            lineCount = resourcePath.indexOf('#');
            entryCount = resourcePath.indexOf('|');
            optionMarkPos = resourcePath.indexOf('$');
            highlightIndex = -1;
            String position;
            if (optionMarkPos == -1) {
               textAlign = 0;
               position = resourcePath.substring(entryCount + 1);
            } else {
               textAlign = 2;
               position = resourcePath.substring(entryCount + 1, optionMarkPos);
            }

            // The number after '|' (up to '$' when present) is the position, and the number
            // between '#' and '|' is the level id; a '$' also sets textAlign to 2.
            entryIndex = Integer.parseInt(position);
            int levelId = Integer.parseInt(resourcePath.substring(lineCount + 1, entryCount));

            // The position is scaled by 394 / 296 and then moved by -80; results below 40 become 0
            // and results above 70 become 110. For example position 100 gives 133 - 80 = 53, which
            // is kept, and position 148 gives 197 - 80 = 117, which becomes 110.
            entryIndex = 394 * entryIndex / 296;
            entryIndex = entryIndex + 172 - 252 < 40 ? 0 : (entryIndex + 172 - 252 > 70 ? 110 : entryIndex + 172 - 252);

            // Speed scales with frameDelta: 4096 gives a step of 160. sceneScroll moves towards
            // the target by that step and snaps onto it once it is closer than one step.
            int scrollStep = 160 * frameDelta >> 12;
            if (sceneScroll < entryIndex) sceneScroll = (entryIndex - sceneScroll) < scrollStep ? entryIndex : (sceneScroll + scrollStep);
            if (sceneScroll > entryIndex) sceneScroll = (sceneScroll - entryIndex) < scrollStep ? entryIndex : (sceneScroll - scrollStep);

            drawScene(false);
            clearTopBar();

            drawText(resourcePath.substring(0, lineCount), 0, 5, 240/2, 6, 0x11);

            // The level is selected only after the scroll has reached its target.
            if (sceneScroll == entryIndex) {
               selectLevel(levelId);
            }

            // Pages run from 0 to 14 (strings 58 to 72); arrows show only where another page
            // exists.
            if (menuIndex > 0) {
               arrowSprite.drawSprite(7, 6, 0, 4, 0, 0);
            }
            if (menuIndex < 14) {
               arrowSprite.drawSprite(232, 6, 0, 4, 1, 0);
            }

            // leaveLevel runs with the old page's level id before the index changes.
            if (keyStates[3] < 0) { if (menuIndex > 0) { leaveLevel(levelId); menuIndex--; } }
            else
            if (keyStates[4] < 0 && menuIndex < 14) { leaveLevel(levelId); menuIndex++; }

            // Select or back leaves through state 81 to state 82, which rebuilds the help list.
            if (keyStates[5] < 0 || keyStates[14] < 0 || keyStates[13] < 0 || keyStates[5] < 0) {
               state = 81;
            }
            return;

         case 81:
            state = 82;
            return;

         case 82:
            // Entry state of the help list: clears the cells, reloads set 0, draws the box once
            // and starts the scroll at 2; the list itself is handled in state 84.
            resetCells();
            loadResources(0);
            state = 84;
            centreBlock.sheetIndex = 2;
            centreBlock.imageIndex = 3;
            centreBlock.setAnimation(28);
            redraw = true;
            sceneScroll = 2;
            openDialog(true, true, EVENT_DIALOG_CTRL_APPLY, 160);
            drawScanlineRect(12, 50, 228, 169);
            return;

         case 83:
            if (resumeRequested) {
               openDialog(true, true, EVENT_DIALOG_CTRL_APPLY, -1);
               resumeRequested = false;
            }
            String entry = null;
            try {
               // cellValues[listSelection] points at the section header string; its entries follow
               // it, so entry i is at the header index + i + 1.
               entry = new String(stringTable[cellValues[listSelection] + entryIndex + 1], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            // The eight leading spaces shift every index found below by 8, but the same shifted
            // string is cut, so the parsed parts do not change.
            String prefix = "        " + entry;
            dotX = prefix.indexOf('#');
            animFrame = prefix.indexOf('|');
            optionMarkPos = prefix.indexOf('$');
            highlightIndex = -1;
            String positionText;
            if (optionMarkPos == -1) {
               textAlign = 0;
               positionText = prefix.substring(animFrame + 1);
            } else {
               textAlign = 2;
               positionText = prefix.substring(animFrame + 1, optionMarkPos);
            }

            int entryPosition = Integer.parseInt(positionText);
            int entryLevel = Integer.parseInt(prefix.substring(dotX + 1, animFrame));

            String scroll = prefix.substring(0, dotX) + ".";

            // The same scroll target rule as in state 80, except that both the scroll and the
            // target are kept at 2 or more.
            int scaled = 394 * entryPosition / 296;
            int target = scaled + 172 - 252 < 40 ? 0 : (scaled + 172 - 252 > 70 ? 110 : scaled + 172 - 252);

            int step = 160 * frameDelta >> 12;
            if (sceneScroll < target) sceneScroll = (target - sceneScroll) < step ? target : (sceneScroll + step);
            if (sceneScroll > target) sceneScroll = (sceneScroll - target) < step ? target : (sceneScroll - step);
            if (sceneScroll < 2) sceneScroll = 2;
            if (target < 2) target = 2;

            clipPlayArea();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 294);
            drawScene(false);
            clearTopBar();

            drawText(resourcePath, 0, 5, 240/2, 2, 0x11);

            if (sceneScroll == target) {
               if (sceneScroll == target && entryLevel != 0) selectLevel(entryLevel);

               // marquee text, drawn twice for a seamless wrap
               stepCount += 50 * frameDelta >> 12;
               // The text is treated as (length + 5) * 8 pixels wide; once the offset passes that
               // width it restarts at 0, and a second copy drawn that far to the right fills the
               // gap.
               if (stepCount > (scroll.length() + 5) * 8) {
                  stepCount = 0;
                  lineCount = 0;
               } else {
                  // After a page change stepCount is -35, and the offset is held at 0 until it
                  // rises past zero; at frameDelta 4096 it gains 50 per call.
                  lineCount = stepCount < 0 ? 0 : stepCount;
               }

               if (entryIndex > 0) {
                  arrowSprite.drawSprite(8, 20, 0, 4, 4, 0);
               }
               // entryCount is the number of entries in the section, parsed from its header in
               // state 84.
               if (entryIndex < entryCount - 1) {
                  arrowSprite.drawSprite(230, 20, 0, 4, 5, 0);
               }

               graphics.setClip(12, 0, 215, 294);
               drawText(scroll, 0, 6, 14 - lineCount, 20, 20);

               graphics.setClip(12, 0, 215, 294);
               drawText(scroll, 0, 6, 14 - lineCount + (scroll.length() + 5) * 8, 20, 20);
            }

            // Changing entry resets the marquee pause and calls leaveLevel with the entry being
            // left.
            if (keyStates[3] < 0 || keyStates[3] < 0) { if (entryIndex > 0) { stepCount = -35; entryIndex--; leaveLevel(entryLevel); } }
            else
            if (keyStates[4] < 0 || keyStates[4] < 0) { if (entryIndex < entryCount - 1) { entryIndex++; stepCount = -35; leaveLevel(entryLevel); } }
            else
            if (keyStates[5] < 0 || keyStates[14] < 0 || keyStates[13] < 0) {
               playSound(15, 1, 100);
               resetCells();
               leaveLevel(entryLevel);
               state = 82;
            }
            return;

         case 84:
            if (resumeRequested) {
               state = 82;
               resumeRequested = false;
               return;
            }

            // Row 1 is a divider that cannot be selected: up from 2 jumps to 0 and resets the view
            // to the top, and down from 0 jumps to 2. listRow is the position inside the six-row
            // window, and reaching -1 or 6 moves listTop by one instead. For example, with listTop
            // 0 and listRow 5, down sets listRow back to 5 and listTop to 1.
            if (keyStates[1] == 1 || keyStates[1] == 1) {
               if (listSelection > 0) {
                  redraw = true;
                  if (listSelection == 2) { listSelection -= 2; listScrollDir = 1; listRow = 0; listTop = 0; } else { listSelection--; listRow--; }
                  if (listRow == -1) { listScrollDir = 1; listRow = 0; listTop--; } else if (listScrollDir == -1) listScrollDir = 0;
               }
            } else if ((keyStates[2] == 1 || keyStates[2] == 1) && listSelection < cellValues.length - 1) {
               redraw = true;
               if (listSelection == 0) { listSelection += 2; listRow += 2; } else { listSelection++; listRow++; }
               if (listRow == 6) { listScrollDir = -1; listRow = 5; listTop++; } else if (listScrollDir == 1) listScrollDir = 0;
            }

            if (redraw) {
               clearTopBar();
               clipFullScreen();
               graphics.setColor(0);
               graphics.fillRect(12, 48, 240, 2);
               drawScanlineRect(12, 50, 228, 169);
               clipFullScreen();
               graphics.setColor(0);
               graphics.fillRect(0, 168, 240, 1);
               clipFullScreen();
               graphics.setColor(16757289);
               drawDottedBorder(14, 50, 212, 115, 8);
               resourcePath = null;
               try {
                  resourcePath = new String(stringTable[38], "ISO8859_1");
               } catch (UnsupportedEncodingException e) {
               }
               drawText(resourcePath.toUpperCase(), 0, 5, 240/2, 2, 0x11);
            }
            clipFullScreen();
            if (redraw) drawScanlineBand(30, 210, 66, 14, 13, listSelection - listTop, true);
            centreBlock.drawAt(16, 66 + ((listSelection - listTop) * 14));
            centreBlock.drawAt(211, 66 + ((listSelection - listTop) * 14));

            // Up to six rows are drawn from listTop, each showing only the text before '#'; row 1
            // is drawn in colour 7 with a line on each side as the divider.
            for (int a = listTop; a < (listTop + 6) && a < cellValues.length; a++) {
               try {
                  if (resourcePath != null) resourcePath = null;
                  resourcePath = new String(stringTable[cellValues[a]], "ISO8859_1");
               } catch (UnsupportedEncodingException e) {
               }

               dotX = resourcePath.indexOf('#');
               if (dotX != -1) resourcePath = resourcePath.substring(0, dotX);

               if (redraw) {
                  if (a == 1) {
                     graphics.setColor(252, 98, 12);
                     graphics.drawLine(16, 68 + ((a - listTop) * 14) + 4, 80, 68 + ((a - listTop) * 14) + 4);
                     graphics.drawLine(160, 68 + ((a - listTop) * 14) + 4, 224, 68 + ((a - listTop) * 14) + 4);
                     drawText(resourcePath, 0, 7, 240/2, 68 + ((a - listTop) * 14), 0x11);
                  } else {
                     drawText(resourcePath, 0, 5 + (a == listSelection ? 0 : 1), 240/2, 68 + ((a - listTop) * 14), 0x11);
                  }
               }
            }

            // Arrows show only when the list can scroll up or the selection can move further down.
            if (listTop != 0) arrowSprite.drawSprite(240/2, 58, 0, 4, 2, 0);
            if (listSelection != cellValues.length - 1) arrowSprite.drawSprite(240/2, 154, 0, 4, 3, 0);

            redraw = false;

            // Select (key 5 or 14) opens the chosen row; back alone goes through state 85, which
            // unloads and returns to the options menu.
            if (keyStates[5] >= 0 && keyStates[14] >= 0 && keyStates[5] >= 0) {
               if (keyStates[13] < 0) {
                  playSound(15, 1, 100);
                  state = 85;
               }
               return;
            }
            openDialog(true, true, EVENT_DIALOG_CTRL_APPLY, -1);
            playSound(15, 1, 100);

            // Row 0 opens the fifteen-page view in state 79; the other rows are sections opened in
            // state 83.
            if (listSelection == 0) {
               state = 79;
               return;
            }
            try {
               if (resourcePath != null) resourcePath = null;
               resourcePath = new String(stringTable[cellValues[listSelection]], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            // A section header has the form title#count; the count becomes entryCount and
            // resourcePath keeps the title, which state 83 draws at the top.
            entryIndex = resourcePath.indexOf('#');
            entryCount = Integer.parseInt(resourcePath.substring(entryIndex + 1));
            resourcePath = resourcePath.substring(0, entryIndex);

            entryIndex = 0;
            stepCount = -35;
            state = 83;
            return;

         case 85:
            unloadAll();
            state = 16;
            return;

         case 117:
            menuIndex = 0;
            state = 4;
            return;

         case 122:
            if (resumeRequested) {
               menuIndex = 0;
               resumeRequested = false;
            }
            fillScreen(0);
            // menuIndex is a sub-step here: the first call loads the splash image and the second
            // starts the music and moves to state 123. A load failure sets state -1 but still
            // returns after increasing menuIndex.
            if (menuIndex == 0) {
               try {
                  if (images[19] == null) {
                     images[19] = Image.createImage(SPLASH_FILE);
                  }
               } catch (Exception e) {
                  state = -1;
               }
               menuIndex++;
               return;
            }
            playSound(0, 1, 80);
            resetEntities();
            state = 123;
            return;

         case 123:
            clipFullScreen();
            graphics.drawImage(images[19], 120, 147, 3);
            if (musicPending) {
               playSound(0, 1, 80);
            }

            // blinking "press key" prompt
            if (frameCounter % 10 < 5) {
               graphics.setColor(0);
               drawBytes(stringTable[7], 0, 5, 240/2, 176, 0x11);
            }

            // Only key 5 leaves the splash screen.
            if (keyStates[5] < 0) {
               state = 124;
            }
            return;

         case 124:
            // Frees the splash image slot 19 before the main menu is built in state 13.
            resetEntities();
            fillScreen(0);
            clearImage(19);
            System.gc();
            state = 13;
            return;

         default:
            return;
      }
   }

}
