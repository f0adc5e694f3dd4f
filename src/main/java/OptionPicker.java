public final class OptionPicker extends GameMenu {
    private String leftMarker = "<";
    private String rightMarker = ">";

    /**
     * Each adjuster row must hold at least 6 values. Entry 0 is the type, entry 1 the label text
     * id and entry 2 the value.
     */
    public OptionPicker(int menuLabelID, short[][] adjusters, int toggleMarker, int toggleLabelOn, int cancelLabelID) {
        super(menuLabelID, toggleMarker, toggleLabelOn, cancelLabelID);
        this.itemCount = adjusters.length;
        this.items = new int[this.itemCount][6];

        for (int slotIndex = 0; slotIndex < this.itemCount; slotIndex++)
            for (int valueIndex = 0; valueIndex < 6; valueIndex++)
                this.items[slotIndex][valueIndex] = adjusters[slotIndex][valueIndex];
    }

    public final void onSelect(int normalColor, int disabledColor) {
        this.game.setImageBank(normalColor);
        // Rows are centred above bannerY. For example, with bannerY 160, fontHeight 12 and 4 rows:
        // (160 - 48) / 2 = 56.
        int baseY = (GameMenu.bannerY - (this.game.fontHeight * this.items.length)) / 2;

        for (int slotIndex = 0; slotIndex < this.items.length; slotIndex++) {
            // Get relative slot position
            int relativeSlot = slotIndex;

            boolean stateC = true;

            if (relativeSlot < 0)
                relativeSlot += this.items.length;

            if (relativeSlot >= this.items.length)
                relativeSlot -= this.items.length;

            // Highlight the selected item unless the cursor is turned off
            boolean flag;

            // Flag 0x40 hides the cursor. Flag 0x1000 drops the highlight box. Flag 0x2000 passes
            // disabledColor as the second colour.
            if (!((this.flags & 0x40) != 0) && relativeSlot == this.selected)
                flag = true;
            else
                flag = false;

            if ((this.flags & 0x1000) != 0)
                stateC = false;

            int slotColor, offColor;

            slotColor = normalColor;

            if ((this.flags & 0x2000) == 0)
                offColor = normalColor;
            else
                offColor = disabledColor;

            // Draw the option
            this.drawOption(relativeSlot, slotColor, offColor, baseY, flag, stateC);
            baseY += this.game.fontHeight;
        }

        this.drawFrame();
    }

    private void drawOption(int slotIndex, int normalColor, int disabledColor, int baseY, boolean flag, boolean slotIndex4) {
        // For example, with bannerX 240 the pad is 20.
        int pad = GameMenu.bannerX / 12;
        int slotIndex2 = this.items[slotIndex][1];
        int slotIndex3 = this.items[slotIndex][2];
        String text1 = null;
        String text2 = null;
        GameEngine engine = this.game;

        engine.setImageBank(normalColor);

        boolean stateB = false;

        // Type 2 shows the value as a number, type 3 as a text id, and type 4 as a labels entry.
        // Types 0 and 1 show only their label.
        switch (this.items[slotIndex][0]) {
          case 2:
            // Draw primary list option
            text1 = String.valueOf(slotIndex3);

            // Draw list item header
            if (slotIndex2 >= 0)
                text2 = this.game.getText(slotIndex2);
            else
                stateB = true;
            // A negative label id in type 2 or 3 makes the row draw < > arrows.
            break;
          case 3:
            // Draw primary list option
            if (slotIndex3 >= 0)
                text1 = this.game.getText(slotIndex3);

            // Draw list item header
            if (slotIndex2 >= 0)
                text2 = this.game.getText(slotIndex2);
            else
                stateB = true;
            break;
          case 4:
            // Draw primary list option
            if (slotIndex3 >= 0)
                text1 = this.labels[slotIndex3];

            if (slotIndex2 >= 0)
                text2 = this.game.getText(slotIndex2);
            break;
          case 0:
          case 1:
            // Draw primary list option
            if (slotIndex2 >= 0)
                text1 = this.game.getText(slotIndex2);
            break;
        }

        int secondaryX = 0;
        int primaryX = 0;
        int primaryWidth = 0;

        if (text1 != null) {
            primaryWidth = this.game.stringWidth(text1);

            if (text2 != null) {
                // With a label, the value is right-aligned and the label sits at the left pad.
                // Without one, the value is centred.
                secondaryX = GameMenu.bannerX - pad - primaryWidth;
                primaryX = pad;
            } else
                secondaryX = (GameMenu.bannerX - primaryWidth) / 2;
        }

        // Highlight selected item
        if (slotIndex4 && flag) {
            // The box is centred on the banner and 8 pixels wider than the value text. The arrows
            // sit just outside it.
            int boxWidth = primaryWidth + 8;
            int boxX = (GameMenu.bannerX - boxWidth) / 2;
            int boxY = baseY;

            boxY -= 2;
            fillColumns(boxX, boxY, boxWidth, colorsB);

            if (stateB) {
                this.game.drawStringAt(boxX - this.game.stringWidth(this.leftMarker), boxY, this.leftMarker);
                this.game.drawStringAt(boxX + boxWidth + 1, boxY, this.rightMarker);
            }
        }

        if (text1 != null)
            this.game.drawStringAt(secondaryX, baseY, text1);

        if (text2 != null)
            this.game.drawStringAt(primaryX, baseY, text2);
    }
}
