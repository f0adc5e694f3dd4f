/**
 * Base for menus drawn and driven through the shared GameEngine: subclasses fill items and
 * implement draw. pollInput turns the engine's just-pressed keys into selection moves, value
 * changes or an action code. Each item row holds its kind at [0]; kinds 2 and 3 are adjustable
 * values, kind 1 rows are passed over when moving, and a kind 0 row returns its [2] as the action
 * code. drawFrame paints the gradient bars, the title and the two corner labels. The game
 * reference and the cheat progress are static, so every menu shares them; each constructor call
 * resets game.
 */
public abstract class GameMenu {
    public static GameEngine game = null;
    public static boolean cheatActive = false;
    /**
     * Key numbers, as passed to advanceCheat, that must arrive in this order while cheatActive is
     * set; cheatStep counts how many have matched so far.
     */
    public static final int[] cheatSequence = { 1, 2, 3, 3, 4, 2 };
    public static int cheatStep = 0;
    public int flags;
    public static String[] labels = new String[8];
    public int[][] items = null;
    public int selected;
    public int itemCount;
    public int titleId;
    public int leftTextId = -1;
    public int rightTextId = -1;
    public static int bannerWidth;
    public static int bannerHeight;
    /**
     * Fifteen rows, drawn top to bottom from screen row 0 by drawFrame.
     */
    public static final int[] topBarColors = new int[]{
        13738101,
        13738101,
        13738101,
        13738101,
        13738101,
        13738101,
        13738101,
        13474155,
        13275744,
        12945489,
        12614978,
        13209693,
        14927017,
        11169594,
        5387548
    };
    public static final int[] highlightColors = new int[]{
        5387548,
        11169594,
        14927017,
        13209693,
        12614978,
        12945489,
        13275744,
        13275744,
        12945489,
        12614978,
        13209693,
        14927017,
        11169594,
        5387548
    };
    /**
     * Twelve rows; drawFrame starts this band at screenHeight minus its length, so its last row is
     * the screen's bottom row.
     */
    public static final int[] bottomBarColors = new int[]{
        5387548,
        11169594,
        14927017,
        13209693,
        12614978,
        12945489,
        13275744,
        13474155,
        13738101,
        13738101,
        13738101,
        13738101
    };

    /**
     * One line per colour, so the band is colors.length pixels tall from y down, across the full
     * screen width.
     */
    public static final void fillRow(int y, int[] colors) {
        fillColumns(0, y, MainCanvas.screenWidth, colors);
    }

