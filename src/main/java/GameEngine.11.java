/*
 * Advances one unit per call, either moving it directly by the keys or letting gravity act and
 * stepping it along its angle until a tile stops it, then reacting to the kind of contact.
 * checkTile reads the tile under a position, changes shared static state (nudgeDir, layer, boost
 * and ramp flags, the command queue) and returns a contact code that updateUnit switches on.
 * computeSteer turns the blocking tiles around a tile into a push-out direction in steer_x and
 * steer_y, which callers convert to an angle. Positions use 64 units per tile, and velocities and
 * speeds are scaled by speed with a >>12 shift. Because all this state is static, nudgeDir must be
 * read right after the checkTile call that set it, and steer_x/steer_y right after computeSteer.
 */
import javax.microedition.lcdui.game.GameCanvas;

// Per-unit movement, steering and tile collision of the GameEngine class.
public final class GameEngine extends GameCanvas implements Runnable {
    int[] objectTypes = {3, 3, 41, 41, 68, 4, 40};
    static int cursorX2;
    static int cursorY3;
    static byte[] animBuffer;
    int touchStartX;
    int touchStartY;
    static int frameCount;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean gamePaused;
    static int tickCount;
    static boolean[] collisionFlags;
    /**
     * Time of the last bounce per unit; -1 means none, and gravity is held off for 315 ms after a
     * bounce.
     */
    static long[] lastCollisionTime;
    static int speed;
    static boolean manualMoveMode;
    static long gameTime;
    static AnimationPlayer effectAnim;
    static AnimationPlayer objectAnim;
    static int tileResult;
    static boolean altLayout;
    static boolean jumpTriggered;
    static int viewX;
    static int viewY;
    static int viewMode;
    static boolean specialAnimActive;
    static boolean boostApplied;
    static boolean rampUsed;
    static boolean leftHoldEnabled;
    static boolean rightHoldEnabled;
    static boolean finished;
    /**
     * finished is cleared once 3000 ms have passed since this time; until then updateUnit does
     * nothing.
     */
    static long nowTime;
    static int jumpCounter;
    static long gateOpenTime;
    /**
     * Set by checkTile when a gate tile blocks; reset to 0 at the start of every checkTile call,
     * so it only describes the latest tile read.
     */
    static int nudgeDir;
    static int gameMode;
    static boolean jumpSuppressed;
    static boolean bonusCollected;
    static int selectedItem;
    static boolean itemTaken;
    static int retryCount;
    static int layerMode;
    static int exitSide;
    static boolean noJump;
    static boolean jumpLocked;
    static int[] progress;
    static int gameState;
    static int stateTimer;
    static int[] layerFlag;
    static int[] layer;
    /**
     * Unit positions in sub-tile units; (pos + 32) >> 6 gives the nearest tile index.
     */
    static int[] posX;
    static int[] posY;
    static int[] objectSpeeds;
    static int[] objectAngles;
    static int[] velX;
    static int[] velY;
    static long[] lastMoveTime;
    /**
     * Index 0 governs tiles with x up to 120 and tile types 2 to 4, index 1 the tiles past 120 and
     * tile types 5 to 7.
     */
    static int[] gateState;
    /**
     * Queue filled by checkTile, at most 16 entries; command_counter is the next free slot.
     */
    static short[] commands;
    static int command_counter;
    /**
     * Last tile type recorded per unit, used to mark a repeat of the same tile in the command
     * queue.
     */
    static char[] bonusType;
    static int blockTile1;
    static int blockTile2;
    /**
     * Output of computeSteer: summed push-out direction from nearby blocking tiles.
     */
    static int steer_x;
    static int steer_y;
    /**
     * Flat x,y pairs; pair i starts at index i*2, and only pairs 1 and 2 are searched for the
     * nearest one.
     */
    static int[] switchPoints;
    static int trackBlend;
    static int bounceAngle;
    static int bounceAngleTarget;
    static int bounceX;
    static int bounceY;
    static long currentTime;
    static byte[] pressed;

