/*
 * Drives the stages of the fishing game as one screen class. onEnter builds the state for the
 * stage held in display.stage, paint draws it, and onUpdate reads keys once per tick. The stages
 * are the title carousel, help and sound pages, the town and fishing maps, the shops, the status
 * and tool screens, the score upload form, the fishing fight, the result page and two dialog
 * boxes. Many fields change meaning from stage to stage, so a stage's onEnter must run before its
 * paint and onUpdate. Nested stages run through runScreen, some on fresh instances, and callers
 * release large images first and reload them afterwards. Money, life, catches, owned and equipped
 * tools and the caught fish live on the shared canvas, which is how stages pass results to one
 * another, together with sceneResult and result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FishingScene2 extends Screen {
    /**
     * Loader for warning.msg entries, created anew by stage 10 each time it needs a message.
     */
    GameData loader;
    String userName;
    /**
     * Clip or frame box whose meaning depends on the stage. It is the scrollbar thumb window in
     * the shops, the icon cell on tool screens, the focus box of the upload form, and a 1 by 5
     * clip for each bar column in the fight.
     */
    private Rect frameRect;
    private Animation world;
    /**
     * Vertical distance followFish keeps between the fish and the top or bottom of the screen.
     * setupFishing sets it to centerY minus half the height of the bottom panel.
     */
    private int marginY;
    /**
     * How many copies of the scrollbar image are stacked to cover the 42-pixel track, rounded up
     * by setupShop.
     */
    private int scrollTiles;
    private int centerX;
    private int centerY;
    /**
     * Step size whose unit depends on the stage. It is the line height for text scrolling (set in
     * the constructor), the 14-pixel row pitch in the shops, the option-frame pitch in stage 6,
     * the offset of the two sound choices in stage 3, and the plus-or-minus-1 wave step in the
     * fight.
     */
    private int scrollStep;
    /**
     * Sprite state for a shop or tool panel. When it is non-null, centerPanel and setupToolPanel
     * size the panel from its bounds instead of from background.
     */
    private short[] spriteData;
    /**
     * Sprite state of the fish in the fight. drawFishing rewrites entries 0 and 3 every frame, and
     * updateFight reads entries 0, 1 and 4 to measure the fish's width.
     */
    private short[] fishSprite;
    private short[] menuSprite;
    private short[] spriteIds;
    /**
     * Per-stage table. In stage 9 its rows are price and life gain of each food, in stage 13
     * amount and price of each tool, and in the fight it is one row of type, size and start depth
     * of the hooked fish.
     */
    private int[][] itemTable;
    /**
     * One table per fish type 0 to 4 for the sell screens. Each row starts with a size threshold;
     * recalcFishValue sums column 3 and recalcFishWeight sums column 4.
     */
    private int[][][] fishTables;
    /**
     * Set once the fish reaches the surface. From then on updateFight only lifts the fish until it
     * leaves the screen and the fight is won.
     */
    private boolean reeling;
    /**
     * Top of the water in background pixels. Depth rows are counted from here, and the drawn fish
     * may not go above it.
     */
    private int minY;
    /**
     * Depth row shown by the left fight bar. It adds to the line tension and sets the slack
     * threshold for offset.
     */
    private int fishRow;
    /**
     * Countdown started when the fight is lost. While it runs the fish drifts away and the line is
     * not drawn; reaching zero ends the screen.
     */
    private int timer;
    /**
     * Cycles 0, 1, 2 in the fight. The tension limits are tested only when it is 0, and the fish
     * depth drifts each time it wraps.
     */
    private int tickCounter;
    /**
     * Random vertical jitter added to the fish's drawn y, kept within one row height either way.
     */
    private int tiltValue;
    private boolean yesSelected;
    private InputField[] buttons;
    private Image scrollbarImage;
    private Image background;
    private Image lifeBar;
    private Image toolIcon;
    private Image mapImage;
    private Image pointImage;
    private Image talkFrame;
    private Image buffer;
    private Image[] toolImages;
    private Image panelImage;
    /**
     * Picture height of each of the five help pages. setupHelpPages measures it once, and
     * drawHelpPages uses it to place the text under each picture.
     */
    private int[] pageHeights;
    private int textX;
    private int textY;
    /**
     * Nine tenths of rodStrength. Tension above it, but not above rodStrength, loses the fight
     * with result -1.
     */
    private int breakLimit;
    /**
     * Deepest row moveFightBar lets fishRow reach: one less than the start row taken from the fish
     * table.
     */
    private int maxDepth;
    /**
     * Rows of a scrolling list shown at once. moveCursor keeps cursor below this value.
     */
    private int visibleRows;
    /**
     * Upper limit of offset in the fight: rod column 2 plus roll tool column 1.
     */
    private int strength;
    /**
     * Number of entries in the current list or grid. moveValue wraps or clamps selected against
     * it.
     */
    private int count;
    private Sprite numberDisplay;
    private int numberX;
    private int numberY;
    /**
     * Row of the highlight inside the visible window of a scrolling list, so currentIndex is
     * selected plus cursor. The fight reuses it as the sprite sequence of the fish facing left.
     */
    private int cursor;
    private int frameX;
    private int frameY;
    /**
     * Line pull in the fight, from 0 to strength. It grows while key 12 is held and adds to
     * fishRow to form the tension.
     */
    private int offset;
    /**
     * Slack countdown in the fight. It drops on each tick the line is slack, pulling on a slack
     * line refills it to 50, and at zero the fight is lost with result -3.
     */
    private int timeLeft;
    /**
     * Height of one of the 12 depth rows of the fight background.
     */
    private int rowHeight;
    private Rect viewRect;
    private Rect dialogRect;
    /**
     * Tension limit of the fight: rod column 1 plus line column 1. Going over it gives result -2.
     */
    private int rodStrength;
    private Rect listRect;
    /**
     * Countdown in ticks, consumed by tickDelayedAction. It times the talk frame of stage 7, the
     * life of the stage 101 message box, and the two-tick pace of the pull bar in the fight.
     */
    private int pendingValue;
    /**
     * Selected entry, or in scrolling lists the index of the first visible row. The fight reuses
     * it as the number of wave columns.
     */
    private int selected;
    private int scrollX;
    private int scrollY;
    private int panelX;
    private int panelY;
    private String[] lines;
    private int padding = 4;
    private String[][] wrappedLines;
    private int iconX;
    private int iconY;
    private int toolIndex;
    /**
     * Horizontal speed of the fish in the fight, negative to the left. The sell screens reuse it
     * as the money total of the highlighted fish type.
     */
    private int direction;
    /**
     * topLimit and bottomLimit are the lowest and highest viewY that followFish allows.
     * setupFishing sets bottomLimit so the bottom of the water stays at the screen bottom.
     */
    private int topLimit;
    private int bottomLimit;
    /**
     * Scroll or anchor position whose meaning depends on the stage: a map view origin, a text
     * scroll offset, a panel corner, or the cursor x of a shop.
     */
    private int viewX;
    private int viewY;
    /**
     * Target point: the fish position in the fight, or the spot the camera glides toward on the
     * two maps.
     */
    private Point fishPoint;
    private Point[] mapPoints;
    /**
     * Current map centre. Stages 5 and 16 move it toward fishPoint each tick and read keys only
     * once the two are equal.
     */
    private Point cameraPoint;
    /**
     * True from the start of an upload until its outcome message is shown. While it is true, stage
     * 10 polls uploadStep instead of reading keys.
     */
    private boolean uploading;
    String phone;
    String message;
    private String[] messages;
    /**
     * Index into the warning.msg entries for the upload outcome. Value 18 is shown with message
     * inserted between entries 18 and 19.
     */
    public int errorCode;
    /**
     * Upload progress: 1 before a start, counted up each tick while waiting, and 999 to report
     * that the upload has ended.
     */
    public int uploadStep;
    /**
     * Network chosen in the choice bar: 0 for the left label, 1 for the right.
     */
    private int netChoice;
    /**
     * Upload form state: 0 while editing the two fields, 1 while choosing a network, 2 once the
     * choice is confirmed and the upload may start.
     */
    private int loginState;
    /**
     * True when the left network label was confirmed in state 1.
     */
    public boolean viaWap;

    /**
     * Sets the defaults shared by all stages. viewRect starts as the text area that the help and
     * result pages measure their text against.
     */
    public FishingScene2(FishingCanvas display) {
        this.pendingValue = 0;
        this.world = new Animation();
        this.selected = 0;
        this.count = 0;
        this.cursor = 0;
        this.visibleRows = 4;
        this.toolIndex = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.frameX = 0;
        this.frameY = 0;
        this.panelX = 0;
        this.panelY = 0;
        this.viewRect = new Rect(12, 28, 164, 184);
        this.iconX = 56;
        this.iconY = 0;
        this.uploading = false;
        this.uploadStep = 1;
        this.errorCode = -1;
        this.loginState = 0;
        this.tickCounter = 0;
        this.reeling = false;
        this.topLimit = 5;
        this.minY = 20;
        // attach runs before the lines below because they read the canvas through this.display.
        this.attach(display);
        this.scrollStep = this.display.lineHeight;
        // Screen centre, used to centre panels and dialogs. For example, a 176-pixel-wide screen
        // gives centerX 88.
        this.centerX = this.display.screenWidth >> 1;
        this.centerY = this.display.screenHeight >> 1;
    }

    /**
     * Adds a signed amount and clamps money to 0 through 9999999. For example, 50 minus 80 gives
     * 0, and 9999990 plus 20 gives 9999999.
     */
    private void addMoney(int amount) {
        int max = 9999999;
        this.display.money += amount;
        if (this.display.money < 0) {
            this.display.money = 0;
            return;
        }
        if (this.display.money > max) {
            this.display.money = max;
        }
    }

    /**
     * Moves the highlight by step and scrolls the window when the highlight leaves the visible
     * rows. For example, with 4 visible rows, 7 entries, cursor 3 and selected 0, a step of 1
     * gives selected 1 and cursor 3. The window stops at selected 3, since 7 minus 4 is 3, and
     * moving above row 0 scrolls back no further than selected 0.
     */
    private void moveCursor(int step) {
        this.cursor += step;
        if (this.cursor < 0) {
            this.selected += this.cursor;
            if (this.selected < 0) {
                this.selected = 0;
            }
            this.cursor = 0;
        } else if (this.cursor >= this.visibleRows) {
            this.selected += this.cursor - this.visibleRows + 1;
            if (this.selected > this.count - this.visibleRows) {
                this.selected = this.count - this.visibleRows;
            }
            this.cursor = this.visibleRows - 1;
        }
        // Only the list area is queued for redraw. Callers that also change other numbers on
        // screen set fullRepaint themselves.
        this.addPendingRect(this.listRect);
    }

    // Moves the fish depth (fishSide) or the line tension by step, within their limits.
    private void moveFightBar(int step, boolean fishSide) {
        if (fishSide) {
            // Row the fish body is in now; the depth bar may drift at most three rows from it. For
            // example, a fish in row 5 lets fishRow range over 2 to 8, then capped by maxDepth and
            // floored at 1.
            int row = (this.fishPoint.y - this.minY) / this.rowHeight;
            int max = Math.min(this.maxDepth, row + 3);
            int min = Math.max(1, row - 3);
            int value = this.fishRow + step;
            if (value > max) {
                value = max;
            } else if (value < min) {
                value = min;
            }
            this.fishRow = value;
            return;
        }
        // Line side: offset stays within 0 to strength.
        int value = this.offset + step;
        if (value > this.strength) {
            value = this.strength;
        } else if (value < 0) {
            value = 0;
        }
        this.offset = value;
    }

    /**
     * Moves selected by step, either wrapping around count or stopping at the ends. For example,
     * with count 5, selected 4 and step 1, wrapping gives 0 and clamping keeps 4.
     */
    private void moveValue(int step, boolean wrap) {
        this.selected += step;
        if (wrap) {
            if (this.selected < 0) {
                this.selected += this.count;
                return;
            }
            if (this.selected >= this.count) {
                this.selected -= this.count;
                return;
            }
        } else {
            if (this.selected < 0) {
                this.selected = 0;
                return;
            }
            if (this.selected >= this.count) {
                this.selected = this.count - 1;
            }
        }
    }

    /**
     * Tells whether the tool kind at index selected owns at least one item with a positive count
     * in itemData. Stage 18 uses it before opening the equip list.
     */
    private boolean hasItems() {
        for (int i = 0; i < this.display.itemData[this.selected].length; ++i) {
            if (this.display.itemData[this.selected][i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts into direction a sum over every stored catch of the fish type under the cursor: column
     * 4 of each catch's matching table row. Stage 8 shows this total and sellByWeight pays it.
     */
    private void recalcFishWeight() {
        int type = this.currentIndex();
        this.direction = 0;
        int last = this.fishTables[type].length - 1;
        // catches always has 128 catch slots. A slot whose type is -1 is empty and matches no
        // fish type, because types run 0 to 4.
        for (int i = 0; i < 128; ++i) {
            // For each catch, the inner loop walks up from the last row and stops at the first row
            // whose threshold the catch size reaches. For example, with thresholds 0, 10 and 20, a
            // size of 15 stops at row 1.
            if (this.display.catches[i][0] == type) {
                int j;
                for (j = last; j >= 0 && this.display.catches[i][1] < this.fishTables[type][j][0]; --j) {
                }
                this.direction += this.fishTables[type][j][4];
            }
        }
    }

    /**
     * Same walk as recalcFishWeight, but sums column 3, for stage 11 and sellByValue.
     */
    private void recalcFishValue() {
        int type = this.currentIndex();
        this.direction = 0;
        int last = this.fishTables[type].length - 1;
        for (int i = 0; i < 128; ++i) {
            if (this.display.catches[i][0] == type) {
                int j;
                for (j = last; j >= 0 && this.display.catches[i][1] < this.fishTables[type][j][0]; --j) {
                }
                this.direction += this.fishTables[type][j][3];
            }
        }
    }

    /**
     * Returns p moved so that a view centred on it stays inside the map image. For example, a
     * 300-pixel-wide map and a 152-pixel-wide view keep x within 76 to 224.
     */
    private Point clampToMap(Point p) {
        int maxX = this.mapImage.getWidth();
        int maxY = this.mapImage.getHeight();
        int halfW = this.viewRect.width() >> 1;
        int halfH = this.viewRect.height() >> 1;
        Point result = new Point(p);
        if (result.x < halfW) {
            result.x = halfW;
        } else if (result.x > maxX - halfW) {
            result.x = maxX - halfW;
        }
        if (result.y < halfH) {
            result.y = halfH;
        } else if (result.y > maxY - halfH) {
            result.y = maxY - halfH;
        }
        return result;
    }

    /**
     * Drops the large images before a nested screen runs. The caller reloads what it needs
     * afterwards with loadMapAssets, loadChoiceImages, loadStatusImages or loadToolImages.
     */
    private void releaseImages() {
        this.background = null;
        this.mapImage = null;
        this.toolIcon = null;
        this.talkFrame = null;
        this.toolImages = null;
        this.panelImage = null;
        if (this.world.sheet != null) {
            this.world.sheet.releaseImages();
        }
    }

    /**
     * Absolute index of the highlighted entry in a scrolling list.
     */
    private int currentIndex() {
        return this.selected + this.cursor;
    }

    /**
     * Index one step away from selected, wrapped once around count, without changing selected. The
     * title carousel uses it to draw the entry sliding out. For example, count 6, selected 0 and
     * step -1 give 5.
     */
    private int wrappedIndex(int step, boolean wrap) {
        int index = this.selected + step;
        if (index < 0) {
            index += this.count;
        } else if (index >= this.count) {
            index -= this.count;
        }
        return index;
    }

    /**
     * Centres a panel on the screen, sized from the spriteData bounds when set and otherwise from
     * background. It also copies the current back buffer into buffer so paint can redraw the scene
     * behind the panel.
     */
    private void centerPanel() {
        int halfW;
        int halfH;
        if (this.spriteData != null) {
            Rect bounds = this.world.getBounds(this.spriteData);
            halfW = bounds.width() >> 1;
            halfH = bounds.height() >> 1;
        } else {
            halfW = this.background.getWidth() >> 1;
            halfH = this.background.getHeight() >> 1;
        }
        this.buffer = Image.createImage(this.display.backBuffer);
        this.viewRect = new Rect(this.centerX - halfW, this.centerY - halfH, this.centerX + halfW, this.centerY + halfH);
    }

    // Picks the nearest town spot in the given direction (0 left, 1 up, 2 right, 3 down).
    private void moveOnMap(int dir) {
        // Town spots are the groups of the sequence in menuSprite[0]; each spot's position is the
        // centre of its bounds.
        ShapeSet set = this.world.sequences[this.menuSprite[0]];
        byte total = set.count;
        Point best = null;
        Point from = set.groups[this.selected].unionBounds(0, 0).center();
        // Starting score: minus half of map width plus height (the shift binds after the
        // addition), so a spot farther off than that is never picked.
        int bestScore = -(this.mapImage.getWidth() + this.mapImage.getHeight() >> 1);
        switch (dir) {
            case 0:
                // Score is minus the distance along the direction and minus four times the
                // distance across it, so spots in line are preferred. For example, going left from
                // (100,100), the spot (60,100) scores -40 and (90,80) scores -10 - 80 = -90, so
                // (60,100) wins.
                for (int i = 0; i < total; ++i) {
                    Point p;
                    int score;
                    if (i != this.selected && (p = set.groups[i].unionBounds(0, 0).center()).x < from.x
                            && (score = -Math.abs(p.x - from.x) - (Math.abs(p.y - from.y) << 2)) > bestScore) {
                        bestScore = score;
                        this.selected = i;
                        best = p;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < total; ++i) {
                    Point p;
                    int score;
                    if (i != this.selected && (p = set.groups[i].unionBounds(0, 0).center()).y < from.y
                            && (score = -Math.abs(p.y - from.y) - (Math.abs(p.x - from.x) << 2)) > bestScore) {
                        bestScore = score;
                        this.selected = i;
                        best = p;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < total; ++i) {
                    Point p;
                    int score;
                    if (i != this.selected && (p = set.groups[i].unionBounds(0, 0).center()).x > from.x
                            && (score = -Math.abs(p.x - from.x) - (Math.abs(p.y - from.y) << 2)) > bestScore) {
                        bestScore = score;
                        this.selected = i;
                        best = p;
                    }
                }
                break;
            case 3:
                for (int i = 0; i < total; ++i) {
                    Point p;
                    int score;
                    if (i != this.selected && (p = set.groups[i].unionBounds(0, 0).center()).y > from.y
                            && (score = -Math.abs(p.y - from.y) - (Math.abs(p.x - from.x) << 2)) > bestScore) {
                        bestScore = score;
                        this.selected = i;
                        best = p;
                    }
                }
                break;
            default:
                break;
        }
        // When no spot qualifies, the target stays put. Otherwise the camera glides to the new
        // spot during stage 5's updates.
        if (best != null) {
            this.fishPoint = best;
        }
    }

    /**
     * Sets viewX and viewY so that p sits in the middle of viewRect, clamped so the view never
     * shows past the map edges. It then subtracts the view's top-left corner, because paint draws
     * the map at -viewX, -viewY. For example, p.x 200 and a view 152 wide give 124, and with left
     * 12 the result is 112.
     */
    private void centerViewOn(Point p) {
        int width = this.viewRect.width();
        int height = this.viewRect.height();
        this.viewX = p.x - (width >> 1);
        this.viewY = p.y - (height >> 1);
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > this.mapImage.getWidth() - width) {
            this.viewX = this.mapImage.getWidth() - width;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        } else if (this.viewY > this.mapImage.getHeight() - height) {
            this.viewY = this.mapImage.getHeight() - height;
        }
        this.viewX -= this.viewRect.left;
        this.viewY -= this.viewRect.top;
        // The whole screen is redrawn, since the map moved under every part of the view.
        this.display.fullRepaint = true;
    }

    // Keeps the fish inside the visible area by moving the view.
    private void followFish() {
        // The old values are kept so a repaint is requested only when the view actually moved.
        int oldX = this.viewX;
        int oldY = this.viewY;
        // The horizontal margin is a fixed 20 pixels on each side.
        if (this.fishPoint.x - this.viewX < 20) {
            this.viewX = this.fishPoint.x - 20;
        } else if (this.fishPoint.x - this.viewX > this.display.screenWidth - 20) {
            this.viewX = this.fishPoint.x + 20 - this.display.screenWidth;
        }
        int margin = this.marginY;
        if (this.fishPoint.y - this.viewY < margin) {
            this.viewY = this.fishPoint.y - margin;
        } else if (this.fishPoint.y - this.viewY > this.display.screenHeight - margin) {
            this.viewY = this.fishPoint.y + margin - this.display.screenHeight;
        }
        // After following the fish, viewY is held between topLimit and bottomLimit, so the view
        // never scrolls below the water bottom.
        if (this.viewY < this.topLimit) {
            this.viewY = this.topLimit;
        } else if (this.viewY > this.bottomLimit) {
            this.viewY = this.bottomLimit;
        }
        if (this.viewX != oldX || this.viewY != oldY) {
            this.display.fullRepaint = true;
        }
    }

    /**
     * Draws the scrollbar thumb. The image is tiled down the whole track, but the clip is
     * frameRect moved down by index times scrollY, so only one thumb-high slice shows. For
     * example, 7 entries give scrollY 42 / 7 = 6, and index 3 shows the slice from 18 to 24
     * pixels.
     */
    private void drawScrollbar(Graphics g) {
        int height = this.scrollbarImage.getHeight();
        int index = this.currentIndex();
        Rect clip = new Rect(this.frameRect);
        clip.translate(0, index * this.scrollY);
        for (int i = 0; i < this.scrollTiles; ++i) {
            this.display.drawImageClipped(g, this.scrollbarImage, this.frameX, this.frameY + i * height, false, clip);
        }
    }

    /**
     * Draws a bar of value times 4 one-pixel columns. Each column is lifeBar seen through base,
     * moved right by one per column. yOffset draws the image higher so a lower band of it shows in
     * the clip. For example, fishRow 5 gives 20 columns.
     */
    private void drawBar(Graphics g, int value, int scale, int mode, int yOffset, Rect base) {
        Rect clip = new Rect(base);
        clip.translate(this.textX, this.textY);
        int length = value << 2;
        for (int i = 0; i < length; ++i) {
            this.display.drawImageClipped(g, this.lifeBar, this.textX + i, this.textY - yOffset, false, clip);
            clip.translate(1, 0);
        }
    }

    /**
     * Icons sit in a grid three cells wide, each cell the size of cell. The image is drawn shifted
     * left and up by the chosen cell's position and clipped to cell. For example, index 4 is
     * column 1, row 1.
     */
    private void drawIconCell(Graphics g, Image image, int index, Rect cell) {
        this.display.drawImageClipped(g, image, cell.left - index % 3 * cell.width(), cell.top - index / 3 * cell.height(), false, cell);
    }

    private void drawToolIcon(Graphics g) {
        this.drawIconCell(g, this.toolIcon, this.selected, this.frameRect);
    }

    /**
     * life is capped at 100 by buyFood, so this bar is at most 50 pixels wide.
     */
    private void drawLifeBar(Graphics g) {
        // One pixel column per two points of life; for example, life 75 draws 37 columns.
        int half = this.display.life >> 1;
        for (int i = 0; i < half; ++i) {
            this.display.drawImageAt(g, this.lifeBar, this.textX + i, this.textY, false);
        }
    }

    /**
     * Lays out the shared shop list: the cursor image at the panel's left, item icons to its right
     * in a 77 by 56 list, a 42-pixel scrollbar track 66 pixels in, and the money number. It calls
     * centerPanel first, so viewRect is the centred panel before anything is placed.
     */
    private void setupShop(int unused, int offsetY) {
        this.pointImage = FishingCanvas.loadImage("/town_point.png");
        this.scrollbarImage = FishingCanvas.loadImage("/scrollbar.png");
        this.centerPanel();
        this.scrollStep = 14;
        this.viewX = this.viewRect.left + 7;
        this.viewY = this.viewRect.top + offsetY;
        this.iconX = this.viewX + this.pointImage.getWidth();
        this.iconY = this.viewY;
        this.listRect = new Rect(this.viewX, this.viewY, this.viewX + 77, this.viewY + 56);
        this.frameRect = new Rect(this.viewX, this.viewY, this.viewX + this.scrollbarImage.getWidth(), this.viewY);
        this.frameRect.translate(66, 6);
        this.frameX = this.frameRect.left;
        this.frameY = this.frameRect.top;
        // Thumb height is 42 divided by the number of entries; with count 0 the earlier scrollY is
        // kept. For example, 5 entries give 8.
        if (this.count != 0) {
            this.scrollY = 42 / this.count;
        }
        // frameRect gets the thumb height here, and drawScrollbar moves it down per entry.
        this.frameRect.bottom += this.scrollY;
        // Ceiling of 42 over the tile height. For example, a 10-pixel tile gives 4 with remainder
        // 2, so 5 tiles.
        this.scrollTiles = 42 / this.scrollbarImage.getHeight();
        if (42 % this.scrollbarImage.getHeight() != 0) {
            ++this.scrollTiles;
        }
        // Digit sprite from number.png with 7 by 11 cells. numberX is 81 pixels into the panel
        // less the sprite's width.
        this.numberDisplay = new Sprite("/number.png", this.display, 0, 0, 7, 11, 0);
        this.numberX = this.viewRect.left + 81 - this.numberDisplay.width;
        this.numberY = this.viewRect.top + 62;
    }

    /**
     * Counts pendingValue down by one. It returns true while the countdown is still running. On
     * the tick the countdown reaches zero it asks for a full repaint and returns false, and with
     * nothing pending it also returns false. For example, from 2 the first call returns true and
     * the second returns false.
     */
    private boolean tickDelayedAction(boolean wait) {
        if (this.pendingValue > 0) {
            --this.pendingValue;
            if (this.pendingValue == 0) {
                this.display.fullRepaint = true;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Centres the tool panel as centerPanel does and takes the tool kind from display.sceneResult.
     * It places a 34 by 34 icon cell at 24, 6 and a 61 by 29 text area at 5, 44 inside the panel.
     */
    private void setupToolPanel() {
        int halfW;
        int halfH;
        if (this.spriteData != null) {
            Rect bounds = this.world.getBounds(this.spriteData);
            halfW = bounds.width() >> 1;
            halfH = bounds.height() >> 1;
        } else {
            halfW = this.background.getWidth() >> 1;
            halfH = this.background.getHeight() >> 1;
        }
        this.buffer = Image.createImage(this.display.backBuffer);
        this.toolIndex = this.display.sceneResult;
        this.viewRect = new Rect(this.centerX - halfW, this.centerY - halfH, this.centerX + halfW, this.centerY + halfH);
        this.frameRect = new Rect(0, 0, 34, 34);
        this.frameRect.translate(this.viewRect.left + 24, this.viewRect.top + 6);
        this.listRect = new Rect(0, 0, 61, 29);
        this.listRect.translate(this.viewRect.left + 5, this.viewRect.top + 44);
    }

    /**
     * Builds the fishing fight. Everything that followFish and updateFight read (rowHeight,
     * marginY, bottomLimit, fishPoint) is set before followFish is first called.
     */
    private void setupFishing() {
        GameData loader = new GameData();
        this.world.load("/game.prj", this.display);
        Image water = FishingCanvas.loadImage("/fight_water.png");
        this.lifeBar = FishingCanvas.loadImage("/fight_ui_bar.png");
        // The background is half the water image wide and twice its height. The top half shows the
        // right half of the water image and the bottom half its left half. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        int halfWidth = water.getWidth() >> 1;
        int height = water.getHeight() << 1;
        this.background = Image.createImage(halfWidth, height);
        Graphics graphics = this.background.getGraphics();
        graphics.drawImage(water, -halfWidth, 0, 20);
        graphics.drawImage(water, 0, water.getHeight(), 20);
        // Twelve depth rows fill the water below minY. For example, a background 260 high gives
        // (260 - 20) / 12 = 20.
        this.rowHeight = (height - this.minY) / 12;
        this.panelImage = FishingCanvas.loadImage("/fight_ui.png");
        this.frameY = this.display.screenHeight - this.panelImage.getHeight();
        // Copies of the background needed across the screen, plus one extra, plus one more when
        // the width is not a whole multiple. For example, width 176 and halfWidth 88 give 3.
        this.scrollX = 1 + this.display.screenWidth / halfWidth;
        this.textY = this.frameY + 9;
        // A 1 by 5 clip used by drawBar for each bar column.
        this.frameRect = new Rect(0, 0, 1, 5);
        if (this.display.screenWidth % halfWidth != 0) {
            ++this.scrollX;
        }
        this.viewX = 0;
        // The view starts at the bottom of the water, and bottomLimit keeps it from going any
        // lower.
        this.viewY = height - this.display.screenHeight;
        this.bottomLimit = this.viewY;
        // Two ticks until the first pull-bar update; updateFight sets the countdown back to 2
        // after each update.
        this.pendingValue = 2;
        this.scrollStep = 1;
        this.scrollY = 0;
        // The wave is drawn in 20-pixel columns and selected counts them, rounded up. For example,
        // 176 / 20 is 8 with a remainder, so there are 9 columns.
        this.numberX = 20;
        this.selected = this.display.screenWidth / this.numberX;
        if (this.display.screenWidth % this.numberX != 0) {
            ++this.selected;
        }
        // Single row describing the hooked fish: type, size, and the start depth filled in from
        // the table below. If no table row matches, the start depth stays 0.
        this.itemTable = new int[1][];
        this.itemTable[0] = new int[3];
        int type = this.display.caughtFish[0];
        this.itemTable[0][0] = type;
        this.itemTable[0][1] = this.display.caughtFish[1];
        int[][] table;
        // Type 4 and any value not listed use the last table.
        switch (this.itemTable[0][0]) {
            case 0:
                table = loader.loadTable("/fish_black.jdat");
                break;
            case 1:
                table = loader.loadTable("/fish_grouper.jdat");
                break;
            case 2:
                table = loader.loadTable("/fish_parrot.jdat");
                break;
            case 3:
                table = loader.loadTable("/fish_scent.jdat");
                break;
            default:
                table = loader.loadTable("/fish_sparrow.jdat");
                break;
        }
        // Takes the first row, from the top, whose column 0 does not exceed the caught size. Its
        // column 1 is the start depth and its column 2 is kept in caughtFish[8] for the result
        // screen.
        for (int i = 0; i < table.length; ++i) {
            if (this.itemTable[0][1] >= table[i][0]) {
                this.itemTable[0][2] = table[i][1];
                this.display.caughtFish[8] = table[i][2];
                break;
            }
        }
        // Each fish type has two sprite sequences starting at 13 plus twice the type. drawFishing
        // uses this one while the fish moves left and the next one while it moves right. For
        // example, type 2 uses 17 and 18.
        this.cursor = 13 + (this.itemTable[0][0] << 1);
        this.fishSprite = ShapeSet.createState(this.cursor, 1, 4);
        this.fishRow = this.itemTable[0][2];
        // The fish starts at the bottom pixel of its start row. With rowHeight 20 and start row 6,
        // that is 20 * 6 + 20 + 19 = 159.
        this.fishPoint = new Point(this.centerX, this.rowHeight * this.fishRow + this.minY + this.rowHeight - 1);
        // The fish starts by moving one pixel left per tick.
        this.direction = -1;
        this.numberY = height - this.panelImage.getHeight() - 10;
        this.marginY = this.centerY - (this.panelImage.getHeight() >> 1);
        this.followFish();
        this.strength = 0;
        // Rod and line set the tension limit, while rod and roll tool set how far the line can be
        // pulled. equippedItems slots 0, 1 and 3 hold the rod, roll tool and line.
        int[][] rodTable = loader.loadTable("/fishrod.jdat");
        this.rodStrength = rodTable[this.display.equippedItems[0]][1];
        this.strength += rodTable[this.display.equippedItems[0]][2];
        int[][] lineTable = loader.loadTable("/line.jdat");
        this.rodStrength += lineTable[this.display.equippedItems[3]][1];
        // For example, rodStrength 50 gives breakLimit 45.
        this.breakLimit = this.rodStrength * 9 / 10;
        int[][] rollTable = loader.loadTable("/rolltool.jdat");
        this.strength += rollTable[this.display.equippedItems[1]][1];
        // Depth is capped one row above the start row, and the bar starts two rows above it. For
        // example, start row 8 gives maxDepth 7 and fishRow 6, while the fish itself was placed in
        // row 8.
        this.maxDepth = this.itemTable[0][2] - 1;
        this.fishRow = this.maxDepth - 1;
        this.timeLeft = 50;
    }

    /**
     * Draws the fight in this order: wave columns, the fish, the line from the rod to the fish,
     * then the bottom panel with the depth bar and the pull bar.
     */
    private void drawFishing(Graphics g) {
        int width = this.background.getWidth();
        // Each column is shifted vertically by a wave value that changes one pixel per column and
        // turns at plus or minus 1. It starts from the phase updateFight keeps in scrollY.
        int wave = this.scrollY;
        int waveStep = -this.scrollStep;
        Rect column = new Rect(0, 0, this.numberX, this.display.screenHeight);
        for (int i = 0; i < this.selected; ++i) {
            // Copies start one background width left of the scrolled position and step right by
            // that width.
            int x = -this.viewX - width;
            for (int j = 0; j < this.scrollX; ++j) {
                if (x >= 0 || x < this.display.screenWidth) {
                    this.display.drawImageClipped(g, this.background, x, -this.viewY + wave, false, column);
                }
                x += width;
            }
            if ((wave += waveStep) >= 1) {
                waveStep = -1;
            } else if (wave <= -1) {
                waveStep = 1;
            }
            // The clip moves on to the next 20-pixel column.
            column.translate(this.numberX, 0);
        }
        this.fishSprite[3] = 1;
        // direction picks the facing: the sequence in cursor while the fish moves left, the next
        // one while it moves right.
        if (this.direction <= -1) {
            this.fishSprite[0] = (short) this.cursor;
        } else {
            this.fishSprite[0] = (short) (this.cursor + 1);
        }
        int fishX = this.fishPoint.x - this.viewX;
        // tiltValue moves only the drawn fish, not fishPoint.
        int fishY = this.fishPoint.y - this.viewY + this.tiltValue;
        this.world.draw(fishX, fishY, g, this.fishSprite);
        // The line is hidden once the fight is lost and timer is running.
        if (this.timer <= 0) {
            // fishing line from the rod to the fish, clipped to the dirty areas
            g.setColor(14540253);
            FishingCanvas canvas = this.display;
            // The line runs from the top of the screen at the rod's x (centerX in background
            // space) to the fish.
            Rect line = new Rect(this.centerX - this.viewX, 0, fishX, fishY);
            boolean visible = false;
            // clip is the line's box with its corners sorted, because the line may slope either
            // way.
            Rect clip = new Rect(line);
            if (clip.left > clip.right) {
                int swap = clip.left;
                clip.left = clip.right;
                clip.right = swap;
            }
            if (clip.top > clip.bottom) {
                int swap = clip.top;
                clip.top = clip.bottom;
                clip.bottom = swap;
            }
            // Nothing is drawn when the box lies entirely off screen.
            if (clip.intersectWith(new Rect(0, 0, canvas.screenWidth, canvas.screenHeight))) {
                canvas.addDirtyRect(clip);
                Rect box = new Rect(clip);
                // On a partial repaint, the line is drawn once for each dirty rect it crosses,
                // clipped to that overlap. On a full repaint, or with no slots, it is drawn once
                // through its whole box.
                if (!canvas.fullRepaint && canvas.slotCount != 0) {
                    for (short s = 0; s < canvas.activeCount; ++s) {
                        // A previous hit shrank clip, so it is restored from the sorted box before
                        // testing the next dirty rect.
                        if (visible) {
                            clip.copyFrom(box);
                        }
                        if (visible = clip.intersectWith(canvas.dirtyRects[s])) {
                            g.setClip(clip.left, clip.top, clip.width() + 1, clip.height() + 1);
                            g.drawLine(line.left, line.top, line.right, line.bottom);
                        }
                    }
                } else {
                    g.setClip(clip.left, clip.top, clip.width() + 1, clip.height() + 1);
                    g.drawLine(line.left, line.top, line.right, line.bottom);
                }
            }
        }
        this.display.drawImageAt(g, this.panelImage, 0, this.frameY, false);
        // The depth bar is at x 41 and the pull bar at x 114. The second draws the image 5 pixels
        // higher, so a different band of lifeBar shows.
        this.textX = 41;
        this.drawBar(g, this.fishRow, 4, 0, 0, this.frameRect);
        this.textX = 114;
        this.drawBar(g, this.offset, 4, 0, 5, this.frameRect);
    }

    /**
     * Images of stage 7, reloaded after each nested tool screen.
     */
    private void loadChoiceImages() {
        this.toolIcon = FishingCanvas.loadImage("/town_choice_fishtool.png");
        this.talkFrame = FishingCanvas.loadImage("/talkframe.png");
    }

    /**
     * Prepares the five-page help of stage 22. Help text 4 holds a title and a body per page
     * (entries 2i and 2i+1), each wrapped to the view width, and the picture for page i is group i
     * of menuSprite's sequence.
     */
    private void setupHelpPages() {
        GameData loader = new GameData();
        this.world.load("/title.prj", this.display);
        this.background = FishingCanvas.loadImage("/page.png");
        String[] texts = loader.loadLines("/help.msg", 4);
        int width = this.viewRect.width();
        // Half of the width left over after whole two-character units. For example, width 152 and
        // charWidth 12 leave 8, so 4.
        this.viewX = width % (this.display.charWidth << 1) >> 1;
        this.viewY = 0;
        this.spriteIds = ShapeSet.createState(1, 0, 8);
        this.spriteIds[4] = 4;
        this.menuSprite = ShapeSet.createState(3, 1, 8);
        this.wrappedLines = new String[10][];
        this.pageHeights = new int[5];
        // numberY adds up every picture and every text line, then drops one view height. The
        // result is the largest scroll that stage 22 allows.
        this.numberY = 0;
        for (int i = 0; i < 5; ++i) {
            int index = i << 1;
            this.wrappedLines[index] = this.display.wrapText(texts[index], width);
            this.wrappedLines[index + 1] = this.display.wrapText(texts[index + 1], width);
            this.pageHeights[i] = this.world.sequences[this.menuSprite[0]].groups[i].unionBounds(0, 0).height();
            this.numberY += this.pageHeights[i];
            this.numberY += this.display.lineHeight * this.wrappedLines[index].length;
            this.numberY += this.display.lineHeight * this.wrappedLines[index + 1].length;
        }
        this.numberY -= this.viewRect.height();
    }

    /**
     * y is the scroll offset of the next block's top. Each picture, title and body is drawn at
     * viewRect.top - y, and y then falls by that block's height, so the blocks stack downward.
     */
    private void drawHelpPages(Graphics g) {
        this.display.drawImageAt(g, this.background, 0, 0, false);
        this.world.draw(this.iconX, this.iconY, g, this.spriteIds);
        g.setColor(255, 255, 255);
        int y = this.viewY;
        // sheet.bounds is set to viewRect only while these pictures are drawn and is cleared at
        // the end.
        this.world.sheet.bounds = this.viewRect;
        for (int i = 0; i < 5; ++i) {
            int index = i << 1;
            this.menuSprite[4] = (short) i;
            this.world.draw(this.centerX, this.viewRect.top - y, g, this.menuSprite);
            int afterImage = y - this.pageHeights[i];
            this.display.drawShadowedTextBlock(g, this.wrappedLines[index], 0, this.wrappedLines[index].length, 0, this.centerX,
                    this.viewRect.top - afterImage, 1, 17, false, this.viewRect);
            int afterTitle = afterImage - this.wrappedLines[index].length * this.display.lineHeight;
            ++index;
            this.display.drawShadowedTextBlock(g, this.wrappedLines[index], 0, this.wrappedLines[index].length, 0, this.viewRect.left,
                    this.viewRect.top - afterTitle, 1, 20, false, this.viewRect);
            // Drawing stops once the next block would start below the view.
            if ((y = afterTitle - this.wrappedLines[index].length * this.display.lineHeight) <= -this.viewRect.height()) {
                break;
            }
        }
        this.world.sheet.bounds = null;
    }

    /**
     * Screen 21 restarts the fishing tune when it ends. Other screens leave music as it
     * is.
     */
    public final void onExit() {
        switch (this.display.stage) {
            case 21: {
                this.display.stopMusic();
                this.display.playMusic("/fish.mid", -1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets up the screen selected by stage. The help and result screens (2, 4, 21, 22) measure
     * text against the viewRect set in the constructor.
     */
    public final void onEnter() {
        switch (this.display.stage) {
            // Title menu: a carousel over the groups of menuSprite's sequence, with its area
            // placed at 65, 185; count is the number of groups.
            case 1: {
                this.world.load("/title.prj", this.display);
                this.background = FishingCanvas.loadImage("/title.png");
                this.menuSprite = ShapeSet.createState(0, 0, 8);
                this.viewRect = this.world.getBounds(this.menuSprite);
                this.viewX = 65;
                this.viewY = 185;
                this.viewRect.translate(this.viewX, this.viewY);
                this.count = this.world.sequences[this.menuSprite[0]].count;
                // The menu tune replaces whatever is playing.
                this.display.stopMusic();
                this.display.playMusic("/main.mid", -1);
                return;
            }
            // Help text 0, wrapped to the view width; paint draws display.helpText directly under
            // it.
            case 2: {
                GameData loader = new GameData();
                this.world.load("/title.prj", this.display);
                this.background = FishingCanvas.loadImage("/page.png");
                this.lines = loader.loadLines("/help.msg", 0);
                this.lines = this.display.wrapText(this.lines[0], this.viewRect.width());
                this.viewX = 0;
                this.viewY = 0;
                this.spriteIds = ShapeSet.createState(1, 0, 8);
                this.spriteIds[4] = 0;
                return;
            }
            // Sound page: entries 0 to 2 of help text 1, with the two choices placed a quarter of
            // the screen width either side of centre. For example, centerX 88 gives scrollStep 44.
            case 3: {
                GameData loader = new GameData();
                this.world.load("/title.prj", this.display);
                this.background = FishingCanvas.loadImage("/page.png");
                this.lines = loader.loadLines("/help.msg", 1);
                this.viewX = this.centerX;
                this.scrollStep = this.viewX >> 1;
                this.spriteIds = ShapeSet.createState(1, 0, 8);
                this.spriteIds[4] = 1;
                return;
            }
            // Help text 2, shown as loaded without wrapping and centred by viewX.
            case 4: {
                GameData loader = new GameData();
                this.world.load("/title.prj", this.display);
                this.background = FishingCanvas.loadImage("/page.png");
                this.lines = loader.loadLines("/help.msg", 2);
                this.viewX = this.viewRect.width() % (this.display.charWidth << 1) >> 1;
                this.viewY = 0;
                this.spriteIds = ShapeSet.createState(1, 0, 8);
                this.spriteIds[4] = 2;
                return;
            }
            // Town map: the view covers the screen and the camera starts on spot 0. buffIndex is
            // drawn with randomInt(10) each time the town is entered, and it picks the talk entry
            // of stage 7.
            case 5: {
                this.viewRect = new Rect(0, 0, this.display.screenWidth, this.display.screenHeight);
                this.loadMapAssets();
                this.world.load("/town.prj", this.display);
                this.world.sheet.bounds = this.viewRect;
                this.menuSprite = ShapeSet.createState(0, 0, 8);
                this.selected = 0;
                this.spriteIds = ShapeSet.createState(1, 0, 8);
                this.fishPoint = this.world.getBounds(this.menuSprite).center();
                this.cameraPoint = new Point(this.fishPoint);
                this.display.buffIndex = this.display.randomInt(10);
                this.centerViewOn(this.cameraPoint);
                return;
            }
            // Option menu placed 13 pixels from the right and 20 from the bottom, over a copy of
            // the screen behind it. The frame steps by its own height less 2 per row.
            case 6: {
                this.background = FishingCanvas.loadImage("/town_option.png");
                this.pointImage = FishingCanvas.loadImage("/town_optionframe.png");
                this.buffer = Image.createImage(this.display.backBuffer);
                this.viewX = this.display.screenWidth - this.background.getWidth() - 13;
                this.viewY = this.display.screenHeight - this.background.getHeight() - 20;
                this.viewRect = new Rect(this.viewX, this.viewY, this.viewX + this.background.getWidth(),
                        this.viewY + this.background.getHeight());
                this.count = 5;
                this.scrollStep = this.pointImage.getHeight() - 2;
                return;
            }
            // Tool shop listing six tool kinds, plus a talk frame centred across the screen with
            // its bottom at four fifths of the screen height. The frame holds wrapped entries of
            // fishbuff text 0.
            case 7: {
                GameData loader = new GameData();
                this.world.load("/town.prj", this.display);
                this.spriteData = ShapeSet.createState(2, 0, 8);
                this.spriteData[4] = 0;
                this.loadChoiceImages();
                this.count = 6;
                this.panelX = this.display.screenWidth - this.talkFrame.getWidth() >> 1;
                this.panelY = (this.display.screenHeight << 2) / 5 - this.talkFrame.getHeight();
                this.lines = loader.loadLines("/fishbuff.msg", 0);
                this.wrappedLines = new String[this.lines.length][];
                int width = this.talkFrame.getWidth() - 4;
                for (int i = 0; i < this.wrappedLines.length; ++i) {
                    this.wrappedLines[i] = this.display.wrapText(this.lines[i], width);
                }
                // The text inset is half the width and half the height left over after whole
                // characters and whole lines.
                this.textX = width % this.display.charWidth >> 1;
                this.textY = this.talkFrame.getHeight() % this.display.lineHeight >> 1;
                // The raw entries are dropped once wrapped; setupShop then lays out the list.
                this.lines = null;
                this.setupShop(7, 4);
                return;
            }
            // Sell-by-weight shop over the five fish types. recalcFishWeight reads fishTables, so
            // it runs after they load.
            case 8: {
                GameData loader = new GameData();
                this.world.load("/town.prj", this.display);
                this.spriteData = ShapeSet.createState(2, 0, 8);
                this.spriteData[4] = 1;
                this.toolIcon = FishingCanvas.loadImage("/town_choice_fish.png");
                this.count = 5;
                this.setupShop(7, 4);
                this.fishTables = new int[5][][];
                this.fishTables[0] = loader.loadTable("/fish_black.jdat");
                this.fishTables[1] = loader.loadTable("/fish_grouper.jdat");
                this.fishTables[2] = loader.loadTable("/fish_parrot.jdat");
                this.fishTables[3] = loader.loadTable("/fish_scent.jdat");
                this.fishTables[4] = loader.loadTable("/fish_sparrow.jdat");
                this.recalcFishWeight();
                return;
            }
            // Food shop with one entry per row of food.jdat; the life bar sits 31, 67 into the
            // panel.
            case 9: {
                GameData loader = new GameData();
                this.world.load("/town.prj", this.display);
                this.spriteData = ShapeSet.createState(2, 0, 8);
                this.spriteData[4] = 2;
                this.itemTable = loader.loadTable("/food.jdat");
                this.count = this.itemTable.length;
                this.setupShop(7, 4);
                this.numberY = this.viewRect.top + 84;
                this.lifeBar = FishingCanvas.loadImage("/town_lifebar.png");
                this.textX = this.viewRect.left + 31;
                this.textY = this.viewRect.top + 67;
                return;
            }
            // Upload form: two input fields with the first focused, the score shown, and frameRect
            // as the 121 by 20 focus box. The shop images loaded by setupShop are dropped because
            // this stage does not draw them.
            case 10: {
                this.world.load("/town.prj", this.display);
                this.spriteData = ShapeSet.createState(2, 0, 8);
                this.spriteData[4] = 3;
                this.setupShop(7, 4);
                this.numberX = this.viewRect.left + 106;
                this.numberY = this.viewRect.top + 50;
                this.buttons = new InputField[2];
                this.buttons[0] = new InputField(this.display, 10, 3);
                this.buttons[0].bordered = false;
                this.buttons[1] = new InputField(this.display, 11, 4);
                this.buttons[1].bordered = false;
                this.attachInput(this.buttons[0]);
                this.frameRect = new Rect(0, 0, 121, 20);
                this.frameRect.translate(this.viewRect.left + 40, this.viewRect.top + 4);
                this.pointImage = null;
                this.scrollbarImage = null;
                return;
            }
            // Sell-by-value shop; like stage 8, but it totals column 3.
            case 11: {
                GameData loader = new GameData();
                this.world.load("/town.prj", this.display);
                this.spriteData = ShapeSet.createState(2, 0, 8);
                this.spriteData[4] = 4;
                this.toolIcon = FishingCanvas.loadImage("/town_choice_fish.png");
                this.count = 5;
                this.setupShop(7, 4);
                this.fishTables = new int[5][][];
                this.fishTables[0] = loader.loadTable("/fish_black.jdat");
                this.fishTables[1] = loader.loadTable("/fish_grouper.jdat");
                this.fishTables[2] = loader.loadTable("/fish_parrot.jdat");
                this.fishTables[3] = loader.loadTable("/fish_scent.jdat");
                this.fishTables[4] = loader.loadTable("/fish_sparrow.jdat");
                this.recalcFishValue();
                return;
            }
            // Status menu of seven entries, with its list set 39 pixels lower.
            case 12: {
                this.world.load("/town.prj", this.display);
                this.spriteData = ShapeSet.createState(2, 0, 8);
                this.spriteData[4] = 5;
                this.loadStatusImages();
                this.count = 7;
                this.setupShop(7, 39);
                this.textX = this.viewRect.left + 47;
                this.textY = this.viewRect.top + 6;
                this.numberX = this.viewRect.left + 88;
                this.numberY = this.viewRect.top + 23;
                return;
            }
            // Buying one kind of tool. The kind comes from sceneResult through setupToolPanel and
            // chooses both the table and the icon strip.
            case 13: {
                GameData loader = new GameData();
                int[][] table = null;
                this.world.load("/town.prj", this.display);
                this.spriteData = ShapeSet.createState(3, 0, 8);
                this.spriteData[4] = 1;
                this.setupToolPanel();
                switch (this.toolIndex) {
                    case 0:
                        this.toolIcon = FishingCanvas.loadImage("/tool_rod.png");
                        table = loader.loadTable("/fishrod.jdat");
                        break;
                    case 1:
                        this.toolIcon = FishingCanvas.loadImage("/tool_roll.png");
                        table = loader.loadTable("/rolltool.jdat");
                        break;
                    case 2:
                        this.toolIcon = FishingCanvas.loadImage("/tool_float.png");
                        table = loader.loadTable("/float.jdat");
                        break;
                    case 3:
                        this.toolIcon = FishingCanvas.loadImage("/tool_line.png");
                        table = loader.loadTable("/line.jdat");
                        break;
                    case 4:
                        this.toolIcon = FishingCanvas.loadImage("/tool_fishbait.png");
                        table = loader.loadTable("/fishbait.jdat");
                        break;
                    case 5:
                        this.toolIcon = FishingCanvas.loadImage("/tool_bait.png");
                        table = loader.loadTable("/bait.jdat");
                        break;
                    default:
                        break;
                }
                this.lines = loader.loadLines("/tool.msg", this.toolIndex);
                // Only the last two columns of the tool table are kept. Column 0 is the amount
                // bought and column 1 the price, as buyTool uses them.
                this.itemTable = new int[table.length][2];
                int length = table.length;
                int columns = table[0].length;
                for (int i = 0; i < length; ++i) {
                    this.itemTable[i][0] = table[i][columns - 2];
                    this.itemTable[i][1] = table[i][columns - 1];
                }
                // wrappedLines holds two entries per item, a name at 2i and a description at 2i+1,
                // as paint and buyTool index them.
                this.count = this.itemTable.length;
                this.wrappedLines = new String[this.lines.length][];
                int width = this.listRect.width();
                for (int i = 0; i < this.wrappedLines.length; ++i) {
                    this.wrappedLines[i] = this.display.wrapText(this.lines[i], width);
                }
                // lines now holds the warning.msg entries; buyTool shows entry 0 when money is
                // short.
                this.lines = loader.loadLines("/warning.msg", 0);
                return;
            }
            // Catch summary. For each fish type it builds a line of name, "x" and count, followed
            // by one line per catch giving its size with the first entry of fishbuff text 2
            // appended. For example, two type-0 catches sized 12 and 30 give the name line, then a
            // 12 line and a 30 line.
            case 14: {
                GameData loader = new GameData();
                int[] counts = new int[5];
                String[] sizes = new String[5];
                String text = new String();
                this.background = FishingCanvas.loadImage("/town_fish_info.png");
                this.setupToolPanel();
                this.listRect = new Rect(0, 0, 63, 68);
                this.listRect.translate(6 + this.viewRect.left, 5 + this.viewRect.top);
                this.wrappedLines = new String[2][];
                this.wrappedLines[0] = loader.loadLines("/fishbuff.msg", 1);
                this.wrappedLines[1] = loader.loadLines("/fishbuff.msg", 2);
                for (int i = 0; i < sizes.length; ++i) {
                    sizes[i] = new String();
                }
                // Empty slots hold type -1 and are skipped.
                for (int i = 0; i < this.display.catches.length; ++i) {
                    int type;
                    if ((type = this.display.catches[i][0]) != -1) {
                        counts[type]++;
                        sizes[type] = new StringBuffer().append(sizes[type]).append(Integer.toString(this.display.catches[i][1]))
                                .append(this.wrappedLines[1][0]).append("\n").toString();
                    }
                }
                for (int i = 0; i < sizes.length; ++i) {
                    String entry = new StringBuffer().append(text).append(this.wrappedLines[0][i]).append("x")
                            .append(Integer.toString(counts[i])).append("\n").toString();
                    text = new StringBuffer().append(entry).append(sizes[i]).toString();
                }
                // The text is built with newline separators and then split into lines.
                this.lines = FishingCanvas.splitLines(text, '\n');
                return;
            }
            case 15:
            case 19: {
                this.setupToolList();
                return;
            }
            // Fishing map with six fixed spots; the start spot comes from sceneResult, and the
            // camera starts on it clamped to the map. frameX and frameY are minus half the marker
            // size, so the marker is centred on a spot.
            case 16: {
                this.viewRect = new Rect(0, 0, this.display.screenWidth, this.display.screenHeight);
                this.world.load("/title.prj", this.display);
                this.menuSprite = ShapeSet.createState(2, 0, 8);
                this.panelX = 93;
                this.panelY = 159;
                this.mapImage = FishingCanvas.loadImage("/fishmap.png");
                this.pointImage = FishingCanvas.loadImage("/fish_point.png");
                this.toolIcon = FishingCanvas.loadImage("/fish_mapname.png");
                this.lifeBar = FishingCanvas.loadImage("/town_lifebar.png");
                this.mapPoints = new Point[6];
                this.mapPoints[0] = new Point(80, 36);
                this.mapPoints[1] = new Point(50, 99);
                this.mapPoints[2] = new Point(37, 128);
                this.mapPoints[3] = new Point(55, 155);
                this.mapPoints[4] = new Point(91, 136);
                this.mapPoints[5] = new Point(120, 128);
                this.selected = this.display.sceneResult;
                this.count = this.mapPoints.length;
                this.fishPoint = this.clampToMap(this.mapPoints[this.selected]);
                this.cameraPoint = new Point(this.fishPoint);
                this.centerViewOn(this.cameraPoint);
                this.frameX = -(this.pointImage.getWidth() >> 1);
                this.frameY = -(this.pointImage.getHeight() >> 1);
                this.textX = 64;
                this.textY = 188;
                return;
            }
            // Tool grid: six kinds in three columns 38 pixels apart and rows 48 apart. count must
            // be 6 before loadToolImages, which sizes its array by count.
            case 18: {
                GameData loader = new GameData();
                this.count = 6;
                this.lines = loader.loadLines("/warning.msg", 0);
                this.loadToolImages();
                this.scrollX = 38;
                this.scrollY = 48;
                this.centerPanel();
                this.frameRect = new Rect(0, 0, 34, 34);
                this.frameRect.translate(this.viewRect.left + 5, this.viewRect.top + 3);
                return;
            }
            case 20: {
                this.setupFishing();
                return;
            }
            case 21: {
                this.setupCatchResult();
                return;
            }
            case 22: {
                this.setupHelpPages();
                break;
            }
            // Yes/no box: the text is wrapped to three quarters of the screen width, with one
            // extra line for the choices and padding all round. The choices sit on that last line
            // at centerX plus or minus centerX / 4. For example, a 176-pixel screen gives text
            // width 132 and a box 140 wide.
            case 100: {
                this.buffer = Image.createImage(this.display.backBuffer);
                int width = this.display.screenWidth * 3 >> 2;
                GameData loader = new GameData();
                this.wrappedLines = new String[2][];
                this.wrappedLines[0] = this.display.wrapText(this.display.label, width);
                this.wrappedLines[1] = loader.loadLines("/yn.msg", 0);
                int boxWidth = width + (this.padding << 1);
                int boxHeight = this.display.lineHeight * (this.wrappedLines[0].length + 1) + (this.padding << 1);
                this.dialogRect = new Rect(0, 0, boxWidth, boxHeight);
                this.dialogRect.translate(this.centerX - (boxWidth >> 1), this.centerY - (boxHeight >> 1));
                this.yesSelected = true;
                this.viewX = this.centerX >> 2;
                this.viewY = this.dialogRect.bottom - this.padding - this.display.lineHeight;
                return;
            }
            // Message box without choices, shown for sceneResult ticks; callers in this class set
            // sceneResult to 20 before running it.
            case 101: {
                this.buffer = Image.createImage(this.display.backBuffer);
                int width = this.display.screenWidth * 3 >> 2;
                this.wrappedLines = new String[1][];
                this.wrappedLines[0] = this.display.wrapText(this.display.label, width);
                int boxWidth = width + (this.padding << 1);
                int boxHeight = this.display.lineHeight * this.wrappedLines[0].length + (this.padding << 1);
                this.dialogRect = new Rect(0, 0, boxWidth, boxHeight);
                this.dialogRect.translate(this.centerX - (boxWidth >> 1), this.centerY - (boxHeight >> 1));
                this.pendingValue = this.display.sceneResult;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current stage from the state that onEnter and onUpdate keep. Shop and dialog
     * stages start by drawing buffer, the copy of the screen behind them.
     */
    public final void paint(Graphics g) {
        switch (this.display.stage) {
            case 1: {
                this.display.drawImageAt(g, this.background, 0, 0, false);
                this.world.sheet.bounds = this.viewRect;
                this.menuSprite[4] = (short) this.selected;
                // While a slide runs, the current entry is drawn scrollX from its rest place and
                // the entry it replaced is drawn one view width further on the other side. Both
                // move together until scrollX reaches 0.
                this.world.draw(this.viewX + this.scrollX, this.viewY, g, this.menuSprite);
                if (this.scrollX > 0) {
                    this.menuSprite[4] = (short) this.wrappedIndex(-1, true);
                    this.world.draw(this.viewX - this.viewRect.width() + this.scrollX, this.viewY, g, this.menuSprite);
                } else if (this.scrollX < 0) {
                    this.menuSprite[4] = (short) this.wrappedIndex(1, true);
                    this.world.draw(this.viewX + this.viewRect.width() + this.scrollX, this.viewY, g, this.menuSprite);
                }
                this.world.sheet.bounds = null;
                return;
            }
            case 2: {
                this.display.drawImageAt(g, this.background, 0, 0, false);
                this.world.draw(this.iconX, this.iconY, g, this.spriteIds);
                g.setColor(255, 255, 255);
                // Both blocks scroll by viewY and clip to viewRect; helpText starts right after
                // the last help line.
                this.display.drawShadowedTextBlock(g, this.lines, 0, this.lines.length, 0, this.viewRect.left + this.viewX,
                        this.viewRect.top - this.viewY, 1, 20, false, this.viewRect);
                this.display.drawShadowedTextBlock(g, this.display.helpText, 0, this.display.helpText.length, 0, this.viewRect.left + this.viewX,
                        this.viewRect.top + this.lines.length * this.display.lineHeight - this.viewY, 1, 20, false, this.viewRect);
                return;
            }
            case 3: {
                this.display.drawImageAt(g, this.background, 0, 0, false);
                this.world.draw(this.iconX, this.iconY, g, this.spriteIds);
                g.setColor(255, 255, 255);
                this.display.drawShadowedString(g, this.lines[0], this.viewX, 90, 1, 17, false);
                // The choice that matches the sound setting is drawn in cyan: the left one when
                // sound is on, the right one when it is off.
                if (this.display.soundOn) {
                    g.setColor(0, 255, 255);
                } else {
                    g.setColor(255, 255, 255);
                }
                this.display.drawShadowedString(g, this.lines[1], this.viewX - this.scrollStep, 110, 1, 17, false);
                if (!this.display.soundOn) {
                    g.setColor(0, 255, 255);
                } else {
                    g.setColor(255, 255, 255);
                }
                this.display.drawShadowedString(g, this.lines[2], this.viewX + this.scrollStep, 110, 1, 17, false);
                return;
            }
            case 4: {
                this.display.drawImageAt(g, this.background, 0, 0, false);
                this.world.draw(this.iconX, this.iconY, g, this.spriteIds);
                g.setColor(255, 255, 255);
                this.display.drawShadowedTextBlock(g, this.lines, 0, this.lines.length, 0, this.viewRect.left + this.viewX,
                        this.viewRect.top - this.viewY, 1, 20, false, this.viewRect);
                return;
            }
            case 5: {
                this.display.drawImageClipped(g, this.mapImage, -this.viewX, -this.viewY, false, this.viewRect);
                this.spriteIds[4] = (short) this.selected;
                // The spriteIds sprite with group selected is drawn at a fixed place, and the map
                // sprite is drawn at the map's own offset.
                this.world.draw(71, 184, g, this.spriteIds);
                this.world.sheet.bounds = this.viewRect;
                this.menuSprite[4] = (short) this.selected;
                this.world.draw(-this.viewX, -this.viewY, g, this.menuSprite);
                this.world.sheet.bounds = null;
                return;
            }
            case 6: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.display.drawImageAt(g, this.background, this.viewX, this.viewY, false);
                this.display.drawImageAt(g, this.pointImage, this.viewX + 2, this.viewY + this.selected * this.scrollStep + 2, false);
                return;
            }
            case 7: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.world.draw(this.viewRect.left, this.viewRect.top, g, this.spriteData);
                // cursor picks the highlight row, while the icon strip is moved up by selected
                // rows and clipped to the list.
                this.display.drawImageAt(g, this.pointImage, this.viewX, this.viewY + this.scrollStep * this.cursor, false);
                this.display.drawImageClipped(g, this.toolIcon, this.iconX, this.iconY - this.scrollStep * this.selected, false, this.listRect);
                this.drawScrollbar(g);
                this.drawNumber(this.numberDisplay, this.display.money, this.numberX, this.numberY, g, 0, false);
                // The talk frame shows while its countdown runs. It holds entry 0 until a tool
                // purchase has set toolIndex, and after that the entry picked by buffIndex.
                if (this.pendingValue > 0) {
                    this.display.drawImageAt(g, this.talkFrame, this.panelX, this.panelY, false);
                    if (this.toolIndex == 0) {
                        this.display.drawTextBlock(g, this.wrappedLines[0], 0, this.wrappedLines[0].length, 0, this.panelX + this.textX,
                                this.panelY + this.textY, 20, false);
                        return;
                    }
                    this.display.drawTextBlock(g, this.wrappedLines[this.display.buffIndex + 1], 0,
                            this.wrappedLines[this.display.buffIndex + 1].length, 0, this.panelX + this.textX, this.panelY + this.textY, 20, false);
                }
                return;
            }
            case 8:
            case 11: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.world.draw(this.viewRect.left, this.viewRect.top, g, this.spriteData);
                this.display.drawImageAt(g, this.pointImage, this.viewX, this.viewY + this.scrollStep * this.cursor, false);
                this.display.drawImageClipped(g, this.toolIcon, this.iconX, this.iconY - this.scrollStep * this.selected, false, this.listRect);
                this.drawScrollbar(g);
                this.drawNumber(this.numberDisplay, this.display.money, this.numberX, this.numberY, g, 0, false);
                // The sale total sits 20 pixels under the money.
                this.drawNumber(this.numberDisplay, this.direction, this.numberX, this.numberY + 20, g, 0, false);
                return;
            }
            case 9: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.world.draw(this.viewRect.left, this.viewRect.top, g, this.spriteData);
                this.display.drawImageAt(g, this.pointImage, this.viewX, this.viewY + this.scrollStep * this.cursor, false);
                this.drawNumber(this.numberDisplay, this.display.money, this.numberX, this.numberY, g, 0, false);
                this.drawLifeBar(g);
                return;
            }
            case 10: {
                Rect focusRect = new Rect(this.frameRect);
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.world.draw(this.viewRect.left, this.viewRect.top, g, this.spriteData);
                this.buttons[0].paint(g, this.viewRect.left + 42, this.viewRect.top + 7);
                this.buttons[1].paint(g, this.viewRect.left + 42, this.viewRect.top + 27);
                // The score shown is score plus bonusScore.
                this.drawNumber(this.numberDisplay, this.display.score + this.display.bonusScore, this.numberX, this.numberY, g, 0, false);
                g.setColor(255, 255, 255);
                // The focus box is drawn around the first field, or 21 pixels lower around the
                // second.
                if (this.input == this.buttons[0]) {
                    this.display.drawOutline(g, focusRect, false);
                } else if (this.input == this.buttons[1]) {
                    focusRect.translate(0, 21);
                    this.display.drawOutline(g, focusRect, false);
                }
                // In state 1, a bar across the middle shows the two network labels and frames the
                // one at netChoice. The frame moves right by the first label's width plus 20 for
                // choice 1.
                if (this.loginState == 1) {
                    // network choice bar
                    this.display.addDirtyRect(0, 0, this.display.screenWidth, this.display.viewHeight);
                    this.display.addPendingRect(0, 0, this.display.screenWidth, this.display.viewHeight);
                    g.setClip(0, this.display.viewHeight / 2 - g.getFont().getHeight(), this.display.screenWidth,
                            2 * g.getFont().getHeight());
                    g.setColor(26112);
                    g.fillRect(0, this.display.viewHeight / 2 - g.getFont().getHeight(), this.display.screenWidth,
                            2 * g.getFont().getHeight());
                    g.setColor(255, 255, 255);
                    g.drawString("cmwap", this.display.screenWidth / 2 - 10 - g.getFont().stringWidth("cmwap"),
                            this.display.viewHeight / 2 - g.getFont().getHeight() / 2, 0);
                    g.drawString("cmnet", this.display.screenWidth / 2 + 10, this.display.viewHeight / 2 - g.getFont().getHeight() / 2, 0);
                    g.setColor(255, 255, 0);
                    g.drawRect(this.display.screenWidth / 2 - 10 - g.getFont().stringWidth("cmwap") - 2
                            + this.netChoice * (20 + g.getFont().stringWidth("cmwap")),
                            this.display.viewHeight / 2 - g.getFont().getHeight() / 2 - 2,
                            g.getFont().stringWidth("cmwap") + 4, g.getFont().getHeight() + 4);
                }
                return;
            }
            case 12: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.world.draw(this.viewRect.left, this.viewRect.top, g, this.spriteData);
                this.display.drawImageAt(g, this.pointImage, this.viewX, this.viewY + this.scrollStep * this.cursor, false);
                this.display.drawImageClipped(g, this.toolIcon, this.iconX, this.iconY - this.scrollStep * this.selected, false, this.listRect);
                this.drawScrollbar(g);
                this.drawNumber(this.numberDisplay, this.display.money, this.numberX, this.numberY, g, 0, false);
                this.drawLifeBar(g);
                return;
            }
            case 13: {
                // Each item owns two wrapped entries, its name and its description.
                int index = this.selected << 1;
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.world.draw(this.viewRect.left, this.viewRect.top, g, this.spriteData);
                this.drawToolIcon(g);
                this.display.drawTextBlock(g, this.wrappedLines[index], 0, this.wrappedLines[index].length, 0, this.listRect.left,
                        this.listRect.top - this.viewY, 20, false, this.listRect);
                g.setClip(this.listRect.left, this.listRect.top, this.listRect.width(), this.listRect.height());
                // Below the name come a fixed label, the price from itemTable column 1 on the next
                // line, and then the description, all scrolled by viewY inside listRect. The two
                // strings are drawn straight on g, so the setClip above keeps them inside the
                // list.
                g.drawString("\u4ef7\u683c:", this.listRect.left,
                        this.listRect.top + this.wrappedLines[index].length * this.display.lineHeight - this.viewY, 20);
                g.drawString(new StringBuffer().append("").append(this.itemTable[this.selected][1]).toString(), this.listRect.left,
                        this.listRect.top + (this.wrappedLines[index].length * this.display.lineHeight + this.display.lineHeight) - this.viewY, 20);
                this.display.drawTextBlock(g, this.wrappedLines[index + 1], 0, this.wrappedLines[index + 1].length, 0, this.listRect.left,
                        this.listRect.top + (this.wrappedLines[index].length + 2) * this.display.lineHeight - this.viewY, 20, false,
                        this.listRect);
                return;
            }
            case 14: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.display.drawImageAt(g, this.background, this.viewRect.left, this.viewRect.top, false);
                this.display.drawTextBlock(g, this.lines, 0, this.lines.length, 0, this.listRect.left, this.listRect.top - this.viewY, 20,
                        false, this.listRect);
                return;
            }
            case 15:
            case 19: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                this.world.draw(this.viewRect.left, this.viewRect.top, g, this.spriteData);
                this.drawToolIcon(g);
                this.display.drawTextBlock(g, this.wrappedLines[this.selected], 0, this.wrappedLines[this.selected].length, 0,
                        this.listRect.left, this.listRect.top - this.viewY, 20, false, this.listRect);
                return;
            }
            case 16: {
                this.display.drawImageClipped(g, this.mapImage, -this.viewX, -this.viewY, false, this.viewRect);
                this.menuSprite[4] = (short) this.selected;
                this.world.draw(this.panelX, this.panelY, g, this.menuSprite);
                // The marker is drawn at the fixed spot, not at the clamped camera target.
                this.display.drawImageClipped(g, this.pointImage, this.mapPoints[this.selected].x - this.viewX + this.frameX,
                        this.mapPoints[this.selected].y - this.viewY + this.frameY, false, this.viewRect);
                this.drawLifeBar(g);
                return;
            }
            case 18: {
                this.drawToolGrid(g);
                return;
            }
            case 20: {
                this.drawFishing(g);
                return;
            }
            case 21: {
                this.display.drawImageAt(g, this.background, 0, 0, false);
                this.world.draw(this.iconX, this.iconY, g, this.spriteIds);
                g.setColor(255, 255, 255);
                // Result lines are centred and scroll by viewY.
                this.display.drawShadowedTextBlock(g, this.lines, 0, this.lines.length, 0, this.centerX, this.viewRect.top - this.viewY, 1, 17,
                        false, this.viewRect);
                return;
            }
            case 22: {
                this.drawHelpPages(g);
                break;
            }
            case 100: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                g.setColor(26112);
                this.display.fillRegion(g, this.dialogRect, false);
                g.setColor(0);
                this.display.drawOutline(g, this.dialogRect, false);
                g.setColor(255, 255, 255);
                this.display.drawShadowedTextBlock(g, this.wrappedLines[0], 0, this.wrappedLines[0].length, 0, this.centerX,
                        this.dialogRect.top + this.padding, 1, 17, false);
                // The highlighted choice is drawn in yellow.
                if (this.yesSelected) {
                    g.setColor(255, 255, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                this.display.drawShadowedString(g, this.wrappedLines[1][0], this.centerX - this.viewX, this.viewY, 1, 17, false);
                if (!this.yesSelected) {
                    g.setColor(255, 255, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                this.display.drawShadowedString(g, this.wrappedLines[1][1], this.centerX + this.viewX, this.viewY, 1, 17, false);
                return;
            }
            case 101: {
                this.display.drawImageAt(g, this.buffer, 0, 0, false);
                g.setColor(26112);
                this.display.fillRegion(g, this.dialogRect, false);
                g.setColor(0);
                this.display.drawOutline(g, this.dialogRect, false);
                g.setColor(255, 255, 255);
                this.display.drawShadowedTextBlock(g, this.wrappedLines[0], 0, this.wrappedLines[0].length, 0, this.centerX,
                        this.dialogRect.top + this.padding, 1, 17, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Handles one tick of the current stage. Stages with a glide or slide finish it before reading
     * keys, and most branches act on a single key and then return.
     */
    public final void onUpdate() {
        switch (this.display.stage) {
            case 1: {
                // A slide moves 9 pixels per tick toward 0, and keys are ignored until it ends.
                if (this.scrollX < 0) {
                    this.scrollX += 9;
                    if (this.scrollX > 0) {
                        this.scrollX = 0;
                    }
                    this.addDirtyRect(this.viewRect);
                    break;
                }
                if (this.scrollX > 0) {
                    this.scrollX -= 9;
                    if (this.scrollX < 0) {
                        this.scrollX = 0;
                    }
                    this.addDirtyRect(this.viewRect);
                    break;
                }
                if (this.isSet(15)) {
                    // Key 15 starts a slide from the left and selects the previous entry,
                    // wrapping; key 16 does the same from the right with the next entry.
                    this.scrollX = -this.viewRect.width();
                    this.moveValue(-1, true);
                    this.addDirtyRect(this.viewRect);
                    break;
                }
                if (this.isSet(16)) {
                    this.scrollX = this.viewRect.width();
                    this.moveValue(1, true);
                    this.addDirtyRect(this.viewRect);
                    break;
                }
                if (this.isSet(12) || this.isSet(17)) {
                    // Entry 0 starts fresh tables and goes to the town. Entry 1 also loads saved
                    // progress and the high score. Entries 2 to 4 run stages 2 to 4 on fresh
                    // instances, and entry 5 exits to stage 0.
                    switch (this.selected) {
                        case 0:
                            this.display.initTables();
                            this.exitTo((byte) 5);
                            return;
                        case 1: {
                            GameData loader = new GameData();
                            this.display.initTables();
                            loader.loadProgress(this.display);
                            this.display.loadHighScore();
                            this.exitTo((byte) 5);
                            return;
                        }
                        case 2:
                            this.runScreen((byte) 2, new FishingScene2(this.display));
                            return;
                        case 3:
                            this.runScreen((byte) 3, new FishingScene2(this.display));
                            return;
                        case 4:
                            this.runScreen((byte) 4, new FishingScene2(this.display));
                            return;
                        case 5:
                            this.exitTo((byte) 0);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 2: {
                if (!this.isSet(12) && !this.isSet(17) && !this.isSet(18)) {
                    if (this.isFlagged(14)) {
                        this.viewY += this.scrollStep;
                        // The scroll limit is the combined height of both texts less the view
                        // height.
                        int max = (this.lines.length + this.display.helpText.length) * this.display.lineHeight - this.viewRect.height();
                        if (this.viewY >= max) {
                            this.viewY = max;
                        }
                        this.addDirtyRect(this.viewRect);
                        break;
                    }
                    if (this.isFlagged(13)) {
                        this.viewY -= this.scrollStep;
                        if (this.viewY < 0) {
                            this.viewY = 0;
                        }
                        this.addDirtyRect(this.viewRect);
                    }
                    return;
                }
                this.finished = true;
                break;
            }
            case 3: {
                if (!this.isSet(12) && !this.isSet(17) && !this.isSet(18)) {
                    if (this.isFlagged(15)) {
                        this.display.soundOn = true;
                        this.addDirtyRect(this.viewRect);
                        break;
                    }
                    if (this.isFlagged(16)) {
                        this.display.soundOn = false;
                        this.addDirtyRect(this.viewRect);
                    }
                    return;
                }
                this.finished = true;
                // On leaving, the choice is applied to the menu tune and saved.
                if (this.display.soundOn) {
                    this.display.playMusic("/main.mid", -1);
                } else {
                    this.display.stopMusic();
                }
                this.display.saveSoundSetting();
                break;
            }
            case 4:
            case 21: {
                if (!this.isSet(12) && !this.isSet(17) && !this.isSet(18)) {
                    if (this.isFlagged(14)) {
                        this.viewY += this.scrollStep;
                        int max = this.lines.length * this.display.lineHeight - this.viewRect.height();
                        if (this.viewY >= max) {
                            this.viewY = max;
                        }
                        this.addDirtyRect(this.viewRect);
                        break;
                    }
                    if (this.isFlagged(13)) {
                        this.viewY -= this.scrollStep;
                        if (this.viewY < 0) {
                            this.viewY = 0;
                        }
                        this.addDirtyRect(this.viewRect);
                    }
                    return;
                }
                this.finished = true;
                break;
            }
            case 5: {
                // Keys are read only when the camera has reached its target; otherwise the camera
                // glides toward it below.
                if (this.cameraPoint.x == this.fishPoint.x && this.cameraPoint.y == this.fishPoint.y) {
                    if (this.isSet(15)) {
                        this.moveOnMap(0);
                        break;
                    }
                    if (this.isSet(13)) {
                        this.moveOnMap(1);
                        break;
                    }
                    if (this.isSet(16)) {
                        this.moveOnMap(2);
                        break;
                    }
                    if (this.isSet(14)) {
                        this.moveOnMap(3);
                        break;
                    }
                    if (this.isSet(12)) {
                        // Key 12 opens the shop of the selected spot, which is stage selected + 7,
                        // and reloads the map image when the shop returns.
                        this.releaseImages();
                        this.runScreen((byte) (this.selected + 7), new FishingScene2(this.display));
                        this.loadMapAssets();
                        break;
                    }
                    if (this.isSet(18)) {
                        this.releaseImages();
                        // A result of -1 from the option menu, which its save entry gives, goes
                        // back to the title.
                        if (this.runScreen((byte) 6, new FishingScene2(this.display)) == -1) {
                            this.exitTo((byte) 1);
                            break;
                        }
                        this.loadMapAssets();
                        break;
                    }
                    if (this.isSet(17)) {
                        // Fishing needs life above 50. Otherwise message 12 is shown for 20
                        // ticks.
                        if (this.display.life <= 50) {
                            GameData loader = new GameData();
                            String[] warnings = loader.loadLines("/warning.msg", 0);
                            this.releaseImages();
                            this.display.label = warnings[12];
                            this.display.sceneResult = 20;
                            this.runScreen((byte) 101);
                            this.display.label = null;
                            this.loadMapAssets();
                            break;
                        }
                        // With enough life, key 17 goes to the fishing map.
                        this.exitTo((byte) 16);
                    }
                    return;
                }
                // Each axis moves twice scrollStep per tick and stops exactly on the target. For
                // example, lineHeight 12 gives a 24-pixel glide per tick.
                int step = this.scrollStep << 1;
                if (this.cameraPoint.x > this.fishPoint.x) {
                    this.cameraPoint.x = Math.max(this.cameraPoint.x - step, this.fishPoint.x);
                } else if (this.cameraPoint.x < this.fishPoint.x) {
                    this.cameraPoint.x = Math.min(this.cameraPoint.x + step, this.fishPoint.x);
                }
                if (this.cameraPoint.y > this.fishPoint.y) {
                    this.cameraPoint.y = Math.max(this.cameraPoint.y - step, this.fishPoint.y);
                } else if (this.cameraPoint.y < this.fishPoint.y) {
                    this.cameraPoint.y = Math.min(this.cameraPoint.y + step, this.fishPoint.y);
                }
                this.centerViewOn(this.cameraPoint);
                break;
            }
            case 6: {
                if (this.isSet(13)) {
                    this.moveValue(-1, false);
                    this.addDirtyRect(this.viewRect);
                    break;
                }
                if (this.isSet(14)) {
                    this.moveValue(1, false);
                    this.addDirtyRect(this.viewRect);
                    break;
                }
                if (this.isSet(12)) {
                    // Entry 0 closes the menu, entries 1 to 3 run pages in place, and entry 4
                    // saves progress and score and returns -1.
                    switch (this.selected) {
                        case 0:
                            this.finished = true;
                            return;
                        case 1:
                            this.runScreen((byte) 2);
                            return;
                        case 2:
                            this.runScreen((byte) 3);
                            return;
                        case 3:
                            this.runScreen((byte) 22);
                            return;
                        case 4: {
                            GameData loader = new GameData();
                            loader.saveProgress(this.display);
                            this.display.saveScore();
                            this.result = -1;
                            this.finished = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
            case 7: {
                this.chooseToolKind();
                return;
            }
            case 8: {
                this.sellByWeight();
                return;
            }
            case 9: {
                this.buyFood();
                return;
            }
            case 10: {
                // While uploading, keys are not read. Each tick either reports the finished upload
                // or shows a progress message.
                if (this.uploading) {
                    // 999 marks the end. errorCode chooses the warning entry, and 18 shows message
                    // between entries 18 and 19. All upload state is reset so the form can be used
                    // again.
                    if (this.uploadStep == 999) {
                        this.loader = new GameData();
                        this.messages = this.loader.loadLines("/warning.msg", 0);
                        this.display.fullRepaint = true;
                        if (this.errorCode != 18) {
                            this.display.label = this.messages[this.errorCode];
                            this.display.sceneResult = 20;
                            this.runScreen((byte) 101);
                            this.display.label = null;
                        } else {
                            this.display.label = new StringBuffer().append(this.messages[18]).append(this.message)
                                    .append(this.messages[19]).toString();
                            this.display.sceneResult = 20;
                            this.runScreen((byte) 101);
                            this.display.label = null;
                        }
                        this.display.clearKeyStates();
                        this.uploading = false;
                        this.uploadStep = 1;
                        this.errorCode = -1;
                        this.loginState = 0;
                        break;
                    }
                    // If 999 does not arrive, the ninth increment reaches 10 and a failure message
                    // is shown instead. Before that, each tick shows the progress message for 20
                    // ticks.
                    ++this.uploadStep;
                    if (this.uploadStep >= 10) {
                        this.uploadStep = 1;
                        this.uploading = false;
                        this.display.fullRepaint = true;
                        this.display.label = "\u4e0a\u4f20\u5931\u8d25";
                        this.display.sceneResult = 20;
                        this.runScreen((byte) 101);
                        this.display.label = null;
                        this.display.clearKeyStates();
                        this.loginState = 0;
                        break;
                    }
                    this.display.label = "\u4e0a\u4f20\u4e2d";
                    this.display.sceneResult = 20;
                    this.runScreen((byte) 101);
                    this.display.label = null;
                    break;
                }
                if (!this.uploading) {
                    if (this.isSet(17)) {
                        // Confirming the network moves to state 2, and the state-2 block below
                        // starts the upload in the same tick.
                        if (this.loginState == 1) {
                            if (this.netChoice == 0) {
                                this.viaWap = true;
                                this.loginState = 2;
                            } else {
                                this.viaWap = false;
                                this.loginState = 2;
                            }
                        }
                        if (this.loginState == 0) {
                            this.loader = new GameData();
                            this.messages = this.loader.loadLines("/warning.msg", 0);
                            // If the name is filled and the phone field has a first character but
                            // no eleventh, warning 17 is shown.
                            if (this.buttons[1].text[10] == '\0' && this.buttons[1].text[0] != '\0' && this.buttons[0].text[0] != '\0') {
                                this.display.label = this.messages[17];
                                this.display.sceneResult = 20;
                                this.runScreen((byte) 101);
                                this.display.label = null;
                                break;
                            }
                            this.userName = this.buttons[0].getText();
                            this.phone = this.buttons[1].getText();
                            // With both fields filled, the form moves to the network choice;
                            // otherwise warning 15 is shown.
                            if (!this.userName.equals("") && !this.phone.equals("")) {
                                this.loginState = 1;
                                break;
                            }
                            this.releaseImages();
                            this.display.label = this.messages[15];
                            this.display.sceneResult = 20;
                            this.runScreen((byte) 101);
                            this.display.label = null;
                            break;
                        }
                        if (this.loginState == 2) {
                            this.releaseImages();
                            this.uploading = true;
                            if (this.uploadStep == 1) {
                                // The fetch thread is started only from uploadStep 1.
                                new FetchThread(this).start();
                                break;
                            }
                        }
                    } else if (this.isSet(18)) {
                        if (this.loginState == 0) {
                            this.uploading = false;
                            this.messages = null;
                            this.userName = null;
                            this.phone = null;
                            this.message = null;
                            this.finished = true;
                            break;
                        }
                    } else if (this.isSet(14)) {
                        if (this.loginState == 0) {
                            this.attachInput(this.buttons[1]);
                            this.display.fullRepaint = true;
                            break;
                        }
                    } else if (this.isSet(13)) {
                        if (this.loginState == 0) {
                            this.attachInput(this.buttons[0]);
                            this.display.fullRepaint = true;
                            break;
                        }
                    } else if (this.isSet(15)) {
                        if (this.loginState == 1) {
                            this.netChoice = 0;
                            break;
                        }
                    } else if (this.isSet(16) && this.loginState == 1) {
                        this.netChoice = 1;
                    }
                }
                return;
            }
            case 11: {
                this.sellByValue();
                return;
            }
            case 12: {
                if (!this.isSet(17) && !this.isSet(12)) {
                    if (this.isSet(18)) {
                        this.finished = true;
                        break;
                    }
                    if (this.isFlagged(13)) {
                        this.moveCursor(-1);
                        this.display.fullRepaint = true;
                        break;
                    }
                    if (this.isFlagged(14)) {
                        this.moveCursor(1);
                        this.display.fullRepaint = true;
                    }
                    return;
                }
                int index;
                // Entry 0 opens the catch summary. Any other entry opens tool list stage 15 for
                // kind index - 1. Either way, the status images are reloaded afterwards.
                if ((index = this.currentIndex()) == 0) {
                    this.releaseImages();
                    this.runScreen((byte) 14);
                    this.loadStatusImages();
                    break;
                }
                --index;
                this.releaseImages();
                this.display.sceneResult = index;
                this.runScreen((byte) 15);
                this.loadStatusImages();
                break;
            }
            case 13: {
                this.buyTool();
                return;
            }
            case 14: {
                this.scrollCatchList();
                return;
            }
            case 15:
            case 19: {
                this.updateToolList();
                return;
            }
            case 16: {
                if (this.cameraPoint.x == this.fishPoint.x && this.cameraPoint.y == this.fishPoint.y) {
                    // Key 12 returns the selected spot as result and moves to stage 17; key 18
                    // goes back to the town.
                    if (this.isSet(12)) {
                        this.result = this.selected;
                        this.exitTo((byte) 17);
                        break;
                    }
                    if (this.isSet(18)) {
                        this.exitTo((byte) 5);
                        break;
                    }
                    // Keys 15 and 13 pick the previous spot and keys 16 and 14 the next, stopping
                    // at the ends; the camera then glides to the clamped spot.
                    if (!this.isSet(15) && !this.isSet(13)) {
                        if (this.isSet(16) || this.isSet(14)) {
                            this.moveValue(1, false);
                            this.fishPoint = this.clampToMap(this.mapPoints[this.selected]);
                            this.display.fullRepaint = true;
                        }
                        return;
                    }
                    this.moveValue(-1, false);
                    this.fishPoint = this.clampToMap(this.mapPoints[this.selected]);
                    this.display.fullRepaint = true;
                    break;
                }
                int step = this.scrollStep << 1;
                if (this.cameraPoint.x > this.fishPoint.x) {
                    this.cameraPoint.x = Math.max(this.cameraPoint.x - step, this.fishPoint.x);
                } else if (this.cameraPoint.x < this.fishPoint.x) {
                    this.cameraPoint.x = Math.min(this.cameraPoint.x + step, this.fishPoint.x);
                }
                if (this.cameraPoint.y > this.fishPoint.y) {
                    this.cameraPoint.y = Math.max(this.cameraPoint.y - step, this.fishPoint.y);
                } else if (this.cameraPoint.y < this.fishPoint.y) {
                    this.cameraPoint.y = Math.min(this.cameraPoint.y + step, this.fishPoint.y);
                }
                this.centerViewOn(this.cameraPoint);
                break;
            }
            case 18: {
                if (!this.isSet(17) && !this.isSet(12)) {
                    if (this.isSet(18)) {
                        this.finished = true;
                        break;
                    }
                    if (this.isSet(15)) {
                        // The six kinds form a 3 by 2 grid. Keys 15 and 16 move within a row and
                        // keys 13 and 14 between rows; a move that would leave the grid is
                        // ignored.
                        if (this.selected % 3 != 0) {
                            this.moveValue(-1, false);
                            this.display.fullRepaint = true;
                            break;
                        }
                    } else if (this.isSet(16)) {
                        if (this.selected % 3 != 2) {
                            this.moveValue(1, false);
                            this.display.fullRepaint = true;
                            break;
                        }
                    } else if (this.isSet(13)) {
                        if (this.selected >= 3) {
                            this.moveValue(-3, false);
                            this.display.fullRepaint = true;
                            break;
                        }
                    } else if (this.isSet(14) && this.selected < 3) {
                        this.moveValue(3, false);
                        this.display.fullRepaint = true;
                    }
                    return;
                }
                this.releaseImages();
                // Confirming opens equip list 19 for the kind only if it owns items; otherwise
                // warning 21 is shown.
                if (this.hasItems()) {
                    this.display.sceneResult = this.selected;
                    this.runScreen((byte) 19);
                } else {
                    this.display.label = this.lines[21];
                    this.display.sceneResult = 20;
                    this.runScreen((byte) 101);
                    this.display.label = null;
                }
                this.loadToolImages();
                break;
            }
            case 20: {
                this.updateFight();
                return;
            }
            case 22: {
                if (!this.isSet(12) && !this.isSet(17) && !this.isSet(18)) {
                    if (this.isFlagged(14)) {
                        this.viewY += this.scrollStep;
                        // numberY from setupHelpPages is the scroll limit.
                        if (this.viewY >= this.numberY) {
                            this.viewY = this.numberY;
                        }
                        this.addDirtyRect(this.viewRect);
                        return;
                    }
                    if (this.isFlagged(13)) {
                        this.viewY -= this.scrollStep;
                        if (this.viewY < 0) {
                            this.viewY = 0;
                        }
                        this.addDirtyRect(this.viewRect);
                    }
                    break;
                }
                this.finished = true;
                return;
            }
            case 100: {
                if (this.isSet(15)) {
                    this.yesSelected = true;
                    this.addPendingRect(this.dialogRect);
                    break;
                }
                if (this.isSet(16)) {
                    this.yesSelected = false;
                    this.addPendingRect(this.dialogRect);
                    break;
                }
                if (this.isSet(12)) {
                    // result is 1 for yes and 0 for no.
                    if (this.yesSelected) {
                        this.result = 1;
                    } else {
                        this.result = 0;
                    }
                    this.finished = true;
                }
                return;
            }
            case 101: {
                // The box closes when its countdown ends, or on key 12, 17 or 18.
                if (!this.tickDelayedAction(false)) {
                    this.finished = true;
                }
                if (this.isSet(12) || this.isSet(17) || this.isSet(18)) {
                    this.finished = true;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Input for stage 7. While the talk frame is counting down, keys 12 and 17 clear all 21 key
     * states and close the frame.
     */
    private void chooseToolKind() {
        if (this.tickDelayedAction(false)) {
            if (this.isSet(12) | this.isSet(17)) {
                FishingCanvas canvas = this.display;
                for (int i = 0; i < 21; ++i) {
                    canvas.keyStates[i] = 0;
                }
                if (this.pendingValue > 0) {
                    this.pendingValue = 0;
                    this.display.fullRepaint = true;
                }
            }
            return;
        }
        if (this.isSet(17)) {
            // Key 17 opens the talk frame for 30 ticks.
            this.pendingValue = 30;
            this.display.fullRepaint = true;
            return;
        }
        if (this.isSet(18)) {
            this.finished = true;
            return;
        }
        if (this.isFlagged(13)) {
            this.moveCursor(-1);
            return;
        }
        if (this.isFlagged(14)) {
            this.moveCursor(1);
            return;
        }
        if (this.isSet(12)) {
            this.releaseImages();
            // Key 12 opens the purchase screen for the highlighted kind. A non-zero result, which
            // buyTool gives after a purchase, sets toolIndex to 1, so the talk frame then shows
            // the entry picked by buffIndex.
            this.display.sceneResult = this.currentIndex();
            if (this.runScreen((byte) 13, new FishingScene2(this.display)) != 0) {
                this.toolIndex = 1;
            }
            this.loadChoiceImages();
        }
    }

    /**
     * Buys the selected food: column 0 is the price and column 1 the amount added to life.
     * Nothing happens if money is short.
     */
    private void buyFood() {
        if (this.isSet(17) || this.isSet(12)) {
            int i = this.currentIndex();
            if (this.display.money >= this.itemTable[i][0]) {
                this.addMoney(-this.itemTable[i][0]);
                this.display.life += this.itemTable[i][1];
                // life never goes above 100. For example, 80 plus 30 gives 100.
                if (this.display.life > 100) {
                    this.display.life = 100;
                }
                this.display.fullRepaint = true;
                return;
            }
            return;
        }
        if (this.isSet(18)) {
            this.finished = true;
            return;
        }
        if (this.isFlagged(13)) {
            this.moveCursor(-1);
            this.display.fullRepaint = true;
            return;
        }
        if (this.isFlagged(14)) {
            this.moveCursor(1);
            this.display.fullRepaint = true;
            return;
        }
    }

    /**
     * Scrolls the catch summary of stage 14; key 17 closes it. The limit is, in pixels, the text
     * lines beyond those that fit in listRect. For example, 10 lines, lineHeight 14 and a 68-pixel
     * list give 14 * (10 - 4) = 84.
     */
    private void scrollCatchList() {
        if (this.isSet(17)) {
            this.finished = true;
            return;
        }
        if (this.isFlagged(14)) {
            int max = this.display.lineHeight * (this.lines.length - this.listRect.height() / this.display.lineHeight);
            this.viewY += this.scrollStep;
            if (this.viewY >= max) {
                this.viewY = max;
            }
            this.addDirtyRect(this.listRect);
            return;
        }
        if (this.isFlagged(13)) {
            this.viewY -= this.scrollStep;
            if (this.viewY < 0) {
                this.viewY = 0;
            }
            this.addDirtyRect(this.listRect);
            return;
        }
    }

    /**
     * Key 17 sells every catch of the highlighted type. It pays the total held in direction,
     * empties those slots by setting their type to -1, and recomputes, which gives 0. Moving the
     * cursor recomputes the total for the new type.
     */
    private void sellByWeight() {
        if (this.isSet(17)) {
            int i = this.currentIndex();
            this.addMoney(this.direction);
            for (int j = 0; j < 128; ++j) {
                if (this.display.catches[j][0] != i) continue;
                this.display.catches[j][0] = -1;
            }
            this.recalcFishWeight();
            this.display.fullRepaint = true;
            return;
        }
        if (this.isSet(18)) {
            this.finished = true;
            return;
        }
        if (this.isFlagged(13)) {
            this.moveCursor(-1);
            this.recalcFishWeight();
            this.display.fullRepaint = true;
            return;
        }
        if (this.isFlagged(14)) {
            this.moveCursor(1);
            this.recalcFishWeight();
            this.display.fullRepaint = true;
            return;
        }
    }

    /**
     * Same as sellByWeight, but uses the column 3 total from recalcFishValue.
     */
    private void sellByValue() {
        if (this.isSet(17)) {
            int j = this.currentIndex();
            this.addMoney(this.direction);
            for (int k = 0; k < 128; ++k) {
                if (this.display.catches[k][0] != j) continue;
                this.display.catches[k][0] = -1;
            }
            this.recalcFishValue();
            this.display.fullRepaint = true;
            return;
        }
        if (this.isSet(18)) {
            this.finished = true;
            return;
        }
        if (this.isFlagged(13)) {
            this.moveCursor(-1);
            this.recalcFishValue();
            this.display.fullRepaint = true;
            return;
        }
        if (this.isFlagged(14)) {
            this.moveCursor(1);
            this.recalcFishValue();
            this.display.fullRepaint = true;
            return;
        }
    }

    /**
     * Input for stage 13. Keys 15 and 16 cycle through the items with wrap and reset the text
     * scroll, keys 13 and 14 scroll the text, and key 17 or 12 buys.
     */
    private void buyTool() {
        if (this.isSet(18)) {
            this.finished = true;
            return;
        }
        if (!this.isSet(17) && !this.isSet(12)) {
            if (this.isSet(15)) {
                this.moveValue(-1, true);
                this.viewY = 0;
                this.addDirtyRect(this.frameRect);
            } else if (this.isSet(16)) {
                this.moveValue(1, true);
                this.viewY = 0;
                this.addDirtyRect(this.frameRect);
            } else {
                if (this.isFlagged(14)) {
                    int index = this.selected << 1;
                    // Two extra lines make room for the price label and the price value.
                    int max = this.display.lineHeight * (2 + this.wrappedLines[index].length + this.wrappedLines[index + 1].length
                            - this.listRect.height() / this.display.lineHeight);
                    this.viewY += this.scrollStep;
                    if (this.viewY >= max) {
                        this.viewY = max;
                    }
                    this.addDirtyRect(this.listRect);
                    return;
                }
                if (!this.isFlagged(13)) {
                    return;
                }
                this.viewY -= this.scrollStep;
                if (this.viewY < 0) {
                    this.viewY = 0;
                }
            }
            this.addDirtyRect(this.listRect);
            return;
        }
        // When money is short, warning entry 0 is shown for 20 ticks and the screen stays open.
        if (this.display.money < this.itemTable[this.selected][1]) {
            this.display.label = this.lines[0];
            this.display.sceneResult = 20;
            this.runScreen((byte) 101);
            this.display.label = null;
            return;
        }
        // Pays column 1, adds column 0 to the owned count of this item, and closes with result 1.
        this.addMoney(-this.itemTable[this.selected][1]);
        this.display.itemData[this.toolIndex][this.selected] += this.itemTable[this.selected][0];
        this.result = 1;
        this.finished = true;
    }

    /**
     * One tick of the fight, in this order: the win ascent, the loss drift, the tension checks,
     * the slack countdown, the pull bar, the depth drift, fish movement, and the rise toward the
     * surface. A loss sets result to -1, -2 or -3 and starts a 30-tick timer; a win sets result 1.
     */
    private void updateFight() {
        // Tension is read before this tick changes fishRow or offset.
        int tension = this.fishRow + this.offset;
        if (this.reeling) {
            // Once reeled in, the fish rises one pixel per tick, and the fight is won when it is
            // above -20.
            --this.fishPoint.y;
            if (this.fishPoint.y < -20) {
                this.finished = true;
                this.result = 1;
            }
            return;
        }
        if (this.timer > 0) {
            // After a loss, the fish drifts sideways and sinks until timer ends the screen,
            // keeping the result already set.
            --this.timer;
            this.fishPoint.x += this.direction;
            ++this.fishPoint.y;
            if (this.timer == 0) {
                this.finished = true;
            }
            return;
        }
        // Tension is tested once every three ticks. For example, rodStrength 50 gives breakLimit
        // 45, so tension 48 gives result -1 and tension 51 gives -2.
        if (this.tickCounter == 0) {
            if (tension > this.rodStrength) {
                this.result = -2;
                this.timer = 30;
                return;
            }
            if (tension > this.breakLimit) {
                this.result = -1;
                this.timer = 30;
                return;
            }
        }
        // The line is slack while offset is at most half of fishRow; for example, fishRow 7 makes
        // offsets 0 to 3 slack. Fifty slack ticks without a refill lose the fight.
        if (this.offset <= this.fishRow >> 1) {
            --this.timeLeft;
            if (this.timeLeft == 0) {
                this.result = -3;
                this.timer = 30;
                return;
            }
        }
        // This block runs every second tick, because pendingValue is set back to 2 at its end.
        if (!this.tickDelayedAction(false)) {
            // The wave phase moves one pixel per update and turns at plus or minus 1.
            this.scrollY += this.scrollStep;
            if (this.scrollY >= 1) {
                this.scrollStep = -1;
            } else if (this.scrollY <= -1) {
                this.scrollStep = 1;
            }
            // Holding key 12 raises offset by one and refills timeLeft if the line was slack.
            // Otherwise offset falls by one, floored at 0 and capped at strength by moveFightBar.
            if (this.isFlagged(12)) {
                if (this.offset <= this.fishRow >> 1) {
                    this.timeLeft = 50;
                }
                this.moveFightBar(1, false);
            } else {
                this.moveFightBar(-1, false);
            }
            this.display.fullRepaint = true;
            this.pendingValue = 2;
        }
        // Every third tick the fish depth drifts one row. It goes deeper when random(100) is below
        // 50 and shallower otherwise.
        ++this.tickCounter;
        if (this.tickCounter > 2) {
            this.tickCounter = 0;
            if (this.random(100) < 50) {
                this.moveFightBar(1, true);
            } else {
                this.moveFightBar(-1, true);
            }
            this.display.fullRepaint = true;
        }
        // The fish moves horizontally before followFish, so the view follows this tick's position.
        this.fishPoint.x += this.direction;
        this.followFish();
        if (this.timer <= 0) {
            // the fish turns around at the screen edges or at random
            if (this.fishPoint.x < 0 || this.fishPoint.x > this.display.screenWidth || this.random(100) < 5) {
                // The fish turns only if there is room for its width in the new direction, and it
                // is then shifted by that width. The new speed is 4 plus random(4), with the new
                // sign.
                short[] data = this.fishSprite;
                Rect bounds = this.world.sequences[data[0]].groups[data[4]].unionBounds(0, 0);
                if (data[1] == 1) {
                    bounds.translate(-this.world.sheet.originX, -this.world.sheet.originY);
                }
                int width = bounds.width();
                if (this.direction >= 1 && this.fishPoint.x - width > 0) {
                    this.direction = -(4 + this.random(4));
                    this.fishPoint.x -= width;
                } else if (this.direction <= -1 && this.display.screenWidth - this.fishPoint.x > width) {
                    this.direction = 4 + this.random(4);
                    this.fishPoint.x += width;
                }
            }
            // tiltValue takes a random step of -1 + random(3). It is then held within plus or
            // minus rowHeight and kept from lifting the drawn fish above minY.
            this.tiltValue += -1 + this.random(3);
            int limit = this.rowHeight;
            if (this.tiltValue > limit) {
                this.tiltValue = limit;
            } else if (this.tiltValue < -limit) {
                this.tiltValue = -limit;
            }
            if (this.fishPoint.y + this.tiltValue < this.minY) {
                this.tiltValue = this.minY - this.fishPoint.y;
            }
        }
        // The chance the fish rises one pixel is 20 plus 8 for each point offset exceeds fishRow.
        // For example, offset 8 and fishRow 5 give 20 + 24 = 44 against random(100).
        int chance = 20 + (Math.max(0, this.offset - this.fishRow) << 3);
        if (this.random(100) < chance) {
            --this.fishPoint.y;
        }
        // At 20 pixels the fish is at the surface: reeling starts and the depth bar empties.
        if (this.fishPoint.y <= 20) {
            this.reeling = true;
            this.fishRow = 0;
            this.display.fullRepaint = true;
        }
        if (this.result == 1 && this.result != this.display.keyStates[12]) {
        }
        // Key 17 ends the fight at once with result 1.
        if (this.isSet(17)) {
            this.result = 1;
            this.finished = true;
        }
    }

    /**
     * Images of stage 12, reloaded after each nested screen it runs.
     */
    private void loadStatusImages() {
        this.toolIcon = FishingCanvas.loadImage("/town_choice_status.png");
        this.lifeBar = FishingCanvas.loadImage("/town_lifebar.png");
    }

    /**
     * Fills the result page from help text 3. Entries 0 to 3 get the fish name, its size, the
     * value setupFishing stored in caughtFish[8], and the score. The five record blocks at entries
     * 9, 14, 19, 24 and 29 get record column 1, and the entry after each gets column 0.
     */
    private void setupCatchResult() {
        GameData loader = new GameData();
        this.world.load("/title.prj", this.display);
        this.background = FishingCanvas.loadImage("/page.png");
        this.lines = loader.loadLines("/help.msg", 3);
        this.viewX = this.viewRect.width() % (this.display.charWidth << 1) >> 1;
        this.viewY = 0;
        this.spriteIds = ShapeSet.createState(1, 0, 8);
        this.spriteIds[4] = 3;
        String[] names = loader.loadLines("/fishbuff.msg", 1);
        this.lines[0] = new StringBuffer().append(this.lines[0]).append(names[this.display.caughtFish[0]]).toString();
        this.lines[1] = new StringBuffer().append(this.lines[1]).append(Integer.toString(this.display.caughtFish[1])).toString();
        this.lines[2] = new StringBuffer().append(this.lines[2]).append(Integer.toString(this.display.caughtFish[8])).toString();
        this.lines[3] = new StringBuffer().append(this.lines[3]).append(Integer.toString(this.display.score)).toString();
        for (int i = 0; i < 5; ++i) {
            int base = 9 + i * 5;
            this.lines[base] = new StringBuffer().append(this.lines[base]).append(Integer.toString(this.display.fishRecords[i][1])).toString();
            int next = base + 1;
            this.lines[next] = new StringBuffer().append(this.lines[next]).append(Integer.toString(this.display.fishRecords[i][0])).toString();
        }
        // The menu tune plays here; onExit restarts the fishing tune when the page closes.
        this.display.stopMusic();
        this.display.playMusic("/main.mid", -1);
    }

    /**
     * Town map image, reloaded after every nested screen started from the town.
     */
    private void loadMapAssets() {
        this.mapImage = FishingCanvas.loadImage("/townmap.png");
    }

    /**
     * Loads the grid images of stage 18. It fills six entries, so count must already be 6.
     */
    private void loadToolImages() {
        this.background = FishingCanvas.loadImage("/fish_tooluse.png");
        this.pointImage = FishingCanvas.loadImage("/fish_tool_frame.png");
        this.toolImages = new Image[this.count];
        this.toolImages[0] = FishingCanvas.loadImage("/tool_rod.png");
        this.toolImages[1] = FishingCanvas.loadImage("/tool_roll.png");
        this.toolImages[2] = FishingCanvas.loadImage("/tool_float.png");
        this.toolImages[3] = FishingCanvas.loadImage("/tool_line.png");
        this.toolImages[4] = FishingCanvas.loadImage("/tool_fishbait.png");
        this.toolImages[5] = FishingCanvas.loadImage("/tool_bait.png");
    }

    /**
     * Draws stage 18. Each kind's cell in the three-column grid shows the icon of its equipped
     * item, hatched when that item's count is 0 or less, and the frame image marks the selected
     * kind.
     */
    private void drawToolGrid(Graphics g) {
        Rect cell = new Rect();
        this.display.drawImageAt(g, this.buffer, 0, 0, false);
        this.display.drawImageAt(g, this.background, this.viewRect.left, this.viewRect.top, false);
        g.setColor(0);
        for (int i = 0; i < this.count; ++i) {
            cell.copyFrom(this.frameRect);
            cell.translate(this.scrollX * (i % 3), this.scrollY * (i / 3));
            this.drawIconCell(g, this.toolImages[i], this.display.equippedItems[i], cell);
            if (this.display.itemData[i][this.display.equippedItems[i]] <= 0) {
                // hatch the icon of a used-up tool
                int x = cell.left;
                // Diagonal lines two pixels apart run from the top-left corner and then from the
                // bottom-right, together covering the cell.
                int y = cell.top;
                int width = cell.width();
                int height = cell.height();
                g.setClip(x, y, width, height);
                for (int j = 1; j < width; j += 2) {
                    g.drawLine(j + x, y, x, j + y);
                }
                for (int j = height; j > 0; j -= 2) {
                    g.drawLine(width - 1 + x, j + y, x + width - (height - j), height - 1 + y);
                }
            }
            if (i == this.selected) {
                this.display.drawImageAt(g, this.pointImage, cell.left, cell.top, false);
            }
        }
    }

    /**
     * Prepares the tool list of stages 15 (view) and 19 (equip). There is one entry per pair of
     * tool.msg lines, each made of a label, the owned count, and the description cut into
     * fixed-width rows.
     */
    private void setupToolList() {
        GameData loader = new GameData();
        this.world.load("/town.prj", this.display);
        this.spriteData = ShapeSet.createState(3, 0, 8);
        if (this.display.stage == 19) {
            this.spriteData[4] = 0;
        } else {
            this.spriteData[4] = 2;
        }
        this.setupToolPanel();
        switch (this.toolIndex) {
            case 0:
                this.toolIcon = FishingCanvas.loadImage("/tool_rod.png");
                break;
            case 1:
                this.toolIcon = FishingCanvas.loadImage("/tool_roll.png");
                break;
            case 2:
                this.toolIcon = FishingCanvas.loadImage("/tool_float.png");
                break;
            case 3:
                this.toolIcon = FishingCanvas.loadImage("/tool_line.png");
                break;
            case 4:
                this.toolIcon = FishingCanvas.loadImage("/tool_fishbait.png");
                break;
            case 5:
                this.toolIcon = FishingCanvas.loadImage("/tool_bait.png");
                break;
            default:
                break;
        }
        String[] labels = loader.loadLines("/fishbuff.msg", 2);
        String[] texts = loader.loadLines("/tool.msg", this.toolIndex);
        this.count = texts.length >> 1;
        this.wrappedLines = new String[this.count][];
        for (int i = 0; i < this.wrappedLines.length; ++i) {
            int length = texts[i << 1].length();
            // Each row holds as many characters as fit across listRect, and the row count adds
            // one, so a description whose length is an exact multiple gets an empty last row. For
            // example, 5 characters per row and length 12 give rows of 5, 5 and 2; length 10 gives
            // 5, 5 and an empty row.
            int perLine = this.listRect.width() / this.display.charWidth;
            int rows = length / perLine + 1;
            this.wrappedLines[i] = new String[rows + 2];
            for (int j = 0; j < rows; ++j) {
                int start = j * perLine;
                int end = start + perLine;
                if (end > length) {
                    end = length;
                }
                this.wrappedLines[i][2 + j] = texts[i << 1].substring(start, end);
            }
            // Entries 0 and 1 are entry 1 of fishbuff text 2 and the owned count; the description
            // starts at entry 2.
            this.wrappedLines[i][0] = new StringBuffer().append("").append(labels[1]).toString();
            this.wrappedLines[i][1] = new StringBuffer().append("").append(Integer.toString(this.display.itemData[this.toolIndex][i])).toString();
        }
    }

    /**
     * In stage 19, keys 15 and 16 skip items with no count. The search relies on stage 18 opening
     * this stage only when hasItems found a positive count. Confirming in stage 19 equips the
     * selected item; in stage 15 it just closes.
     */
    private void updateToolList() {
        if (!this.isSet(17) && !this.isSet(12)) {
            if (this.isSet(15)) {
                if (this.display.stage == 19) {
                    do {
                        this.moveValue(-1, true);
                    } while (this.display.itemData[this.toolIndex][this.selected] <= 0);
                } else {
                    this.moveValue(-1, true);
                }
                this.viewY = 0;
                this.addDirtyRect(this.frameRect);
            } else if (this.isSet(16)) {
                if (this.display.stage == 19) {
                    do {
                        this.moveValue(1, true);
                    } while (this.display.itemData[this.toolIndex][this.selected] <= 0);
                } else {
                    this.moveValue(1, true);
                }
                this.viewY = 0;
                this.addDirtyRect(this.frameRect);
            } else {
                if (this.isFlagged(14)) {
                    // The scroll limit is the entry's rows beyond those that fit in listRect.
                    int max = this.display.lineHeight * (this.wrappedLines[this.selected].length - this.listRect.height() / this.display.lineHeight);
                    this.viewY += this.scrollStep;
                    if (this.viewY >= max) {
                        this.viewY = max;
                    }
                    this.addDirtyRect(this.listRect);
                    return;
                }
                if (!this.isFlagged(13)) {
                    return;
                }
                this.viewY -= this.scrollStep;
                if (this.viewY < 0) {
                    this.viewY = 0;
                }
            }
            this.addDirtyRect(this.listRect);
            return;
        }
        if (this.display.stage == 19) {
            this.display.equippedItems[this.toolIndex] = this.selected;
        }
        this.finished = true;
    }
}
