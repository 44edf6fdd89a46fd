/*
 * Draws a 240-pixel-wide status strip and runs the per-ball physics of a pinball-style table. The
 * drawing helpers share the static graphics and sprites objects: a level bar, a four-digit number,
 * a glyph-by-glyph score string, a dotted border and a two-line text reveal that appears one
 * character at a time. The physics side keeps every ball in parallel static arrays indexed by ball
 * number below ballCount. Balls collide with each other, bounce off map tiles by tile type, and
 * flipper states move through a small state machine that also switches which map layers show. Any
 * code that changes ballSpeed or ballAngle has to call polarToVelocity afterwards, because the
 * velocity arrays are only refreshed there.
 */
import java.io.UnsupportedEncodingException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    int[] frameWidths = {23, 23, 23, 23, 124, 74, 32};
    static byte statusCode;
    static byte secondaryStatusCode;
    static short[] shortTable;
    int viewX;
    int viewY;
    static int gameState;
    static int menuState;
    static int subState;
    static boolean pausedFlag;
    static boolean redrawFlag;
    static boolean inputFlag;
    static long[] timers;
    static int textStep;
    static int firstLineCharTime;
    static int secondLineCharTime;
    static long currentTime;
    static SpriteSheet sprites;
    static int scoreTextLength;
    static int scoreDrawX;
    static int glyphFrame;
    static int glyphAdvance;
    String scoreText;
    static boolean kickersDisabled;
    static int hudMode;
    static int hudTimer;
    static int tableIndex;
    static int bonusCount;
    static int multiplier;
    static boolean leftFlipperStrike;
    static boolean rightFlipperStrike;
    static int vibrationMode;
    static int idleTicks;
    static int menuIndex;
    static int menuTop;
    static int menuCount;
    static int menuOffset;
    static int vibrationLength;
    static boolean smallDigits;
    static int revealProgress;
    static String revealLine1;
    static String revealLine2;
    static int revealDuration;
    static int ballCount;
    static int[] ballLayer;
    static int[] ballMap;
    /**
     * Positions are fixed point with 6 fraction bits, so adding 32 and shifting right by 6 gives
     * the nearest pixel.
     */
    static int[] ballX;
    static int[] ballY;
    static int[] ballSpeed;
    /**
     * Angles use 256 steps per turn, and 0xff masking wraps them into that range.
     */
    static int[] ballAngle;
    static int[] ballVelX;
    static int[] ballVelY;
    static long[] wallHitTime;
    static long[] dampHitTime;
    /**
     * Holds two entries, left and right, each driven by the state machine in updateFlippers.
     */
    static int[] flipperState;
    static int lastKickOffset;
    static int leftFlipperLayer;
    static int rightFlipperLayer;
    static byte[] ballModeTimer;
    static byte[] ballMode;
    static byte[][] texts;
    static Graphics graphics;

    /**
     * Any mode other than 1 draws a header of text 106, a space and the level number, with text
     * 107 below it. Mode 1 draws a compact selector that takes the level digit from sprite frame
     * 15 + level. If the text encoding is unsupported, nothing is drawn and the method returns
     * quietly.
     */
    private void drawLevelBar(int mode, int level) {
        if (mode != 1) {
            try {
                String title = new String(texts[106], "ISO8859_1");
                String subtitle = new String(texts[107], "ISO8859_1");
                drawHeader(level, new StringBuffer().append(title).append(" ").append(String.valueOf(level)).toString(), subtitle);
                return;
            } catch (UnsupportedEncodingException e1) {
                return;
            }
        }
        drawTextBytes(texts[level == 1 ? 106 : 105], 0, 5, 95, 10, 20);
        sprites.drawFrame(25, 4, 2, 3, 15 + level, 0);
        // arrows shown only where another level can be chosen
        if (level < 4) {
            sprites.drawFrame(82, 10, 2, 3, 33, 0);
        }
        if (level > 1) {
            sprites.drawFrame(60, 10, 2, 3, 32, 0);
        }
    }

    /**
     * Draws the value's digits from the thousands place down, so only values below 10000 fit,
     * clipped to the top 34 rows. A leading zero is skipped because its digit is 0 and the value
     * is below the divisor. For example, 42 draws frame 19 at x 10, moves to x 22, then draws
     * frame 17.
     */
    private static void drawNumber(int value) {
        graphics.setClip(0, 0, 240, 34);
        int rest = value;
        int x = 10;
        int divisor = 1000;
        for (int pos = 0; pos < 4; pos++) {
            int digit;
            if ((digit = rest / divisor) != 0 || value >= divisor || value == 0 && pos == 9) {
                sprites.drawFrame(x, 6, 2, 3, 15 + digit, 0);
                rest -= digit * divisor;
            }
            if (digit != 0) {
                x += 12;
            }
            divisor /= 10;
        }
    }

    private void drawHeader(int value, String title, String subtitle) {
        drawText(title, 0, 6, 60, 8, 20);
        drawText(subtitle, 0, 7, 240, 19, 24);
        drawNumber(value);
    }

    /**
     * Frames and advances depend on the character: a comma is 6 pixels wide, plus, x and large
     * digits are 16, and small digits are 12. The caller sets scoreDrawX as the start position,
     * and the method leaves it just past the last glyph.
     */
    private void drawScoreText() {
        for (int index = 0; index < scoreTextLength; index++) {
            char ch;
            int advance;
            if ((ch = scoreText.charAt(index)) == ',') {
                glyphFrame = 27;
                advance = 6;
            } else if (ch == '+') {
                glyphFrame = 25;
                advance = 16;
            } else if (ch == 'x') {
                glyphFrame = 26;
                advance = 16;
            } else if (!smallDigits) {
                glyphFrame = 15 + Character.digit(ch, 10);
                advance = 16;
            } else {
                glyphFrame = 5 + Character.digit(ch, 10);
                advance = 12;
            }
            glyphAdvance = advance;
            sprites.drawFrame(scoreDrawX, 6, 2, 3, glyphFrame, 0);
            scoreDrawX += glyphAdvance;
        }
    }

    private void drawBorder() {
        drawFrameBorder(false);
    }

    /**
     * The false form fits the 34-pixel strip and the true form is 48 pixels tall. The side edges
     * are dotted, with one filled row in every two.
     */
    private static void drawFrameBorder(boolean tall) {
        graphics.setColor(16736269);
        if (!tall) {
            graphics.drawLine(2, 0, 237, 0);
            graphics.drawLine(2, 33, 237, 33);
            for (int y = 2; y <= 33; y += 2) {
                graphics.fillRect(2, y, 2, 1);
                graphics.fillRect(236, y, 2, 1);
            }
        } else {
            graphics.drawLine(2, 2, 237, 2);
            graphics.drawLine(2, 47, 237, 47);
            for (int y = 2; y <= 47; y += 2) {
                graphics.fillRect(2, y, 2, 1);
                graphics.fillRect(236, y, 2, 1);
            }
        }
    }

    private static void startReveal(String line1, String line2, int duration) {
        // spaces do not count as revealed characters
        int length = line1.length();
        for (int index = 0; index < line1.length(); index++) {
            if (line1.charAt(index) == ' ') {
                length--;
            }
        }
        int length2 = line2.length();
        for (int index = 0; index < line2.length(); index++) {
            if (line2.charAt(index) == ' ') {
                length2--;
            }
        }
        // Integer division gives the progress ticks per visible character. For example, a duration
        // of 1000 over "GAME OVER" (8 non-space characters) is 125 ticks per character.
        firstLineCharTime = duration / length;
        secondLineCharTime = duration / length2;
        revealProgress = 0;
        revealLine1 = null;
        revealLine2 = null;
        // Fresh copies are stored, and revealProgress restarts at 0, so each call begins a new
        // reveal.
        revealLine1 = new String(line1);
        revealLine2 = new String(line2);
        revealDuration = duration;
    }

    /**
     * Call startReveal first, because this reads the per-character times it set. Each call draws
     * the visible prefix of both lines and advances by textStep. With 125 ticks per character,
     * progress 250 shows two characters. Returns true once progress reaches the duration, which
     * tells the caller the reveal is complete.
     */
    private static boolean drawReveal(boolean tall) {
        int shown1 = revealProgress / firstLineCharTime;
        int shown2 = revealProgress / secondLineCharTime;
        drawTextPart(revealLine1, 0, 5, 120, tall ? 22 : 10, 3, shown1);
        drawTextPart(revealLine2, 0, 5, 120, tall ? 35 : 22, 3, shown2);
        revealProgress += textStep;
        if (revealProgress >= revealDuration) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds speed and direction from the velocity components, the reverse of polarToVelocity.
     */
    private static void velocityToPolar(int ball) {
        ballSpeed[ball] = intSqrt(sumOfSquares(ballVelX[ball], ballVelY[ball]));
        ballAngle[ball] = angleOf(ballVelX[ball], ballVelY[ball]);
    }

    // velocities are fixed point with 6 fraction bits
    private static void polarToVelocity(int ball) {
        // The 32 is added before the shift, which rounds to the nearest value instead of
        // truncating.
        ballVelX[ball] = ballSpeed[ball] * cosine(ballAngle[ball]) + 32 >> 6;
        ballVelY[ball] = ballSpeed[ball] * sine(ballAngle[ball]) + 32 >> 6;
    }

    /**
     * Tests each unordered pair once. A pair collides when the balls are on the same layer and
     * their rounded pixel centres are less than 12 pixels apart.
     */
    private void collideBalls() {
        for (int first = 0; first < ballCount; first++) {
            for (int second = first + 1; second < ballCount; second++) {
                int x1 = ballX[first] + 32 >> 6;
                int x2 = ballX[second] + 32 >> 6;
                int y1 = ballY[first] + 32 >> 6;
                int y2 = ballY[second] + 32 >> 6;
                int distance;
                if ((distance = intSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2))) < 12 && ballLayer[first] == ballLayer[second]) {
                    // Both strike flags are set when a flipper is in its raised state 2 while both
                    // balls are slow.
                    if ((flipperState[0] == 2 || flipperState[1] == 2) && ballSpeed[first] < 1000 && ballSpeed[second] < 1000) {
                        leftFlipperStrike = true;
                        rightFlipperStrike = true;
                    }
                    int angle1 = ballAngle[first];
                    int angle2 = ballAngle[second];
                    int speed1 = ballSpeed[first];
                    int speed2 = ballSpeed[second];
                    // Only three fifths of the summed squared speed is kept, and the slower ball
                    // leaves faster. For example, speeds 1000 and 2000 give an energy of
                    // 5,000,000, so the first ball gets sqrt(2,000,000) = 1414 and the second gets
                    // 1000.
                    int energy = speed1 * speed1 + speed2 * speed2;
                    int newSpeed2;
                    int newSpeed1;
                    if (speed2 > speed1) {
                        newSpeed2 = intSqrt(energy / 5);
                        newSpeed1 = intSqrt(2 * energy / 5);
                    } else {
                        newSpeed1 = intSqrt(energy / 5);
                        newSpeed2 = intSqrt(2 * energy / 5);
                    }
                    // the balls exchange directions
                    ballAngle[first] = angle2;
                    ballAngle[second] = angle1;
                    ballSpeed[first] = newSpeed1;
                    ballSpeed[second] = newSpeed2;
                    // A direction within 8 steps of 192 is replaced by 0. Speeds are then raised
                    // to at least 640, so neither ball stalls.
                    if (Math.abs(ballAngle[first] - 192) < 8) {
                        ballAngle[first] = 0;
                    }
                    if (Math.abs(ballAngle[second] - 192) < 8) {
                        ballAngle[second] = 0;
                    }
                    if (ballSpeed[first] < 640) {
                        ballSpeed[first] = 640;
                    }
                    if (ballSpeed[second] < 640) {
                        ballSpeed[second] = 640;
                    }
                    polarToVelocity(first);
                    polarToVelocity(second);
                    // push the balls apart where no solid tile is in the way
                    int dirX = ballX[first] < ballX[second] ? 1 : -1;
                    if (!isSolid(x1 - dirX * 2, y1, first)) {
                        // 128 fixed-point units is 2 pixels. Each ball moves only if the tile 2
                        // pixels in that direction is open, so a push never drives a ball into a
                        // wall.
                        ballX[first] = ballX[first] - dirX * 128;
                    }
                    if (!isSolid(x2 + dirX * 2, y2, second)) {
                        ballX[second] = ballX[second] + dirX * 128;
                    }
                    int dirY = ballY[first] < ballY[second] ? 1 : -1;
                    if (!isSolid(x1, y1 - dirY * 2, first)) {
                        ballY[first] = ballY[first] - dirY * 128;
                    }
                    if (!isSolid(x2, y2 + dirY * 2, second)) {
                        ballY[second] = ballY[second] + dirY * 128;
                    }
                    // Called again after the push, although the push changes only positions, so
                    // the velocities come out unchanged.
                    polarToVelocity(first);
                    polarToVelocity(second);
                }
            }
        }
    }

    /**
     * Reads one tile from the ball's own map at pixel row y and column x. Tile types 1, 2, 3, 5
     * and 6 count as solid, and every other value is open.
     */
    private static boolean isSolid(int x, int y, int ball) {
        byte[] tiles = new byte[1];
        readTiles(ballMap[ball], y, x, x + 1, tiles, 0);
        byte tile;
        if ((tile = tiles[0]) != 1 && tile != 2 && tile != 5 && tile != 3 && tile != 6) {
            return false;
        }
        return true;
    }

    /**
     * normal is the surface direction in 256-step angle units. tile picks the response: 1 and 10
     * act as plain walls, while 4, 5, 6 and 7 are active elements that also add 500 points.
     */
    private static void bounce(int ball, int normal, int tile) {
        // angles run from 0 to 255
        int diff = ((ballAngle[ball] - 128) & 0xff) - normal;
        if (diff > 128) {
            diff -= 256;
        }
        if (diff < -128) {
            diff += 256;
        }
        if (diff > 64) {
            diff = 64;
        }
        if (diff < -64) {
            diff = -64;
        }
        // With kickers disabled, type 6 falls through to the plain wall path.
        if (kickersDisabled && tile == 6) {
            tile = 1;
        }
        if (tile != 1 && tile != 10) {
            if (tile != 5) {
                // This mirrors the direction about the normal, so the example above, with diff 8,
                // leaves at angle 56.
                ballAngle[ball] = normal - diff;
            }
            if (tile == 7) {
                playSound(9, 100, 2);
                startShake(0, 2, 150);
                if (ballSpeed[ball] < 64) {
                    ballSpeed[ball] = 5760;
                } else {
                    ballSpeed[ball] = 8960;
                }
                // Converts a random 82-98 degrees into 256-step units, for example 90 * 256 / 360
                // = 64.
                ballAngle[ball] = randomRange(82, 98) * 256 / 360;
                polarToVelocity(ball);
            } else if (tile == 4) {
                playSound(9, 100, 2);
                startShake(0, 2, 150);
                if (ballSpeed[ball] < 64) {
                    ballSpeed[ball] = 5760;
                } else {
                    ballSpeed[ball] = 8960;
                }
                int offset;
                // Draws again until the offset differs from the last one, so two kicks in a row
                // never use the same deflection.
                while ((offset = randomRange(-32, 32)) == lastKickOffset) {}
                lastKickOffset = offset;
                ballAngle[ball] += offset;
                polarToVelocity(ball);
            } else if (tile == 5) {
                playSound(9, 100, 2);
                startShake(0, 2, 200);
                // Mode 1 with a timer of 90 or more turns the ball a quarter turn back. A timer
                // from 45 to 89 reverses it with a small random skew. Every other case reverses it
                // exactly. The speed is halved in all three cases.
                if (ballMode[ball] == 1 && (ballModeTimer[ball] & 0xff) >= 45) {
                    if ((ballModeTimer[ball] & 0xff) >= 90) {
                        ballAngle[ball] = ballAngle[ball] - 64;
                    } else {
                        ballAngle[ball] = ballAngle[ball] + (128 + randomRange(-3, -32));
                    }
                } else {
                    ballAngle[ball] = ballAngle[ball] + 128;
                }
                ballSpeed[ball] /= 2;
                polarToVelocity(ball);
            } else if (tile == 6) {
                playSound(4, 100, 2);
                startShake(2, 0, 200);
                // The ball's pixel column picks the side. Left of 120 sends it at -10 and
                // otherwise at 137, each sometimes with an extra random 8-32 steps.
                int column = ballX[ball] >> 6;
                boolean extraKick = randomRange(0, 100) < 33;
                if (column < 120) {
                    ballAngle[ball] = -10;
                    if (extraKick) {
                        ballAngle[ball] = ballAngle[ball] - randomRange(8, 32);
                    }
                } else {
                    ballAngle[ball] = 137;
                    if (extraKick) {
                        ballAngle[ball] = ballAngle[ball] + randomRange(8, 32);
                    }
                }
                // Multiplies the speed by 1.75 and caps it at 28160. For example, 8000 becomes
                // 14000.
                ballSpeed[ball] += ballSpeed[ball] * 3 / 4;
                if (ballSpeed[ball] > 28160) {
                    ballSpeed[ball] = 28160;
                }
                polarToVelocity(ball);
                if (vibrationMode == 1) {
                    vibrate(vibrationLength);
                }
            }
            addScore(500);
            return;
        }
        // a shallow hit slows the ball down
        if (tile != 10 && Math.abs(diff) < 22 && ballSpeed[ball] > 64) {
            ballAngle[ball] = normal - diff;
            if (Math.abs(ballAngle[ball] - 192) < 16) {
                ballAngle[ball] = 0;
            }
            if (Math.abs(ballSpeed[ball]) < 64) {
                ballSpeed[ball] = 64;
            } else {
                ballSpeed[ball] = ballSpeed[ball] * 16 + 32 >> 6;
                if (ballSpeed[ball] > 2176) {
                    ballSpeed[ball] = 2176;
                }
            }
            dampHitTime[ball] = currentTime;
            polarToVelocity(ball);
            return;
        }
        // A steep hit, a slow ball or type 10 sets the direction a quarter turn off the normal, on
        // the side the ball came from. The hit time is recorded in wallHitTime.
        if (diff > 0) {
            ballAngle[ball] = normal - 64;
        } else if (diff < 0) {
            ballAngle[ball] = normal + 64;
        } else {
            ballAngle[ball] = normal;
        }
        polarToVelocity(ball);
        wallHitTime[ball] = currentTime;
    }

    /**
     * Puts both flippers at rest, hides the raised and falling layers, and shows rest layers 2 and
     * 5.
     */
    private static void resetFlippers() {
        flipperState[0] = 0;
        flipperState[1] = 0;
        hideLayer(4);
        hideLayer(3);
        hideLayer(7);
        hideLayer(6);
        showLayer(2);
        showLayer(5);
    }

    private static void updateFlippers(int leftInput, int rightInput) {
        try {
            // state 0 rest, 1 and up rising, -1 falling
            if (flipperState[0] <= 0 && leftInput > 0) {
                playSound(13, 100, 1);
                flipperState[0] = 1;
            } else if (flipperState[0] >= 1 && leftInput <= 0) {
                flipperState[0] = -1;
            } else if (flipperState[0] != 0 && flipperState[0] != 2) {
                flipperState[0] = flipperState[0] + 1;
            }
            if (flipperState[1] <= 0 && rightInput > 0) {
                playSound(13, 100, 1);
                flipperState[1] = 1;
            } else if (flipperState[1] >= 1 && rightInput <= 0) {
                flipperState[1] = -1;
            } else if (flipperState[1] != 0 && flipperState[1] != 2) {
                flipperState[1] = flipperState[1] + 1;
            }
            // Vibrates only on the first tick of a press, while a state is exactly 1.
            if ((flipperState[0] == 1 || flipperState[1] == 1) && vibrationMode == 1) {
                vibrateShort();
            }
            // The left flipper uses layer 2 at rest, 4 when raised and 3 when falling. The right
            // flipper uses 5, 7 and 6. All six are hidden first so exactly one layer per flipper
            // is shown, and left/rightFlipperLayer record which collision layer applies.
            rightFlipperLayer = 5;
            leftFlipperLayer = 2;
            hideLayer(4);
            hideLayer(3);
            hideLayer(2);
            hideLayer(7);
            hideLayer(6);
            hideLayer(5);
            int leftLayer;
            if (flipperState[0] == 0) {
                leftLayer = 2;
            } else if (flipperState[0] >= 1) {
                leftFlipperLayer = 3;
                leftLayer = 4;
            } else {
                leftLayer = 3;
            }
            showLayer(leftLayer);
            int rightLayer;
            if (flipperState[1] == 0) {
                rightLayer = 5;
            } else if (flipperState[1] >= 1) {
                rightFlipperLayer = 6;
                rightLayer = 7;
            } else {
                rightLayer = 6;
            }
            showLayer(rightLayer);
            // Strike flags last only until the flipper is back at rest.
            if (flipperState[0] == 0) {
                leftFlipperStrike = false;
            }
            if (flipperState[1] == 0) {
                rightFlipperStrike = false;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }
}
