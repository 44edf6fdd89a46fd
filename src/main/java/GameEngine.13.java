/*
 * Runs per-frame game state for a canvas game: up to four moving entities kept in parallel static
 * arrays, a grid of indicator cells with per-cell blink states, animated paths that light cells in
 * phases, and a camera that follows the entities with optional shake. Entities are added with
 * addEntry, and removals are queued and applied together by removeQueued so indices stay stable
 * while the arrays are being walked. advanceFrame must run before drawCells each frame, because it
 * rebuilds the lit-path bits that drawCells reads. Strings come from a packed text resource, and
 * save data lives in the first record of a record store.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameCanvas implements Runnable {
   int[] drawDottedBorder = {3, 3, 41, 41, 68, 4, 40};
   static byte pendingByte;
   static short[] shortBuffer;
   int frameCounter2;
   static int tickAccumulator;
   static int bonus;
   static int deltaTime;
   static int speed;
   static boolean redrawNeeded;
   static long startTime;
   static long lastTime;
   static long currentTime;
   static String[] highNames;
   static AnimationPlayer arrowSprite;
   static AnimationPlayer cursorSprite;
   String resourcePath;
   static int combo;
   static int cursorRow;
   static int cursorDir;
   static int lives;
   static int comboCount;
   static int bonusCount;
   static int menuFocus;
   static int inputCode;
   static int pendingCount;
   static int score;
   static int collisionCounter;
   static int colIndex;
   static int gameMode;
   static int levelCount;
   static Vector messageQueue;
   static int bonusCount2;
   static int bonusLimit;
   static int animFrame3;
   static int cameraDirty;
   static int cardCount;
   /**
    * Parallel per-entity arrays with the same index meaning. Only slots 0 to cardCount-1 are live,
    * and removal moves the last slot into the gap, so an entity's index can change after
    * removeQueued.
    */
   static int[] entityLayer;
   static int[] entryYs;
   static int[] posX;
   static int[] posY;
   static int[] divisors;
   static int[] angleArr;
   static int[] accumulators;
   static int[] entityTargetY;
   /**
    * Indices waiting for removeQueued; entryCount is how many are pending.
    */
   static int[] removeQueue;
   static int entryCount;
   /**
    * A slot with a negative value is free; readNextFlag claims the first free slot by setting it
    * to 0.
    */
   int[] leftColumnPos = new int[5];
   int[] rightColumnPos = new int[5];
   int rowIndex;
   int streamPos;
   static byte[] cellValues2;
   /**
    * State codes read by drawCells: 4 is hidden, 1 draws every frame, 2 blinks, 3 draws once then
    * hides, 8 draws twice then hides, 5 alternates frames via 6, 9 draws once then joins the 5/6
    * cycle via 10, and 7 shows the cursor animation.
    */
   static byte[] cellStates;
   /**
    * Bit 128 marks a cell as part of an active path, 64 as part of an inactive one, and 32 as lit
    * in the path's current phase.
    */
   static byte[] cellFlags;
   static int cellCount;
   /**
    * Indexed as [path][phase][n] and holding cell indices. Negative entries are skipped and a
    * whole phase may be null.
    */
   static byte[][][] cellPaths;
   static boolean[] unlocked;
   static byte[] cellPhase;
   static long lastFrameKey;
   static long frameSum;
   static int camX;
   static int camY;
   static long panUntil;
   static int panX;
   static int panY;
   static int panMode;
   static byte[][] stringTable;
   static int textCount;
   static InputStream pakStream;
   static int offsetX;
   static int offsetY;
   static int colIndex2;
   static int loadFrame;
   static long nowTime;
   static Graphics graphics;
   
   private static void addEntry(int layer, int entryY, int x, int y, int i, int a) {
      // The capacity is four entities; any further adds are dropped silently.
      if (cardCount >= 4) {
         return;
      } else {
         int idx = cardCount;
         entityLayer[cardCount] = layer;
         entryYs[idx] = entryY;
         posX[idx] = x;
         posY[idx] = y;
         divisors[idx] = i;
         angleArr[idx] = a;
         // Runs after all fields are stored but before cardCount grows, so it works on the fully
         // filled slot idx.
         toCartesian(idx);
         ++cardCount;
      }
   }
   
   private static void queueRemoval(int i) {
      // Only a repeat of the most recently queued index is ignored; the same index queued again
      // later is still added.
      if (entryCount > 0 && removeQueue[entryCount - 1] == i) {
         return;
      } else {
         removeQueue[entryCount++] = i;
      }
   }
   
   private static void removeQueued() {
      for (int i = 0; i < entryCount; ++i) {
         int k;
         // Swap-with-last removal: the last live entity is copied into slot k. For example, with
         // cardCount 3, removing 0 moves entry 2 into slot 0 and leaves cardCount at 2. If k is
         // already the last slot, only the count shrinks.
         if ((k = removeQueue[i]) < cardCount - 1) {
            entityLayer[k] = entityLayer[cardCount - 1];
            entryYs[k] = entryYs[cardCount - 1];
            posX[k] = posX[cardCount - 1];
            posY[k] = posY[cardCount - 1];
            divisors[k] = divisors[cardCount - 1];
            angleArr[k] = angleArr[cardCount - 1];
            accumulators[k] = accumulators[cardCount - 1];
            entityTargetY[k] = entityTargetY[cardCount - 1];
         }
         --cardCount;
      }
      entryCount = 0;
   }
   
   private void readNextFlag(int cell) {
      // An unset row (-1), a row out of range or a used-up row picks a random row and starts again
      // from its first byte.
      if (this.rowIndex == -1 || this.rowIndex >= scriptSteps[cell].length || this.streamPos >= scriptSteps[cell][this.rowIndex].length) {
         this.rowIndex = randomRange(0, scriptSteps[cell].length);
         this.streamPos = 0;
         this.readNextFlag(cell);
      } else {
         int flag = scriptSteps[cell][this.rowIndex][this.streamPos];
         ++this.streamPos;
         // 0 means no spawn, 1 targets the left column, and any other value targets the right.
         if (flag == 0) {
            return;
         }
         
         int k = 0;
         int[] column = flag == 1 ? this.leftColumnPos : this.rightColumnPos;
         
         for (k = 0; k < column.length && column[k] >= 0; ++k) {
            ;
         }
         
         // When every slot in the column is taken, the flag is used up without effect.
         if (k < column.length) {
            column[k] = 0;
         }
      }
   }
   
   private static void markState3(int i) {
      cellStates[i] = 3;
   }
   
   private static void markState8(int i) {
      cellStates[i] = 8;
   }
   
   private static void markState5(int i) {
      cellStates[i] = 5;
   }
   
   private static void markState9(int i) {
      cellStates[i] = 9;
   }
   
   private static void markState1(int i) {
      cellStates[i] = 1;
   }
   
   private static void markState2(int i, int j) {
      cellStates[i] = 2;
      cellValues2[i] = (byte)j;
   }
   
   private static void markState4(int i) {
      cellStates[i] = 4;
   }
   
   private static void markState7(int i) {
      // Skips the restart when the cell is already in state 7, so the shared cursorSprite
      // animation is not reset every call.
      if ((cellStates[i] & 7) != 7) {
         cursorSprite.sheetIndex = 1;
         cursorSprite.imageIndex = 2;
         cursorSprite.setAnimation(i);
         cellStates[i] = 7;
      }
   }
   
   private static void resetCells() {
      // Only cells 9 to 115 are reset; cells 0 to 8 keep their state, flags and values.
      for (int i = 9; i < 116; ++i) {
         cellStates[i] = 4;
         cellFlags[i] = 64;
         cellValues2[i] = 0;
      }
      
      for (int i = 0; i < cellCount; ++i) {
         unlocked[i] = false;
         cellPhase[i] = 0;
      }
      
   }
   
   private static void activateCell(int cell) {
      if (!unlocked[cell]) {
         unlocked[cell] = true;
         cellPhase[cell] = 0;
         setCellFlags(cell, 128);
      }
   }
   
   private static void advanceFrame() {
      frameSum += deltaTime;
      // Phase steps are keyed to 100-time-unit buckets, so paths advance at most once per bucket
      // whatever the frame rate. For example, times 1234 and 1299 share key 12, and 1300 gives 13
      // and one step.
      long time = currentTime / 100L;
      boolean shouldUpdate = false;
      
      if (time != lastFrameKey) {
         shouldUpdate = true;
         lastFrameKey = time;
      }
      
      // Keeps only bits 128 and 64 on cells 0 to 80, clearing the lit bit 32 so it can be rebuilt
      // from the current phases. colIndex2 is a shared static counter, which setCellFlags also
      // uses.
      for (colIndex2 = 0; colIndex2 < 81; ++colIndex2) {
         cellFlags[colIndex2] &= 192;
      }
      
      for (int cell = 0; cell < cellCount; ++cell) {
         if (unlocked[cell]) {
            int frameCount = cellPaths[cell].length;
            int frameIndex = cellPhase[cell];
            if (cellPaths[cell][frameIndex] != null) {
               int k;
               int j = cellPaths[cell][frameIndex].length;
               for (colIndex2 = 0; colIndex2 < j; ++colIndex2) {
                  if ((k = cellPaths[cell][frameIndex][colIndex2]) >= 0) {
                     cellFlags[k] |= 32;
                  }
               }
            }
            if (shouldUpdate) {
               ++cellPhase[cell];
            }
            // Wraps the phase after the last frame so the path loops.
            if (cellPhase[cell] >= frameCount) {
               cellPhase[cell] = 0;
            }
         }
      }
      
   }
   
   private static void setCellFlags(int cell, int flags) {
      int frameCount = cellPaths[cell].length;
      
      // Writes the flags byte to every cell in every phase of the path. Both loop counters are
      // static fields shared with advanceFrame.
      for (colIndex2 = 0; colIndex2 < frameCount; ++colIndex2) {
         if (cellPaths[cell][colIndex2] != null) {
            int j = cellPaths[cell][colIndex2].length;
            for (loadFrame = 0; loadFrame < j; ++loadFrame) {
               int k;
               if ((k = cellPaths[cell][colIndex2][loadFrame]) >= 0) {
                  cellFlags[k] = (byte)flags;
               }
            }
         }
      }
      
   }
   
   private static void deactivateCell(int cell) {
      if (unlocked[cell]) {
         setCellFlags(cell, 64);
         unlocked[cell] = false;
         cellPhase[cell] = 0;
      }
   }
   
   private static void drawCells(int set) {
      // The blink clock ticks every 50 time units.
      long time = currentTime / 50L;
      clipPlayArea();
      int start;
      int end;
      // Set 0 draws cells 1 to 63 and set 1 draws cells 64 to 115.
      if (set == 0) {
         start = 1;
         end = 64;
      } else {
         start = 64;
         end = 116;
      }
      
      for (int cell = start; cell < end; ++cell) {
         // Cursor state wins over path flags, and path flags win over the plain state codes, so an
         // active path cell only draws when lit.
         if ((cellStates[cell] & 7) == 7) {
            cursorSprite.drawWithOptionalClip(0 + 81 - offsetX + 12 + 1, 205 - offsetY + 34 + 2, true);
         } else if ((cellFlags[cell] & 128) != 0) {
            if ((cellFlags[cell] & 32) != 0) {
               arrowSprite.drawSpriteWithClip(0 + 81 - offsetX + 12 + 1, 205 - offsetY + 34 + 2, 1, 2, cell, 0, true);
            }
         } else if (cellStates[cell] != 4) {
            if (cellStates[cell] == 6) {
               cellStates[cell] = 3;
            } else if (cellStates[cell] == 10) {
               cellStates[cell] = 5;
            } else {
               boolean draw = false;
               // A state-2 cell with value v is drawn for the first half of each 2v-tick period.
               // For example, v = 4 shows it for 4 ticks and hides it for the next 4.
               if (cellStates[cell] != 1 && cellStates[cell] != 8 && cellStates[cell] != 3 && cellStates[cell] != 5 && cellStates[cell] != 9 && (cellStates[cell] != 2 || time % (cellValues2[cell] * 2) >= cellValues2[cell])) {
                  draw = false;
               } else {
                  draw = true;
               }
               
               if (draw) {
                  arrowSprite.drawSprite(0 + 81 - offsetX + 12 + 1, 205 - offsetY + 34 + 2, 1, 2, cell, 0);
                  switch (cellStates[cell]) {
                     case 3:
                        cellStates[cell] = 4;
                        break;
                     case 5:
                        cellStates[cell] = 6;
                        break;
                     case 8:
                        cellStates[cell] = 3;
                        break;
                     case 9:
                        cellStates[cell] = 10;
                  }
               }
            }
         }
      }
      
      // The clip is left as this one-pixel strip, so later drawing needs its own clip.
      graphics.setClip(60, 286, 120, 1);
      graphics.setColor(0);
      graphics.fillRect(60, 286, 120, 1);
   }
   
   private static boolean resetCamera() {
      camX = camY = 110;
      return true;
   }
   
   private static void setCamera(int x1, int x2, int duration) {
      setPanLimits(x1, x2, duration, 0);
   }
   
   private static void setPanLimits(int panLimitX, int panLimitY, int duration, int mode) {
      panUntil = nowTime + duration;
      panX = panLimitX;
      panY = panLimitY;
      panMode = mode;
   }
   
   private static void updateCamera() {
      int target;
      int i;
      int diff;
      if (cardCount > 0) {
         if (cardCount > 1) {
            // posY is rounded to the nearest multiple of 64 and scaled down. With several
            // entities, the largest value is followed.
            target = posY[0] + 32 >> 6;
            for (i = 1; i < cardCount; ++i) {
               target = Math.max(posY[i] + 32 >> 6, target);
            }
         } else {
            target = posY[0] + 32 >> 6;
         }
         
         // Keeps the target inside a dead zone from camX+70 to camX+182. For example, camX 50 and
         // target 250 exceed 232, so camX moves by 18 to 68.
         if (target > camX + 252 - 70) {
            camX += target - (camX + 252 - 70);
         } else if (target < camX + 70) {
            camX += target - (camX + 70);
         }
         
         if (camX > 113) {
            camX = 113;
         } else if (camX < 2) {
            camX = 2;
         }
         
         // ease camY toward a weighted blend of camX and camY, limited per frame
         int maxStep = 160 * speed >> 12;
         // Moves camY about 40% of the way toward camX. For example, camX 100 and camY 50 give
         // target 69, a step of 19, capped at 160 when speed is 4096.
         target = camX * 102 + camY * 154 >> 8;
         if ((diff = target - camY) < -maxStep) {
            diff = -maxStep;
         } else if (diff > maxStep) {
            diff = maxStep;
         }
         
         camY += diff;
      }
      
      if (currentTime < panUntil) {
         // Mode 0 shakes x both ways, mode 1 only right and mode -1 only left; y always shakes
         // both ways around camY.
         if (panMode == 0) {
            offsetX = 0 + randomRange(-panX, panX);
            offsetY = camY + randomRange(-panY, panY);
         } else if (panMode == 1) {
            offsetX = 0 + randomRange(0, panX);
            offsetY = camY + randomRange(-panY, panY);
         } else if (panMode == -1) {
            offsetX = 0 + randomRange(-panX, 0);
            offsetY = camY + randomRange(-panY, panY);
         }
      } else {
         offsetX = 0;
         offsetY = camY;
      }
      
      if (offsetY < 0) {
         offsetY = 0;
      }
      
      if (offsetY > 109) {
         offsetY = 109;
      }
   }
   
   private static void loadResources(int bank) {
      openResource("/TEXT.pak");
      selectBank(bank);
      
      try {
         // The count and each string length are 16-bit little-endian. For example, bytes 0x05 0x01
         // give 261.
         short count = (short)((short)(pakStream.read() & 255) | (short)(pakStream.read() & 255) << 8);
         // Releases the old strings before the new table is built.
         if (stringTable != null) {
            for (int i = 0; i < textCount; ++i) {
               stringTable[i] = null;
            }
            
            stringTable = (byte[][])null;
         }
         
         textCount = count;
         if (stringTable != null) {
            stringTable = (byte[][])null;
         }
         
         stringTable = new byte[textCount][];
         
         int strLength;
         for (int i = 0; i < textCount; ++i) {
            strLength = (short)((short)(pakStream.read() & 255) | (short)(pakStream.read() & 255) << 8);
            if (stringTable[i] != null) {
               stringTable[i] = null;
            }
            
            stringTable[i] = new byte[strLength];
            pakStream.read(stringTable[i], 0, strLength);
            new String(stringTable[i], "ISO8859_1");
         }
      } catch (Exception e) {
      }
      
      refreshStrings();
      System.gc();
   }
   
   private static boolean clearSaveSlot(int slot) {
      RecordStore store = null;
      
      try {
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore("Mystery Mansion Pinball", true)).enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] record = store.getRecord(recordId);
         // Each slot takes 96 bytes starting at byte 45, and the first 87 are zeroed. For example,
         // slot 2 clears bytes 141 to 227 of the first record.
         int offset = 96 * (slot - 1) + 45;
         
         for (int i = 0; i < 87; ++i) {
            record[i + offset] = 0;
         }
         
         if (enumeration.hasNextElement()) {
            store.setRecord(recordId, record, 0, record.length);
         }
      } catch (Exception e) {
         // Any failure in opening, reading or writing reports false.
         return false;
      }
      
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
      
      System.gc();
      return true;
   }
   
   private static boolean loadSlot(boolean save) {
      // Passes -1 as the slot argument to persistGameData.
      return persistGameData(save, -1);
   }
}
