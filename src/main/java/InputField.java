/*
 * Provides multi-tap text entry into a fixed char buffer. The owning screen calls handleKey once
 * per frame. It reads and consumes canvas key flags, cycles the letter at the cursor for keys 2 to
 * 9 or writes a digit, and commits the character after ten calls without a change. paint draws the
 * text up to the cursor, blinking any pending character, and reports its area to the canvas as
 * pending. Key 10 switches among the modes the mask allows and key 11 deletes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text input field with tap-cycling character input (like old phones)
public final class InputField {
    /**
     * Bold small system font shared by every field; it sets both the measured bounds and the drawn
     * text.
     */
    private static Font font = Font.getFont(0, 1, 8);
    private static String[] upperKeys = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    private static String[] lowerKeys = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    private boolean blinkOn;
    /**
     * Fixed-length buffer in which a 0 char marks both the end of the text and an empty slot.
     */
    char[] text;
    private int cursorPos;
    private int mode;
    private int spareMode;
    private Rect bounds;
    /**
     * Calls left before the pending character is committed; 0 means nothing is pending.
     */
    int cursorTimer;
    /**
     * Bit 1 allows uppercase (mode 0), bit 2 allows lowercase (mode 1) and bit 4 allows digits
     * (mode 2).
     */
    private int allowedModes;
    private int spareCount;
    private FishingCanvas owner;
    private int blinkTimer;
    boolean bordered;
    private int color;

    public InputField(FishingCanvas owner, int length, int modeMask) {
        // Starting at -1 lets cycleMode land on the lowest allowed mode. The mask needs at least
        // one of bits 1, 2 and 4, since cycleMode keeps calling itself until a mode is allowed.
        this.mode = -1;
        this.allowedModes = 0;
        this.spareCount = 0;
        this.spareMode = 0;
        this.color = 16777215;
        this.bordered = true;
        this.text = new char[length];
        this.owner = owner;
        this.blinkOn = true;
        this.cursorPos = 0;
        this.blinkTimer = 1;
        this.allowedModes = modeMask;
        this.cursorTimer = 0;
        cycleMode();
        // Filling the buffer with 'M' sizes the bounds for a full field of wide characters; the
        // buffer is then cleared to zeros.
        for (int i = 0; i < this.text.length; i++) {
            this.text[i] = 'M';
        }
        this.bounds = new Rect(0, 0, font.charsWidth(this.text, 0, this.text.length), font.getHeight());
        for (int i = 0; i < this.text.length; i++) {
            this.text[i] = 0;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        Font prev = g.getFont();
        Rect dirty = new Rect(this.bounds);
        dirty.translate(x, y);
        g.setFont(font);
        // The clip is reset to the whole screen so a clip left by earlier drawing cannot cut off
        // the field.
        g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
        if (this.bordered) {
            g.setColor(this.color);
            g.fillRect(dirty.left, dirty.top, dirty.width(), dirty.height());
            g.setColor(0);
            g.drawRect(dirty.left, dirty.top, dirty.width(), dirty.height());
        }
        g.setColor(0);
        // blinkOn flips every two handleKey calls: the pending character blinks until cursorTimer
        // reaches 0.
        if ((this.blinkOn || this.cursorTimer == 0) && this.text[this.cursorPos] != 0) {
            g.drawChars(this.text, 0, this.cursorPos + 1, x, y + 1, 20);
        } else {
            g.drawChars(this.text, 0, this.cursorPos, x, y + 1, 20);
        }
        owner.addPendingRect(dirty);
        g.setFont(prev);
    }

    public final String getText() {
        int i = 0;
        // Stops at the first 0, or at the buffer end when every slot is filled.
        while (i < this.text.length && this.text[i] != 0) { i++; }
        return new String(this.text, 0, i);
    }

    private static char nextChar(String keys, char current) {
        // With "ABC", 'B' gives 'C' and 'C' wraps to 'A'. An empty slot, or a letter from another
        // key such as 'D', gives 'A', so pressing a different key replaces the pending letter in
        // place.
        int idx = keys.indexOf(current);
        if (idx == -1 || idx == keys.length() - 1) {
            return keys.charAt(0);
        }
        return keys.charAt(idx + 1);
    }

    public final void handleKey(Screen screen) {
        this.blinkTimer--;
        if (this.blinkTimer < 0) {
            this.blinkTimer = 1;
            this.blinkOn = !this.blinkOn;
        }
        // Ten calls after the last change the cursor moves on. It stays put on the last slot, or
        // when the slot is empty, as after a delete.
        if (this.cursorTimer > 0) {
            this.cursorTimer--;
            if (this.cursorTimer == 0
                    && this.cursorPos < this.text.length - 1
                    && this.text[this.cursorPos] != 0) {
                this.cursorPos++;
            }
        }
        // On an empty slot a delete first steps back: with "AB" committed and the cursor on slot
        // 2, it clears 'B' and leaves the cursor on slot 1.
        if (screen.isSet(11)) {
            if (this.text[this.cursorPos] == 0 && this.cursorPos > 0) {
                this.cursorPos--;
            }
            this.text[this.cursorPos] = 0;
            return;
        }
        // Mode changes and deletes return without restarting cursorTimer or clearing other key
        // states.
        if (screen.isSet(10)) {
            cycleMode();
            return;
        }
        boolean changed = true;
        switch (this.mode) {
            case 0:
                if (screen.isSet(2)) { this.text[this.cursorPos] = nextChar(upperKeys[0], this.text[this.cursorPos]); }
                else if (screen.isSet(3)) { this.text[this.cursorPos] = nextChar(upperKeys[1], this.text[this.cursorPos]); }
                else if (screen.isSet(4)) { this.text[this.cursorPos] = nextChar(upperKeys[2], this.text[this.cursorPos]); }
                else if (screen.isSet(5)) { this.text[this.cursorPos] = nextChar(upperKeys[3], this.text[this.cursorPos]); }
                else if (screen.isSet(6)) { this.text[this.cursorPos] = nextChar(upperKeys[4], this.text[this.cursorPos]); }
                else if (screen.isSet(7)) { this.text[this.cursorPos] = nextChar(upperKeys[5], this.text[this.cursorPos]); }
                else if (screen.isSet(8)) { this.text[this.cursorPos] = nextChar(upperKeys[6], this.text[this.cursorPos]); }
                else if (screen.isSet(9)) { this.text[this.cursorPos] = nextChar(upperKeys[7], this.text[this.cursorPos]); }
                else changed = false;
                break;
            case 1:
                if (screen.isSet(2)) { this.text[this.cursorPos] = nextChar(lowerKeys[0], this.text[this.cursorPos]); }
                else if (screen.isSet(3)) { this.text[this.cursorPos] = nextChar(lowerKeys[1], this.text[this.cursorPos]); }
                else if (screen.isSet(4)) { this.text[this.cursorPos] = nextChar(lowerKeys[2], this.text[this.cursorPos]); }
                else if (screen.isSet(5)) { this.text[this.cursorPos] = nextChar(lowerKeys[3], this.text[this.cursorPos]); }
                else if (screen.isSet(6)) { this.text[this.cursorPos] = nextChar(lowerKeys[4], this.text[this.cursorPos]); }
                else if (screen.isSet(7)) { this.text[this.cursorPos] = nextChar(lowerKeys[5], this.text[this.cursorPos]); }
                else if (screen.isSet(8)) { this.text[this.cursorPos] = nextChar(lowerKeys[6], this.text[this.cursorPos]); }
                else if (screen.isSet(9)) { this.text[this.cursorPos] = nextChar(lowerKeys[7], this.text[this.cursorPos]); }
                else changed = false;
                break;
            // Digits also wait out cursorTimer, so a second digit pressed within ten calls
            // overwrites the first in the same slot.
            case 2:
                if (screen.isSet(0)) this.text[this.cursorPos] = '0';
                else if (screen.isSet(1)) this.text[this.cursorPos] = '1';
                else if (screen.isSet(2)) this.text[this.cursorPos] = '2';
                else if (screen.isSet(3)) this.text[this.cursorPos] = '3';
                else if (screen.isSet(4)) this.text[this.cursorPos] = '4';
                else if (screen.isSet(5)) this.text[this.cursorPos] = '5';
                else if (screen.isSet(6)) this.text[this.cursorPos] = '6';
                else if (screen.isSet(7)) this.text[this.cursorPos] = '7';
                else if (screen.isSet(8)) this.text[this.cursorPos] = '8';
                else if (screen.isSet(9)) this.text[this.cursorPos] = '9';
                else changed = false;
                break;
        }
        // Any accepted key restarts the ten-call wait and zeroes all key states, so one press is
        // handled once.
        if (changed) {
            this.cursorTimer = 10;
            screen.clearFlags();
        }
    }

    // Advances to the next input mode allowed by the mode mask
    private void cycleMode() {
        // Modes run 0, 1, 2 and wrap; with mask 5, starting from mode 0 it tries 1, rejects it,
        // and lands on 2.
        this.mode++;
        if (this.mode >= 3) {
            this.mode = 0;
        }
        if ((this.mode == 0 && (this.allowedModes & 1) != 0)
                || (this.mode == 1 && (this.allowedModes & 2) != 0)
                || (this.mode == 2 && (this.allowedModes & 4) != 0)) {
            return;
        }
        cycleMode();
    }
}
