/*
 * Draws a paged menu that cycles through one splash page per game, an arcade page and an operator
 * page, with swaying left and right arrows, blinking prompts and footer sprites, and records the
 * current page's URL in AppState when the select command arrives. The host calls update once per
 * frame. Until loading finishes, each call performs one loadStep and paints a progress bar; after
 * that, each call paints the page through drawScreen and then acts on the command code passed in.
 * All drawing methods share the selected page index, the per-glyph width table and the images, so
 * the load steps must run first. Blink timing lives in static fields, so every instance blinks in
 * step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu
{

    /**
     * When set, the red prompt bar is drawn 120 pixels wide from x=4 instead of 96 wide from x=16;
     * being static, it applies to every instance.
     */
    static boolean compact = false;
    /**
     * When set, the operator page draws an extra text line at y=86 and moves the two lines below
     * it down by 10 pixels.
     */
    static boolean operatorExtra = false;
    /**
     * When set, the arcade page inserts an extra line at y=86 and shifts the following three lines
     * from 86/96/106 to 96/106/116.
     */
    static boolean arcadeExtra = false;
    Graphics graphics;
    int width;
    int height;
    int charSpacing;
    int glyphH;
    int textOffset;
    /**
     * Advance width per glyph, indexed by glyphIndex rather than by character code. Load step 0
     * builds it with 100 entries, and releaseSplashes and release null it again, so text can only
     * be measured or drawn after loading.
     */
    int charWidths[];
    int textY;
    /**
     * Source rectangles inside spriteSheet for the idle arrows, the highlighted arrows, the footer
     * select sprite and the corner icon. The constructor sets them per screen width and leaves
     * them at zero for any other width.
     */
    int leftX;
    int leftY;
    int leftW;
    int leftH;
    int rightX;
    int rightY;
    int rightW;
    int rightH;
    int leftActiveX;
    int leftActiveY;
    int leftActiveW;
    int leftActiveH;
    int rightActiveX;
    int rightActiveY;
    int rightActiveW;
    int rightActiveH;
    int footerX;
    int footerY;
    int footerW;
    int footerH;
    int iconX;
    int iconY;
    int iconW;
    int iconH;
    /**
     * Size of the red box behind a page title: textW is recomputed each frame as the title width
     * plus 8, and textH is the glyph height plus a fixed margin.
     */
    int textW;
    int textH;
    /**
     * Entries 0..gameCount-1 hold the game URLs, gameCount the arcade URL and gameCount+1 the
     * operator URL, so selected indexes the array directly. A URL counts as usable only when it is
     * non-null and longer than 6 characters.
     */
    String urls[];
    String labels[];
    String titles[];
    /**
     * Static and assigned only while null, so the record-store name comes from the menuId of the
     * first instance built, and later instances reuse it.
     */
    static String storeName = null;
    Image spriteSheet;
    Image altFont;
    Image arcadeBg;
    Image operatorBg;
    /**
     * One splash per game, filled by load steps 2..gameCount+1 and indexed by selected on game
     * pages.
     */
    Image splashes[];
    /**
     * False while loading: update runs one load step per call until loadStep reports completion.
     * Command 2 sets it false again so the next entry reloads from step 0.
     */
    boolean initDone;
    /**
     * When true, the URL check for the operator prompt and the footer select sprite is bypassed,
     * and drawScreen pins scrollX to 0 and blinkOn to false every frame.
     */
    boolean forceShow;
    boolean leftActive;
    boolean rightActive;
    /**
     * True when the arcade URL is missing or shorter than 4 characters; left and right navigation
     * then skip the arcade page at index gameCount.
     */
    boolean noArcadeUrl;
    int loadIndex;
    /**
     * Last command code passed to update: 1 selects, 2 ends the menu (update returns true), 3
     * moves left, 4 moves right, and any other value only redraws.
     */
    int command;
    int gameCount;
    /**
     * Current page, in the range 0..gameCount+1: below gameCount a game, gameCount the arcade
     * page, gameCount+1 the operator page.
     */
    int selected;
    /**
     * Static, so the blink phase and its timestamp are shared by all instances; blinkOn flips
     * whenever more than blinkDelay ms have passed since blinkTime.
     */
    static long blinkTime;
    static boolean blinkOn = false;
    static long blinkDelay = 500L;
    /**
     * scrollX sways the arrows: every scrollDelay ms it moves one pixel in scrollDir, and after
     * scrollLimit moves the direction flips, which gives a range of 0..5 with the defaults.
     */
    long scrollTime;
    int scrollStep;
    int scrollLimit;
    long scrollDelay;
    int scrollX;
    int scrollDir;
    /**
     * Counts frames drawn with a highlighted arrow; once it passes 4, both highlights are cleared.
     */
    int activeFrames;
    /**
     * Selects the footer layout: true puts the select sprite bottom-left and the icon
     * bottom-right, each inset 4 pixels; false swaps the corners and drops the inset.
     */
    boolean footerTop;
    GloftMMPB app;
    GameEngine listener;

    /**
     * urlKeys needs at least gameCount entries and labelKeys at least gameCount+2, since both are
     * indexed without bounds checks. No assets are loaded here; the first update calls load them.
     */
    public GameMenu(int width, int height, GloftMMPB app, GameEngine menuListener, int gameCount, boolean footerTop, String menuId, String urlKeys[], String labelKeys[], String operatorMenuUrlKey, String operatorMenuUrlKey2)
    {
        charSpacing = 0;
        glyphH = 0;
        textOffset = 0;
        leftX = 0;
        leftY = 0;
        leftW = 0;
        leftH = 0;
        rightX = 0;
        rightY = 0;
        rightW = 0;
        rightH = 0;
        leftActiveX = 0;
        leftActiveY = 0;
        leftActiveW = 0;
        leftActiveH = 0;
        rightActiveX = 0;
        rightActiveY = 0;
        rightActiveW = 0;
        rightActiveH = 0;
        footerX = 0;
        footerY = 0;
        footerW = 0;
        footerH = 0;
        iconX = 0;
        iconY = 0;
        iconW = 0;
        iconH = 0;
        textW = 0;
        textH = 0;
        spriteSheet = null;
        altFont = null;
        arcadeBg = null;
        operatorBg = null;
        this.gameCount = 0;
        selected = 0;
        scrollStep = 0;
        scrollLimit = 5;
        scrollDelay = 50L;
        scrollX = 0;
        scrollDir = 1;
        activeFrames = 0;
        this.footerTop = true;
        this.width = width;
        this.height = height;
        this.footerTop = footerTop;
        this.app = app;
        listener = menuListener;
        this.gameCount = gameCount;
        if(storeName == null)
            storeName = (new StringBuffer()).append("ig_pro").append(menuId).toString();
        // Widths 176, 240 and 128 share one sprite layout, 352 uses the same positions doubled,
        // and 126 has its own. The arrow heights set here are later used to centre the arrows
        // vertically.
        if(width == 176 || width == 240 || width == 128)
        {
            leftX = 131;
            leftY = 97;
            leftW = 16;
            leftH = 27;
            rightX = 148;
            rightY = 97;
            rightW = 16;
            rightH = 27;
            leftActiveX = 188;
            leftActiveY = 97;
            leftActiveW = 16;
            leftActiveH = 27;
            rightActiveX = 205;
            rightActiveY = 97;
            rightActiveW = 16;
            rightActiveH = 27;
            footerX = 176;
            footerY = 97;
            footerW = 10;
            footerH = 10;
            iconX = 165;
            iconY = 108;
            iconW = 12;
            iconH = 10;
        }
        if(width == 352)
        {
            leftX = 262;
            leftY = 194;
            leftW = 32;
            leftH = 54;
            rightX = 296;
            rightY = 194;
            rightW = 32;
            rightH = 54;
            leftActiveX = 376;
            leftActiveY = 194;
            leftActiveW = 32;
            leftActiveH = 54;
            rightActiveX = 410;
            rightActiveY = 194;
            rightActiveW = 32;
            rightActiveH = 54;
            footerX = 352;
            footerY = 194;
            footerW = 20;
            footerH = 20;
            iconX = 330;
            iconY = 216;
            iconW = 24;
            iconH = 20;
        }
        // Font metrics per width: charSpacing is the default advance, glyphH the height of each
        // drawn glyph cell, and textOffset the vertical nudge of title text inside its red box.
        if(width == 176 || width == 128)
        {
            charSpacing = 7;
            glyphH = 12;
            textY = 0;
            textH = 5 + glyphH;
            textOffset = 1;
        }
        if(width == 352)
        {
            charSpacing = 14;
            glyphH = 24;
            textY = 0;
            textH = 5 + glyphH;
            textOffset = 2;
        }
        if(width == 240)
        {
            charSpacing = 8;
            glyphH = 16;
            // The shift binds after the subtraction, so this is ((height-161)>>1)-8; for example,
            // height 320 gives 79-8 = 71 as the top of the splash.
            textY = (height - 161 >> 1) - 8;
            textH = 5 + glyphH;
            textOffset = 1;
        }
        if(width == 126)
        {
            leftX = 95;
            leftY = 97;
            leftW = 15;
            leftH = 24;
            rightX = 110;
            rightY = 97;
            rightW = 15;
            rightH = 24;
            leftActiveX = 151;
            leftActiveY = 97;
            leftActiveW = 15;
            leftActiveH = 24;
            rightActiveX = 168;
            rightActiveY = 97;
            rightActiveW = 15;
            rightActiveH = 24;
            footerX = 140;
            footerY = 98;
            footerW = 10;
            footerH = 9;
            iconX = 130;
            iconY = 109;
            iconW = 10;
            iconH = 9;
            charSpacing = 5;
            glyphH = 9;
            textY = 0;
            textH = 6 + glyphH;
            textOffset = 2;
        }
        // Two extra slots follow the games: gameCount for the arcade URL and gameCount+1 for the
        // operator URL, each looked up by key through app.getAppProperty.
        urls = new String[gameCount + 2];
        for(int i = 0; i < gameCount; i++)
            urls[i] = app.getAppProperty(

            (new StringBuffer()).append("URL-").append(urlKeys[i]).toString());

        urls[gameCount] = app.getAppProperty("URL-ARCADE");
        urls[gameCount + 1] = app.getAppProperty("URL-OPERATOR");
        // Arcade availability uses a length-4 threshold, while prompts, titles and select use
        // length > 6. A 5- or 6-character arcade URL therefore keeps the page reachable but shows
        // no prompt or title there, and select does nothing.
        noArcadeUrl = urls[gameCount] == null || urls[gameCount].length() < 4;
        labels = new String[gameCount + 2];
        for(int i = 0; i < gameCount + 2; i++)
            labels[i] = labelKeys[i].toUpperCase();

        // titles[0] is drawn as the blinking title on the arcade page and titles[1] on the
        // operator page. Upper-casing maps their letters into glyph cells 33..58.
        titles = new String[2];
        titles[0] = operatorMenuUrlKey.toUpperCase();
        titles[1] = operatorMenuUrlKey2.toUpperCase();
        splashes = new Image[gameCount];
        initDone = false;
        forceShow = false;
        loadIndex = 0;
        // Both timers start at construction, so the first blink flip and the first arrow step come
        // a little over 500 ms and 50 ms later.
        blinkTime = System.currentTimeMillis();
        scrollTime = System.currentTimeMillis();
    }

    /**
     * Returns true only on the frame that handles command 2, after freeing the splashes and the
     * width table. With gameCount 3, the first six calls are spent loading steps 0..5 and ignore
     * cmd.
     */
    public final boolean update(Graphics g, int cmd)
    {
        // Stored on every call because loadStep, drawScreen and drawFooter read this field rather
        // than a parameter.
        graphics = g;
        if(!initDone)
        {
            // loadIndex advances even when a step fails, since load errors are only logged.
            initDone = loadStep(loadIndex++);
            return false;
        }
        command = cmd;
        if(drawScreen())
        {
            releaseSplashes();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Performs one stage per call and reports true only at step gameCount+2, which loads nothing.
     * Step 0 prepares the record store and width table, step 1 the sheets and backgrounds, and
     * steps 2 and up the splashes.
     */
    private boolean loadStep(int step)
    {
        // The bar is painted before the work is done. For example, step 2 of 5 at width 176 fills
        // (88*2)/5 = 35 pixels.
        drawProgress(graphics, step, gameCount + 2);
        if(step == 0)
        {
            try
            {
                // Opened with create enabled; an empty store receives one single-byte record
                // holding 0, so afterwards it always has content.
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                try
                {
                    System.out.println((new StringBuffer()).append("save record store ").append(rs.getNumRecords()).append(storeName).toString());
                    if(rs.getNumRecords() == 0)
                    {
                        byte saveFlag[] = new byte[1];
                        saveFlag[0] = 0;
                        rs.addRecord(saveFlag, 0, saveFlag.length);
                    }
                }
                finally
                {
                    // Closed in finally, so the store is released even if counting or adding
                    // records throws.
                    rs.closeRecordStore();
                }
            }
            catch(Exception ex)
            {
                System.out.println((new StringBuffer()).append("Exception in recordstore: ").append(ex).toString());
                // Any record store failure is only logged, and loading continues with the
                // image and splash steps.
            }
            // Resets the page to the first game each time loading restarts.
            forceShow = false;
            selected = 0;
            // Every entry starts at the default advance for this width, and the branches below
            // override only glyphs whose width differs. For any other width every entry keeps
            // charSpacing, which is 0 if the constructor set none.
            charWidths = new int[100];
            for(int i = 0; i < charWidths.length; i++)
                charWidths[i] = charSpacing;

            if(width == 176 || width == 128)
            {
                // Overrides are keyed by glyph cell, not character code. Cell 0 is code 32, so at
                // width 176 that glyph advances 3 pixels instead of 7.
                charWidths[0] = 3;
                charWidths[1] = 3;
                charWidths[2] = 7;
                charWidths[7] = 3;
                charWidths[12] = 4;
                charWidths[14] = 3;
                charWidths[26] = 3;
                charWidths[41] = 3;
                charWidths[61] = 4;
                charWidths[69] = 4;
                charWidths[72] = 3;
                charWidths[79] = 5;
                charWidths[83] = 5;
            } else
            if(width == 352)
            {
                charWidths[0] = 6;
                charWidths[1] = 6;
                charWidths[2] = 14;
                charWidths[7] = 6;
                charWidths[12] = 8;
                charWidths[14] = 6;
                charWidths[26] = 6;
                charWidths[41] = 6;
                charWidths[61] = 8;
                charWidths[69] = 8;
                charWidths[72] = 6;
                charWidths[79] = 10;
                charWidths[83] = 10;
            } else
            if(width == 240)
            {
                charWidths[0] = 4;
                charWidths[1] = 3;
                charWidths[2] = 5;
                charWidths[3] = 10;
                charWidths[4] = 7;
                charWidths[6] = 10;
                charWidths[7] = 3;
                charWidths[8] = 5;
                charWidths[9] = 5;
                charWidths[10] = 7;
                charWidths[11] = 9;
                charWidths[12] = 3;
                charWidths[13] = 5;
                charWidths[14] = 3;
                charWidths[15] = 6;
                charWidths[17] = 5;
                charWidths[26] = 3;
                charWidths[27] = 3;
                charWidths[31] = 7;
                charWidths[32] = 13;
                charWidths[33] = 11;
                charWidths[35] = 9;
                charWidths[36] = 9;
                charWidths[39] = 10;
                charWidths[41] = 3;
                charWidths[42] = 7;
                charWidths[43] = 10;
                charWidths[45] = 11;
                charWidths[46] = 9;
                charWidths[47] = 10;
                charWidths[48] = 9;
                charWidths[49] = 10;
                charWidths[50] = 9;
                charWidths[51] = 9;
                charWidths[52] = 9;
                charWidths[53] = 9;
                charWidths[54] = 11;
                charWidths[55] = 15;
                charWidths[56] = 9;
                charWidths[57] = 9;
                charWidths[58] = 9;
                charWidths[59] = 11;
                charWidths[60] = 11;
                charWidths[61] = 4;
                charWidths[62] = 9;
                charWidths[63] = 9;
                charWidths[64] = 11;
                charWidths[65] = 10;
                charWidths[66] = 9;
                charWidths[67] = 11;
                charWidths[68] = 10;
                charWidths[69] = 4;
                charWidths[70] = 9;
                charWidths[71] = 9;
                charWidths[72] = 3;
                charWidths[73] = 8;
                charWidths[74] = 9;
                charWidths[75] = 9;
                charWidths[76] = 9;
                charWidths[77] = 11;
                charWidths[78] = 9;
                charWidths[79] = 4;
                charWidths[80] = 10;
                charWidths[81] = 9;
                charWidths[82] = 9;
                charWidths[83] = 5;
                charWidths[84] = 11;
            } else
            if(width == 126)
            {
                charWidths[0] = 3;
                charWidths[1] = 3;
                charWidths[3] = 7;
                charWidths[6] = 7;
                charWidths[7] = 3;
                charWidths[8] = 4;
                charWidths[9] = 4;
                charWidths[10] = 7;
                charWidths[12] = 3;
                charWidths[14] = 3;
                charWidths[32] = 9;
                charWidths[41] = 3;
                charWidths[45] = 7;
                charWidths[49] = 6;
                charWidths[55] = 7;
                charWidths[61] = 4;
                charWidths[69] = 4;
                charWidths[72] = 3;
                charWidths[74] = 6;
                charWidths[79] = 3;
            }
        }
        if(step == 1)
        {
            System.out.println("aici====================1");
            try
            {
                // All four images load inside one try, so a failure leaves the failing image and
                // every one after it null.
                spriteSheet = Image.createImage("/ig_spr");
                altFont = Image.createImage("/ig_r");
                arcadeBg = Image.createImage("/lo_b");
                operatorBg = Image.createImage("/lo_c");
            }
            catch(Exception ex)
            {
                System.out.println((new StringBuffer()).append("Exception loading sprites: ").append(ex).toString());
            }
        }
        // Step s loads splash s-2 from "/ig_" plus its index. With gameCount 3, steps 2, 3 and 4
        // load indices 0, 1 and 2; a failed load leaves that slot null.
        if(step > 1 && step < 2 + gameCount)
            try
            {
                splashes[step - 2] = Image.createImage((new StringBuffer()).append("/ig_").append(Integer.toString(step - 2)).toString());
            }
            catch(Exception ex)
            {
                System.out.println((new StringBuffer()).append("Exception loading games splash: /ig_").append(Integer.toString(step - 2)).append(" Exception: ").append(ex).toString());
            }
        if(step == 2 + gameCount)
            return true;
        else
            return false;
    }

    /**
     * Drops the sprite sheets, backgrounds, splashes and width table, then asks for a collection.
     * Unlike releaseSplashes, it also discards the splash array itself.
     */
    public final void release()
    {
        spriteSheet = null;
        altFont = null;
        arcadeBg = null;
        operatorBg = null;
        splashes[0] = null;
        splashes[1] = null;
        splashes[2] = null;
        splashes = null;
        charWidths = null;
        System.gc();
    }

    /**
     * Paints one frame of the current page, then applies the command. Returns true only for
     * command 2, which also rewinds loading so a later update starts again from step 0.
     */
    private boolean drawScreen()
    {
        // The whole screen is cleared and refilled every frame, so nothing from the previous page
        // survives.
        graphics.setColor(0xff000000);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        drawGradient(graphics, 0, 0xff, 0, false, 0, height);
        // The comparison is strict, so with blinkDelay 500 a flip needs at least 501 ms.
        if(System.currentTimeMillis() - blinkTime > blinkDelay)
        {
            blinkOn = !blinkOn;
            blinkTime = System.currentTimeMillis();
        }
        if(System.currentTimeMillis() - scrollTime > scrollDelay)
        {
            // Trace from scrollX 0: ticks 1-5 give 1..5. On tick 6 the first block flips the
            // direction to -1 and the second block, in the same tick, already steps to 4. Ticks
            // 7-10 reach 0, and tick 11 only flips back, so scrollX stays within 0..5.
            if(scrollDir == 1)
                if(scrollStep < scrollLimit)
                {
                    scrollStep++;
                    scrollX++;
                } else
                {
                    scrollStep = 0;
                    scrollDir = -1;
                }
            if(scrollDir == -1)
                if(scrollStep < scrollLimit)
                {
                    scrollStep++;
                    scrollX--;
                } else
                {
                    scrollStep = 0;
                    scrollDir = 1;
                }
            // The timestamp resets only when a tick happens, so a slow frame rate gives at most
            // one pixel of sway per frame.
            scrollTime = System.currentTimeMillis();
        }
        if(forceShow)
        {
            scrollX = 0;
            blinkOn = false;
        }
        if(selected < gameCount)
        {
            // Anchor 17 is HCENTER|TOP, so the splash is centred horizontally with its top at
            // textY. Only games 0-2 have caption strings; other indices show the splash alone.
            graphics.drawImage(splashes[selected], width >> 1, textY, 17);
            switch(selected)
            {
            case 0:
                GameEngine.drawText(GameEngine.getString(23), 0, 7, 64, 130, 17);
                GameEngine.drawText(GameEngine.getString(24), 0, 7, 64, 138, 17);
                break;

            case 1:
                GameEngine.drawText(GameEngine.getString(25), 0, 7, 64, 130, 17);
                GameEngine.drawText(GameEngine.getString(26), 0, 7, 64, 138, 17);
                break;

            case 2:
                GameEngine.drawText(GameEngine.getString(27), 0, 7, 64, 130, 17);
                GameEngine.drawText(GameEngine.getString(28), 0, 7, 64, 138, 17);
                break;

            default:
                break;
            }
        } else
        if(selected == gameCount)
        {
            // The arcade page paints a purple gradient over the blue one before drawing its
            // background.
            drawGradient(graphics, 0, 0x430073, 0, false, 0, height);
            graphics.drawImage(arcadeBg, width >> 1, 0, 17);
            int offset = 0;
            if(arcadeExtra)
                offset = 10;
            GameEngine.drawText(GameEngine.getString(30), 0, 7, 64, 66, 17);
            GameEngine.drawText(GameEngine.getString(31), 0, 8, 64, 76, 17);
            if(arcadeExtra)
                GameEngine.drawText(GameEngine.getString(40), 0, 8, 64, 86, 17);
            GameEngine.drawText(GameEngine.getString(32), 0, 7, 64, 86 + offset, 17);
            GameEngine.drawText(GameEngine.getString(33), 0, 7, 64, 96 + offset, 17);
            GameEngine.drawText(GameEngine.getString(34), 0, 7, 64, 106 + offset, 17);
            graphics.setColor(0xff0000);
            // The blinking red prompt bar appears only when the arcade URL is usable and the blink
            // phase is on.
            if(blinkOn && urls[selected] != null && urls[selected].length() > 6)
            {
                if(!compact)
                    graphics.fillRect(16, 131, 96, 12);
                else
                    graphics.fillRect(4, 131, 120, 12);
                graphics.setColor(0xffffff);
                GameEngine.drawText(GameEngine.getString(29), 0, 7, 64, 135, 17);
            }
        } else
        {
            graphics.drawImage(operatorBg, width >> 1, 0, 17);
            int offset = 0;
            if(operatorExtra)
                offset = 10;
            GameEngine.drawText(GameEngine.getString(30), 0, 7, 64, 66, 17);
            GameEngine.drawText(GameEngine.getString(35), 0, 7, 64, 76, 17);
            if(operatorExtra)
                GameEngine.drawText(GameEngine.getString(40), 0, 7, 64, 76 + offset, 17);
            GameEngine.drawText(GameEngine.getString(36), 0, 7, 64, 86 + offset, 17);
            GameEngine.drawText(GameEngine.getString(37), 0, 7, 64, 96 + offset, 17);
            // && binds tighter than ||, so forceShow alone enables this block, but the bar still
            // needs blinkOn to be painted.
            if(urls[selected] != null && urls[selected].length() > 6 || forceShow)
            {
                graphics.setColor(0xff0000);
                if(blinkOn)
                {
                    if(!compact)
                        graphics.fillRect(16, 131, 96, 12);
                    else
                        graphics.fillRect(4, 131, 120, 12);
                    graphics.setColor(0xffffff);
                    GameEngine.drawText(GameEngine.getString(29), 0, 7, 64, 135, 17);
                }
            }
        }
        // Second blink layer: game pages with a usable URL get a red box with two text lines. The
        // arcade and operator pages get their upper-cased title in a red box centred horizontally
        // at height/2+140.
        if(blinkOn)
        {
            graphics.setColor(0xff0000);
            graphics.setClip(0, 0, width, height);
            if(selected < gameCount)
            {
                if(urls[selected] != null && urls[selected].length() > 6)
                {
                    graphics.fillRect(24, 66, 80, 28);
                    GameEngine.drawText(GameEngine.getString(38), 0, 7, 64, 72, 17);
                    GameEngine.drawText(GameEngine.getString(39), 0, 7, 64, 82, 17);
                }
            } else
            if(selected == gameCount)
            {
                if(urls[selected] != null && urls[selected].length() > 6)
                {
                    // Example at width 176 with a title of two default-width glyphs at 7 pixels:
                    // textW = 8+14 = 22, and the box x is (176-22)>>1 = 77, since the subtraction
                    // binds before the shift.
                    textW = 8 + textWidth(titles[0]);
                    graphics.fillRect(width - textW >> 1, (height >> 1) + 140, textW, textH);
                    drawText(graphics, titles[0], width >> 1, (height >> 1) + 140 + textOffset, 1, false);
                }
            } else
            if(urls[selected] != null && urls[selected].length() > 6)
            {
                textW = 8 + textWidth(titles[1]);
                graphics.fillRect(width - textW >> 1, (height >> 1) + 140, textW, textH);
                drawText(graphics, titles[1], width >> 1, (height >> 1) + 140 + textOffset, 1, false);
            }
        }
        // Arrows are centred vertically at (height-h)>>1 and sway with scrollX. The left arrow is
        // anchored TOP|LEFT at x=scrollX and the right one TOP|RIGHT at width-scrollX, so both
        // move inward and outward together.
        if(!leftActive)
            graphics.drawRegion(spriteSheet, leftX, leftY, leftW, leftH, 0, scrollX, height - leftH >> 1, 20);
        else
        {
            graphics.drawRegion(spriteSheet, leftActiveX, leftActiveY, leftActiveW, leftActiveH, 0, scrollX, height - leftActiveH >> 1, 20);
            activeFrames++;
        }
        if(!rightActive)
            graphics.drawRegion(spriteSheet, rightX, rightY, rightW, rightH, 0, width - scrollX, height - rightH >> 1, 24);
        else
        {
            graphics.drawRegion(spriteSheet, rightActiveX, rightActiveY, rightActiveW, rightActiveH, 0, width - scrollX, height - rightActiveH >> 1, 24);
            activeFrames++;
        }
        // A highlight set by command 3 or 4 at the end of one frame is drawn on the next five
        // frames (counts 1..5) and then cleared.
        if(activeFrames > 4)
        {
            leftActive = false;
            rightActive = false;
            activeFrames = 0;
        }
        drawFooter();
        // Commands are handled after drawing, so a page change shows up on the next frame.
        switch(command)
        {
        case 1:
            // Select records a request only when the current page's URL is usable.
            if(urls[selected] != null && urls[selected].length() > 6)
                startDownload(selected);
            break;

        case 2:
            // Rewinding here means that, after update frees the splashes, the next update call
            // starts loading again from step 0.
            initDone = false;
            loadIndex = 0;
            return true;

        case 3:
            leftActive = true;
            // With an arcade URL, left wraps through all gameCount+2 pages, with 0 going to
            // gameCount+1. Without one, the arcade page is skipped; with gameCount 3 the moves are
            // 0 to 4, 4 to 2 and 2 to 1.
            if(!noArcadeUrl)
            {
                if(selected > 0)
                    selected--;
                else
                    selected = gameCount + 1;
            } else
            if(selected > 0 && selected < gameCount)
                selected--;
            else
            if(selected == gameCount + 1)
                selected -= 2;
            else
                selected = gameCount + 1;
            break;

        case 4:
            rightActive = true;
            // Right mirrors left. With an arcade URL, pages 0..gameCount step up and gameCount+1
            // wraps to 0. Without one, gameCount-1 jumps by 2 to the operator page; with gameCount
            // 3 the moves are 2 to 4 and 4 to 0.
            if(!noArcadeUrl)
            {
                if(selected <= gameCount)
                    selected++;
                else
                    selected = 0;
            } else
            if(selected < gameCount - 1)
                selected++;
            else
            if(selected == gameCount - 1)
                selected += 2;
            else
                selected = 0;
            break;

        default:
            // Any other code, including no input, leaves just the drawn frame.
            return false;
        }
        return false;
    }

    /**
     * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT. The select sprite is drawn only for a
     * usable URL or forceShow, while the icon is drawn on every frame.
     */
    private void drawFooter()
    {
        if(footerTop)
        {
            if(urls[selected] != null && urls[selected].length() > 6 || forceShow)
                graphics.drawRegion(spriteSheet, footerX, footerY, footerW, footerH, 0, 4, height - 4, 36);
            graphics.drawRegion(spriteSheet, iconX, iconY, iconW, iconH, 0, width - 4, height - 4, 40);
        } else
        {
            if(urls[selected] != null && urls[selected].length() > 6 || forceShow)
                graphics.drawRegion(spriteSheet, footerX, footerY, footerW, footerH, 0, width, height, 40);
            graphics.drawRegion(spriteSheet, iconX, iconY, iconW, iconH, 0, 0, height, 36);
        }
    }

    // Maps a character code to its cell in the bitmap font
    private static int glyphIndex(int index)
    {
        // Codes 32..90 map to cells 0..58, for example 65 to 33. The listed codes above 90 map to
        // cells 59..84, with 161 and 711 sharing cell 72. Any other code at 91 or above is
        // returned unchanged, so it must stay below 100 to index charWidths.
        if(index < 91)
            return index - 32;
        if(index == 193)
            return 59;
        if(index == 211)
            return 60;
        if(index == 205)
            return 61;
        if(index == 201)
            return 62;
        if(index == 218)
            return 63;
        if(index == 196)
            return 64;
        if(index == 214)
            return 65;
        if(index == 220)
            return 66;
        if(index == 192)
            return 67;
        if(index == 210)
            return 68;
        if(index == 204)
            return 69;
        if(index == 200)
            return 70;
        if(index == 217)
            return 71;
        if(index == 161)
            return 72;
        if(index == 711)
            return 72;
        if(index == 191)
            return 73;
        if(index == 223)
            return 74;
        if(index == 199)
            return 75;
        if(index == 209)
            return 76;
        if(index == 194)
            return 77;
        if(index == 202)
            return 78;
        if(index == 206)
            return 79;
        if(index == 212)
            return 80;
        if(index == 219)
            return 81;
        if(index == 203)
            return 82;
        if(index == 207)
            return 83;
        return index != 195 ? index : 84;
    }

    /**
     * Sums charWidths over the string, skipping '^', CR and LF exactly as drawText skips them, so
     * the measured width matches what is drawn; an empty string gives 0.
     */
    private int textWidth(String text)
    {
        int count = 0;
        for(int i = 0; i < text.length(); i++)
            if(text.charAt(i) != '^' && text.charAt(i) != '\r' && text.charAt(i) != '\n')
                count += charWidths[glyphIndex(text.charAt(i))];

        return count;
    }

    /**
     * Anchor follows the Graphics constants: 1 centres on x (a width of 40 at x 120 starts at
     * 100), 8 right-aligns, and 4 or any other value left-aligns. y is the glyph top. The altFont
     * parameter picks the alternate glyph image and shadows the field of the same name.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor, boolean altFont)
    {
        int px = 0;
        int w = textWidth(text);
        switch(anchor)
        {
        case 1:
            px = x - (w >> 1);
            break;

        case 4:
            px = x;
            break;

        case 8:
            px = x - w;
            break;

        default:
            px = x;
            break;
        }
        int currPos = px;
        for(int i = 0; i < text.length(); i++)
            if(text.charAt(i) != '^' && text.charAt(i) != '\r' && text.charAt(i) != '\n')
            {
                drawChar(g, text.charAt(i), currPos, y, altFont);
                currPos += charWidths[glyphIndex(text.charAt(i))];
            }

    }

    /**
     * Glyphs sit in a 16-column grid of 16-pixel cells, so cell ofs is at (16*(ofs%16),
     * 16*(ofs/16)), for example cell 33 at (16,32). Only charWidths[ofs] by glyphH of that cell is
     * copied, anchored TOP|LEFT at (px,py).
     */
    private void drawChar(Graphics g, int chr, int px, int py, boolean altFont)
    {
        int ofs = glyphIndex(chr);
        if(!altFont)
            g.drawRegion(spriteSheet, 16 * (ofs % 16), 16 * (ofs >> 4), charWidths[ofs], glyphH, 0, px, py, 20);
        else
            g.drawRegion(this.altFont, 16 * (ofs % 16), 16 * (ofs >> 4), charWidths[ofs], glyphH, 0, px, py, 20);
    }

    // Fills the screen in 5-pixel bands blending highColor -> middleColor -> lowColor
    private void drawGradient(Graphics g, int highColor, int middleColor, int lowColor, boolean fullScreen, int minY, int maxY)
    {
        int rStep = 0;
        int gStep = 0;
        int bStep = 0;
        // With fullScreen true the caller's clip is kept; false resets the clip to the whole
        // screen.
        if(!fullScreen)
            g.setClip(0, 0, width, height);
        // Band starts are rounded down to multiples of 5, and the band starting at the
        // rounded-down maxY is included, so with maxY = height the last band can reach past the
        // bottom edge.
        int sx = (minY / 5) * 5;
        int sw = (maxY / 5) * 5;
        for(int i = sx; i <= sw; i += 5)
        {
            // The top half interpolates from high to middle by i/(height/2), and the bottom half
            // from middle to low. For example, with height 160, high 0 and middle 0xff, band 40
            // gets blue 255*40/80 = 127, band 80 is pure middle and band 160 pure low.
            if(i < height >> 1)
            {
                rStep = ((middleColor & 0xff0000) >> 16) * i / (height >> 1) + (((highColor & 0xff0000) >> 16) * ((height >> 1) - i)) / (height >> 1);
                gStep = (((middleColor & 0xff00) >> 8) * i) / (height >> 1) + (((highColor & 0xff00) >> 8) * ((height >> 1) - i)) / (height >> 1);
                bStep = ((middleColor & 0xff) * i) / (height >> 1) + ((highColor & 0xff) * ((height >> 1) - i)) / (height >> 1);
            } else
            {
                rStep = (((lowColor & 0xff0000) >> 16) * (i - (height >> 1))) / (height >> 1) + (((middleColor & 0xff0000) >> 16) * (height - i)) / (height >> 1);
                gStep = (((lowColor & 0xff00) >> 8) * (i - (height >> 1))) / (height >> 1) + (((middleColor & 0xff00) >> 8) * (height - i)) / (height >> 1);
                bStep = ((lowColor & 0xff) * (i - (height >> 1))) / (height >> 1) + ((middleColor & 0xff) * (height - i)) / (height >> 1);
            }
            g.setColor(0xff000000 | rStep << 16 | gStep << 8 | bStep);
            g.fillRect(0, i, width, 5);
        }

    }

    /**
     * Called only from command 1, after the usable-URL check, with selected as the index.
     */
    private void startDownload(int currentSelectedIndex)
    {
        try
        {
            // This only records the request in AppState; the host hands the URL to platformRequest,
            // nothing is fetched here.
            AppState.downloadRequested = true;
            AppState.pendingUrl = urls[currentSelectedIndex];
            return;
        }
        catch(Exception ex)
        {
            System.out.println("Cannot start download...");
        }
    }

    /**
     * Frees what load steps 0 and 2 and up rebuild, the width table and the splashes, but keeps
     * the sheets and backgrounds that step 1 loads.
     */
    private void releaseSplashes()
    {
        charWidths = null;
        for(int i = 0; i < gameCount; i++)
            splashes[i] = null;

        System.gc();
    }

    /**
     * The bar spans the middle half of the width at two thirds of the height and is 10 pixels
     * tall. The fill uses integer division, so it is empty at step 0 and full when step equals
     * steps.
     */
    private void drawProgress(Graphics g, int step, int steps)
    {
        drawGradient(g, 0, 0xff, 0, false, 0, height);
        g.setColor(0xffffff);
        g.drawRect(width >> 2, (2 * height) / 3, width >> 1, 10);
        g.fillRect(width >> 2, (2 * height) / 3, ((width >> 1) * step) / steps, 10);
    }

}
