/**
 * Draws a menu of adjustable option rows, each built from six values copied from the constructor's
 * adjusters array. draw centres the rows vertically and reads the menu flags to decide, row by
 * row, whether it is highlighted, boxed and which fonts it uses, then calls drawOption and finally
 * draws the frame. drawOption picks value and label text by the row's kind in slot 0: a number, an
 * engine text id, an entry of labels, or a plain text id. A row with a label puts the label at the
 * left pad and the value flush right; a row without one has its value centred.
 */
public final class OptionPicker extends GameMenu {
    private String leftMarker = "<";
    private String rightMarker = ">";

    public OptionPicker(int titleId, short[][] adjusters, int flags, int leftTextId, int rightTextId) {
        super(titleId, flags, leftTextId, rightTextId);
        this.itemCount = adjusters.length;
        // Each row holds six ints; drawOption reads slot 0 as the kind, slot 1 as the label text
        // id and slot 2 as the value. An adjusters row shorter than six throws
        // ArrayIndexOutOfBoundsException in the copy below.
        this.items = new int[this.itemCount][6];

        for (int slotIndex = 0; slotIndex < this.itemCount; slotIndex++)
            for (int valueIndex = 0; valueIndex < 6; valueIndex++)
                this.items[slotIndex][valueIndex] = adjusters[slotIndex][valueIndex];
    }

    public final void draw(int font, int secondFont) {
        this.game.setImageBank(font);
        // Rows are centred in bannerHeight. For example, with bannerHeight 160, fontHeight 12 and
        // 4 rows: (160 - 48) / 2 = 56.
        int baseY = (GameMenu.bannerHeight - (this.game.fontHeight * this.items.length)) / 2;

        for (int slotIndex = 0; slotIndex < this.items.length; slotIndex++) {
            // Get relative slot position
            int relativeSlot = slotIndex;

            boolean showBox = true;

            if (relativeSlot < 0)
                relativeSlot += this.items.length;

            if (relativeSlot >= this.items.length)
                relativeSlot -= this.items.length;

            // Highlight the selected item unless the cursor is turned off
            boolean highlighted;

            // Flag 0x40 hides the cursor. Flag 0x1000 drops the highlight box. Flag 0x2000 passes
            // secondFont as the second font.
            if (!((this.flags & 0x40) != 0) && relativeSlot == this.selected)
                highlighted = true;
            else
                highlighted = false;

            if ((this.flags & 0x1000) != 0)
                showBox = false;

            int rowFont, rowSecondFont;

            rowFont = font;

            if ((this.flags & 0x2000) == 0)
                rowSecondFont = font;
            else
                rowSecondFont = secondFont;

            // Draw the option
            this.drawOption(relativeSlot, rowFont, rowSecondFont, baseY, highlighted, showBox);
            // Rows advance by one font height, so each row starts directly below the one before.
            baseY += this.game.fontHeight;
        }

        this.drawFrame();
    }

    private void drawOption(int slotIndex, int font, int secondFont, int baseY, boolean highlighted, boolean showBox) {
        // For example, with bannerWidth 240 the pad is 20.
        int pad = GameMenu.bannerWidth / 12;
        int labelId = this.items[slotIndex][1];
        int value = this.items[slotIndex][2];
        String valueText = null;
        String labelText = null;
        GameEngine engine = this.game;

        engine.setImageBank(font);

        boolean showArrows = false;

        switch (this.items[slotIndex][0]) {
          // Kind 2 shows the raw value as a number; when labelId is negative there is no label,
          // and the row gets the < > arrows when boxed and highlighted.
          case 2:
            // Draw primary list option
            valueText = String.valueOf(value);

            // Draw list item header
            if (labelId >= 0)
                labelText = this.game.getText(labelId);
            else
                showArrows = true;
            break;
          case 3:
            // Draw primary list option
            if (value >= 0)
                valueText = this.game.getText(value);

            // Draw list item header
            if (labelId >= 0)
                labelText = this.game.getText(labelId);
            else
                showArrows = true;
            break;
          // Kind 4 uses the value as an index into labels and never shows arrows.
          case 4:
            // Draw primary list option
            if (value >= 0)
                valueText = this.labels[value];

            if (labelId >= 0)
                labelText = this.game.getText(labelId);
            break;
          // Kinds 0 and 1 put the label text into valueText and leave labelText null, so that text
          // is drawn centred.
          case 0:
          case 1:
            // Draw primary list option
            if (labelId >= 0)
                valueText = this.game.getText(labelId);
            break;
        }

        int secondaryX = 0;
        int primaryX = 0;
        int primaryWidth = 0;

        if (valueText != null) {
            primaryWidth = this.game.stringWidth(valueText);

            if (labelText != null) {
                // For example, bannerWidth 240, pad 20 and a value 50 wide put the value at 240 -
                // 20 - 50 = 170, ending at the right pad.
                secondaryX = GameMenu.bannerWidth - pad - primaryWidth;
                primaryX = pad;
            } else
                secondaryX = (GameMenu.bannerWidth - primaryWidth) / 2;
        }

        // Highlight selected item
        if (showBox && highlighted) {
            // The box is sized to the value text plus 4 pixels on each side and centred on the
            // banner, even when a label pushes the value to the right. For example, a value 50
            // wide gives a box 58 wide at x (240 - 58) / 2 = 91.
            int boxWidth = primaryWidth + 8;
            int boxX = (GameMenu.bannerWidth - boxWidth) / 2;
            int boxY = baseY;

            boxY -= 2;
            fillColumns(boxX, boxY, boxWidth, highlightColors);

            if (showArrows) {
                // The left marker ends where the box begins, and the right marker starts one pixel
                // past the box's right edge.
                this.game.drawStringAt(boxX - this.game.stringWidth(this.leftMarker), boxY, this.leftMarker);
                this.game.drawStringAt(boxX + boxWidth + 1, boxY, this.rightMarker);
            }
        }

        // The text is drawn after the box so that it sits on top of the highlight.
        if (valueText != null)
            this.game.drawStringAt(secondaryX, baseY, valueText);

        if (labelText != null)
            this.game.drawStringAt(primaryX, baseY, labelText);
    }
}
