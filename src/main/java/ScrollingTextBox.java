/**
 * Word-wrapped, centred text. The first draw measures the line count and later draws show a
 * scrolled window of lines.
 */
public final class ScrollingTextBox extends GameMenu {
    private int topY;
    private int bottomY;
    private boolean measuring;
    private int lineY;
    private int lineIndex;
    private int visibleLines;
    private int totalLines;
    private int firstVisibleLine;
    private boolean scrollable;
    private String text;
    private static String spaceToken = " ";
    private static char[] macroChars = {
        'A', 'B', 'C', 'D', 'F', 'u', 'd', 'l', 'r'
    };
    private static int[] macroIds = {
        6, 7, 8, 9, 5, 3, 4, 1, 2
    };
    private int lineWidth;
    private int scrollOffset;
    private StringBuffer lineBuffer;

    public ScrollingTextBox(int titleId, int textId, int flags, int leftTextId, int rightTextId) {
        super(titleId, flags, leftTextId, rightTextId);
        this.scrollable = true;
        this.text = MainCanvas.getInstance().getText(textId);
        this.scrollOffset = 0;
        this.measuring = true;
        // Lines lie between the topBarColors and bottomBarColors bands, one pixel inside each.
        this.topY = topBarColors.length + 1;
        this.bottomY = MainCanvas.screenHeight - bottomBarColors.length - 1;
    }

    public final int pollInput() {
        // Scroll down
        if (this.scrollable && this.game.isKeyJustPressed(4)) {
            // Scrolling stops at totalLines - visibleLines / 2. For example, 30 lines with 10
            // visible allows an offset of 25. A handled key returns -1.
            if (this.scrollOffset < this.totalLines - (this.visibleLines / 2))
                this.scrollOffset++;
            // Scroll up
        } else if (this.scrollable && this.game.isKeyJustPressed(3)) {
            if (this.scrollOffset > 0)
                this.scrollOffset--;
        } else
            return super.pollInput();

        return -1;
    }

    /**
     * Lines before firstVisibleLine are counted but take no vertical space.
     */
    private void flushLine() {
        // Reset line widths
        this.lineWidth = 0;

        // Only lines from the first visible one on are drawn
        if (this.lineIndex >= this.firstVisibleLine) {
            // Discard drawing spaces at beginning of line
            String p;

            // Nothing is drawn during measuring; only the line count matters then.
            if (this.lineBuffer.length() > 0 && !this.measuring) {
                p = new String(this.lineBuffer).trim();
                this.game.drawStringAt((MainCanvas.screenWidth - this.game.stringWidth(p)) / 2, this.lineY, p);
            }

            this.lineY += this.game.fontHeight;
        }

        // Advance line, increment for measure as well
        this.lineBuffer = new StringBuffer();
        this.lineIndex++;
    }

    private String expandMacro(char macroChar) {
        // 'V' expands to the version followed by text 0. The other letters map by position in the
        // two parallel arrays, which must stay the same length. An unknown letter returns null.
        if (macroChar == 'V')
            return new StringBuffer(String.valueOf(MainCanvas.getInstance().getVersion())).append(" ").append(MainCanvas.getInstance().getText(0)).toString();

        // Translate a macro character to the platform specific key name
        for (int i = 0; i < macroChars.length; i++)
            if (macroChar == macroChars[i]) {
                return this.game.getKeyName(macroIds[i]);
            }

        return null;
    }

    private void appendToken(String token) {
        // Expand $-prefixed macros
        if (token.charAt(0) == '$' && token.length() > 1) {
            String replacement;
            // A lone '$' is drawn as it is. An unknown macro drops the "$x" part and keeps the
            // rest of the token.
            if ((replacement = this.expandMacro(token.charAt(1))) == null)
                token = token.substring(2);
            else
                token = new StringBuffer(String.valueOf(replacement.toUpperCase())).append(token.substring(2)).toString();
        }

        int tokenWidth;
        // Width is counted even while measuring, so line breaks match between passes.
        if ((this.lineWidth + (tokenWidth = this.game.stringWidth(token))) > GameMenu.bannerWidth)
            // Wrap if end of line reached
            this.flushLine();

        // Discard double spacing at word wrap
        if (token.compareTo(ScrollingTextBox.spaceToken) == 0 && this.lineWidth == 0)
            return;

        // Append token to line
        if (this.lineIndex >= this.firstVisibleLine && !this.measuring)
            this.lineBuffer.append(token);

        // Increase line width for auto warp
        this.lineWidth += tokenWidth;
    }

