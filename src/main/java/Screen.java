/*
 * Provides the base for modal screens that run their own fixed-rate loop on a FishingCanvas, which
 * attach must set first. run points display.menu at this screen and paces frames by
 * display.maxSpeed. Each frame feeds keys to the attached InputField, calls onUpdate and refreshes
 * the canvas, until exitTo or a subclass sets finished. It then calls onExit, restores the
 * previous menu and returns result. runScreen nests another screen the same way while swapping
 * display.stage.
 */
import javax.microedition.lcdui.Graphics;

// Base class for screens that run their own frame loop
public abstract class Screen {
    public FishingCanvas display;
    public boolean active;
    public int result;
    public boolean finished;
    public InputField input;
    private long startTime;

    public Screen() {
        this.result = 0;
        this.input = null;
    }

    public final void addDirtyRect(Rect rect) {
        display.addDirtyRect(rect);
    }

    public final void addPendingRect(Rect rect) {
        display.addPendingRect(rect);
    }

    public final void clearFlags() {
        // Zeroes every one of the 21 key-state slots on the canvas.
        for (int i = 0; i < 21; i++) {
            display.keyStates[i] = 0;
        }
    }

    public final void exitTo(byte stage) {
        display.stage = stage;
        finished = true;
    }

    public final boolean isSet(int key) {
        return display.consumeKeyFlag(key);
    }

    public final boolean isFlagged(int key) {
        int state = display.keyStates[key];
        boolean held = (state & FishingCanvas.KEY_PRESSED) != 0;
        // The non-short-circuit | always calls consumeKeyFlag, so a pending flag is consumed even
        // while the key is held.
        return held | display.consumeKeyFlag(key);
    }

    public final int runScreen(byte stage) {
        // Runs a new FishingScene2 with the canvas stage set to the given value, then puts back
        // the previous stage.
        Screen screen = new FishingScene2(display);
        byte prevStage = display.stage;
        display.stage = stage;
        int value = screen.run();
        display.stage = prevStage;
        return value;
    }

    public final int runScreen(byte stage, Screen target) {
        byte prevStage = display.stage;
        display.stage = stage;
        int value = target.run();
        display.stage = prevStage;
        return value;
    }

    /**
     * Digits are drawn right to left with x as the rightmost digit. With width 8 and spacing 2, the
     * value 42 puts '2' at x and '4' at x-10, and returns x-20.
     */
    public final Point drawNumber(Sprite sprite, int value, int x, int y, Graphics g, int align, boolean hasSign) {
        if (sprite == null || sprite.image == null) {
            return null;
        }
        // signMode is always 0, so no sign glyph is drawn
        int signMode = 0;
        int startX = x;
        char[] digits = String.valueOf(value).toCharArray();
        for (int i = digits.length - 1; i >= 0; i--) {
            sprite.draw(g, digits[i] - '0', startX, y, false);
            startX -= sprite.width + sprite.spacing;
        }
        switch (signMode) {
            case 1:
                if (value < 0) {
                    sprite.draw(g, 11, startX, y, false);
                }
                break;
            case 2:
                if (value >= 0) {
                    sprite.draw(g, 10, startX, y, false);
                }
                if (value < 0) {
                    sprite.draw(g, 11, startX, y, false);
                }
                break;
        }
        return new Point(startX, y);
    }

    public final int random(int max) {
        return display.randomInt(max);
    }

    public final void attach(FishingCanvas canvas) {
        active = false;
        display = canvas;
    }

    public final void attachInput(InputField inputField) {
        if (input != null) {
            // Zeroing the old field's cursorTimer stops its countdown: a pending character stays
            // visible, but the cursor is not moved past it.
            input.cursorTimer = 0;
        }
        input = inputField;
    }

    public void onExit() {
    }

    public void onEnter() {
    }

    public void paint(Graphics g) {
    }

    public void onUpdate() {
    }

    public final int run() {
        // Starting at -maxSpeed makes the first frame skip the wait, since now minus startTime is
        // then at least maxSpeed.
        startTime = -display.maxSpeed;
        onEnter();
        clearFlags();
        display.waitForRepaint(false);
        active = true;
        display.fullRepaint = true;
        Screen savedMenu = display.menu;
        display.menu = this;
        while (true) {
            // While paused or on the logo screen, the loop only sleeps; input, updates and pacing
            // are skipped.
            if (display.gameState == FishingCanvas.GS_PAUSED || display.screenState == FishingCanvas.STATE_LOGOS) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            } else {
                long now = System.currentTimeMillis();
                // Waits until maxSpeed milliseconds have passed since the last frame, calling
                // refresh(false) while waiting.
                while (now - startTime < display.maxSpeed) {
                    display.refresh(false);
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e2) {
                    }
                    now = System.currentTimeMillis();
                }
                startTime = now;
                // Input runs before onUpdate, so a key the field accepts has already cleared all
                // key states.
                if (input != null) {
                    input.handleKey(this);
                }
                onUpdate();
                if (!finished) {
                    display.refresh(true);
                } else {
                    // onExit runs before display.menu is restored, so it still sees this screen as
                    // the menu.
                    onExit();
                    clearFlags();
                    display.menu = savedMenu;
                    display.fullRepaint = true;
                    return result;
                }
            }
        }
    }
}
