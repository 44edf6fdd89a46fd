/*
 * Advances a frame-driven state machine by one step per call. Each call measures the wall-clock
 * time since the previous call, scales it to 65 percent into a_5[1] (milliseconds) and a_5[2] (a
 * 12-bit fraction of a second), and adds it to the running clock t_5. It then runs the switch
 * branch chosen by d.d_12. A branch draws through the Graphics in d.a_22, sets or drops resources,
 * reacts to the entries of d.G_3 and usually stores the next state in d.d_12, so work that takes
 * several steps is spread over successive calls, often counted in a_5[6]. d.R_2 is read by many
 * states as a cue to redraw, and it is cleared at the end of every call except in the three
 * branches that return early.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StateUpdater {

    /**
     * Returns nothing; its whole effect is on d's static fields and on what is drawn. Some
     * branches call it again from inside itself to redraw at once. The nested call re-reads the
     * clock, sees a delta close to zero and clears R_2 before the outer call resumes.
     */
    static final void a() {
        // d_2 is overwritten with the clock on every call, so a value another state stores in it
        // survives only until the next call.
        d.d_2 = System.currentTimeMillis();

        // c equal to -1 marks the first call. Seeding c and t_5 with the current time makes the
        // first delta zero instead of the whole clock value.
        if (d.c == -1L) {
            d.c = d.d_2;
            d.t_5 = d.d_2;
        }

        // Raw elapsed wall time in milliseconds since the previous call, narrowed to int; c still
        // holds the previous timestamp at this point.
        d.a_5[1] = (int) (d.d_2 - d.c);

        // Only the main state 0x24 caps one step at 100 ms. A stall of, say, 2000 ms then advances
        // that state's timers as if only 100 ms had passed, while every other state sees the full
        // gap.
        if (d.d_12 == 0x24 && d.a_5[1] > 0x64)
            d.a_5[1] = 0x64;

        // Scales the step to 65 percent, truncating: 100 ms becomes 65 and 30 ms becomes 19. Every
        // timer fed from a_5[1] or t_5 therefore runs slower than the wall clock, so 2600 units of
        // t_5 take about 4000 real ms.
        d.a_5[1] = (d.a_5[1] * 0x41) / 100;
        // The same step as a 12-bit fixed-point fraction of a second, where 4096 is one second: 65
        // ms gives (65 << 12) / 1000 = 266.
        d.a_5[2] = (d.a_5[1] << 12) / 1000;

        // c keeps the unscaled real timestamp, so the next delta and the flash timing in state
        // 0x24 (c - h_3) are in wall-clock milliseconds.
        d.c = d.d_2;
        // t_5 is the scaled running clock. States measure delays as differences between t_5 and a
        // stamp they stored earlier, such as s_4, r_4 or o_4.
        d.t_5 += d.a_5[1];

        // Runs before the switch on every call, whatever the state, including calls whose branch
        // later returns early.
        d.a();

        // A state value with no case, such as the -1 set when image slot 13 stays empty, leaves
        // the machine idle: each call then only updates timing, runs d.a() and clears R_2.
        switch (d.d_12) {
            // Clears the full 128x127 area, allocates a one-slot image array and creates its
            // image. b_5 is set in wall-clock time because state 5 compares it with
            // System.currentTimeMillis(), which gives the 3000 ms minimum before state 5 may
            // leave.
            case 0x0: // '\0'
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.fillRect(0, 0, 128, 127);
                d.a_5[6] = 0;
                d.b_16 = new Image[1];

                // Any failure to create the image is swallowed and leaves b_16[0] null.
                try {
                    d.b_16[0] = Image.createImage("/sp_gameloft.png");
                } catch (Exception e) {
                }

                // With R_2 set the state stays 0, so the next call repeats the setup; only a call
                // without R_2 moves on.
                if (!d.R_2)
                    d.d_12 = 1;

                d.b_5 = System.currentTimeMillis() + 3000L;
                break;

            case 0x1: // '\001'
                // R_2 sends the machine back to state 0 and returns before R_2 is cleared. State 0
                // therefore sees it on the next call, stays put and clears it, and it moves on to
                // 1 once a call arrives without R_2.
                if (d.R_2) {
                    d.d_12 = 0;
                    d.e_11 = 1;
                    return;
                }

                d.a_22.drawImage(d.b_16[0], 25, 58, 0);
                d.d_12 = 2;
                break;

            case 0x2: // '\002'
                // c_2 holds three long values and c_3 three 3-byte groups. States 0x16 and 51 pair
                // c_2[k] with the group at c_3[(2 - k) * 3], and state 50 treats c_2 as ascending
                // with the largest value at index 2.
                d.c_2 = new long[3];
                d.c_3 = new byte[9];
                d.a_9 = new b();
                new b();
                d.b_6 = new b();
                d.c_4 = new b();
                d.a("/s", 2, 2, 0, true, true);
                d.a(0, false);
                d.a_6(false);
                d.d_12 = 4;
                break;

            // Resets the counter and falls straight into state 5 in the same call.
            case 0x4: // '\004'
                d.a_5[6] = 0;
                d.d_12 = 5;
                // fall through

            case 0x5: // '\005'
                // On a redraw, a_5[6] counts down toward zero and stops there.
                if (d.R_2) {
                    d.a(0, 0, 128, 127);
                    d.a_22.drawImage(d.b_16[0], 25, 58, 0);

                    if (d.a_5[6] != 0)
                        d.a_5[6]--;
                }

                // Leaves only once d.a_3() returns -1 and the 3000 ms set in state 0 have passed.
                // Dropping both references to the image array lets it be collected.
                if (d.a_3() == -1 && System.currentTimeMillis() > d.b_5) {
                    d.d_12 = 6;
                    d.b_16[0] = null;
                    d.b_16 = null;
                }

                break;

            // Moves to 7 before drawing once. State 7 only waits, so this screen is painted a
            // single time unless R_2 sends control back here.
            case 0x6: // '\006'
                d.d_12 = 7;
                d.a(0, 0, 128, 127);
                d.a_22.setClip(0, 0, 128, 127);
                d.a(d.a_15[6], 0, 4, 64, 60, 0x11);
                d.a(d.a_15[1], 0, 4, 126, 130, 40);
                d.a(d.a_15[0], 0, 4, 2, 130, 36);
                break;

            case 0x7: // '\007'
                // Returns to 6 before R_2 is cleared, so state 6 repaints and clears it on the
                // next call.
                if (d.R_2) {
                    d.d_12 = 6;
                    return;
                }

                // The index groups 5/14/12 and 13/11 recur through the states as the two ways out.
                // The first group is tested first, so if entries of both groups are negative in
                // the same call, the k(0x42) path wins.
                if (d.G_3[5] < 0 || d.G_3[14] < 0 || d.G_3[12] < 0) {
                    d.d_12 = 8;
                    d.k(0x42);
                    break;
                }

                if (d.G_3[13] < 0 || d.G_3[11] < 0) {
                    d.k(0);
                    d.d_12 = 8;
                }
                break;

            case 0x8: // '\b'
                d.a_5[6] = 0;
                d.d_12 = 9;
                d.a_6(true);
                break;

            // a_5[6] is a phase counter. Phase 0 calls d.a with "/s2" only while a_16[13] is null,
            // and switches to the idle state -1 if it is still null afterwards. On the next call,
            // with the counter at 1, the state calls d(3, 1) and goes to 10. R_2 restarts at phase
            // 0.
            case 0x9: // '\t'
                if (d.R_2)
                    d.a_5[6] = 0;

                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.fillRect(0, 0, 128, 127);

                if (d.a_5[6] == 0) {
                    if (d.a_16[13] == null)
                        d.a("/s2", 13, 2, 0, true, true);

                    if (d.a_16[13] == null)
                        d.d_12 = -1;

                    d.a_5[6]++;
                    break;
                }

                d.d(3, 1);
                d.d_12 = 10;
                break;

            case 0xa: // '\n'
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.drawImage(d.a_16[13], 64, 63, 3);

                // aj modulo 10 below 5 shows the text for half of the aj values, so it blinks as
                // aj changes.
                if (d.aj % 10 < 5) {
                    d.a_22.setColor(0);
                    d.a(d.a_15[7], 0, 4, 64, 75, 0x11);
                }

                if (d.G_3[5] < 0) {
                    d.d_12 = 0xb;
                    break;
                } else {
                    break;
                }

            case 0xb: // '\013'
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.fillRect(0, 0, 128, 127);
                d.a_16[13] = null;
                d.d_12 = 0xc;
                break;

            // Slots 9 and 12 are nulled and the collector run, so those references are gone before
            // the image set below is allocated.
            case 12: // '\f'
            case 13: // '\r'
                if (d.R_2)
                    d.a_5[6] = 0;

                d.a_16[9] = null;
                d.a_16[12] = null;
                System.gc();
                d.a_22.setColor(0);
                d.a_22.setColor(0x600000);
                d.a_22.fillRect(0, 0, 128, 127);

                // Skipped when e_11 is 14. The char literals widen to int, so each image is 88 by
                // 34 pixels. b_16 is reused when it already exists, and state 5 nulls it on the
                // way through; otherwise it is sized to d.O.
                if (d.e_11 != 14) {
                    d.a(0x2a, 0, 0, 1, 1, 1, 1);

                    if (d.b_16 == null)
                        d.b_16 = new Image[d.O];

                    // a_22 is pointed at an offscreen image so that c_2(0, -1) draws into it, and
                    // each pass then copies that image into its own b_16 slot. The saved Graphics
                    // must be restored afterwards, or every later state would draw offscreen.
                    Graphics graphics = d.a_22;
                    Image image = Image.createImage('X', '"');
                    d.a_22 = image.getGraphics();

                    for (int i = 0; i < d.O; i++) {
                        d.c_2(0, -1);
                        d.b_16[i] = Image.createImage('X', '"');
                        d.b_16[i].getGraphics().drawImage(image, 0, 0, 0);
                    }

                    d.a_22 = graphics;
                }

                // e_11 is 18 only when arriving from state 0x12, so d(3, 0) runs once on that
                // return and e_11 is cleared.
                if (d.e_11 == 18) {
                    d.d(3, 0);
                    d.e_11 = -1;
                }

                d.a((byte[]) d.a_15[3], true);
                d.a((byte[]) null, false);
                // The -1 in a_5[6] tells state 14 to do its one-time drawing of b_16[0] on its
                // first call and then select item 0. b_5 is restamped with the scaled clock.
                d.a_5[6] = -1;
                d.b_5 = d.t_5;
                d.d_12 = 14;
                d.a_5[10] = 0;
                break;

            case 14: // '\016'
                // On R_2 the background is repainted and R_2 is cleared at once, before the rest
                // of the frame.
                if (d.R_2) {
                    d.a_22.setColor(0);
                    d.a_22.setColor(0x600000);
                    d.a_22.fillRect(0, 0, 128, 127);
                    d.a((byte[]) d.a_15[3], true);
                    d.a((byte[]) null, false);
                    d.a_22.setClip(0, 0, 128, 127);
                    d.R_2 = false;
                }

                d.a(d.g_9);
                d.a_22.setClip(0, 0, 128, 127);
                d.a(d.g_9, d.a_15[18]);
                d.a(d.g_9, 0, 4, 64, 7, 0x11);

                // e advances one step only when the next entry of the sequence 7, 9, 8, 10, 7, 8
                // of G_3 is negative; other entries neither advance nor reset it. Completing the
                // sequence sets c_6, which enables the extra branch in state 0x24.
                if (d.e == 0 && d.G_3[7] < 0)
                    d.e = 1;
                else if (d.e == 1 && d.G_3[9] < 0)
                    d.e = 2;
                else if (d.e == 2 && d.G_3[8] < 0)
                    d.e = 3;
                else if (d.e == 3 && d.G_3[10] < 0)
                    d.e = 4;
                else if (d.e == 4 && d.G_3[7] < 0)
                    d.e = 5;
                else if (d.e == 5 && d.G_3[8] < 0)
                    d.c_6 = true;

                d.a(0, 0x12, 128, 87);
                d.a_9.a(0, 0x15, d.g_10, 8, 0, 0);
                d.a_9.a(0, 5, d.g_10, 8, 1, 0);

                // Runs once after state 12/13 set a_5[6] to -1. Setting it to 0 makes item 0 the
                // initial selection.
                if (d.a_5[6] == -1) {
                    d.a_22.setClip(0, 0, 128, 127);
                    d.a_22.drawImage(d.b_16[0], 20, 87, 0);
                    d.a((byte[]) null, false);
                    d.a((byte[]) d.a_15[3], true);
                    d.a_5[6] = 0;
                }

                d.a(13, 115, 0x21, 0x12, 7, d.a_5[6], true);

                // Three items at y = 34, 52 and 70 (0x1c + i * 18 + 6). The selected one uses
                // style 4 and the others use 5.
                for (int i = 0; i < 3; i++) {
                    d.a(d.a_15[19 + i], 0, i != d.a_5[6] ? 5 : 4, 64, 0x1c + i * 18 + 6, 0x11);
                }

                // G_3[1] lowers the selection and G_3[2] raises it, both wrapping within 0..2:
                // below 0 gives 2, and above 2 gives 0.
                if (d.G_3[1] < 0) {
                    d.a_5[6]--;

                    if (d.a_5[6] < 0)
                        d.a_5[6] = 2;
                } else if (d.G_3[2] < 0) {
                    d.a_5[6]++;

                    if (d.a_5[6] > 2)
                        d.a_5[6] = 0;
                } else if (d.G_3[5] < 0 || d.G_3[14] < 0 || d.G_3[12] < 0) {
                    d.n();
                    d.d_12 = 0xf;
                }

                break;

            // Dispatches on the item chosen in state 14. Item 2 opens the two-label prompt of
            // state 100, where state 101 goes to f_11 (here -1, which has no case) or to e_11 (12,
            // which rebuilds state 14's screen).
            case 15: // '\017'
                if (d.a_5[6] == 0) {
                    d.d_12 = 28; // '\034'
                    break;
                }

                if (d.a_5[6] == 1) {
                    d.d_12 = 0x10;
                    break;
                }

                if (d.a_5[6] == 2) {
                    d.e_11 = 12;
                    d.f_11 = -1;
                    d.d_12 = 0x64;
                    d.a_4[25] = false;
                }
                break;

            // Entry to the five-item screen. a_5[6] = 0 selects its first item for state 17, and
            // a_16[3] is nulled on the way in.
            case 16: // '\020'
                d.a_16[3] = null;
                d.a_5[9] = 0;
                d.a(0, 0, 128, 127);
                d.a_5[6] = 0;
                d.d_12 = 0x11;
                d.a(d.a_15[20], 0, 4, 64, 14, 0x11);
                d.b(1, true);
                d.a((byte[]) d.a_15[2], false);
                break;

            case 17: // '\021'
                if (d.R_2) {
                    d.a(0, 0, 128, 127);
                    d.a(d.a_15[20], 0, 4, 64, 14, 0x11);
                    d.b(1, true);
                    d.a((byte[]) d.a_15[2], false);
                }

                // While none of entries 5, 14 or 12 is negative, the screen is only refreshed;
                // items 0 and 1 pass null where the others pass a_15[3]. Otherwise items 2, 3 and
                // 4 open states 19, 0x16 and 0x19, and items 0 and 1 do nothing here.
                if (d.G_3[5] >= 0 && d.G_3[14] >= 0 && d.G_3[12] >= 0) {
                    d.b(1, false);
                    d.a((byte[]) (d.a_5[6] == 0 || d.a_5[6] == 1 ? null : d.a_15[3]), true);
                } else if (d.a_5[6] == 2)
                    d.d_12 = 0x13;
                else if (d.a_5[6] == 3)
                    d.d_12 = 0x16;
                else if (d.a_5[6] == 4) {
                    d.a_5[12] = 40;
                    d.d_12 = 0x19;
                }

                // Tested after the item dispatch, so entry 13 or 11 overrides any state chosen
                // above and leaves through 0x12.
                if (d.G_3[13] < 0 || d.G_3[11] < 0) {
                    d.d_12 = 0x12;
                    break;
                }

                break;

            // Goes via state 13 with e_11 = 18, which makes that state run d(3, 0) once before
            // reaching state 14.
            case 0x12: // '\022'
                d.a_6(true);
                d.d_12 = 13;
                d.e_11 = 18;
                break;

            // Draws the five-row screen once and hands over to 20, which only waits. Rows sit at y
            // = 23, 39, 55, 71 and 87 (0x17 + i * 16), and row 3's label is indented 22 pixels.
            case 19: // '\023'
                d.a(0, 0, 128, 127);
                d.a(d.a_15[22], 0, 4, 64, 4, 0x11);
                d.a_10 = null;
                d.a_5[10] = 0;
                d.a(0, 0x10, 128, 87);
                d.a_22.setClip(0, 0, 128, 127);
                d.a_9.a(0, 0x11, d.g_10, 8, 0, 0);
                d.a_9.a(0, 0x11, d.g_10, 8, 1, 0);
                d.a_5[10]++;
                d.a_5[10] %= 4;

                for (int i = 0; i < 5; i++) {
                    d.a_5[13] = 0;

                    if (i == 3)
                        d.a_5[13] = 0x16;

                    d.a(d.a_15[0x21 + i], 0, 4, 0x10 + d.a_5[13], 0x17 + i * 16, 0x18);
                    // a_5[8] keeps the value returned for the right-aligned entry, and the loop
                    // below stops short of 0x6a - a_5[8] - 3.
                    d.a_5[8] = d.a(d.a_15[0x26 + i], 0, 4, 0x7a, 0x17 + i * 16, 0x18);
                    d.a_22.setColor(0xff, 0x60, 13);
                    d.a_22.setClip(0, 0, 128, 127);

                    // dotted line between the label and its value
                    for (d.a_5[11] = d.a_5[13]; d.a_5[11] < 0x6a - d.a_5[8] - 3; d.a_5[11] += 2) {
                        // The counter steps by 2 and only every other step draws, which gives
                        // 2-pixel dashes with 2-pixel gaps: with no indent, dashes start at x =
                        // 18, 22, 26 and so on. A return value of 20 ends the loop below 83.
                        if (d.a_5[11] % 4 >= 2)
                            d.a_22.fillRect(0x10 + d.a_5[11], 0x19 + i * 16, 2, 1);
                    }
                }

                d.a((byte[]) d.a_15[2], false);
                d.a((byte[]) null, true);
                d.d_12 = 0x14;
                break;

            case 20: // '\024'
                // R_2 redraws by switching to 19 and calling a() recursively. The nested call runs
                // state 19, sets 20 again and clears R_2, and this call then goes on to test the
                // exit entries.
                if (d.R_2) {
                    d.d_12 = 19; // '\023'
                    a();
                }

                // Any of the five entries leaves through 21, which returns to state 16 on the next
                // call.
                if (d.G_3[5] < 0 || d.G_3[14] < 0 || d.G_3[12] < 0 || d.G_3[13] < 0 || d.G_3[11] < 0)
                    d.d_12 = 21; // '\025'
                break;

            case 21: // '\025'
                d.d_12 = 0x10;
                break;

            case 0x16: // '\026'
                d.a(0, 0, 128, 121);
                d.a_22.setClip(0, 0, 128, 127);
                d.a(d.a_15[0x17], 0, 4, 64, 4, 0x11);
                d.a_5[10] = 0;
                d.a_9.a(0, 0x12, d.g_10, 8, 0, d.a_5[10] / 2);
                d.a_9.a(0, 14, d.g_10, 8, 1, 0);

                // Three rows 26 pixels apart starting at y = 25, with styles alternating 4, 5, 4.
                // Row i shows the 3-byte group c_3[i*3..i*3+2] copied into a_6 and the value c_2[2
                // - i], so the largest value comes first.
                for (int i = 0; i < 3; i++) {
                    d.a(d.a_15[0x1d + i], 0, 4 + (i & 1), 30, 0x19 + i * 26, 0x18);
                    // a_6 needs at least three elements for this copy. States 50 to 52 reuse the
                    // same buffer.
                    System.arraycopy(((Object) (d.c_3)), i * 3, ((Object) (d.a_6)), 0, 3);
                    d.a(d.a_6, 0, 4 + (i & 1), 30, 34 + i * 26, 0x18);
                    d.a_22.setColor(0xff, 0x60, 13);
                    d.a_22.setClip(0, 0, 128, 127);
                    d.a_22.fillRect(33, 27 + i * 26, 88, 1);
                    d.a(d.g_9);
                    d.a(d.g_9, d.c_2[2 - i], false);
                    d.a(d.g_9, 0, 4 + (i & 1), 125, 30 + i * 26, 0x18);
                }

                d.a((byte[]) d.a_15[2], false);
                d.a((byte[]) null, true);
                d.d_12 = 0x17;
                break;

            case 0x17: // '\027'
                // The same recursive redraw as state 20, this time re-entering 0x16.
                if (d.R_2) {
                    d.d_12 = 0x16; // '\026'
                    a();
                }

                d.a_5[10]++;
                d.a_5[10] %= 4;

                if (d.G_3[5] < 0 || d.G_3[14] < 0 || d.G_3[12] < 0 || d.G_3[13] < 0 || d.G_3[11] < 0)
                    d.d_12 = 0x10;
                break;

            case 0x19: // '\031'
            {
                d.a(0, 0, 128, 127);
                d.a(1, false);
                d.a(d.a_15[0x65], 0, 5, 64, 8, 0x11);
                d.a_5[10] = 0;
                d.a_5[12] = 110;
                d.a((byte[]) d.a_15[0x66], false);
                d.a((byte[]) null, true);

                // write the version number into the end of the text line
                String version = "1.0.5";

                // Characters are written back to front into the last bytes of a_15[3], overwriting
                // what those bytes held. The array must be at least as long as the string.
                for (int i = 0; i < version.length(); i++)
                    d.a_15[3][(d.a_15[3]).length - i - 1] = (byte) version.charAt(version.length() - i - 1);

                // The clip keeps the scrolling lines between y = 20 and 110.
                d.a_22.setClip(4, 20, 124, 90);
                d.d_12 = 0x1a;
                break;
            }

            case 0x1a: // '\032'
                if (d.R_2) {
                    d.a_22.setClip(0, 0, 128, 127);
                    d.a(0, 0, 128, 127);
                    d.a(d.a_15[0x65], 0, 5, 64, 8, 0x11);
                    d.a((byte[]) d.a_15[0x66], false);
                    d.a((byte[]) null, true);
                    d.a_22.setClip(4, 20, 124, 90);
                }

                d.a(0, 20, 128, 121);

                // Tested before the decrement, so the frame that reaches -1091 is still drawn. At
                // -1091 the last line, index 100, sits at y = 20 + 1100 - 1091 = 29.
                if (d.a_5[12] <= -1091)
                    d.d_12 = 0x1b;

                d.a_5[12] -= 4;

                for (int i = ((-d.a_5[12] - 10) / 11 >= 0 ? (-d.a_5[12] - 10) / 11 : 0); i < 101; i++) {
                    d.a_5[10] = 20 + i * 11 + d.a_5[12];

                    if (d.a_5[10] <= 10)
                        continue;

                    if (d.a_5[10] >= 120)
                        break;

                    if (d.a_15[i][0] != 35) {
                        d.a(d.a_15[i], 0, i > 1 && i != 57 && i != 64 && d.a_15[i - 1][0] != 35 ? 4 : 5, 66, 20 + i * 11 + d.a_5[12], 0x11);
                    }
                }

                // Any of the five entries cuts the scroll short.
                if (d.G_3[5] < 0 || d.G_3[14] < 0 || d.G_3[12] < 0 || d.G_3[13] < 0 || d.G_3[11] < 0)
                    d.d_12 = 0x1b;
                break;

            // a_10 is dropped and the collector run before returning to state 16.
            case 0x1b: // '\033'
                d.d_12 = 0x10;
                d.a_10 = null;
                d.a(0, false);
                d.a_5[10] = 0;
                System.gc();
                break;

            // States 28 and 29 only pass control on, so state 30 runs two calls after item 0 was
            // chosen in state 14.
            case 28: // '\034'
                d.d_12 = 29;
                break;

            case 29: // '\035'
                d.d_12 = 30;
                break;

            case 0x1e: // '\036'
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.fillRect(0, 0, 128, 127);
                d.a_6(false);
                d.n();
                d.d_12 = 31;
                break;

            case 31: // '\037'
                d.a_5[6] = 0;
                d.d_12 = 32;
                break;

            case 0x20: // ' '
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.fillRect(0, 0, 128, 127);

                // a_4[20] picks which entry of a_15, 45 or 85, is passed below.
                if (d.a_4[20]) {
                    d.a_22.setColor(0);
                    d.a_22.fillRect(0, 0, 128, 127);
                }

                d.a((byte[]) (!d.a_4[20] ? d.a_15[45] : d.a_15[85]), true);
                System.gc();
                d.d_12 = 33;
                break;

            case 33: // '!'
                if (d.R_2) {
                    d.d_12 = 32;
                    d.a_4[20] = true;
                }

                d.a(0, true);
                d.a(true);
                d.d_12 = 34;
                d.f_11 = -1;
                break;

            case 34: // '"'
                d.a_4[28] = true;
                d.c_4.a = d.a_13;
                d.c_4.b = 1;
                d.a_6(true);
                d.a_4[13] = false;
                d.d_12 = 35;
                System.gc();
                break;

            // Resets the fields state 0x24 reads before its first frame. d_6[7] = -1 keeps the
            // exit test there from firing, a_5[19] = -1 is read by state 55, and h_4[2] = 0 starts
            // 0x24 with both update and control on. G_2 and H_2 get 83, the same upper limit that
            // state 0x24 uses for ai.
            case 35: // '#'
                d.n();

                if (d.R_2) {
                    d.a_5[6] = 0;
                    d.a(true, true, -1, 84);
                }

                d.k();
                d.b();
                d.m_2 = 0L;
                d.l_2 = -1L;
                d.d_6[7] = -1;
                d.a_5[19] = -1;
                d.a_4[28] = true;
                d.k_3 = 0;
                d.l_4 = 0;
                d.G_2 = 83;
                d.H_2 = 83;
                d.d(true);
                d.d_12 = 0x24;
                System.gc();
                d.h_4[2] = 0;
                break;

            // Main per-frame state. The order matters: input and modes come first, then the flash
            // overlay, the update block and the status handling. Any stage may already have moved
            // d_12 away, and the later stages check for that.
            case 36: // '$'
            {
                // These flags and a_5[23] are cleared on every frame. m_4 is zeroed as well, so
                // a_12 is cleared further down unless a call in between changes m_4.
                d.a_4[9] = false;
                d.a_4[10] = false;
                d.a_5[23] = 0;
                // a_4[14] flips on every call, so it alternates between frames.
                d.a_4[14] = !d.a_4[14];
                d.m_4 = 0;

                // Returns before R_2 is cleared, so R_2 is consumed at the end of state 53's call.
                if (d.G_3[14] < 0 || d.R_2) {
                    d.d_12 = 0x35; // '5'
                    return;
                }

                // Runs only after state 14's sequence has set c_6. G_3[11] toggles a_8 and b_7
                // mirrors it. Tests run in order, so when entries 10 and 9 are both negative, f_11
                // ends as 66. G_3[6] jumps to 0x25 with m_2 = 1000000 (0xf4240).
                if (d.c_6) {
                    if (d.G_3[11] < 0)
                        d.a_8 = !d.a_8;

                    d.b_7 = d.a_8;

                    if (d.b_7 && d.G_3[7] < 0)
                        d.m_2 = 0L;

                    if (d.b_7 && d.G_3[8] < 0)
                        d.a(250000000L, false, true);

                    if (d.G_3[12] < 0 && d.k_3 == 1)
                        d.a_8 = !d.a_8;

                    if (d.b_7 && d.G_3[10] < 0 && !d.a_4[7]) {
                        d.d_12 = 0x3d; // '='
                        d.f_11 = 69; // 'E'
                        d.a_4[9] = false;
                    }

                    if (d.b_7 && d.G_3[9] < 0 && !d.a_4[7]) {
                        d.d_12 = 0x3d; // '='
                        d.f_11 = 66; // 'B'
                        d.a_4[9] = false;
                    }

                    if (d.b_7 && d.G_3[6] < 0) {
                        d.m_2 = 0xf4240L;
                        d.d_12 = 0x25; // '%'
                    }
                }

                // a_5[0] accumulates scaled time while G_3[5] is positive, capped at 650, which
                // ten 65 ms steps reach. A negative value resets it, and zero resets it along with
                // a_5[7]. State 72 can later take a_5[0] as its step.
                if (d.G_3[5] > 0 && !d.a_8 && !d.a_4[7]) {
                    d.a_5[0] += d.a_5[1];

                    if (d.a_5[0] > 650)
                        d.a_5[0] = 650;
                }

                if (d.G_3[5] < 0)
                    d.a_5[0] = 0;

                if (d.G_3[5] == 0 && !d.a_4[7]) {
                    d.a_5[0] = 0;
                    d.a_5[7] = 0;
                }

                // j_5[0] and k_4[0] are positions in 1/64 units, and adding 32 before the shift
                // rounds to the nearest whole unit: 7700 gives 7732 >> 6 = 120. The box test then
                // covers x 118..124 and y 167..173.
                d.a_5[8] = d.j_5[0] + 32 >> 6;
                d.a_5[9] = d.k_4[0] + 32 >> 6;

                if (d.a_5[8] >= 118 && d.a_5[8] <= 124 && d.a_5[9] >= 167 && d.a_5[9] <= 173) {
                    d.U_2 = true;

                    if (d.a_4[7]) {
                        d.a_5[29] = 0;
                        d.a_4[7] = false;
                        d.m_5[12] = false;
                        d.b(true);
                        d.a_4[28] = true;
                    }

                    // A positive entry is zeroed after use, so each one moves ai by 2 only once.
                    // ai stays within 0..83, and a positive G_3[5] sets it straight to 83.
                    if (d.G_3[1] > 0) {
                        d.ai -= 2;
                        d.G_3[1] = 0;

                        if (d.ai < 0)
                            d.ai = 0;
                    } else if (d.G_3[2] > 0) {
                        d.ai += 2;
                        d.G_3[2] = 0;

                        if (d.ai > 0x53)
                            d.ai = 0x53;
                    } else if (d.G_3[5] > 0)
                        d.ai = 0x53;
                } else {
                    d.U_2 = false;
                    d.m();
                    // -2 means no direction. Later tests override earlier ones, so entry 8 beats
                    // 7, which beats 1; f is called only if a direction was set and all the listed
                    // conditions hold.
                    int direction = -2;

                    if (!d.a_8) {
                        if (d.G_3[1] < 0)
                            direction = 0;

                        if (d.G_3[7] < 0)
                            direction = -1;

                        if (d.G_3[8] < 0)
                            direction = 1;

                        if (direction > -2 && d.k_3 > 0 && !d.a_4[7] && d.h_4[2] == 0 && d.a_5[29] < 3 && d.g_5 != 0x10)
                            d.f(direction);
                    }
                }

                // d_3 counts scaled time while it is non-negative. At 1300, about 2000 real ms, it
                // resets a_5[29], a_5[30] and the a_4[31]/a_4[32] requests, stops itself at -1 and
                // requests a redraw through a_4[28].
                if (!d.a_4[7] && d.d_3 >= 0) {
                    if (d.d_3 >= 1300) {
                        d.a_5[29] = 0;
                        d.a_4[31] = false;
                        d.a_4[32] = false;
                        d.a_5[30] = 0;
                        d.d_3 = -1;
                        d.a_4[28] = true;
                    } else {
                        d.d_3 += d.a_5[1];
                    }
                }

                if (d.a_4[7])
                    d.b_4(0, 0);
                else if (d.a_8)
                    d.b_4(0, 0);
                else {
                    // A positive G_3[2] is passed as both arguments; otherwise G_3[3] and G_3[4]
                    // are passed.
                    d.b_4(d.G_3[2] <= 0 ? d.G_3[3] : d.G_3[2], d.G_3[2] <= 0 ? d.G_3[4] : d.G_3[2]);

                    // Unless e_4[0] is 6, a negative G_3[3] (checked first) or G_3[4] rotates the
                    // three flags in d_4 by one place and reports each new flag to d.a(0x2e + j,
                    // ...) as 1 for false and 0 for true. With shift 1, [A, B, C] becomes [C, A,
                    // B]. With shift -1, j = 0 wraps to target 2 and the result is [B, C, A].
                    if (d.e_4[0] != 6) {
                        int shift = 0;

                        if (d.G_3[3] < 0)
                            shift = -1;
                        else if (d.G_3[4] < 0)
                            shift = 1;

                        boolean[] rotated = {
                                false, false, false
                        };

                        if (shift != 0) {
                            for (int j = 0; j < 3; j++) {
                                int target;

                                if ((target = j + shift) < 0)
                                    target += 3;

                                rotated[target % 3] = d.d_4[j];
                            }

                            for (int j = 0; j < 3; j++) {
                                d.d_4[j] = rotated[j];
                                d.a(0x2e + j, !d.d_4[j] ? 1 : 0);
                            }
                        }
                    }
                }

                boolean flashing = false;

                // f_4 packs a flash. The top 4 bits are a repeat count, the next 4 bits times 10
                // give the on-time in ms, and the low 24 bits are a colour with the top byte
                // forced to 0xff. It runs that many on/off periods on the wall clock (c - h_3) and
                // then clears itself. 0x35FF0000 gives 3 periods of 50 ms on and 50 ms off, 300 ms
                // in all. While the flash is on, the update block below is skipped.
                if (d.f_4 != 0) {
                    d.a_5[8] = (d.f_4 & 0xf0000000) >>> 28;
                    d.a_5[9] = ((d.f_4 & 0xf000000) >>> 24) * 10;
                    d.a_5[10] = 0xff000000 | 0xffffff & d.f_4;
                    d.a_5[11] = (int) (d.c - d.h_3);

                    if (d.a_5[11] >= 2 * d.a_5[8] * d.a_5[9]) {
                        d.f_4 = 0;
                    } else {
                        d.a_5[11] %= 2 * d.a_5[9];

                        if (d.a_5[11] < d.a_5[9]) {
                            d.a_22.setClip(1, 18, 126, 101);
                            d.a_22.setColor(d.a_5[10]);
                            d.a_22.fillRect(1, 18, 126, 101);
                            flashing = true;
                        }
                    }
                }

                boolean moved = false;

                if (!flashing) {
                    boolean update = true;
                    boolean control = true;

                    // h_4[2] selects which halves run. && binds tighter than ||, so the e_4[0] !=
                    // 6 condition applies only to value 4. Values 1, 2, 3, and 4 unless e_4[0] is
                    // 6, run neither; 5 and above run update only; -1 runs control only. Anything
                    // else, including 0, keeps both on.
                    if (d.h_4[2] == 1 || d.h_4[2] == 2 || d.h_4[2] == 3 || d.h_4[2] == 4 && d.e_4[0] != 6) {
                        update = false;
                        control = false;
                    } else if (d.h_4[2] >= 5 && d.h_4[2] != -1) {
                        update = true;
                        control = false;
                    } else if (d.h_4[2] == -1) {
                        update = false;
                        control = true;
                    } else if (d.e_4[0] == 1) {
                        update = true;
                        control = true;
                    }

                    if (update) {
                        for (int i = 0; i < d.k_3; i++)
                            d.e(i);

                    }

                    // The first k_3 entries of a_12 are zeroed unless control runs with a non-zero
                    // m_4.
                    if (d.m_4 == 0 || !control) {
                        for (int i = 0; i < d.k_3; i++)
                            d.a_12[i] = 0;

                    }

                    if (control)
                        d.d();

                    // A d_6[9] other than -1 picks the exit. 4 goes to 0x39, while 0 and other
                    // values go through 0x3d toward 66 and 69 respectively, those two only when
                    // a_4[7] is off. ac counts down toward 0 each time this branch runs.
                    if (d.d_6[9] != -1 && d.h_4[2] != 1) {
                        if (d.d_6[9] == 4)
                            d.d_12 = 0x39; // '9'
                        else if (d.d_6[9] == 0) {
                            if (!d.a_4[7]) {
                                d.d_12 = 0x3d; // '='
                                d.f_11 = 66; // 'B'
                                d.a_4[9] = false;
                            }
                        } else if (!d.a_4[7]) {
                            d.d_12 = 0x3d; // '='
                            d.f_11 = 69; // 'E'
                            d.a_4[9] = false;
                        }
                        if (d.ac > 0)
                            d.ac--;
                    }

                    moved = false;

                    // Everything below runs only if no transition has been chosen yet this frame.
                    if (d.d_12 == 0x24) {
                        if (control)
                            d.e();

                        d.j();

                        if (d.k_3 > 1)
                            d.i();

                        d.c();

                        if (!d.g_2)
                            d.l();

                        // Mode 5 with a zero countdown clears to mode 0. Larger values pack the
                        // countdown above three bits: 5205 = 5 | 650 << 3. Each frame then
                        // subtracts a_5[1] until the value is plain 5, and the next frame turns
                        // that into mode 0.
                        if (d.h_4[2] >= 5 && d.h_4[2] != -1) {
                            if (d.h_4[2] == 5) {
                                d.h_4[2] = 0;
                            } else {
                                // low three bits hold the state, the upper bits a countdown
                                int remaining = ((d.h_4[2] & ~7) >> 3) - d.a_5[1];

                                if (remaining < 0)
                                    remaining = 0;

                                d.h_4[2] = 5 | remaining << 3;

                                // True exactly when the countdown was 650 before this frame's
                                // subtraction, that is on its first frame. The position is then
                                // tested against two spots, less than 8 units away on both axes; a
                                // match sets m_3[0] to 79 or 56 and l_3[0] to 0x2000 before d(0).
                                if (remaining == 650 - d.a_5[1]) {
                                    d.a_5[8] = Math.abs((d.j_5[0] >> 6) - 82);
                                    d.a_5[9] = Math.abs((d.k_4[0] >> 6) - 80);

                                    if (d.a_5[8] < 8 && d.a_5[9] < 8) {
                                        d.m_3[0] = 79;
                                        d.l_3[0] = 0x2000;
                                        d.d(0);
                                    } else {
                                        d.a_5[8] = Math.abs((d.j_5[0] >> 6) - 50);
                                        d.a_5[9] = Math.abs((d.k_4[0] >> 6) - 60);

                                        if (d.a_5[8] < 8 && d.a_5[9] < 8) {
                                            d.m_3[0] = 56;
                                            d.l_3[0] = 0x2000;
                                            d.d(0);
                                        }
                                    }
                                }
                            }
                        }

                        // Modes 4 and 1 step the position toward (h_4[4], h_4[5]), scaled to 1/64
                        // units. The offset is divided by a_5[10], which comes from a_9. The step
                        // length is |l_3[0]| rounded to whole units, at least 1 and at most
                        // a_5[10]: 0x2000 gives 128 and 1000 gives 16. A zero a_5[10] means no
                        // move, and only mode 1 records a move.
                        if (d.h_4[2] == 4 || d.h_4[2] == 1) {
                            d.a_5[8] = (d.h_4[4] << 6) - d.j_5[0];
                            d.a_5[9] = (d.h_4[5] << 6) - d.k_4[0];
                            d.a_5[10] = d.a_9(d.a_5[8] * d.a_5[8] + d.a_5[9] * d.a_5[9]);
                            d.a_5[10] = d.a_5[10] + 32 >> 6;

                            if (d.a_5[10] != 0) {
                                d.a_5[8] = d.a_5[8] / d.a_5[10];
                                d.a_5[9] = d.a_5[9] / d.a_5[10];
                                d.a_5[11] = Math.abs(d.l_3[0]) + 32 >> 6;

                                if (d.a_5[11] < 1)
                                    d.a_5[11] = 1;

                                if (d.a_5[11] > d.a_5[10])
                                    d.a_5[11] = d.a_5[10];

                                d.j_5[0] += d.a_5[8] * d.a_5[11];
                                d.k_4[0] += d.a_5[9] * d.a_5[11];

                                if (d.h_4[2] != 4)
                                    moved = true;
                            }
                        }

                        if (d.h_4[2] == 4 && !moved) {
                            // Mode 4 ends once the condition picked by d_6[53] holds: 0 needs 20
                            // frames, 1 also needs ac == 0, 2 needs P_2, and 3 needs both. By
                            // operator precedence, 4 and 5 need only e_4[0] != 6 and skip the
                            // frame count. The mode then becomes 5 when h_4[4] is 52, or otherwise
                            // the 650 countdown; until then h_4[3] counts frames.
                            if (d.h_4[3] >= 20 && (d.d_6[53] == 0 || d.d_6[53] == 1 && d.ac == 0 || d.d_6[53] == 2 && d.P_2 || d.d_6[53] == 3 && d.P_2 && d.ac == 0) || (d.d_6[53] == 4 || d.d_6[53] == 5) && d.e_4[0] != 6) {
                                d.d_6[53] = 0;
                                d.a_8 = false;

                                if (d.h_4[4] == 52)
                                    d.h_4[2] = 5;
                                else
                                    d.h_4[2] = 5205;
                            } else {
                                d.h_4[3]++;
                            }
                        }

                    }
                }

                // Runs only while still in 0x24 and not flashing. The chain below serves one
                // status source per frame, in priority order.
                if (d.d_12 == 0x24 && !flashing) {
                    if (d.h_4[2] == 1 && !moved) {
                        d.f(false);
                    } else {
                        boolean hasMessage = d.ac != 0;

                        // && binds tighter, so this fires when d_6[7] is set and nothing moved, or
                        // whenever d_6[7] is 30; control then passes through state 0x49 toward 74.
                        if (d.d_6[7] >= 0 && !moved || d.d_6[7] == 0x1e) {
                            d.f(false);
                            d.d_12 = 0x49; // 'I'
                            d.f_11 = 74; // 'J'
                        } else if (d.a_5[29] == 3) {
                            if (d.a_4[28])
                                d.a_4[32] = true;

                            if (d.a_4[32]) {
                                d.g();
                                d.a(d.a_15[0x10], 0, 5, 64, 10, 3);
                                d.a_4[32] = false;
                                d.d(0xc, 1);
                                d.a(false);
                                d.i(3);
                            }

                            d.f(true);
                            d.a_4[28] = false;
                        } else if (d.a_5[29] == 2) {
                            if (d.a_4[28])
                                d.a_4[31] = true;

                            if (d.a_4[31]) {
                                d.g();
                                d.a(d.a_15[18], 0, 5, 64, 10, 3);
                                d.a_4[31] = false;

                                if (!d.a_4[28])
                                    d.a_5[30] = 0;
                            }

                            d.f(true);
                            d.a_5[30] += d.a_5[1];

                            if (d.a_5[30] >= 1300)
                                d.a_4[28] = true;
                            else
                                d.a_4[28] = false;
                        } else if (hasMessage) {
                            // A message whose first character is '{' lasts 520 units and any other
                            // lasts 1300. e_4[3] is the time shown so far; when it reaches the
                            // limit, ac drops by one and a redraw is requested, so the next
                            // message starts from zero.
                            d.e_4[2] = d.a(d.a_10(0), 0) == '{' ? 520 : 1300;

                            if (d.h_4[2] != 3)
                                d.f(d.h_4[2] != -1);
                            else
                                d.f(d.g_5 == 0x12);

                            if (d.e_4[3] >= d.e_4[2]) {
                                if (d.a_4[27])
                                    d.a_4[27] = false;

                                if (d.ac > 0)
                                    d.ac--;

                                d.a_4[28] = true;
                                d.e_4[3] = 0;
                            } else {
                                // The message is redrawn when the hundreds of e_4[4] change (250
                                // going to 185 changes 2 to 1), at its start, or when a redraw was
                                // requested, but never while g_5 is 0x10.
                                if ((d.e_4[4] >= 0 && d.e_4[4] / 100 != d.d_6[10] || d.e_4[3] <= 0 || d.a_4[28] || d.a_4[27]) && d.g_5 != 0x10) {
                                    d.d_6[10] = (byte) (d.e_4[4] / 100);
                                    d.a_4[28] = false;
                                    d.g();
                                    d.a(d.a_10(0), 0, 5, 64, 11, 3);
                                }

                                d.e_4[3] += d.a_5[1];

                                // e_4[4] counts down to 0, stays there for one frame and then
                                // becomes -1, which stops the hundreds test above from firing.
                                if (d.e_4[4] == 0) {
                                    d.e_4[4] = -1;
                                } else {
                                    d.e_4[4] -= d.a_5[1];

                                    if (d.e_4[4] < 0)
                                        d.e_4[4] = 0;
                                }
                            }
                        } else if (d.a_4[7]) {
                            if (!d.F || d.a_4[33]) {
                                d.g();
                                d.a(d.a_15[16], 0, 5, 64, 10, 3);
                            }

                            d.f(true);
                        } else {
                            // Default path: f gets false in mode -1, gets d_6[53] != 5 in the
                            // other modes except 3, and is not called in mode 3. h() runs in all
                            // these cases.
                            if (d.h_4[2] != 3 && d.h_4[2] != -1)
                                d.f(d.d_6[53] != 5);
                            else if (d.h_4[2] == -1)
                                d.f(false);

                            d.h();
                        }
                    }

                    // Arrival handling for modes 1 and 3, only when nothing moved this frame.
                    // Targets passed to b_6 are shifted by 18 - ai, tying them to ai's 0..83
                    // range. Target 61 in mode 1 sets b_6.a_2 directly.
                    if ((d.h_4[2] == 1 || d.h_4[2] == 3) && !moved) {
                        if (d.h_4[2] == 1 && !d.b_6.a_2) {
                            if (d.h_4[4] == 61)
                                d.b_6.a_2 = true;
                            else
                                d.b_6.a(d.h_4[4], d.h_4[5] - d.ai + 18);
                        } else if (d.h_4[2] == 3 && !d.b_6.a_2) {
                            d.f(false);
                            d.b_6.a(d.h_4[0], d.h_4[1] - d.ai + 18);
                        }

                        if (d.b_6.a_2) {
                            // Mode 3 ends under d_6[54], tested like d_6[53] above but without the
                            // frame count. It then starts the 650 countdown with m_3[0] = 66 and
                            // l_3[0] = 1000.
                            if (d.h_4[2] == 3 && (d.d_6[54] == 0 || d.d_6[54] == 1 && d.ac == 0 || d.d_6[54] == 2 && d.P_2 || d.d_6[54] == 3 && d.P_2 && d.ac == 0 || (d.d_6[54] == 4 || d.d_6[54] == 5) && d.e_4[0] != 6)) {
                                d.d_6[54] = 0;
                                d.a_8 = false;
                                d.h_4[2] = 5205;
                                d.m_3[0] = 66;
                                d.l_3[0] = 1000;
                                d.d(0);
                            } else if (d.h_4[2] == 1) {
                                if (d.e_4[17] != -2 && d.e_4[17] != -1)
                                    d.d(d.e_4[17], 1);

                                if (d.d_6[7] != -1) {
                                    d.h_4[2] = 2;
                                    d.h_4[3] = 0;
                                } else if (d.d_6[54] != 4 && d.d_6[54] != 5 || d.e_4[0] != 6) {
                                    if (d.h_4[0] == -1) {
                                        d.h_4[2] = 0;
                                        d.g(0);
                                        d.j();
                                        d.c(false);
                                        d.a(0);
                                    } else {
                                        d.h_4[2] = 3;
                                        d.b_6.a(3);
                                    }
                                } else {
                                    d.h_4[2] = -1;
                                }

                                if (d.e_4[0] != 6)
                                    d.i_5[0] = 0;

                                d.a_8 = false;

                                if (d.h_4[0] != -1) {
                                    d.j_5[0] = d.h_4[0] << 6;
                                    d.k_4[0] = d.h_4[1] << 6;
                                }
                            }
                        }
                    }

                    if (d.K) {
                        // The division comes first, so the step rises slowly: k_2 below 4000 gives
                        // 1, 4000 gives 2 (2 * 65 / 100 = 1), 8000 gives 3, 10000 gives 4 and
                        // 14000 gives 5. 16000 gives 6, which ends the sequence. The step is
                        // computed before k_2 advances.
                        int step = (int) ((d.k_2 / 2000L * 65L) / 100L) + 1;
                        d.k_2 += d.a_5[1];

                        // b_9 holds the last step shown, so each text is passed once, when its
                        // step begins: step 1 uses a_15[0x26] and step 5 uses a_15[0x2a].
                        if (step != d.b_9) {
                            d.b_9 = (byte) step;

                            byte[] text;

                            if (step <= 5) {
                                d.a((byte[]) d.a_15[84], true);
                                text = d.a_15[0x26 + (byte) (step - 1)];
                            } else {
                                d.K = false;
                                d.b_9 = 0;
                                text = null;
                            }

                            d.a(text, false);
                        }
                    }

                    // -32768 marks the countdown unused. Once running, it stops at 0 instead of
                    // returning to that value. A redraw is requested whenever the whole-thousands
                    // part drops: 2010 going to 1945 changes 2 to 1.
                    if (d.i_3 != -32768L) {
                        d.d_7[4] = d.i_3;
                        d.a_5[8] = (int) (d.i_3 / 1000L);
                        d.i_3 -= d.a_5[1];

                        if (d.i_3 < 0L)
                            d.i_3 = 0L;

                        d.a_5[9] = (int) (d.i_3 / 1000L);

                        if (d.a_5[8] != d.a_5[9])
                            d.a_4[28] = true;
                    }

                    // J is cleared once more than 3000 units of t_5 have passed since g_3.
                    if (d.t_5 - d.g_3 > 3000L && d.J)
                        d.J = false;
                }

                // A non-zero ah blackens a strip |ah| pixels wide, at the left edge when ah is
                // negative and at the right when positive, clipped to start at y = 18.
                if (d.ah != 0 && d.M) {
                    d.a_22.setClip(1, 18, 126, 103);
                    d.a_22.setColor(0);

                    if (d.ah < 0)
                        d.a_22.fillRect(0, 0, -d.ah, 127);

                    if (d.ah > 0)
                        d.a_22.fillRect(128 - d.ah, 0, d.ah, 127);
                }

                break;
            }

            // f is reset as a timer for state 38, which waits 2000 units of scaled time before
            // moving to 47. R_2 there returns here to redraw unless the wait is already over.
            case 0x25: // '%'
                d.a(true, true, -1, -1);
                d.a_6(true);
                d.d(2, 1);
                d.a((byte[]) d.a_15[0xb5], 0, 4, 64, 10, 3);
                d.f = 0L;
                d.d_12 = 38;
                break;

            case 38: // '&'
                if (d.R_2) {
                    d.d_12 = 37;
                }

                if (d.f < 2000L) {
                    d.f += d.a_5[1];
                } else {
                    d.d_12 = 47;
                }

                break;

            case 39: // '\''
                d.b_4(0, 0);
                d.f(false);
                d.a(0x30, 21, 4, 1, 1, 1, 1);
                d.d_12 = 40;
                d.a((byte[]) null, true);
                d.d_12 = 0x29; // ')'
                break;

            case 41: // ')'
                // G is set by state 46, so after one completed pass later visits skip straight to
                // 37. a_5[8] stores the value from a_8(0, 10) that state 43 compares with the tens
                // digit of m_2.
                if (!d.G) {
                    d.g();
                    d.a(d.a_15[78], 0, 4, 0, 1, 0x14);
                    d.f = 0L;
                    d.a_5[8] = d.a_8(0, 10);
                    d.d_12 = 42;
                } else {
                    d.d_12 = 37;
                }
                break;

            case 42: // '*'
                if (d.R_2) {
                    d.d_12 = 41;
                }

                if (d.f < 2000L) {
                    d.f += d.a_5[1];
                } else {
                    d.a_10 = Long.toString(d.m_2);
                    // a_5[9] is the tens digit of m_2: 1234 gives '3' and so 3, and values below
                    // 10 give 0.
                    d.a_5[9] = d.m_2 >= 10L ? Character.digit(d.a_10.charAt(d.a_10.length() - 2), 10) : 0;
                    d.ab = 0;
                    d.a_22.setClip(0, 0, 128, 127);
                    d.a_22.setColor(0);
                    d.a_22.fillRect(0, 121, 128, 6);
                    d.g();
                    d.a_5[11] = 0;
                    d.a(0x72, 21, 4, 1, 1, 1, 1);
                    d.d_12 = 43;
                    d.s_4 = d.t_5;
                }

                break;

            case 43: // '+'
                if (d.R_2) {
                    d.g();
                    d.f(false);
                    d.a((byte[]) null, true);
                    d.a((byte[]) null, false);
                    d.d_12 = 42;
                }

                // ab stays 0 until G_3[5] is negative, which sets it to 3, and each later negative
                // value sets it back to 3. While ab is below 3, c_2(0, -1) runs every call. From 3
                // it rises by one per call: at 3 nothing is drawn, 4 also calls g(), and at 30 the
                // frame picks 44 if a_5[8] equals the tens digit, otherwise 37.
                if (d.ab == 4) {
                    d.g();
                }
                if (d.G_3[5] < 0) {
                    d.ab = 3;
                }
                d.a(d.g_9);

                // Shows the last two digits of m_2, or a_15[186] when they are 00.
                if (d.m_2 % 100L == 0L)
                    d.a(d.g_9, d.a_15[186]);
                else
                    d.a(d.g_9, d.m_2 % 100L, false);

                d.a(d.g_9, 0, 4, 0, 1, 20);

                if (d.ab < 3) {
                    d.c_2(0, -1);
                }

                if (d.ab == 2) {
                    d.ab = 3;
                }
                if (d.ab >= 3) {
                    if (d.ab != 3) {
                        d.a_9.a(20, 4, d.c_9, 2, 5 + d.a_5[8], 0);
                        d.a_9.a(26, 4, d.c_9, 2, 5, 0);

                        if (d.ab >= 30) {
                            d.d_12 = (byte) (d.a_5[8] != d.a_5[9] ? 37 : 44);
                        }
                    }

                    d.ab++;
                }

                break;

            case 0x2c: // ','
                d.a(true, true, -1, -1);
                d.a_5[8] = 0;
                d.g();
                d.d_12 = 45;
                break;

            case 0x2d: // '-'
                if (d.R_2)
                    d.d_12 = 44;

                d.a(d.a_15[77], 0, 4, 64, 10, 3);
                d.f = 0L;
                d.d_12 = 46;
                break;

            case 0x2e: // '.'
                if (d.R_2)
                    d.d_12 = 44;

                if (d.f < 2000L) {
                    d.f += d.a_5[1];
                } else {
                    // Sets G, so later passes skip state 41, and returns to the main state.
                    d.c(true);
                    d.G = true;
                    d.f_3 = true;
                    d.d_6[4] = 0;
                    d.a((byte[]) null, false);
                    d.a(d.a_15[84], true);
                    d.d_12 = 36;
                    break;
                }
                break;

            case 47: // '/'
                d.d_12 = 48;
                d.a(true, true, -1, 0);
                d.a_5[8] = 30;
                d.ab = 1;

                // With H set, m_2 becomes 9999999999 (0x2540be3ff).
                if (d.H)
                    d.m_2 = 0x2540be3ffL;

                d.a_22.setClip(0, 0, 128, 127);
                d.g();
                d.a((byte[]) d.a_15[0x58], true);
                d.a((byte[]) null, false);
                break;

            case 0x30: // '0'
                if (d.R_2) {
                    d.g();
                    d.f(false);
                    d.a((byte[]) null, true);
                    d.a((byte[]) null, false);
                    d.d_12 = 47;
                }

                // a_5[8] rises by one each time more than 20 units of t_5 have passed since s_4.
                // At 30 it wraps to 0 and ab flips, so the box alternates between m_2 (ab 0) and
                // c_2[2], the largest stored value (ab 1).
                if (d.a_5[8] == 30) {
                    d.a_5[8] = 0;
                    d.g();
                    d.ab = d.ab == 1 ? 0 : 1;
                } else if (d.t_5 - d.s_4 > 20L) {
                    d.s_4 = d.t_5;
                    d.a_5[8]++;
                }

                d.a_22.setClip(0, 0, 28, 18);
                d.a_22.setColor(0xb2450c);
                d.a_22.fillRect(0, 0, 28, 18);
                d.a(d.g_9);
                d.a(d.g_9, d.a_15[0xb2 + d.ab]);
                d.a(d.g_9, 0, 4, 1, 10 + (d.ab == 0 ? 0 : 1), 6);
                d.a(d.ab == 0 ? d.m_2 : d.c_2[2], 0);

                // A negative entry 5, 14 or 12 leaves through 49 toward 50.
                if (d.G_3[5] >= 0 && d.G_3[5] >= 0 && d.G_3[14] >= 0 && d.G_3[12] >= 0) {
                    break;
                }
                d.d_12 = 49;
                break;

            case 49: // '1'
                d.d_12 = 0x32; // '2'
                break;

            case 50: // '2'
                d.a_5[13] = 0;
                d.d_2 = 0L;
                d.a_6(true);

                // a_5[13] becomes 1 when m_2 exceeds a_5[12], and state 56 treats that as one call
                // already spent.
                if (d.m_2 > d.a_5[12]) {
                    d.d_2 = d.m_2;
                    d.a_5[13] = 1;
                }

                // The comparisons are strict and run from the largest value down, so a_5[8] is the
                // rank to insert at, with 2 the highest. A tie with c_2[0], or a lower m_2, skips
                // entry and goes to 56. Below, all three entries of a_6 are set to 95 for state
                // 51.
                if (d.m_2 > d.c_2[2]) {
                    d.a_5[8] = 2;
                    d.d_12 = 51; // '3'
                } else if (d.m_2 > d.c_2[1]) {
                    d.a_5[8] = 1;
                    d.d_12 = 51; // '3'
                } else if (d.m_2 > d.c_2[0]) {
                    d.a_5[8] = 0;
                    d.d_12 = 51; // '3'
                } else {
                    d.d_12 = 56; // '8'
                }

                d.a_5[9] = 0;
                d.a_6[0] = 95;
                d.a_6[1] = 95;
                d.a_6[2] = 95;
                d.a(d.d_12 == 51 ? d.a_15[0x59] : null, false);
                d.a((byte[]) d.a_15[0x58], true);
                break;

            case 51: // '3'
                d.g();

                if (d.R_2) {
                    d.a(true, true, 89, 88);
                }

                d.a(d.g_9);
                d.a(d.g_9, d.a_15[21]);
                d.a(d.g_9, 0, 4, 31, 2, 20);
                d.a(d.g_9);
                d.a(d.g_9, d.a_15[0xb8 - d.a_5[8]]);
                d.a(d.g_9, 0, 5, 1, 10, 6);

                if (d.G_3[4] < 0)
                    d.a_6[d.a_5[9]]++;

                if (d.G_3[3] < 0)
                    d.a_6[d.a_5[9]]--;

                // letters wrap around between 'A' and 'Z'
                if (d.a_6[d.a_5[9]] < 65)
                    d.a_6[d.a_5[9]] = 90;

                if (d.a_6[d.a_5[9]] > 90)
                    d.a_6[d.a_5[9]] = 65;

                d.a(d.a_6, 0, 4, 99, 8, 20);

                // Confirming at the third position stores the entry; at an earlier position it
                // moves on one place.
                if (d.G_3[5] < 0 || d.G_3[14] < 0) {
                    if (d.a_5[9] == 2) {
                        d.a((byte[]) null, true);
                        d.a((byte[]) null, false);

                        // For rank 1, i runs from 8 down to 6, copying c_3[5..3] into c_3[8..6],
                        // and base is 3, so the new group fills c_3[3..5]. Rank 2 shifts two
                        // groups; rank 0 shifts none and overwrites c_3[6..8]. The group pushed
                        // off the end is the one paired with the old c_2[0].
                        for (int i = 8; i >= 9 - d.a_5[8] * 3; i--)
                            d.c_3[i] = d.c_3[i - 3];

                        int base = (2 - d.a_5[8]) * 3;

                        for (int i = 0; i < 3; i++)
                            d.c_3[base + i] = d.a_6[i];

                        // c_2 shifts toward index 0 in the same way and drops the old c_2[0]. For
                        // rank 1, c_2[0] takes c_2[1] and c_2[1] takes m_2, which keeps the array
                        // ascending.
                        for (int i = 0; i < d.a_5[8]; i++)
                            d.c_2[i] = d.c_2[i + 1];

                        d.c_2[d.a_5[8]] = d.m_2;
                        d.a_6(true);
                        d.d_12 = 0x34; // '4'
                        // 45 starts state 52's countdown; being at least 2, it stops the increment
                        // below from firing.
                        d.a_5[9] = 45;
                    }

                    if (d.a_5[9] < 2)
                        d.a_5[9]++;
                }

                // Back writes 95 over the current position and steps back one place; at position 0
                // it does nothing.
                if (d.G_3[13] < 0 && d.a_5[9] > 0) {
                    d.a_6[d.a_5[9]] = 95;
                    d.a_5[9]--;
                }

                break;

            case 52: // '4'
                if (d.R_2)
                    d.a(true, true, -1, -1);

                d.g();
                d.a(d.g_9);

                // For the first 25 calls, while a_5[9] runs from 45 down to 21, the full line is
                // shown, and a shorter one afterwards. The state ends when the counter reaches 0
                // or G_3[5] is negative.
                if (d.a_5[9] > 20) {
                    d.a(d.g_9, d.a_15[0xb8 - d.a_5[8]]);
                    d.a(d.g_9, d.a_15[0xb9]);
                    d.a(d.g_9, d.q_5);
                    d.a(d.g_9, d.a_6);
                    d.a(d.g_9, 0, 5, 64, 2, 0x11);
                    d.a(d.g_9);
                    d.a(d.g_9, d.m_2, false);
                    d.a(d.g_9, 0, 5, 64, 10, 0x11);
                } else {
                    d.a(d.g_9, d.m_2, false);
                    d.a(d.g_9, 0, 5, 64, 4, 0x11);
                    d.a(d.a_15[20], 0, 4, 64, 10, 0x11);
                }

                d.a_5[9]--;
                d.a((byte[]) null, false);
                d.a((byte[]) null, true);

                if (d.a_5[9] <= 0 || d.G_3[5] < 0) {
                    d.d_12 = 56;
                }
                break;

            case 53: // '5'
                d.n();
                d.a_5[8] = 0;
                d.a_5[6] = 0;
                d.a(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.drawLine(0, 18, 128, 18);
                d.b(0, true);
                d.d_12 = 0x36; // '6'
                break;

            case 54: // '6'
                if (d.R_2) {
                    d.a(0, 0, 128, 127);
                    d.a_22.setColor(0);
                    d.a_22.drawLine(0, 18, 128, 18);
                    d.b(0, true);
                }

                // a_5[8] is a frame counter cycling through 0..224. Three panels are drawn at
                // counts 0, 75 and 150, the third with c_2[2]; at 225 the counter becomes -1, and
                // the increment below brings it back to 0.
                if (d.a_5[8] == 0) {
                    d.g();
                    d.a(d.a_15[80], 0, 5, 64, 9, 3);
                } else if (d.a_5[8] == 75) {
                    d.g();
                    d.a(d.a_15[82], 0, 5, 2, 2, 20);
                    d.a(d.m_2, 0);
                } else if (d.a_5[8] == 150) {
                    d.g();
                    d.a(d.a_15[81], 0, 5, 2, 2, 20);
                    d.a(d.c_2[2], 0);
                } else if (d.a_5[8] == 225) {
                    d.a_5[8] = -1;
                }

                // a_5[6] selects the outcome. 0 returns through 55. 3 and 4 open the prompt of
                // state 100 with e_11 = 53, so the 13/11 answer comes back here; confirming leads
                // to 56 for item 3 and to f_11 = -1 for item 4.
                if (d.G_3[5] < 0 || d.G_3[14] < 0) {
                    if (d.a_5[6] == 0)
                        d.d_12 = 0x37; // '7'
                    else if (d.a_5[6] == 3) {
                        d.a_5[13] = 0;
                        d.e_11 = 53; // '5'
                        d.f_11 = 56; // '8'
                        d.d_12 = 0x64; // 'd'
                    } else if (d.a_5[6] == 4) {
                        d.e_11 = 53; // '5'
                        d.f_11 = -1;
                        d.d_12 = 0x64; // 'd'
                        d.a_4[25] = false;
                        d.b_9 = 0;
                    }
                }

                d.a_22.setClip(0, 0, 128, 127);
                d.b(0, false);
                d.a((byte[]) (d.a_5[6] != 1 && d.a_5[6] != 2 ? d.a_15[86] : null), true);
                d.a((byte[]) null, false);
                d.a_5[8]++;
                break;

            case 55: // '7'
                d.a_5[23] = 0;
                d.a_4[9] = false;
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.fillRect(0, 0, 128, 127);

                // An a_5[19] of 1 resumes state a_2 instead of the main state; states 35 and 60
                // set it to -1.
                if (d.a_5[19] != 1) {
                    d.a(true, true, -1, 84);
                    d.d_12 = 36;
                    d.a_4[28] = true;

                    if (d.g_4[2] == -1)
                        d.c(1);
                } else {
                    d.d_12 = d.a_2;
                    d.a(true, true, -1, 84);
                    d.a_4[23] = true;

                    if (d.a_2 == 61)
                        d.f();
                    else
                        d.g();

                    d.a_5[22] = -1;
                    d.o_4 = -1L;
                }

                if (d.ae != -1 && d.c_13 != "endOfMedia")
                    d.d(d.ae, 1);
                break;

            case 56: // '8'
                d.a(0, 0, 128, 127);
                d.a(d.a_15[85], 0, 5, 64, 63, 3);

                // a_5[13] counts calls here, and the state moves on to 12 on the call where it
                // equals 1. Entering with 0 therefore shows the screen for two calls, and entering
                // with 1 for one.
                if (d.a_5[13] != 0 && d.a_5[13] == 1) {
                    d.P_2 = true;
                    d.a(0, false);
                    d.d_12 = 12;
                }

                d.a_5[13]++;
                break;

            case 57: // '9'
                d.a_4[9] = false;
                d.a_5[22] = -1;
                d.g();
                d.a(60, 21, 4, 1, 1, 1, 1);
                d.a((byte[]) d.a_15[84], true);
                d.a((byte[]) null, false);
                d.d_12 = 58;

                // weighted random pick among the slots that are still available
                d.a_5[11] = -1;

                // a_5[9] comes from a_8(0, 65536) and is located in the cumulative weights c_7:
                // slot s covers [sum of earlier weights, that sum + c_7[s]). Slot 11's upper bound
                // is forced to 65536, so any value past slot 10 lands there. A slot whose c_8
                // entry is false is drawn again. With c_7[0] = 16384, values 0..16383 give slot 0.
                while (d.a_5[11] == -1 || !d.c_8[d.a_5[11]]) {
                    d.a_5[9] = d.a_8(0, 65536);
                    d.a_5[10] = 0;

                    for (int slot = 0; slot < 12; slot++) {
                        d.a_5[12] = d.a_5[10] + d.c_7[slot];

                        if (slot == 11)
                            d.a_5[12] = 65536;

                        if (d.a_5[9] >= d.a_5[10] && d.a_5[9] < d.a_5[12]) {
                            d.a_5[11] = slot;
                            break;
                        }

                        d.a_5[10] += d.c_7[slot];
                    }
                }

                // a_5[14] keeps the pick and a_5[15] the slot currently shown (0..11). a_5[16] is
                // a countdown, and a_5[17] and a_5[18] are the counter and divider that slow the
                // rotation in state 59.
                d.a_5[14] = d.a_5[11];
                d.a_5[15] = 0;
                d.a_5[18] = 2;
                d.a_5[17] = 20;
                d.a_5[16] = 15;
                break;

            case 58: // ':'
                // With P_2 set, a_15[83] is shown for 15 calls, then a_5[16] = 80 starts state
                // 59's first phase.
                if (d.P_2) {
                    if (d.a_5[16] > 0) {
                        d.a_5[16]--;
                        d.g();
                        d.a(d.a_15[83], 0, 4, 64, 1, 0x11);
                    } else {
                        d.a_5[16] = 80;
                        d.n();
                        d.d_12 = 59;
                    }

                    d.s_4 = d.t_5;
                    break;
                }

                d.c_2(0, -1);
                break;

            case 59: // ';'
                if (d.a_4[28]) {
                    d.a(true, true, -1, 84);
                    d.a_4[28] = false;
                }

                // A negative a_5[16] marks the settling phase. Each tick of over 80 units of t_5
                // lowers a_5[17], and the first tick only fills the top strip and raises the
                // divider by 2. Later ticks advance the shown slot only when a_5[17] is a multiple
                // of a_5[18], which grows every 15 ticks, so the rotation slows. Between 0 and -25
                // the pick a_5[14] is held on screen; below -25 the state moves to 60.
                if (d.a_5[16] < 0) {
                    if (d.t_5 - d.s_4 > 80L) {
                        d.s_4 = d.t_5;

                        if (!d.a_4[9]) {
                            d.n();
                            d.a_4[9] = true;
                            d.a_22.setClip(0, 0, 128, 18);
                            d.a_22.setColor(0xffb02a);
                            d.a_22.fillRect(0, 0, 128, 18);
                            d.a_5[18] += 2;
                        } else if (d.a_5[17] % d.a_5[18] == 0 && (d.a_5[17] > 0 || d.a_5[17] < -25)) {
                            d.g();
                            d.j(d.a_5[15]);
                            d.a_5[15] = (d.a_5[15] + 1) % 12;
                        }

                        d.a_5[17]--;

                        if (d.a_5[17] % 15 == 0)
                            d.a_5[18]++;
                    }

                    if (d.a_5[17] <= 0 && d.a_5[17] >= -25) {
                        d.g();
                        d.j(d.a_5[14]);
                    } else if (d.a_5[17] < -25) {
                        d.d_12 = 60;
                        d.n();
                    }

                    if (d.a_5[17] == -1)
                        d.d(8, 1);

                    break;
                }

                // Positive phase: each tick advances the shown slot modulo 12 and counts a_5[16]
                // down, and at 0 it jumps to -20 to start settling.
                if (d.t_5 - d.s_4 > 80L) {
                    d.s_4 = d.t_5;
                    d.g();
                    d.j(d.a_5[15]);
                    d.a_5[15] = (d.a_5[15] + 1) % 12;

                    if (d.a_5[16] != 0)
                        d.a_5[16]--;
                    else
                        d.a_5[16] = -20;
                }

                // A value of exactly 1 in entry 5, 3 or 4 during the positive phase replaces the
                // pick with the slot currently shown and starts settling at -21.
                if (d.a_5[16] >= 0 && (d.G_3[5] == 1 || d.G_3[3] == 1 || d.G_3[4] == 1)) {
                    d.a_4[8] = true;
                    d.a_5[14] = d.a_5[15];
                    d.a_5[16] = -21;
                }
                break;

            case 60: // '<'
                // Every slot becomes available again except the one just picked, so the next draw
                // in state 57 cannot repeat it.
                for (int i = 0; i < 12; i++)
                    d.c_8[i] = true;

                d.c_8[d.a_5[14]] = false;
                d.e_4[13] = d.a_5[14];
                d.b(4);
                d.a((byte[]) d.a_15[84], true);
                d.a((byte[]) null, false);
                d.a_5[19] = -1;
                d.d_12 = 36;
                d.a_4[28] = true;
                break;

            // a_5[23] counts calls here, and state 0x24 resets it on every frame. The first call
            // fills the top strip, later calls redraw it, and from the tenth call a_4[10] moves on
            // to 62.
            case 61: // '='
                d.a((byte[]) d.a_15[0x55], false);
                d.a((byte[]) null, true);
                d.a_5[23]++;
                d.f();

                if (!d.a_4[9]) {
                    d.a_4[9] = true;
                    d.a_22.setClip(0, 2, 128, 32);
                    d.a_22.setColor(0xffb02a);
                    d.a_22.fillRect(0, 2, 128, 32);
                } else {
                    d.a(0, 0, 128, 36);
                    d.a(d.a_15[74], 0, 4, 64, 18, 3);

                    if (d.a_5[23] >= 10) {
                        d.a_4[10] = true;
                        d.a_5[22] = -1;
                        d.a((byte[]) d.a_15[84], true);
                    }
                }

                if (d.a_4[10]) {
                    d.d_12 = 0x3e; // '>'
                    d.f();
                }
                break;

            case 62: // '>'
                if (d.R_2) {
                    d.a_22.setColor(0);
                    d.a_22.setClip(0, 36, 128, 127);
                    d.a_22.fillRect(0, 36, 128, 127);
                    d.f();
                    d.d_12 = 0x3d; // '='
                }

                d.d_12 = 0x3f; // '?'
                d.a((byte[]) d.a_15[84], true);
                d.a((byte[]) null, false);
                break;

            case 0x3f: // '?'
                if (d.R_2) {
                    d.a_22.setColor(0);
                    d.a_22.setClip(0, 36, 128, 127);
                    d.a_22.fillRect(0, 36, 128, 127);
                    d.d_12 = 0x3d; // '='
                }

                // Shows a_15[23] when heading to state 69 and a_15[22] otherwise, stamps r_4, and
                // jumps to f_11 (66 or 69 when coming from state 0x24).
                d.f();
                d.a_5[6] = 0;
                d.r_4 = d.t_5;
                d.e(true);
                d.a(d.a_15[d.f_11 != 69 ? 22 : 23], 0, 5, 64, 11, 0x11);
                d.d_12 = d.f_11;
                break;

            case 0x40: // '@'
                // Waits 2600 units of t_5 from the stamp left by the previous state, then opens a
                // fresh 2600 window in state 65.
                if (d.t_5 - d.r_4 > 2600L) {
                    d.f();
                    d.d_12 = 65;
                    d.r_4 = d.t_5;
                }
                break;

            case 65: // 'A'
                // During the window a_15[c_5] is shown, and a negative G_3[5] backdates r_4 to end
                // the window at once. A blank gap follows until 2700, and then control passes to
                // f_11 with the step counter reset.
                if (d.t_5 - d.r_4 < 2600L) {
                    d.f();
                    d.e(true);
                    d.a(d.a_15[d.c_5], 0, 5, 64, 11, 0x11);

                    if (d.G_3[5] < 0)
                        d.r_4 = d.t_5 - 2600L;
                } else if (d.t_5 - d.r_4 < 2700L) {
                    d.f();
                } else {
                    d.a_5[6] = 0;
                    d.d_12 = d.f_11;
                    d.r_4 = -1L;
                }
                break;

            case 66: // 'B'
                // Does one step per call, counted in a_5[6]. Step 3 binds the six b objects to e_9
                // with value 7, empties both lanes by setting every s_3 and t_3 entry to -1, sets
                // the base speed B_2 to 2621 (0xa3d) and clears A_2. Step 4 skips ahead to 0x43
                // when a_4[23] is set; otherwise it routes through 0x40 and 65, with c_5 = 24, to
                // 67.
                if (d.a_5[6] == 0)
                    System.gc();
                else if (d.a_5[6] == 1)
                    d.e_9.a("/a", 6, true, true);
                else if (d.a_5[6] == 2) {
                    if (d.a("/s", 7, 3, 0, true, true) < 0)
                    {
                    }
                } else if (d.a_5[6] == 3) {
                    d.k_6.a = d.e_9;
                    d.k_6.b = 7;
                    d.i_6.a = d.e_9;
                    d.i_6.b = 7;
                    d.f_8.a = d.e_9;
                    d.f_8.b = 7;
                    d.j_6.a = d.e_9;
                    d.j_6.b = 7;
                    d.g_8.a = d.e_9;
                    d.g_8.b = 7;
                    d.h_7.a = d.e_9;
                    d.h_7.b = 7;
                    d.k_6.a(10);
                    d.k_6.a_2 = true;
                    d.i_6.a(11);
                    d.i_6.a_2 = true;
                    d.f_8.a_2 = true;
                    d.j_6.a_2 = true;
                    d.g_8.a(0);
                    d.g_8.a_2 = true;
                    d.n_4 = -1L;
                    d.o_4 = -1L;
                    d.A_2 = 0;

                    for (int i = 0; i < d.s_3.length; i++) {
                        d.s_3[i] = -1;
                        d.t_3[i] = -1;
                    }

                    d.B_2 = 0xa3d;
                    d.D_2 = -1;
                    d.a_5[9] = 0;
                    d.a_5[11] = 0;
                    d.h(0);
                    d.a_5[24] = 0;

                } else if (d.a_5[6] == 4)
                    if (d.a_4[23]) {
                        d.d_12 = 0x43; // 'C'
                        d.a_4[23] = false;
                    } else {
                        d.a_5[13] = -1;
                        d.P_2 = true;
                        d.a_10 = null;
                        System.gc();
                        d.c_5 = 24;
                        d.d_12 = 0x40; // '@'
                        d.f_11 = 67; // 'C'
                        d.a((byte[]) d.a_15[84], false);
                        d.a(" ".getBytes(), false);
                        d.a_5[10] = 0;
                    }

                d.a_5[6]++;
                break;

            case 0x43: // 'C'
            {
                // An o_4 below 0 means the round has no start time yet, and elapsed is in scaled
                // units. After 30000 the result is chosen, 0 when A_2 has reached 7 and 1
                // otherwise, but this frame still finishes.
                if (d.o_4 < 0L)
                    d.o_4 = d.t_5;

                int elapsed = (int) (d.t_5 - d.o_4);

                if (elapsed >= 30000) {
                    d.a_5[8] = d.A_2 >= 7 ? 0 : 1;
                    d.d_12 = 0x44; // 'D'
                }

                int level;

                // C_2 is the gap between spawns: 600 for the first 7000 units, 500 until 16000,
                // then 350. level is passed to h when spawning.
                if (elapsed < 7000) {
                    level = 0;
                    d.C_2 = 600;
                } else if (elapsed < 16000) {
                    level = 1;
                    d.C_2 = 500;
                } else {
                    level = 2;
                    d.C_2 = 350;
                }

                d.f();
                d.g_8.a(-16, 2);
                d.a_22.setClip(4, 5, 65, 40);
                int[] notes = d.s_3;

                for (int lane = 0; lane < 2; lane++) {
                    if (lane == 1)
                        notes = d.t_3;

                    d.g_8.a(0);

                    // Entries below 0 are empty. A position maps to x = 4 + value * 77 / 65536, so
                    // 0 gives 4 and 65535 gives 80. x is taken before the entry moves by B_2; 2621
                    // per frame is about 3 pixels.
                    for (int n = 0; n < notes.length; n++) {
                        if (notes[n] < 0)
                            continue;

                        int x = 4 + ((notes[n] * 77) >> 16);
                        d.f_8.a(x, 26, d.e_9, 7, 1 + lane, 0);
                        notes[n] += d.B_2;

                        // Past x = 70 the entry is freed, a_5[9] resets, and a_5[11] rises to at
                        // most 6. While A_2 is positive, it drops by 2, 3 or 4 as a_5[11] is up to
                        // 2, 4 or 6, and it never goes below 0.
                        if (x > 70) {
                            d.a_5[11]++;

                            if (d.a_5[11] > 6)
                                d.a_5[11] = 6;

                            d.h_7.a(9);

                            if (lane == 0) {
                                d.a_4[34] = true;
                                d.k_6.a(10);
                            } else {
                                d.a_4[35] = true;
                                d.i_6.a(11);
                            }

                            notes[n] = -1;
                            d.a_5[9] = 0;

                            if (d.A_2 > 0)
                                if (d.a_5[11] <= 2)
                                    d.A_2 -= 2;
                                else if (d.a_5[11] <= 4)
                                    d.A_2 -= 3;
                                else if (d.a_5[11] <= 6)
                                    d.A_2 -= 4;
                                else
                                    d.A_2 -= 5;

                            if (d.A_2 < 0)
                                d.A_2 = 0;

                            d.j_6.a_2 = true;
                            d.a_4[36] = false;
                            d.a_4[37] = false;
                        } else if (x >= 54 && x <= 70 && (notes == d.s_3 && d.G_3[3] == 1 || notes == d.t_3 && d.G_3[4] == 1)) {
                            d.a_5[24] += 25000;
                            d.a_5[11] = 0;
                            d.a_5[9]++;

                            if (d.a_5[9] > 6)
                                d.a_5[9] = 6;

                            notes[n] = -1;
                            d.h_7.a(5 + (d.a_5[9] >> 1));
                            d.h_7.c(0);
                            d.a_4[34] = false;
                            d.a_4[35] = false;

                            if (notes == d.s_3) {
                                d.a_4[36] = true;
                                d.a_4[37] = false;
                                d.j_6.a(12);
                            } else {
                                d.a_4[36] = false;
                                d.a_4[37] = true;
                                d.j_6.a(13);
                            }

                            if (d.A_2 < 11) {
                                if (d.a_5[9] <= 2)
                                    d.A_2 += 1;
                                else if (d.a_5[9] <= 4)
                                    d.A_2 += 2;
                                else if (d.a_5[9] <= 6)
                                    d.A_2 += 3;
                                else
                                    d.A_2 += 4;
                            }

                            if (d.A_2 > 11)
                                d.A_2 = 11;
                        }
                    }
                }

                d.a_22.setClip(0, 0, 128, 36);

                if (!d.h_7.a_2)
                    d.h_7.a(0, 0);

                if (!d.j_6.a_2) {
                    d.j_6.a(-18, 1);

                    if (d.a_4[36])
                        d.f_8.a(-16, 3, d.e_9, 7, 3, 0);

                    if (d.a_4[37])
                        d.f_8.a(-16, 3, d.e_9, 7, 4, 0);
                }

                if (d.a_4[34] && !d.k_6.a_2)
                    d.k_6.a(-27, 7);

                if (d.a_4[35] && !d.i_6.a_2)
                    d.i_6.a(-27, 1);

                // B_2 is recomputed only after every entry has moved, so the new speed applies
                // from the next call. At 15000 units, (15000 << 16) / 30000 = 32768 and 2621 *
                // 32768 >> 16 = 1310, so B_2 = 3931. The shift stays within int while elapsed is
                // below 32768.
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0xffff00);

                // Bars are drawn for 1..A_2, 2 pixels apart upward from y = 30, so A_2 = 11
                // reaches y = 10.
                for (int bar = 0; bar <= d.A_2; bar++)
                    if (bar != 0)
                        d.a_22.fillRect(73, 30 - (bar - 1) * 2, 6, 1);

                // note speed grows linearly up to double over the 30 s round
                d.B_2 = 2621 + (2621 * (((int) (d.t_5 - d.o_4) << 16) / 30000) >> 16);

                if (d.n_4 < 0L)
                    d.n_4 = d.t_5;

                // n_4 starts the spawn clock on the first call. Spawning happens every C_2 units
                // but stops 2000 units before the end, so nothing new appears late in the round.
                if (d.t_5 - d.n_4 >= (long) d.C_2 && elapsed < 28000) {
                    d.h(level);
                    d.n_4 = d.t_5;
                }
                break;
            }

            case 0x44: // 'D'
                d.a_4[23] = false;

                // The first call records the result and sets a_5[8] to -1; later calls run c_2(0,
                // -1) until P_2, then go to 72. Result 0 adds 200000 to a_5[24] and sets a_4[17];
                // result 1 adds 50000 and calls d(4, 1).
                if (d.a_5[8] >= 0) {
                    d.a_16[7] = null;
                    System.gc();
                    d.f();
                    d.a_5[9] = 0x68;

                    if (d.a_5[8] == 0)
                        d.a_5[9] = 0x5e;

                    d.a(d.a_5[9], 20, 12, 1, 1, 1, 1);
                    d.f();

                    if (d.a_5[8] == 0) {
                        d.a_4[17] = true;
                        d.a_5[24] += 200000;
                    } else {
                        d.a_4[17] = false;
                        d.a_5[24] += 50000;
                        d.d(4, 1);
                    }

                    d.a(d.a_5[24], false, false);
                    d.a_5[8] = -1;
                } else {
                    d.c_2(0, -1);

                    if (d.P_2) {
                        d.a_5[6] = 0;
                        d.e_9.a("/a", 0, true, true);
                        d.d_12 = 72;
                        d.r_4 = d.t_5;
                    }
                }

                break;

            case 69: // 'E'
                // Runs one step per call like state 66. a_5[9] gets a starting slot from a_8(0,
                // 5), which state 0x46 treats as one of slots 0..4. Step 3 binds the b objects to
                // e_9 with value 9, and step 4 routes through 0x40, with c_5 = 25, to state 70.
                if (d.a_5[6] == 0) {
                    d.a_5[11] = 0;
                    d.a_5[9] = d.a_8(0, 5);
                    d.d_2 = -1L;
                } else if (d.a_5[6] == 1) {
                    d.a_16[9] = null;
                    System.gc();
                    d.a("/s2", 9, 0, 0, true, true);
                } else if (d.a_5[6] == 3) {
                    d.g_8.a = d.e_9;
                    d.g_8.b = 9;
                    d.i_6.a = d.e_9;
                    d.i_6.b = 9;
                    d.j_6.a = d.e_9;
                    d.j_6.b = 9;
                    d.f_8.a = d.e_9;
                    d.f_8.b = 9;
                    d.k_6.a = d.e_9;
                    d.k_6.b = 9;
                    d.h_7.a = d.e_9;
                    d.h_7.b = 9;
                    d.h_7.a(6);
                } else if (d.a_5[6] == 4) {
                    d.P_2 = true;
                    d.a_5[13] = -1;
                    d.c_5 = 25;
                    d.d_12 = 0x40; // '@'
                    d.f_11 = 70; // 'F'
                    d.a_4[12] = false;
                }

                d.a_5[6]++;
                break;

            case 0x46: // 'F'
                d.a((byte[]) d.a_15[84], true);
                d.a((byte[]) null, false);
                d.a_22.setClip(0, 0, 128, 36);

                // The top 36 rows are redrawn every call except in phase 1, which only picks
                // swaps.
                if (d.a_5[11] != 1)
                    d.f();

                // a_5[11] is the phase. 0 shows the slots, 1 picks two swaps, and 2 animates them.
                // 3 moves a cursor a_5[10] with G_3[3] and G_3[4], and 4 reveals and leaves.
                switch (d.a_5[11]) {
                    case 0: // '\0'
                        d.g_8.a(1);

                        for (int i = 0; i < 5; i++)
                            (i != d.a_5[9] ? d.g_8 : d.h_7).a(2 + i * 26, 4);

                        // Once h_7 reports a_2, 15 swap rounds are queued in a_5[8].
                        if (d.h_7.a_2) {
                            d.a_5[11] = 1;
                            d.a_5[8] = 15;
                        }
                        break;

                    case 1: // '\001'
                    {
                        // pick the next pair of swaps, packed into a_5[13]
                        do
                            d.a_5[13] = d.a_8(0, 5);
                        while (d.d_2 == d.a_5[13]);

                        // a_5[13] packs two disjoint swaps: bits 0-2 hold the first slot, bit 3
                        // its direction (1 toward higher slots), bits 4-6 the second slot and bit
                        // 7 its direction. Slot 0 always swaps upward and slot 4 downward, which
                        // keeps partners in 0..4. For first = 1 with direction 1, lower = 0 and
                        // upper = 3, so the second swap is 3 with 4: 1 | 8 | 3 << 4 | 0x80 = 185.
                        // Every first slot and direction reaches one of the two branches.
                        int first = d.a_5[13];
                        int direction = d.a_5[13] == 0 ? 1 : d.a_5[13] == 4 ? 0 : d.a_8(0, 2);
                        d.a_5[13] |= direction << 3;
                        int lower = first - (direction == 0 ? 2 : 1);
                        int upper = first + (direction == 1 ? 2 : 1);

                        if (upper <= 3) {
                            d.a_5[13] |= upper << 4;
                            d.a_5[13] |= 0x80;
                        } else if (lower >= 1) {
                            d.a_5[13] |= lower << 4;
                            d.a_5[13] |= 0;
                        }

                        // When the queue runs below zero, phase 3 starts with the cursor at slot
                        // 2. Otherwise the o fields of the four moving sprites are set to -1
                        // before phase 2.
                        if (--d.a_5[8] < 0) {
                            d.i_6.a(8);
                            d.a_5[11] = 3;
                            d.a_5[10] = 2;
                        } else {
                            d.i_6.o = -1;
                            d.j_6.o = -1;
                            d.f_8.o = -1;
                            d.k_6.o = -1;
                            d.a_5[11] = 2;
                        }
                        break;
                    }

                    case 2: // '\002'
                    {
                        int firstSlot = d.a_5[13] & 7;
                        int secondSlot = (d.a_5[13] & 0x70) >> 4;
                        int firstDir = (d.a_5[13] & 8) >> 3;
                        int secondDir = (d.a_5[13] & 0x80) >> 7;

                        if (firstDir == 0)
                            firstDir = -1;

                        if (secondDir == 0)
                            secondDir = -1;

                        // Slots sit at x = 2 + slot * 26, from 2 to 106, which fits a byte and is
                        // read back with & 0xff. Slots in a swap get a moving sprite whose
                        // animation depends on direction; the others draw with g_8.
                        for (int slot = 0; slot < 5; slot++) {
                            b sprite = null;
                            int animation = -1;
                            int x = 2 + slot * 26;

                            if (slot == firstSlot) {
                                sprite = d.i_6;
                                animation = 4;
                                if (firstDir == 1)
                                    animation = 2;

                                d.b_2[0] = (byte) x;
                            } else if (slot == secondSlot) {
                                sprite = d.f_8;
                                animation = 4;
                                if (secondDir == 1)
                                    animation = 2;

                                d.b_2[2] = (byte) x;
                            } else if (slot == firstSlot + firstDir) {
                                sprite = d.j_6;
                                animation = 3;
                                if (firstDir == 1)
                                    animation = 5;

                                d.b_2[1] = (byte) x;
                            } else if (slot == secondSlot + secondDir) {
                                sprite = d.k_6;
                                animation = 3;
                                if (secondDir == 1)
                                    animation = 5;

                                d.b_2[3] = (byte) x;
                            } else {
                                d.g_8.a(1);
                                d.g_8.a(x, 4);
                            }

                            if (sprite != null) {
                                sprite.b(animation);
                            }
                        }

                        d.j_6.a(d.b_2[1] & 0xff, 4);
                        d.k_6.a(d.b_2[3] & 0xff, 4);
                        d.i_6.a(d.b_2[0] & 0xff, 4);
                        d.f_8.a(d.b_2[2] & 0xff, 4);

                        // When i_6 reports a_2 the swap is done, and a_5[9] follows the tracked
                        // slot: if it was in either pair, it moves to the partner. With the pair 1
                        // and 2, a tracked slot 1 becomes 2.
                        if (d.i_6.a_2) {
                            d.a_5[11] = 1;

                            if (firstSlot == d.a_5[9])
                                d.a_5[9] = firstSlot + firstDir;
                            else if (firstSlot + firstDir == d.a_5[9])
                                d.a_5[9] = firstSlot;
                            else if (secondSlot == d.a_5[9])
                                d.a_5[9] = secondSlot + secondDir;
                            else if (secondSlot + secondDir == d.a_5[9])
                                d.a_5[9] = secondSlot;
                        }

                        break;
                    }

                    case 3: // '\003'
                        d.h_7.a(1);

                        for (int i = 0; i < 5; i++) {
                            int x = 2 + i * 26;
                            d.h_7.a(x, 4);

                            if (i == d.a_5[10])
                                d.i_6.a(x, 4);
                        }

                        // Until i_6.o is 9, G_3[3] and G_3[4] move the cursor a_5[10] with
                        // wrap-around in 0..4, and a negative G_3[5] calls i_6.a(9).
                        if (d.i_6.o != 9) {
                            if (d.G_3[5] < 0)
                                d.i_6.a(9);
                            else if (d.G_3[3] < 0) {
                                d.a_5[10]--;

                                if (d.a_5[10] < 0)
                                    d.a_5[10] = 4;
                            } else if (d.G_3[4] < 0) {
                                d.a_5[10]++;
                                d.a_5[10] %= 5;
                            }

                            break;
                        }

                        // a_5[13] becomes 0 when the cursor is on the tracked slot and 1
                        // otherwise. State 71 gives result 0 the 1000000 value.
                        if (d.i_6.a_2) {
                            d.a_5[13] = 1;

                            if (d.a_5[10] == d.a_5[9])
                                d.a_5[13] = 0;

                            if (d.a_5[13] == 0)
                                d.a_5[11] = 4;
                            else
                                d.a_5[11] = 4;
                        }

                        break;

                    case 4: // '\004'
                        d.i_6.b(7);

                        for (int i = 0; i < 5; i++)
                            (i == d.a_5[9] ? d.i_6 : d.h_7).a(2 + i * 26, 4);

                        if (d.i_6.a_2) {
                            d.d_12 = 71; // 'G'
                            d.a_5[8] = d.a_5[13] != 0 ? 1 : 0;
                        }
                        break;
                }

                break;

            case 0x47: // 'G'
                d.a_4[23] = false;

                // Unlike state 0x44, this state assigns a_5[24] rather than adding to it: 1000000
                // (0xf4240) for result 0 and 50000 for result 1. The image slot and sprite sources
                // are dropped first.
                if (d.a_5[8] >= 0) {
                    d.a_16[9] = null;
                    d.g_8.a = null;
                    d.i_6.a = null;
                    d.j_6.a = null;
                    d.f_8.a = null;
                    d.k_6.a = null;
                    d.h_7.a = null;
                    System.gc();
                    d.f();
                    d.a_5[8] = d.a_5[13];

                    if (d.a_5[8] == 1) {
                        d.a_4[17] = false;
                        d.a_5[24] = 50000;
                    } else if (d.a_5[8] == 0) {
                        d.a_4[17] = true;
                        d.a_5[24] = 0xf4240;
                        d.a(0, 0, 9, 1, 1, 1, 1);
                    }

                    d.a_5[8] = -1;
                } else {
                    d.c_2(0, -1);

                    if (d.P_2) {
                        d.a(d.a_5[24], false, true);
                        d.a_5[6] = 0;
                        d.r_4 = d.t_5;
                        d.d_12 = 72;

                        if (!d.a_4[17])
                            d.d(4, 1);
                    }
                }
                break;

            case 72: // 'H'
                // a_4[23] makes this state start from step a_5[0] and consumes that value. Step 0
                // passes a_15[79], p_5 and a_5[24] through g_9, and after 2600 units it moves to
                // step 1. The step only advances from 0. A negative G_3[5] returns to the main
                // state with its exit fields reset.
                if (d.a_4[23]) {
                    d.a_5[6] = d.a_5[0];
                    d.a_5[0] = 0;
                    d.a_4[23] = false;
                }

                if (d.a_5[6] == 0) {
                    d.f();
                    d.a(d.g_9);
                    d.a(d.g_9, d.a_15[79]);
                    d.a(d.g_9, d.p_5);
                    d.a(d.g_9, d.a_5[24], false);
                    d.a(d.g_9, 0, 4, 64, 11, 0x11);
                } else if (d.a_5[6] == 1) {
                    d.f();
                    d.a(d.a_15[0], 0, 4, 64, 20, 3);
                    System.gc();
                }

                if (d.a_5[6] < 1)
                    if (d.t_5 - d.r_4 > 2600L || d.a_5[6] == 2 && !d.a_4[17]) {
                        d.a_5[6]++;
                        d.a_4[10] = true;
                        d.r_4 = d.t_5;
                    } else {
                        d.a_4[10] = false;
                    }

                if (d.G_3[5] < 0) {
                    d.d_12 = 0x24; // '$'
                    d.a_22.setClip(0, 0, 128, 127);
                    d.a_22.setColor(0);
                    d.a_22.fillRect(0, 0, 128, 127);
                    d.a_5[19] = -1;
                    d.d_6[9] = -1;
                    d.g();
                    d.a((byte[]) d.a_15[84], true);
                    d.a((byte[]) null, false);
                    d.a_4[28] = true;
                }
                break;

            case 73: // 'I'
                // With R_2 the state repeats with f_11 = 74. Otherwise it goes to f_11 and clears
                // it, so one pass through 73 consumes its target.
                if (d.R_2) {
                    d.a(true, true, 85, 0);
                    d.d_12 = 73; // 'I'
                    d.f_11 = 74; // 'J'
                } else {
                    d.g();
                    d.a((byte[]) null, false);
                    d.a((byte[]) null, true);
                    d.d_12 = d.f_11;
                    d.f_11 = -1;
                }

                break;

            case 74: // 'J'
                if (d.R_2) {
                    d.a_5[6] = 0;
                    d.d_12 = 74; // 'J'
                    d.a(true, true, 85, 0);
                }

                d.a_5[22] = -1;

                // Reads d_6[7] before state 76 clears it.
                if (d.d_6[7] >= 0) {
                    d.a(d.d_6[7], 21, 4, 1, 1, 1, 1);
                }
                d.g();
                d.d_12 = 0x4b; // 'K'
                d.a((byte[]) d.a_15[84], true);
                d.a((byte[]) null, false);
                break;

            case 75: // 'K'
                // Entry 14 or R_2 leaves for 53. Once P_2 is set, 73 is inserted before 76 when
                // d_6[8] is non-negative. Until then, c_2 gets arguments chosen by d_6[7] only
                // when d_6[8] is -1 and d_6[7] is non-negative; otherwise it gets (0, -1).
                if (d.G_3[14] < 0 || d.R_2) {
                    d.d_12 = 53; // '5'
                } else if (d.P_2) {
                    if (d.d_6[8] >= 0) {
                        d.d_12 = 73; // 'I'
                        d.f_11 = 76; // 'L'
                    } else
                        d.d_12 = 76; // 'L'
                } else if (d.d_6[8] != -1 || d.d_6[7] < 0) {
                    d.c_2(0, -1);
                } else {
                    switch (d.d_6[7]) {
                        case 18: // '\022'
                            d.c_2(1, 14);
                            break;

                        case 24: // '\030'
                            d.c_2(10, 1);
                            break;

                        case 76: // 'L'
                            d.c_2(7, 1);
                            break;

                        case 82: // 'R'
                            d.c_2(15, 7);
                            break;

                        case 88: // 'X'
                            d.c_2(8, 1);
                            break;

                        default:
                            d.c_2(0, -1);
                            break;
                    }
                }

                break;

            case 76: // 'L'
                // Clearing d_6[7] stops the main state from entering 73 again on its next frame.
                // Every path returns to 0x24 with a redraw requested. A mode 2 left by the main
                // state is resolved here: mode 0 when h_4[0] is -1, mode 3 otherwise.
                d.d_6[7] = -1;

                if (d.g_2) {
                    d.l();
                    d.g_2 = false;
                }

                if (d.a_4[5]) {
                    d.a_4[5] = false;
                    d.c(d.a_4[6]);
                    d.d_12 = 0x24; // '$'
                    d.a_4[28] = true;
                    break;
                }

                if (d.h_4[2] == 2) {
                    if (d.h_4[0] == -1) {
                        d.h_4[2] = 0;
                        d.g(0);
                        d.j();
                        d.c(false);
                        d.a(0);
                        d.d_12 = 0x24; // '$'
                        d.a_4[28] = true;
                        break;
                    }

                    d.h_4[2] = 3;
                    d.b_6.a(3);
                }

                d.d_12 = 0x24; // '$'
                d.a_4[28] = true;
                break;

            // Two-label prompt: message 4 with labels 0 and 1 by default. When e_11 is 53, it
            // shows message 5 for item 3 and message 6 otherwise, with labels 14 and 15. It falls
            // into 101 in the same call, so input is read on the first frame.
            case 100: // 'd'
            {
                d.a_22.setClip(0, 0, 128, 127);
                d.a_22.setColor(0);
                d.a_22.fillRect(0, 0, 128, 127);
                d.a(0, 0, 128, 127);
                int message = 4;
                int leftLabel = 0;
                int rightLabel = 1;

                if (d.e_11 == 53) {
                    message = d.a_5[6] != 3 ? 6 : 5;
                    leftLabel = 14;
                    rightLabel = 15;
                }

                // The bytes pass through a String and back using the platform default charset.
                String text = new String(d.a_15[message]);
                d.a(text.getBytes(), 0, 5, 64, 63, 3);
                d.a((byte[]) d.a_15[rightLabel], 0, 4, 126, 130, 40);
                d.a((byte[]) d.a_15[leftLabel], 0, 4, 2, 130, 36);
                d.d_12 = 101; // 'e'
            }
                // fall through

            case 101: // 'e'
                if (d.R_2) {
                    d.d_12 = 100; // 'd'
                }

                // Entries 5, 14 and 12 go to f_11, and entries 13 and 11 go to e_11. The second
                // test runs last, so it wins when both fire.
                if (d.G_3[5] < 0 || d.G_3[14] < 0 || d.G_3[12] < 0) {
                    d.d_12 = d.f_11;
                }

                if (d.G_3[13] < 0 || d.G_3[11] < 0) {
                    d.d_12 = d.e_11;
                }

                break;
        }

        // R_2 is consumed here once per call, unless a branch returned early; a recursive call
        // also clears it before the outer call ends.
        d.R_2 = false;
    }
}