    public static final void fillColumns(int x, int y, int width, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            game.setColor(colors[i]);
            game.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    public GameMenu(int titleId, int flags, int leftTextId, int rightTextId) {
        game = GameEngine.getInstance();
        this.titleId = titleId;
        this.flags = flags;
        this.leftTextId = leftTextId;
        this.rightTextId = rightTextId;
    }

    public static final void setBanner(int x, int y, int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    // item layout: [2] value, [3] minimum, [4] maximum, [5] step; the value wraps around
    private void shiftItem(int index, int delta) {
        int[] item = items[index];
        // Wrapping moves by range plus one step, so from max a step up lands on min. Example: min
        // 0, max 10, step 2, value 10, delta +1 gives pos 12, which is above 10, so 12 - (10 + 2)
        // = 0. From 0 with delta -1, pos is -2, and -2 + 12 = 10.
        int range = item[4] - item[3];
        int pos = item[2] + delta * item[5];

        if (pos < item[3]) {
            pos += range + item[5];
        }

        if (pos > item[4]) {
            pos -= range + item[5];
        }

        item[2] = pos;
    }

    // With flag 512 set, keeps shifting until no two type-3 items share a value
    public final void shiftItemSafely(int index, int delta) {
        if (hasFlag(512)) {
            int clear;

            do {
                shiftItem(index, delta);
                clear = 1;

                // After each shift, every pair i < j is compared. If another type-3 item already
                // holds the new value, the item shifts again, so it jumps past the values already
                // taken.
                for (int i = 0; i < items.length - 1; i++) {
                    for (int j = i + 1; j < items.length; j++) {
                        if (items[i][0] == 3 && items[j][0] == 3 && items[i][2] == items[j][2]) {
                            clear = 0;
                        }
                    }
                }
            } while (clear == 0);
        } else {
            shiftItem(index, delta);
        }
    }

    private void advanceCheat(int op) {
        // Steps advance only in the order of cheatSequence. A non-matching key leaves
        // cheatStep unchanged, and after the last entry it stays at the array length.
        if (cheatActive && cheatStep < cheatSequence.length
        && cheatSequence[cheatStep] == op) {
            cheatStep++;
        }
    }

    public int pollInput() {
        // -1 means no action. The keys are tested in a fixed order, so only the first just-pressed
        // key is handled in each call.
        int action = -1;

        if (game.isKeyJustPressed(3)) {
            if (items != null) {
                // Steps upward, skipping kind-1 rows. When the index drops below zero, it wraps to
                // the last item and the loop ends there.
                do {
                    selected--;
                    if (selected < 0) {
                        selected += itemCount;
                        break;
                    }
                } while (items[selected][0] == 1);

                advanceCheat(3);
            }
        } else if (game.isKeyJustPressed(4)) {
            if (items != null) {
                do {
                    selected++;
                    if (selected >= itemCount) {
                        selected -= itemCount;
                        break;
                    }
                } while (items[selected][0] == 1);

                advanceCheat(4);
            }
        } else if (game.isKeyJustPressed(1)) {
            if (items != null) {
                // The cheat step below counts the key even when the selected item cannot be
                // changed.
                switch (items[selected][0]) {
                    // Only kinds 2 and 3 change here; key 1 lowers the value by one step and key 2
                    // raises it by one step.
                    case 2:
                    case 3:
                        shiftItemSafely(selected, -1);
                    default:
                        break;
                }

                advanceCheat(1);
            }
        } else if (game.isKeyJustPressed(2)) {
            if (items != null) {
                switch (items[selected][0]) {
                    case 2:
                    case 3:
                        shiftItemSafely(selected, 1);
                    default:
                        break;
                }

                advanceCheat(2);
            }
        } else if (game.isKeyJustPressed(11)) {
            // Key 11 gives 998 only when a left label is set.
            if (leftTextId != -1) {
                action = 998;
            }
        } else if (game.isKeyJustPressed(10)
                || game.isKeyJustPressed(5)
                || game.isKeyJustPressed(6)
                || game.isKeyJustPressed(7)
                || game.isKeyJustPressed(8)
                || game.isKeyJustPressed(9)) {
            // Keys 10 and 5 to 9 confirm, and only when a right label is set. A kind-0 row gives
            // its [2] as the action code. Any other row, or a menu with no items, gives 999.
            if (rightTextId != -1) {
                if (items != null && items[selected][0] == 0) {
                    action = items[selected][2];
                } else {
                    action = 999;
                }
            }
        }

        return action;
    }

    public final void drawFrame() {
        fillRow(0, topBarColors);
        int index = 0;

        if (titleId != -1) {
            game.setImageBank(Trig.titleFont);
            String s = game.getText(titleId);
            // Centred horizontally: with screen width 176 and a 40-pixel string, x = 88 - 20 = 68.
            game.drawStringAt(MainCanvas.screenWidth / 2 - game.stringWidth(s) / 2, 1, s);
        }

        // The left label sits at x 1 and the right label is right-aligned 2 pixels from the edge.
        // Both use textFont and sit one pixel above the bottom.
        fillRow(MainCanvas.screenHeight - bottomBarColors.length, bottomBarColors);
        game.setImageBank(Trig.textFont);
        if (leftTextId >= 0) {
            game.drawStringAt(1, MainCanvas.screenHeight - game.fontHeight - 1, game.getText(leftTextId));
        }

        if (rightTextId >= 0) {
            String s = game.getText(rightTextId);
            game.drawStringAt(MainCanvas.screenWidth - game.stringWidth(s) - 2, MainCanvas.screenHeight - game.fontHeight - 1, s);
        }
    }

    public abstract void draw(int font, int secondFont);
}