    private static void updateUnit(int unit) {
        // Nearest tile of the unit, e.g. posX 13184 gives (13184+32)>>6 = 206.
        int xt = posX[unit] + 32 >> 6;
        int yt = posY[unit] + 32 >> 6;
        // lookupScaled results for three fixed tile spots, each compared against 10 below to hold
        // a unit still near a spot whose gate is in state 2.
        int distgoal = lookupScaled((xt - 61) * (xt - 61) + (yt - 314) * (yt - 314));
        int distTrack101 = lookupScaled((xt - 148) * (xt - 148) + (yt - 111) * (yt - 111));
        int distTrackXRl = lookupScaled((xt - 133) * (xt - 133) + (yt - 312) * (yt - 312));

        if (gameState == 10) {
            return;
        }
        if (leftHoldEnabled && gateState[0] == 2 && distgoal < 10) {
            return;
        }
        if (rightHoldEnabled && gateState[1] == 2 && (distTrack101 < 10 || distTrackXRl < 10)) {
            return;
        }

        // finished expires after 3000 ms, so the early return below only lasts that long.
        if (currentTime - nowTime >= 3000L) {
            finished = false;
        }
        if (finished) {
            return;
        }

        // Units are moved directly by the keys in this mode.
        if (manualMoveMode) {
            // Only unit 0 has its velocity cleared here; other units keep theirs while moved by
            // hand.
            if (unit == 0) {
                velX[unit] = 0;
                velY[unit] = 0;
            }

            // Left wins over right and up over down; each held key moves 128 units, two tiles, per
            // call.
            if (pressed[3] > 0) {
                posX[unit] -= 128;
            } else if (pressed[4] > 0) {
                posX[unit] += 128;
            }

            if (pressed[1] > 0) {
                posY[unit] -= 128;
            } else if (pressed[2] > 0) {
                posY[unit] += 128;
            }

            int px = posX[unit];
            int py = posY[unit];

            int ez = checkTile(layer[unit], px, py, unit);
            switch (ez) {
                case 1:
                case 4:
                case 5:
                case 6: {
                    computeSteer(layer[unit], px + 32 >> 6, py + 32 >> 6);
                    // With no blocking neighbours the sum is zero, so a fixed diagonal is used to
                    // give the loop below a direction.
                    if (steer_x == 0 && steer_y == 0) {
                        steer_x = -5;
                        steer_y = -5;
                    }

                    int beta = atan2Approx(steer_x, steer_y);
                    int newx = cosLookup(beta);
                    int newy = sinLookup(beta);

                    // push the unit out of the blocking tile
                    while (checkTile(layer[unit], px, py, unit) != 0) {
                        px += newx;
                        py += newy;
                    }

                    posX[unit] = px;
                    posY[unit] = py;
                    break;
                }
                default:
                    break;
            }
            return;
        }

        // Called after velocity changes so the angle and speed form stays in step with velX/velY.
        toPolar(unit);
        boolean slopetime = true;
        // Gravity is skipped for 315 ms after a bounce; after that the mark is cleared to -1 so
        // this test is not repeated.
        if (lastCollisionTime[unit] != -1L) {
            if (currentTime - lastCollisionTime[unit] < 315L) {
                slopetime = false;
            } else {
                lastCollisionTime[unit] = -1L;
            }
        }

        // gravity
        if (slopetime && !collisionFlags[unit]) {
            // Example: with speed 4096 this adds 14800 per call, clamped to the 8960 fall limit.
            velY[unit] += 14800 * speed >> 12;
            if (velY[unit] > 8960) {
                velY[unit] = 8960;
            }
            toPolar(unit);
        }

        // Cleared each call, so a set flag skips gravity for one call only.
        collisionFlags[unit] = false;

        int x = posX[unit];
        int y = posY[unit];
        // Adding 4095 before >>12 rounds up, e.g. velX 8960 with speed 4096 gives 8960.
        int nx = velX[unit] * speed + 4095 >> 12;
        int ny = velY[unit] * speed + 4095 >> 12;

        int tilnum = x + 32 >> 6;
        int tilnumy = y + 32 >> 6;

        // gateOpenTime keeps being reset while the gate on the unit's side is 0, so the braking
        // below only starts 1000 ms after that gate leaves state 0.
        if (posX[unit] + 32 >> 6 <= 120 && gateState[0] == 0 || posX[unit] + 32 >> 6 > 120 && gateState[1] == 0) {
            gateOpenTime = currentTime;
        }
        if (currentTime - gateOpenTime >= 1000L) {
            // Slow-speed threshold that grows with speed; only motion below it is stopped in the
            // 7x7-tile boxes below.
            int slowLimit = (8960 * speed + 4095) / 6;
            // Boxes start at the same three spots measured at the top of the method and stop slow
            // motion toward them while the matching gate is in state 2.
            if (tilnum >= 148 && tilnumy >= 111 && tilnum <= 154 && tilnumy <= 117 && gateState[1] == 2 && nx >= 0 && nx < slowLimit) {
                nx = 0;
                objectSpeeds[unit] = 0;
                toCartesian(unit);
            }
            if (tilnum >= 133 && tilnumy >= 312 && tilnum <= 139 && tilnumy <= 318 && gateState[1] == 2 && nx >= 0 && nx < slowLimit) {
                nx = 0;
                objectSpeeds[unit] = 0;
                toCartesian(unit);
            }
            if (tilnum >= 61 && tilnumy >= 314 && tilnum <= 67 && tilnumy <= 320 && gateState[0] == 2 && nx <= 0 && nx > -slowLimit) {
                objectSpeeds[unit] = 0;
                toCartesian(unit);
            }
        }

        // exit area
        if (tilnum >= 206 && tilnum <= 207 && tilnumy >= 334 && tilnumy <= 338 && ny >= 0) {
            resetFlags();
            posX[unit] = 13184;
            posY[unit] = 21568;
            objectSpeeds[unit] = 0;
            toCartesian(unit);
            // Reads the tile at the new position so its side effects (layer, flags) apply before
            // returning.
            checkTile(layer[unit], posX[unit], posY[unit], unit);
            if (gameState != 8) {
                setState(8);
                onLevelComplete();
            }
            return;
        }

        // Per-step offsets for the current angle, reused for every step of the loop below.
        int ncx = cosLookup(objectAngles[unit]);
        int ncy = sinLookup(objectAngles[unit]);
        int nny = y + ny;

        // Step budget from the speed, e.g. objectSpeeds 1120 with speed 4096 gives ((1120+32)>>6)
        // = 18, then 18*4096+4095 >> 12 = 18 steps.
        int incydelta = (objectSpeeds[unit] + 32 >> 6) * speed + 4095 >> 12;

        int initial_x;
        int initial_y;
        int ttype;
        int len;
        // step along the angle until a tile stops the unit or the step budget runs out
        do {
            initial_x = x;
            initial_y = y;
            ttype = checkTile(layer[unit], x, y, unit);
            // The loop ends on the first tile whose code is not 0, or when the budget reaches 0;
            // every step calls checkTile, so passable tiles along the way still apply their
            // effects.
            len = ttype == 0 && incydelta > 0 ? 0 : 1;
            if (len == 0) {
                x += ncx;
                y += ncy;
                incydelta--;
            }
        } while (len == 0);

        switch (ttype) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10: {
                computeSteer(layer[unit], initial_x + 32 >> 6, initial_y + 32 >> 6);
                // Code 5 comes from tileResult for tile type 31; its steer direction gets a fixed
                // bias before use.
                if (ttype == 5) {
                    steer_x += 10;
                    steer_y -= 5;
                }
                if (steer_x == 0 && steer_y == 0) {
                    steer_y = -5;
                }

                // nudgeDir was left by the blocking checkTile call; with enough speed a gate tile
                // sets a fixed angle and cuts speed to 2/5, e.g. 2000 becomes 800.
                long k = gameTime - lastMoveTime[unit];
                if (nudgeDir > 0 && k > 300L && objectSpeeds[unit] >= 1120) {
                    if (nudgeDir == 1) {
                        objectAngles[unit] = 160;
                    } else if (nudgeDir == 2) {
                        objectAngles[unit] = 224;
                    }
                    objectSpeeds[unit] = objectSpeeds[unit] * 2 / 5;
                    nudgeDir = 0;
                    toCartesian(unit);
                } else if (nudgeDir < 0 && k > 300L && objectSpeeds[unit] >= 1120) {
                    if (nudgeDir == -1) {
                        objectAngles[unit] = 224;
                    } else if (nudgeDir == -2) {
                        objectAngles[unit] = 160;
                    }
                    objectSpeeds[unit] = objectSpeeds[unit] * 2 / 5;
                    nudgeDir = 0;
                    toCartesian(unit);
                } else {
                    steerObject(unit, atan2Approx(steer_x, steer_y), ttype);
                }

                // The unit is then pushed out of the blocking tile along the steer direction, as
                // in manual mode.
                int beta = atan2Approx(steer_x, steer_y);
                int backx = cosLookup(beta);
                int backy = sinLookup(beta);
                while (checkTile(layer[unit], x, y, unit) != 0) {
                    x += backx;
                    y += backy;
                }
                break;
            }
            case 2:
            case 3: {
                int min = 999999999;
                int swnum = -1;
                // Code 2 comes from gate 0 and uses switch 0; code 3 comes from gate 1 and picks
                // the nearer of switch points 1 and 2.
                if (ttype == 2) {
                    swnum = 0;
                } else {
                    for (int i = 1; i < 3; i++) {
                        int tx = switchPoints[i * 2 + 0];
                        int ty = switchPoints[i * 2 + 1];
                        int dist2 = distanceSquared(posX[unit] - tx, posY[unit] - ty);
                        if (dist2 < min) {
                            swnum = i;
                            min = dist2;
                        }
                    }
                }
                posX[unit] = x;
                posY[unit] = y;
                assignEntity(swnum, unit);

                // Row of the target y, clamped to one of two bands chosen by whether it lies above
                // row 168.
                int row = nny >> 6;
                int low;
                int high;
                if (row < 168) {
                    low = 105;
                    high = 136;
                } else {
                    low = 310;
                    high = 341;
                }
                if (row < low) {
                    row = low;
                }
                if (row > high) {
                    row = high;
                }
                // ratio runs from 256 at the band's low row to 0 at its high row, e.g. row 120 in
                // band 105..136 gives (-16<<8)/-31 = 132.
                int ratio = (row - high << 8) / (low - high);

                // Blends bounceAngle toward bounceAngleTarget by ratio/256 and keeps the result in
                // bounceAngle for the next bounce.
                bounceAngle = (256 - ratio) * bounceAngle + ratio * bounceAngleTarget;
                bounceAngle >>= 8;

                // Horizontal velocity is clamped to ±25600 so it adds at most ±29 to the angle,
                // e.g. 12800 adds 14.
                int track2 = velX[unit];
                if (track2 > 25600) {
                    track2 = 25600;
                } else if (track2 < -25600) {
                    track2 = -25600;
                }
                objectAngles[unit] = bounceAngle + 29 * track2 / 25600;

                int blend = trackBlend;
                // Base speed mixes 11520 with a value interpolated between 34560 (ratio 256) and
                // 21760 (ratio 0), weighted by trackBlend/256, then adds three quarters of velY
                // and of |velX|.
                objectSpeeds[unit] = (11520 * (256 - blend) + ((256 - ratio) * 34560 + ratio * 21760 >> 8) * blend >> 8)
                        + 3 * velY[unit] / 4 + Math.abs(3 * velX[unit] / 4);
                // Starts the 315 ms gravity pause checked near the top of the method.
                lastCollisionTime[unit] = currentTime;
                toCartesian(unit);
                // bounceX and bounceY are held at four times position scale, hence the >>2.
                posX[unit] = bounceX >> 2;
                posY[unit] = bounceY >> 2;
                // scanPath leaves its end point in cursorX2/cursorY3, which replace x and y.
                scanPath(unit, x, y, ttype);
                x = cursorX2;
                y = cursorY3;
                break;
            }
            case 8:
            case 9: {
                int min = 999999999;
                int swnum = -1;
                // Code 9 comes from gate 0 at state -1 and uses switch 0; code 8 from gate 1 picks
                // the nearer switch point.
                if (ttype == 9) {
                    swnum = 0;
                } else {
                    for (int i = 1; i < 3; i++) {
                        int tx = switchPoints[i * 2 + 0];
                        int ty = switchPoints[i * 2 + 1];
                        int dist2 = distanceSquared(posX[unit] - tx, posY[unit] - ty);
                        if (dist2 < min) {
                            swnum = i;
                            min = dist2;
                        }
                    }
                }
                // Switch 1 sends the unit left; every other choice drops it at the 8960 fall
                // limit.
                if (swnum == 1) {
                    velX[unit] = -4480;
                    velY[unit] = 0;
                } else {
                    velX[unit] = 0;
                    velY[unit] = 8960;
                }
                toPolar(unit);
                scanPath(unit, x, y, ttype);
                x = cursorX2;
                y = cursorY3;
                break;
            }
            default:
                break;
        }

