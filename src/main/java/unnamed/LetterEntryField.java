/*
 * A fixed-length text field edited one cell at a time. Each cell holds a code from 0 to 36;
 * direction keys change the code under the cursor and move the cursor, and getText decodes the
 * codes back into a trimmed string. Cell 0 decodes letters as upper case and every other cell as
 * lower case, so the case of the input text is not kept. paint frames the cursor cell in a first
 * pass and draws the letters in a second, so the letters land on top of the frame.
 */
package unnamed;

public final class LetterEntryField extends ChildItem
{
    private int[] letterCodes;
    private int length;
    private int cursor;
    private int lineHeight;
    private int charWidth;
    private int padding;
    
    /**
     * text must be no longer than length, or the array store fails. The width leaves one character
     * cell on each side for the arrows.
     */
    public LetterEntryField(final String text, final int length, final boolean masked) {
        this.length = length;
        this.lineHeight = ResourceSection.fontHeight(0);
        this.padding = 5;
        this.cursor = 0;
        this.charWidth = ResourceSection.stringWidth(0, "W");
        // Cells past the end of the text stay 0 and decode to spaces, which getText trims away.
        this.letterCodes = new int[length];
        for (int i = 0; i < text.length(); ++i) {
            this.letterCodes[i] = encodeChar(text.charAt(i));
        }
        this.preferredHeight = this.lineHeight + this.padding * 2;
        this.width = this.charWidth * (length + 2);
    }
    
    @Override
    public final void paint(final ResourceSection resourceSection, final int x, final int y) {
        GameWorld.resetClip(resourceSection);
        final int textY = y + this.padding;
        int cursorX = 0;
        GameWorld.resetClip(resourceSection);
        resourceSection.setColor(0);
        for (int pass = 0; pass < 2; ++pass) {
            int startX;
            // startX centres the cells within width, and letterX is the centre of the first cell.
            // With length 8 and charWidth 10, width is 100, startX is x + 10 and the first letter
            // is drawn at x + 15.
            int letterX = (startX = x + (this.width - this.length * this.charWidth) / 2) + this.charWidth / 2;
            for (int index = 0; index < this.letterCodes.length; ++index) {
                if (index == this.cursor) {
                    cursorX = letterX;
                    if (pass == 0) {
                        Util.drawFrame(resourceSection, letterX - this.charWidth / 2 - 3, y - 5, this.charWidth + 6, this.height + 10, 1);
                    }
                }
                if (pass == 1) {
                    // The cursor cell's letter uses colour index 0 and the other cells use 1.
                    resourceSection.colorIndex = ((index == this.cursor) ? 0 : 1);
                    resourceSection.drawString(decodeLetter(this.letterCodes[index], index), letterX, textY, 17);
                }
                letterX += this.charWidth;
            }
        }
        final int arrowY = y + this.preferredHeight / 2;
        GameWorld.resetClip(resourceSection);
        resourceSection.drawImage(1087, x, arrowY, 6);
        resourceSection.drawImage(1088, x + this.width - 2, arrowY, 10);
        // cursorX was captured during the loop, so these markers sit above and below the cursor
        // cell.
        resourceSection.drawImage(1085, cursorX, y + 4, 33);
        resourceSection.drawImage(1086, cursorX, y + this.height - 4, 17);
    }
    
    // 0 is a blank, 1-26 the letters, 27-36 the digits
    private static int encodeChar(final char c) {
        // 'c' and 'C' both encode to 3, '5' encodes to 32, and anything else becomes a blank.
        if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 1;
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 1;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 1 + 26;
        }
        return 0;
    }
    
    private static String decodeLetter(final int code, final int index) {
        if (code == 0) {
            return " ";
        }
        if (code <= 26) {
            // Code 3 decodes to 'C' in cell 0 and to 'c' in any other cell; code 32 gives 48 + 5,
            // which is '5'.
            return new StringBuffer().append("").append((char)(((index == 0) ? 65 : 97) + (code - 1))).toString();
        }
        return new StringBuffer().append("").append((char)(48 + (code - 26 - 1))).toString();
    }
    
    public final String getText() {
        String text = "";
        for (int i = 0; i < this.length; ++i) {
            text = new StringBuffer().append(text).append(decodeLetter(this.letterCodes[i], i)).toString();
        }
        return text.trim();
    }
    
    /**
     * Codes wrap over 37 values and the cursor wraps over length. The +37 and +length keep %
     * non-negative, so code 0 with dirY -1 becomes 36, which is '9'.
     */
    public final boolean navigate() {
        if (!Util.directionPressed()) {
            return false;
        }
        this.letterCodes[this.cursor] = (this.letterCodes[this.cursor] + 37 + Util.dirY) % 37;
        // With length 8, moving right from cursor 7 gives (7 + 8 + 1) % 8 = 0.
        this.cursor = (this.cursor + this.length + Util.dirX) % this.length;
        return true;
    }
    
    public final void update() {
        // In keyboard mode, each update call checks for a direction press.
        if (GameState.keyboardMode) {
            this.navigate();
        }
    }
}
