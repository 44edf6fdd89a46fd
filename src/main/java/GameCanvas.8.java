/*
 * Advances pinball balls one frame at a time on a tile map, using fixed-point coordinates with 64
 * units per map cell. updateBall reads each ball's position and velocity from the shared static
 * arrays, adds gravity, and steps the ball cell by cell, calling getTileAction at each step to
 * classify the cell under it. When the ball is blocked it bounces off walls using the normal built
 * by computeSteer, or it is launched off a flipper. getTileAction also has side effects: it
 * switches the ball's layer, queues tile events through queueTileEvent, and writes gameVars[26],
 * which updateBall reads right after the call. flipperState, cosTable and captchaCanvas start
 * unset and must be assigned before a ball is updated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int cursorX2;
    static int level;
    /**
     * Shared boolean switches indexed by number; the code here reads and writes entries 18, 19,
     * 21, 22, 29 and 30.
     */
    static boolean[] flags = new boolean[38];
    /**
     * Tuning and state values. Entry 2 scales per-frame motion in units of 1/4096, so 4096 means
     * one full step. Entry 26 carries the flipper deflection mode from getTileAction to
     * updateBall.
     */
    static int[] gameVars = new int[31];
    static byte[] ballCodes = new byte[4];
    static boolean[] ballHeld = new boolean[4];
    /**
     * Time a ball last left a flipper, or -1 when unset. For 130 ms after that time, updateBall
     * skips gravity for the ball.
     */
    static long[] ballLaunchTime = new long[4];
    static boolean debugMove = false;
    static long savedTime;
    /**
     * Compared with ballHitTime when deciding whether a flipper deflection applies; it starts at
     * -1.
     */
    static long frameTime = -1L;
    static long[] timestamps = null;
    static TileCursor captchaCanvas;
    /**
     * While flags[22] is set, balls stay frozen; updateBall clears the flag once 1950 ms have
     * passed since this time.
     */
    static long lockStartTime;
    static boolean[] lampsOn = new boolean[7];
    static boolean[] lampsHit = new boolean[7];
    static int[] modeState = new int[18];
    static byte[] settings = new byte[57];
    static boolean laneGate;
    static boolean diverterOn;
    static boolean running;
    static boolean paused;
    static int gameState;
    /**
     * Collision layer per ball (0, 1 or 2), which selects the tile rules in getTileAction and
     * computeSteer.
     */
    static int[] ballLayer = new int[4];
    /**
     * Ball positions are fixed-point; (value + 32) >> 6 rounds to the nearest map cell.
     */
    static int[] ballX = new int[4];
    static int[] ballY = new int[4];
    static int[] ballSpeed = new int[4];
    static int[] ballAngle = new int[4];
    /**
     * Velocity per frame before scaling by gameVars[2]. Positive Y points down, since gravity adds
     * to it.
     */
    static int[] ballVX = new int[4];
    static int[] ballVY = new int[4];
    static long[] ballHitTime = new long[4];
    /**
     * Per-side flipper state, index 0 for left and 1 for right. The code tests the values -1, 0, 1
     * and 2. It starts null.
     */
    static int[] flipperState;
    /**
     * Holds up to 16 packed tile events; eventCount is the fill level.
     */
    static short[] eventQueue = new short[16];
    static int eventCount = 0;
    /**
     * Last tile that queued an event for each ball, used to mark repeated hits.
     */
    static char[] lastTile = new char[4];
    /**
     * Last time the flipper on the ball's side was in state 0. updateBall measures how long the
     * flipper has been away from that state.
     */
    static long[] flipperRestTime = new long[4];
    static int leftFlipperTile = 2;
    static int rightFlipperTile = 5;
    static int normalX;
    static int normalY;
    /**
     * Three (x, y) pivot pairs in ball coordinates; pair k is at indices 2k and 2k+1.
     */
    static int[] flipperPivots = {2432, 11072, 5568, 3904, 5248, 11072};
    static int flipPower;
    /**
     * Blended in place on each flipper hit, so its value carries over to later hits.
     */
    static int flipAngle;
    static int flipAngleTarget;
    static int mapOffsetY;
    static int mapLayer;
    /**
     * Indexed with angle & 0xff, so angles run over 256 steps per turn.
     */
    static int[] cosTable;
    static long currentTime;
    /**
     * Key state read only in debugMove: entries 1 and 2 move the ball up and down, entries 3 and 4
     * move it left and right.
     */
    static byte[] inputBuffer;

    /**
     * Runs one frame for ball slot. It can return early when the game is in state 10, when a held
     * flipper sits near one of three fixed points, or while flags[22] is set. Otherwise it moves
     * the ball and writes back ballX, ballY and the velocity fields.
     */
    private static void updateBall(int slot) {
        int tileX = ballX[slot] + 32 >> 6;
        int tileY = ballY[slot] + 32 >> 6;
        // Distances in cells from three fixed points. Each one gates an early return when its flag
        // is set and the matching flipper is in state 2.
        int distLeftHole = intSqrt((tileX - 33) * (tileX - 33) + (tileY - 165) * (tileY - 165));
        int distUpperHole = intSqrt((tileX - 84) * (tileX - 84) + (tileY - 55) * (tileY - 55));
        int distRightHole = intSqrt((tileX - 78) * (tileX - 78) + (tileY - 165) * (tileY - 165));
        if (gameState == 10) {
            return;
        }
        if (flags[21] && flipperState[0] == 2 && distLeftHole < 8) {
            return;
        }
        if (flags[30] && flipperState[1] == 2 && distUpperHole < 8) {
            return;
        }
        if (flags[29] && flipperState[1] == 2 && distRightHole < 8) {
            return;
        }
        // The timeout clears flags[22] before it is tested, so the freeze ends on the first frame
        // at least 1950 ms after lockStartTime.
        if (currentTime - lockStartTime >= 1950L) {
            flags[22] = false;
        }
        if (flags[22]) {
            return;
        }
        if (debugMove) {
            // free movement of the ball with the direction keys
            if (slot == 0) {
                ballVX[slot] = 0;
                ballVY[slot] = 0;
            }
            if (inputBuffer[3] > 0) {
                ballX[slot] -= 128;
            } else if (inputBuffer[4] > 0) {
                ballX[slot] += 128;
            }
            if (inputBuffer[1] > 0) {
                ballY[slot] -= 128;
            } else if (inputBuffer[2] > 0) {
                ballY[slot] += 128;
            }
            int x = ballX[slot];
            int y = ballY[slot];
            // On a solid cell, the ball is pushed out along the local normal so the manual
            // movement cannot leave it inside a wall.
            switch (getTileAction(x, y, slot)) {
                case 1:
                case 4:
                case 5:
                case 6: {
                    computeSteer(slot, x + 32 >> 6, y + 32 >> 6);
                    if (normalX == 0 && normalY == 0) {
                        normalY = -2;
                    }
                    int angle = vectorAngle(normalX, normalY);
                    int stepX = lookupSin(angle);
                    int stepY = cosTable[angle & 0xff];
                    // This loop stops only at a cell where getTileAction returns 0. Each call can
                    // also queue events or change the ball's layer.
                    for (; getTileAction(x, y, slot) != 0; x += stepX, y += stepY) {}
                    ballX[slot] = x;
                    ballY[slot] = y;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Speed and angle are rebuilt from the velocity each frame, so later steps depend only on
        // ballVX and ballVY.
        ballSpeed[slot] = intSqrt(ballVX[slot] * ballVX[slot] + ballVY[slot] * ballVY[slot]);
        ballAngle[slot] = vectorAngle(ballVX[slot], ballVY[slot]);
        boolean applyGravity = true;
        if (ballLaunchTime[slot] != -1L) {
            if (currentTime - ballLaunchTime[slot] < 130L) {
                applyGravity = false;
            } else {
                ballLaunchTime[slot] = -1L;
            }
        }
        if (applyGravity && !ballHeld[slot]) {
            // Gravity is scaled by gameVars[2] and then capped. With gameVars[2] = 256, one frame
            // adds 11776 * 256 >> 12 = 736.
            ballVY[slot] += 11776 * gameVars[2] >> 12;
            if (ballVY[slot] > 8192) {
                ballVY[slot] = 8192;
            }
            ballSpeed[slot] = intSqrt(ballVX[slot] * ballVX[slot] + ballVY[slot] * ballVY[slot]);
            ballAngle[slot] = vectorAngle(ballVX[slot], ballVY[slot]);
        }
        // A hold lasts a single frame, so gravity resumes next frame unless something sets
        // ballHeld again.
        ballHeld[slot] = false;
        int x = ballX[slot];
        int y = ballY[slot];
        // Adding 4095 before the shift rounds up. With gameVars[2] = 4096, a velocity of 100 gives
        // 100 and a velocity of -100 gives -99.
        int stepVX = ballVX[slot] * gameVars[2] + 4095 >> 12;
        int stepVY = ballVY[slot] * gameVars[2] + 4095 >> 12;
        int cellX = x + 32 >> 6;
        int cellY = y + 32 >> 6;
        // Cells at or left of column 64 count as the left flipper's side. The timer restarts
        // whenever that side's flipper is in state 0.
        if (ballX[slot] + 32 >> 6 <= 64 && flipperState[0] == 0 || ballX[slot] + 32 >> 6 > 64 && flipperState[1] == 0) {
            flipperRestTime[slot] = currentTime;
        }
        if (currentTime - flipperRestTime[slot] >= 1000L) {
            // a flipper held up for a while catches a ball resting on it
            int limit = (8192 * gameVars[2] + 4095) / 6;
            if (cellX >= 84 && cellY >= 55 && cellX <= 90 && cellY <= 61 && flipperState[1] == 2
                    || cellX >= 78 && cellY >= 165 && cellX <= 84 && cellY <= 171 && flipperState[1] == 2
                    || cellX >= 33 && cellY >= 165 && cellX <= 39 && cellY <= 171 && flipperState[0] == 2) {
                // The ball stops completely when its horizontal step is under the threshold.
                // Otherwise it keeps three quarters of its speed.
                if (Math.abs(stepVX) < limit / 64) {
                    ballSpeed[slot] = 0;
                } else {
                    ballSpeed[slot] *= 3;
                    ballSpeed[slot] = ballSpeed[slot] / 4;
                }
                updateSpriteVector(slot);
            }
        }
        // A ball reaching this 7 by 7 cell box while not moving up is placed at a fixed spot with
        // zero speed. getTileAction is then run there so its side effects apply.
        if (cellX >= 118 && cellX <= 124 && cellY >= 167 && cellY <= 173 && stepVY >= 0) {
            ballX[slot] = 7744;
            ballY[slot] = 10944;
            ballSpeed[slot] = 0;
            updateSpriteVector(slot);
            getTileAction(ballX[slot], ballY[slot], slot);
            return;
        }
        int stepX = lookupSin(ballAngle[slot]);
        int stepY = cosTable[ballAngle[slot] & 0xff];
        int nextY = y + stepVY;
        // Number of unit moves this frame. For speed 4096 and gameVars[2] = 4096: (4128 >> 6) =
        // 64, and (64 * 4096 + 4095) >> 12 = 64.
        int steps = (ballSpeed[slot] + 32 >> 6) * gameVars[2] + 4095 >> 12;
        int prevX;
        int prevY;
        int action;
        boolean blocked;
        // move the ball step by step until it hits something or runs out of steps
        do {
            // A ball moving up through column 4, rows 87 to 90, is pinned at y = 5760 (row 90
            // times 64), and all its motion and remaining steps are cleared.
            if (ballVY[slot] < 0 && x + 32 >> 6 == 4 && y + 32 >> 6 <= 90 && y + 32 >> 6 >= 87) {
                y = 5760;
                ballVX[slot] = 0;
                ballVY[slot] = 0;
                ballSpeed[slot] = 0;
                steps = 0;
            }
            prevX = x;
            prevY = y;
            action = getTileAction(x, y, slot);
            // The walk ends on the first non-free cell or when steps run out. In the second case
            // action is 0 and the switch below does nothing.
            blocked = !(action == 0 && steps > 0);
            if (!blocked) {
                x += stepX;
                y += stepY;
                steps--;
            }
        } while (!blocked);
        // action comes from the getTileAction call that ended the walk, so gameVars[26] also
        // reflects that cell, because every call resets it first.
        switch (action) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 10: {
                computeSteer(slot, prevX + 32 >> 6, prevY + 32 >> 6);
                if (normalX == 0 && normalY == 0) {
                    normalY = -3;
                }
                // A flipper-set gameVars[26] redirects the ball only if more than 300 ms have
                // passed since ballHitTime and the speed is at least 1024; otherwise reflectBall
                // bounces it normally.
                long sinceHit = frameTime - ballHitTime[slot];
                if (gameVars[26] > 0 && sinceHit > 300L && ballSpeed[slot] >= 1024) {
                    if (gameVars[26] == 1) {
                        ballAngle[slot] = 160;
                    } else if (gameVars[26] == 2) {
                        ballAngle[slot] = 224;
                    }
                    // The redirect keeps two fifths of the speed, for example 2000 becomes 800. It
                    // then clears gameVars[26] so the redirect cannot repeat.
                    ballSpeed[slot] = ballSpeed[slot] * 2 / 5;
                    gameVars[26] = 0;
                    updateSpriteVector(slot);
                } else if (gameVars[26] < 0 && sinceHit > 300L && ballSpeed[slot] >= 1024) {
                    if (gameVars[26] == -1) {
                        ballAngle[slot] = 224;
                    } else if (gameVars[26] == -2) {
                        ballAngle[slot] = 160;
                    }
                    ballSpeed[slot] = ballSpeed[slot] * 2 / 5;
                    gameVars[26] = 0;
                    updateSpriteVector(slot);
                } else {
                    reflectBall(slot, vectorAngle(normalX, normalY), action);
                }
                int angle = vectorAngle(normalX, normalY);
                int pushX = lookupSin(angle);
                int pushY = cosTable[angle & 0xff];
                // After the bounce, the ball is pushed out of the solid cells along the normal;
                // prevX and prevY are only used for the normal.
                for (; getTileAction(x, y, slot) != 0; x += pushX, y += pushY) {}
                break;
            }
            case 2:
            case 3: {
                int bestDist = 999999999;
                int flipper = -1;
                // Action 2 always means flipper 0. Action 3 picks whichever of pivots 1 and 2 is
                // closer, comparing squared distances in ball units.
                if (action == 2) {
                    flipper = 0;
                } else {
                    for (int k = 1; k < 3; k++) {
                        int pivotX = flipperPivots[k * 2 + 0];
                        int pivotY = flipperPivots[k * 2 + 1];
                        int dist = (ballX[slot] - pivotX) * (ballX[slot] - pivotX) + (ballY[slot] - pivotY) * (ballY[slot] - pivotY);
                        if (dist < bestDist) {
                            flipper = k;
                            bestDist = dist;
                        }
                    }
                }
                ballX[slot] = x;
                ballY[slot] = y;
                setUnitTarget(flipper, slot);
                // The row the ball would reach with its full vertical step is clamped to the
                // flipper's row span: rows 56 to 73 above row 122, and 165 to 183 otherwise.
                int hitRow = nextY >> 6;
                int rowTop;
                int rowBottom;
                if (hitRow < 122) {
                    rowTop = 56;
                    rowBottom = 73;
                } else {
                    rowTop = 165;
                    rowBottom = 183;
                }
                if (hitRow < rowTop) {
                    hitRow = rowTop;
                }
                if (hitRow > rowBottom) {
                    hitRow = rowBottom;
                }
                // 0..256 position of the hit along the flipper
                int blend = (hitRow - rowBottom << 8) / (rowTop - rowBottom);
                // flipAngle moves toward flipAngleTarget by blend/256. In the lower span, row 174
                // gives ((174 - 183) << 8) / (165 - 183) = 128, which is halfway.
                flipAngle = (256 - blend) * flipAngle + blend * flipAngleTarget;
                flipAngle >>= 8;
                int clampedVX = ballVX[slot];
                if (clampedVX > 18624) {
                    clampedVX = 18624;
                } else if (clampedVX < -18624) {
                    clampedVX = -18624;
                }
                // The incoming horizontal speed, clamped to ±18624, tilts the launch by up to 21
                // angle steps; a velocity of 9312 adds 10.
                ballAngle[slot] = flipAngle + 21 * clampedVX / 18624;
                int power = flipPower;
                // flipPower/256 blends a base speed of 5120 with a hit-position speed that runs
                // from 27648 at blend 0 to 17408 at blend 256. With power 256 and blend 128 this
                // gives 22528, and three quarters of the incoming velocity is then added.
                ballSpeed[slot] = (5120 * (256 - power) + ((256 - blend) * 27648 + blend * 17408 >> 8) * power >> 8)
                        + 3 * ballVY[slot] / 4 + Math.abs(3 * ballVX[slot] / 4);
                // Starting the launch timer suspends gravity for the next 130 ms.
                ballLaunchTime[slot] = currentTime;
                updateSpriteVector(slot);
                // The stored position is set from mapOffsetY and mapLayer divided by 4, and
                // slideToCollision then gets the pre-hit x and y. The frame continues from
                // cursorX2 and level.
                ballX[slot] = mapOffsetY >> 2;
                ballY[slot] = mapLayer >> 2;
                slideToCollision(slot, x, y, action);
                x = cursorX2;
                y = level;
                break;
            }
            case 8:
            case 9: {
                int bestDist = 999999999;
                int flipper = -1;
                // Action 9 always uses flipper 0. Action 8 uses the nearer of pivots 1 and 2;
                // flipper 1 sends the ball left at 4096, and the others send it down at 8192.
                if (action == 9) {
                    flipper = 0;
                } else {
                    for (int k = 1; k < 3; k++) {
                        int pivotX = flipperPivots[k * 2 + 0];
                        int pivotY = flipperPivots[k * 2 + 1];
                        int dist = (ballX[slot] - pivotX) * (ballX[slot] - pivotX) + (ballY[slot] - pivotY) * (ballY[slot] - pivotY);
                        if (dist < bestDist) {
                            flipper = k;
                            bestDist = dist;
                        }
                    }
                }
                if (flipper == 1) {
                    ballVX[slot] = -4096;
                    ballVY[slot] = 0;
                } else {
                    ballVX[slot] = 0;
                    ballVY[slot] = 8192;
                }
                ballSpeed[slot] = intSqrt(ballVX[slot] * ballVX[slot] + ballVY[slot] * ballVY[slot]);
                ballAngle[slot] = vectorAngle(ballVX[slot], ballVY[slot]);
                slideToCollision(slot, x, y, action);
                x = cursorX2;
                y = level;
                break;
            }
            default:
                break;
        }
        // Looks at the cell four rows below the ball (256 units).
        byte[] tileBelow = new byte[1];
        tileBelow[0] = getTile(x >> 6, y + 256 >> 6);
        // While the right flipper is in state 2 over tile 6, leftward motion is damped toward zero
        // but never reversed. The left flipper does the same for rightward motion over tile 3.
        if (flipperState[1] == 2 && tileBelow[0] == 6 && ballVX[slot] < 0) {
            ballVX[slot] += 20480 * gameVars[2] >> 12;
            if (ballVX[slot] > 0) {
                ballVX[slot] = 0;
            }
            ballSpeed[slot] = intSqrt(ballVX[slot] * ballVX[slot] + ballVY[slot] * ballVY[slot]);
            ballAngle[slot] = vectorAngle(ballVX[slot], ballVY[slot]);
        }
        if (flipperState[0] == 2 && tileBelow[0] == 3 && ballVX[slot] > 0) {
            ballVX[slot] -= 20480 * gameVars[2] >> 12;
            if (ballVX[slot] < 0) {
                ballVX[slot] = 0;
            }
            ballSpeed[slot] = intSqrt(ballVX[slot] * ballVX[slot] + ballVY[slot] * ballVY[slot]);
            ballAngle[slot] = vectorAngle(ballVX[slot], ballVY[slot]);
        }
        // The final position is stored only here, so every branch above works on the local x and
        // y.
        ballX[slot] = x;
        ballY[slot] = y;
    }

    /**
     * Packs a tile hit as tile in the low byte, slot in bits 8 to 11, and 0x1000 when this slot
     * hits the same tile again. For example, slot 2 on tile 20 gives 0x0214 the first time and
     * 0x1214 after that. Events are dropped silently once 16 are queued.
     */
    private static void queueTileEvent(int slot, int tile) {
        if (eventCount < 16) {
            int event;
            // Only a change of tile updates lastTile, so continuous contact with one tile keeps
            // producing repeat-flagged events every step.
            if (lastTile[slot] != tile) {
                lastTile[slot] = (char) tile;
                event = slot << 8;
            } else {
                // repeated hit of the same tile
                event = 0x1000 | slot << 8;
            }
            eventQueue[eventCount++] = (short) (event | (char) tile);
        }
    }

    /**
     * Classifies the cell under (x, y) for the ball's current layer. 0 means the ball may pass,
     * and any other value stops the stepping loop in updateBall, which then picks the response. It
     * can also change ballLayer, flags, laneGate and ball angle, and queue events.
     */
    private static int getTileAction(int x, int y, int slot) {
        // Cleared on every call, so only a flipper cell reached in this call leaves a nonzero
        // deflection mode.
        gameVars[26] = 0;
        byte tile = getTile(x + 32 >> 6, y + 32 >> 6);
        if (ballLayer[slot] == 0) {
            switch (tile) {
                case 0:
                case 9:
                case 19:
                case 46:
                case 50:
                case 53:
                case 54:
                case 55:
                case 56:
                case 63:
                    break;
                case 2:
                case 3:
                case 4:
                    // On left-flipper tiles, the order of tests matters: state -1 with a ball not
                    // moving down returns 9, state 1 returns 2, state 2 makes only tile 3 solid
                    // with mode -2, and tile 2 is solid with mode -1 otherwise.
                    if (flipperState[0] == -1 && ballVY[slot] <= 0) {
                        return 9;
                    }
                    if (flipperState[0] == 1) {
                        return 2;
                    }
                    if (flipperState[0] == 2) {
                        if (tile == 3) {
                            gameVars[26] = -2;
                            return 10;
                        }
                        return 0;
                    }
                    if (tile == 2 && flipperState[0] <= 0) {
                        gameVars[26] = -1;
                        return 1;
                    }
                    return 0;
                case 5:
                case 6:
                case 7:
                    // The right flipper mirrors the left: 8, 3, then tile 6 with mode 2 or tile 5
                    // with mode 1.
                    if (flipperState[1] == -1 && ballVY[slot] <= 0) {
                        return 8;
                    }
                    if (flipperState[1] == 1) {
                        return 3;
                    }
                    if (flipperState[1] == 2) {
                        if (tile == 6) {
                            gameVars[26] = 2;
                            return 10;
                        }
                        return 0;
                    }
                    if (tile == 5 && flipperState[1] <= 0) {
                        gameVars[26] = 1;
                        return 1;
                    }
                    return 0;
                // A break in this switch ends at the return 0 below, so the ball passes freely.
                case 8:
                    ballLayer[slot] = 1;
                    break;
                // settings[35] equal to 1 keeps the ball on layer 0; any other value moves it to
                // layer 1.
                case 10:
                    if (settings[35] == 1) {
                        ballLayer[slot] = 0;
                    } else {
                        ballLayer[slot] = 1;
                    }
                    return 0;
                case 29:
                    flags[19] = false;
                    // fall through
                case 11:
                case 12:
                case 13:
                case 15:
                case 21:
                case 27:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 43:
                case 44:
                case 45:
                case 48:
                case 51:
                case 52:
                    queueTileEvent(slot, tile);
                    return 0;
                // flags[18] limits this nudge of 40 angle steps to once, for an upward-moving
                // ball, until something clears the flag.
                case 14:
                    if (!flags[18] && ballVY[slot] < 0) {
                        flags[18] = true;
                        ballAngle[slot] += 40;
                        updateSpriteVector(slot);
                    }
                    return 0;
                case 20:
                case 30:
                    queueTileEvent(slot, tile);
                    return 6;
                case 26:
                    queueTileEvent(slot, tile);
                    if (modeState[0] != 1) {
                        return 0;
                    }
                    return 1;
                // Tiles 31 and 47 depend on the same diverter condition in opposite ways: 31
                // becomes passable without an event, while 47 becomes passable and queues one.
                case 31:
                    if (diverterOn && (modeState[0] == 0 || modeState[0] == 10)) {
                        return 0;
                    }
                    queueTileEvent(slot, tile);
                    return 5;
                // Moving left clears laneGate; moving right or standing still queues an event
                // instead.
                case 42:
                    if (ballVX[slot] < 0) {
                        laneGate = false;
                    } else {
                        queueTileEvent(slot, tile);
                    }
                    return 0;
                case 47:
                    if (diverterOn && (modeState[0] == 0 || modeState[0] == 10)) {
                        queueTileEvent(slot, tile);
                        return 0;
                    }
                    return 1;
                // The ball enters layer 2 only when it is not moving right and not moving up;
                // otherwise the tile is solid.
                case 62:
                    if (ballVX[slot] <= 0 && ballVY[slot] >= 0) {
                        ballLayer[slot] = 2;
                        return 0;
                    }
                    return 1;
                default:
                    return 1;
            }
            return 0;
        }
        if (ballLayer[slot] == 1) {
            switch (tile) {
                case 0:
                case 8:
                case 10:
                case 24:
                case 55:
                case 56:
                case 60:
                    break;
                case 9:
                    ballLayer[slot] = 0;
                    break;
                case 13:
                case 21:
                case 22:
                case 23:
                    queueTileEvent(slot, tile);
                    return 0;
                case 28:
                    // This tile is passable only when moving up faster than 3072, or in debugMove.
                    // Passing triggers captchaCanvas with 60 when it is enabled.
                    if (ballVY[slot] >= -3072 && !debugMove) {
                        return 1;
                    }
                    if (captchaCanvas.enabled) {
                        captchaCanvas.trigger(60);
                    }
                    return 0;
                case 46:
                    if (ballVY[slot] >= 0) {
                        ballLayer[slot] = 2;
                    }
                    return 0;
                case 49:
                    // The condition reduces to: solid when moving down, or when still outside
                    // debugMove. Passing triggers captchaCanvas with 61 without checking enabled.
                    if (ballVY[slot] >= 0 && (!debugMove || ballVY[slot] > 0) || ballVY[slot] > 0) {
                        return 1;
                    }
                    captchaCanvas.trigger(61);
                    return 0;
                case 53:
                case 58:
                    queueTileEvent(slot, tile);
                    return 4;
                case 54:
                case 59:
                    queueTileEvent(slot, tile);
                    return 4;
                case 57:
                    queueTileEvent(slot, tile);
                    return 4;
                default:
                    return 1;
            }
            return 0;
        }
        // Layer 2 lets only five tiles through, and tile 9 returns the ball to layer 0. Any other
        // tile, or any layer above 2, is solid.
        if (ballLayer[slot] == 2) {
            if (tile == 62 || tile == 50 || tile == 55 || tile == 16 || tile == 46) {
                return 0;
            }
            if (tile == 9) {
                ballLayer[slot] = 0;
                return 0;
            }
        }
        return 1;
    }

    /** Sums the directions away from the solid tiles around the given cell into normalX and normalY. */
    private static void computeSteer(int slot, int cellX, int cellY) {
        // Copies the 5 by 5 cells centred on (cellX, cellY) before summing, so the center is
        // area[12].
        int layer = ballLayer[slot];
        byte[] area = new byte[25];
        cellX -= 2;
        cellY -= 2;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                area[row * 5 + col] = getTile(col + cellX, row + cellY);
            }
        }
        normalX = 0;
        normalY = 0;
        for (int dy = -2; dy < 3; dy++) {
            for (int dx = -2; dx < 3; dx++) {
                if (dx != 0 || dy != 0) {
                    byte tile = area[12 + dx + dy * 5];
                    // The solid sets partly follow getTileAction: the flipper tiles held in
                    // leftFlipperTile and rightFlipperTile count on layer 0, and tiles 28 and 49
                    // on layer 1 depend on the same vertical-speed tests.
                    if (layer == 0 && (tile == 1 || tile == 61 || tile == 24 || tile == 60 || tile == 16 || tile == leftFlipperTile
                            || tile == rightFlipperTile || tile == 20 || tile == 30 || tile == 31 || tile == 47 && !diverterOn
                            || tile == 26 && modeState[0] == 1 || tile == 59 || tile == 58 || tile == 57 || tile == 49)
                            || layer == 1 && (tile == 1 || tile == 19 || tile == 63 || tile == 50 || tile == 61 || tile == 16
                            || tile == 59 || tile == 54 || tile == 58 || tile == 53 || tile == 57
                            || tile == 28 && ballVY[slot] >= -3072 || tile == 11 || tile == 15 || tile == 44
                            || tile == 49 && ballVY[slot] >= 0)
                            || layer == 2 && (tile == 1 || tile == 19 || tile == 63 || tile == 61 || tile == 56 || tile == 0
                            || tile == 49)) {
                        // Closer solid cells push harder: a direct neighbour weighs 4 and the far
                        // corner (2, 2) weighs 1, and each push points away from the solid cell.
                        // Opposite walls can cancel to (0, 0), which callers replace with an
                        // upward normal.
                        int weight = 5 - (Math.abs(dx) + Math.abs(dy));
                        normalX += -weight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                        normalY += -weight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                    }
                }
            }
        }
    }
}