    private void layoutText(int beginY, int scrollIndex, int visibleLineCount) {
        int index = 0;
        int textLength;
        textLength = this.text.length();

        this.lineWidth = 0;
        this.lineY = beginY;
        this.lineIndex = 0;
        this.firstVisibleLine = scrollIndex;
        this.lineBuffer = new StringBuffer();

        int tokenStart = -1;

        // The loop runs one step past the end with a synthetic '\n' to flush the last word. It
        // stops after scrollIndex + visibleLineCount lines.
        while (index <= textLength && this.lineIndex <= scrollIndex + visibleLineCount) {
            char currentChar = index < textLength ? this.text.charAt(index) : '\n';
            index++;

            // Check current token status, set token start position
            if (tokenStart == -1) {
                // New word, set token start
                if (currentChar > 32) {
                    // Other control characters outside a word are ignored. Inside a word, any
                    // character <= 32 ends it.
                    tokenStart = index - 1;
                } else if (currentChar == 32)
                    // Single space, append, width will be checked later to prevent leading end spaces
                    this.appendToken(ScrollingTextBox.spaceToken);
                else if (currentChar == '\n')
                    // Force new line
                    this.flushLine();
            } else //If we're on another word then we should append the current word
            if (currentChar <= 32) {
                // Append word at the end of token
                this.appendToken(this.text.substring(tokenStart, index - 1));
                // Allow only 1 space between words, appendToken() skips a space at the start of a line
                this.appendToken(ScrollingTextBox.spaceToken);
                tokenStart = -1;

                // Force new line
                if (currentChar == '\n')
                    this.flushLine();
            }
        }

        this.flushLine();
    }

    public final void draw(int font, int secondFont) {
        this.game.setImageBank(font);
        this.visibleLines = (this.bottomY - this.topY) / this.game.fontHeight;
        int startY;

        // The measuring pass runs once, with a limit of 10000 lines.
        if (this.measuring) {
            this.totalLines = 0;
            this.layoutText(0, 0, 10000);
            this.totalLines = this.lineIndex;
            this.measuring = false;
        }

        startY = this.topY;

        // Short text is centred and scrolling turns off. For example, a 200-pixel area with 5
        // lines of 12 moves the text down (200 - 60) / 2 = 70.
        if (this.totalLines < this.visibleLines) {
            startY += (this.bottomY - this.topY - (this.totalLines * this.game.fontHeight)) / 2;
            this.scrollable = false;
        }

        this.layoutText(startY, this.scrollOffset, this.visibleLines);
        this.drawFrame();

        if (this.scrollable) {
            this.game.setColor(0);

            int midX = MainCanvas.screenWidth / 2;
            int baseY = MainCanvas.screenHeight - 1;

            // Only the down arrow shows at the top, only the up arrow at the end, and both in
            // between.
            if (this.scrollOffset == 0) {
                this.game.drawLine(midX, baseY, midX - 2, baseY - 2);
                this.game.drawLine(midX, baseY, midX + 2, baseY - 2);
                this.game.drawLine(midX - 2, baseY - 2, midX + 2, baseY - 2);
            } else if (this.scrollOffset == this.totalLines - (this.visibleLines / 2)) {
                this.game.drawLine(midX, baseY - 6, midX - 2, baseY - 6 + 2);
                this.game.drawLine(midX, baseY - 6, midX + 2, baseY - 6 + 2);
                this.game.drawLine(midX - 2, baseY - 6 + 2, midX + 2, baseY - 6 + 2);
            } else {
                this.game.drawLine(midX, baseY, midX - 2, baseY - 2);
                this.game.drawLine(midX, baseY, midX + 2, baseY - 2);
                this.game.drawLine(midX - 2, baseY - 2, midX + 2, baseY - 2);

                this.game.drawLine(midX, baseY - 6, midX - 2, baseY - 6 + 2);
                this.game.drawLine(midX, baseY - 6, midX + 2, baseY - 6 + 2);
                this.game.drawLine(midX - 2, baseY - 6 + 2, midX + 2, baseY - 6 + 2);
            }
        }
    }
}