        // Probes layer 0 at 448 units, seven tiles, below the new position.
        int ynxt = y + 448;
        int bbox_tilewidth_nxt = x >> 6;
        int bbox_tileheight_nxt = ynxt >> 6;

        byte[] encounter = new byte[1];
        encounter_get(0, bbox_tileheight_nxt, bbox_tilewidth_nxt, bbox_tilewidth_nxt + 1, encounter, 0);

        // Over encounter type 6 with gate 1 in state 2, leftward velocity is braked by
        // 22400*speed>>12 per call, never past zero.
        if (gateState[1] == 2 && encounter[0] == 6 && velX[unit] < 0) {
            velX[unit] += 22400 * speed >> 12;
            if (velX[unit] > 0) {
                velX[unit] = 0;
            }
            toPolar(unit);
        }

        // The mirror case: rightward velocity is braked over type 3 while gate 0 is in state 2.
        if (gateState[0] == 2 && encounter[0] == 3 && velX[unit] > 0) {
            velX[unit] -= 22400 * speed >> 12;
            if (velX[unit] < 0) {
                velX[unit] = 0;
            }
            toPolar(unit);
        }

        posX[unit] = x;
        posY[unit] = y;
    }

    // Reads the tile under the given position and applies its side effects; returns 0 when the tile is passable.
    private static int checkTile(int layerIndex, int px, int py, int unit) {
        // Cleared first so a stale nudge from an earlier tile is never acted on.
        nudgeDir = 0;
        int tx = px + 32 >> 6;
        int ty = py + 32 >> 6;
        byte[] tile = new byte[1];
        encounter_get(layerIndex, ty, tx, tx + 1, tile, 0);
        byte type;
        // The boost flag lasts only while the unit stays on type 14 or type 1 tiles.
        if ((type = tile[0]) != 14 && type != 1 && boostApplied) {
            boostApplied = false;
        }
        switch (type) {
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
                // Gate 0 at -1 with the unit not falling gives 9; at 1 gives 2; at 2 type 3 blocks
                // with a nudge; at 0 or below type 2 blocks. A falling unit at -1 drops through to
                // these later tests.
                if (gateState[0] == -1 && velY[unit] <= 0) {
                    return 9;
                }
                if (gateState[0] == 1) {
                    return 2;
                }
                if (gateState[0] == 2) {
                    if (type == 3) {
                        nudgeDir = -2;
                        return 10;
                    }
                    return 0;
                }
                if (type == 2 && gateState[0] <= 0) {
                    nudgeDir = -1;
                    return 1;
                }
                return 0;
            case 5:
            case 6:
            case 7:
                if (gateState[1] == -1 && velY[unit] <= 0) {
                    return 8;
                }
                if (gateState[1] == 1) {
                    return 3;
                }
                if (gateState[1] == 2) {
                    if (type == 6) {
                        nudgeDir = 2;
                        return 10;
                    }
                    return 0;
                }
                if (type == 5 && gateState[1] <= 0) {
                    nudgeDir = 1;
                    return 1;
                }
                return 0;
            case 13:
                // An upward pass over type 13 can trigger a jump unless one of the lock flags is
                // set or gameMode is 1.
                if (!noJump && velY[unit] < 0 && !jumpLocked && !jumpSuppressed && gameMode != 1) {
                    jumpTriggered = true;
                    setState(9);
                }
                jumpCounter = 0;
                // The first upward contact pushes the unit back three tiles on each axis; rampUsed
                // then stays set until a type 50 tile clears it.
                if (velY[unit] <= 0 && !rampUsed) {
                    if (effectAnim.enabled) {
                        effectAnim.play(119);
                    }
                    posX[unit] -= 192;
                    posY[unit] -= 192;
                    rampUsed = true;
                    return 0;
                }
                // A falling unit is moved to layer 3 and blocked.
                if (velY[unit] > 0) {
                    layerFlag[unit] = 1;
                    layer[unit] = 3;
                    rampUsed = true;
                    return 1;
                }
                return 0;
            case 14:
                // Turns the angle by 40 once per stay on these tiles, while moving up.
                if (!boostApplied && velY[unit] < 0) {
                    boostApplied = true;
                    objectAngles[unit] += 40;
                    toCartesian(unit);
                }
                return 0;
            case 21:
                if (gameMode != 1 && !specialAnimActive) {
                    objectAnim.play(4);
                    specialAnimActive = true;
                }
                return 0;
            case 28:
                // Passable only when moving up faster than 3840; otherwise it blocks.
                if (velY[unit] < -3840) {
                    if (effectAnim.enabled) {
                        effectAnim.play(117);
                    }
                    return 0;
                }
                return 1;
            case 49:
                // Enters state 10 once; updateUnit returns at once while in that state.
                if (gameState != 10 && gameState != 8) {
                    setState(10);
                    stateTimer = 0;
                }
                return 0;
            default:
                if (type == 32 || type == 33) {
                    toCartesian(unit);
                }
                if (type >= 8) {
                    if (type == 8) {
                        layerFlag[unit] = 0;
                        layer[unit] = 0;
                    } else if (type == 10) {
                        layerFlag[unit] = 1;
                        if (layerMode == 1) {
                            layer[unit] = 1;
                        } else {
                            layer[unit] = 2;
                        }
                    } else if (type == 9) {
                        layerFlag[unit] = 1;
                        layer[unit] = 1;
                    } else {
                        if (type != 11) {
                            // By default a tile is queued only while progress[2] is 0; type 31
                            // overrides this either way.
                            boolean record = progress[2] == 0;
                            tileResult = 0;
                            switch (type) {
                                case 30:
                                case 63:
                                    tileResult = 6;
                                    exitSide = type == 63 ? 0 : 1;
                                    break;
                                case 31:
                                    if (bonusCollected && (gameMode == 0 || gameMode == 10)) {
                                        record = false;
                                        tileResult = 0;
                                        break;
                                    }
                                    record = true;
                                    tileResult = 5;
                                    break;
                                case 43:
                                    if (!itemTaken && progress[2] == 0) {
                                        tileResult = 7;
                                        break;
                                    }
                                    tileResult = 0;
                                    break;
                                case 50:
                                    rampUsed = false;
                                    break;
                                case 57:
                                case 58:
                                case 59:
                                    tileResult = 4;
                                    break;
                                default:
                                    break;
                            }
                            // queue a command with the unit and the tile type; bit 0x1000 marks a repeated tile
                            if (record && command_counter < 16) {
                                int command;
                                if (bonusType[unit] != type) {
                                    bonusType[unit] = (char) type;
                                    command = unit << 8;
                                } else {
                                    command = 0x1000 | unit << 8;
                                }
                                commands[command_counter++] = (short) (command | (char) type);
                            }
                            // Codes 4 to 7 from tileResult are seen as blocking by updateUnit; 0
                            // is passable.
                            return tileResult;
                        }
                        // Type 11 moves the unit to layer 3 without queuing a command.
                        layerFlag[unit] = 1;
                        layer[unit] = 3;
                    }
                }
                // Any tile reaching here that is not type 21 ends the special animation started on
                // a type 21 tile.
                if (gameMode != 1 && type != 21 && specialAnimActive) {
                    objectAnim.play(0);
                    specialAnimActive = false;
                }
                return 0;
        }
    }

    // Sums the directions of the blocking tiles in the 5x5 area around the tile into steer_x and steer_y.
    private static void computeSteer(int layerIndex, int tileX, int tileY) {
        // Reads the 5x5 block row by row, five bytes per row, so the centre tile lands at index
        // 12.
        byte[] area = new byte[25];
        for (int row = 0; row < 5; row++) {
            encounter_get(layerIndex, tileY - 2 + row, tileX - 2, tileX + 2 + 1, area, row * 5);
        }
        steer_x = 0;
        steer_y = 0;
        for (int dy = -2; dy < 3; dy++) {
            for (int dx = -2; dx < 3; dx++) {
                byte t = area[12 + dx + dy * 5];
                // Which tile types count as blocking depends on altLayout; the centre tile itself
                // is never counted.
                if ((dx != 0 || dy != 0) && (t == 1 || !altLayout && t == blockTile1
                        || !altLayout && t == blockTile2
                        || altLayout && (t == 5 || t == 2)
                        || t == 57 || t == 58 || t == 59
                        || t == 31 || t == 63 || t == 30
                        || t == 28 || t == 43)) {
                    // Weight falls with Manhattan distance: 4 for edge neighbours down to 1 for
                    // the far corners; e.g. one blocking tile at dx=1, dy=0 gives steer_x -4,
                    // steer_y 0, a push to the left.
                    int weight = 5 - (Math.abs(dx) + Math.abs(dy));
                    steer_x += -weight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                    steer_y += -weight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                }
            }
        }
    }
}
