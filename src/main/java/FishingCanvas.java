/*
 * Runs a full-screen MIDP game. startGame shows this canvas with a logo and starts a thread on
 * run. That thread shows numbered logo images, then on each pass builds and runs a scene chosen by
 * stage, until stage 0 or a stage with no scene sets GS_END_GAME and quits the midlet. Scenes draw
 * through shared helpers that clip images, fills and outlines to a list of dirty rectangles.
 * refresh renders menu screens into a back buffer and blocks until paint has copied those regions
 * and promoted the regions queued for the next frame. Key events set per-key bit flags that scenes
 * poll and consume. The high score and the sound setting persist in two record stores, and music
 * plays through a single MIDI Player.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class FishingCanvas extends FullCanvas
  implements Runnable, CommandListener, PlayerListener
{
  /**
   * Dark gray fill (0x222222) drawn behind the menu and behind the loading animation.
   */
  private int backColor;  // format 0xRRGGBB

  /**
   * Both start at -1 and are replaced in the constructor by the small monospace font's height and
   * the width of one CJK glyph; wrapText divides by charWidth.
   */
  public int lineHeight;
  public int charWidth;

  private short offsetX;
  private short offsetY;

  /**
   * Size of the drawable area, set from viewWidth and viewHeight (176 by 204); the back buffer and
   * every screen clip test use it.
   */
  public short screenHeight;
  public short screenWidth;

  public short maxSpeed;

  /**
   * When true, the menu state fills the view with backColor before the menu paints itself.
   */
  private boolean showBackground;

  /**
   * Key codes the left and right soft keys arrive with, the values of FullCanvas.KEY_SOFTKEY1 and
   * KEY_SOFTKEY2; keyPressed also accepts their negations.
   */
  private int softKeyLeft;
  private int softKeyRight;

  /**
   * Capacity of dirtyRects and pendingRects. Zero turns region tracking off: the add methods
   * return at once and the drawing helpers take their full-repaint paths.
   */
  public byte slotCount;

  /**
   * Player state reset by initTables: itemData has six rows whose first column holds a starting
   * value, equippedItems has one entry per row, catches holds 128 pairs preset to -1, and
   * fishRecords holds five zeroed pairs.
   */
  public int bonusScore;
  public int money;
  public int[] equippedItems;
  public int[][] itemData;
  public int buffIndex;
  public int life;
  public int[] caughtFish;
  public int[][] catches;
  public int[][] fishRecords;

  // game states
  static final byte GS_RUNNING = 1;
  /**
   * toggleGameState only swaps RUNNING and PAUSED; run quits the midlet only on GS_END_GAME.
   */
  static final byte GS_PAUSED = 2;
  static final byte GS_END_GAME = 8;

  // screen states
  static final byte STATE_MENU = 0;
  static final byte STATE_LOGOS = 1;

  // key state bit masks
  static final byte KEY_UNREAD = 0x02;
  /**
   * keyPressed stores both bits as the value 3. keyReleased clears only KEY_PRESSED, and
   * consumeKeyFlag clears only KEY_UNREAD.
   */
  static final byte KEY_PRESSED = 0x01;

  // first key slot after the number keys
  static final byte KEY_OTHER_BASE = 10;
  public String[] helpText;

  /**
   * Loading animation that run builds before a scene loads; drawScreen draws it with loaderState
   * and a progress bar while logoImage is null.
   */
  Animation loader;

  public int score;
  
  private Display display;

  /**
   * Drawing state for loader, created by ShapeSet.createState in run and passed to loader.draw.
   */
  public short[] loaderState;
  
  public short viewHeight;
  
  public Screen menu;
  /**
   * STATE_LOGOS is drawn directly by drawScreen for one paint and then falls back to STATE_MENU,
   * which paints from the back buffer.
   */
  public byte screenState;

  /**
   * Starts at 4, which toggleGameState leaves alone, and becomes GS_RUNNING in startGame just
   * before the game thread starts.
   */
  public byte gameState;
  private Image logoImage;
  public Image backBuffer;
  /**
   * Handshake between the game thread and paint: it is set before a repaint request, cleared at
   * the end of paint, and polled by waitForRepaint.
   */
  public boolean repaintPending;
  /**
   * One byte of flags per key slot, written by keyPressed and keyReleased on the event thread and
   * read by scenes through consumeKeyFlag.
   */
  public byte[] keyStates;

  private Command backCommand;
  /**
   * Percent loaded: 0 while the loading animation is set up and 100 once a scene is chosen. The
   * bar draws progress >> 1 pixels, so 100 fills 50.
   */
  private byte progress;
  
  private short viewWidth;

  private Main midlet;
  
  /**
   * Selects the scene run creates. Stages 1 to 13, 16 and 20 use FishingScene2 and 17 uses
   * FishingScene; 0 or any other value ends the game.
   */
  public byte stage;

  /**
   * Holds refresh's argument only until that refresh's repaint completes.
   */
  public boolean busy;

  /**
   * Number of leading entries of dirtyRects that are in use for the frame being painted.
   */
  public byte activeCount;
  /**
   * Regions to redraw in the current frame; the drawing helpers clip to each one, and paint copies
   * only these from the back buffer.
   */
  public Rect[] dirtyRects;

  /**
   * When true, region tracking is skipped and whole rectangles are drawn and copied; paint
   * replaces it with pendingFullRepaint after each frame.
   */
  public boolean fullRepaint;
  public boolean pendingFullRepaint;

  /**
   * Copy of the last scene's result, taken after its run returns.
   */
  public int sceneResult;

  /**
   * Current scene. Key events are dropped while it is null, and run clears it only once the scene
   * reports finished.
   */
  public Screen scene;
  
  /**
   * Read from the "sound" record store in the constructor; playMusic does nothing while it is
   * false.
   */
  public boolean soundOn;
  /**
   * Image drawn over the logo at the top-left corner; run loads it together with the second logo.
   */
  private Image overlayImage;

  public String label;
  public String wapScoreUrl;
  public String scoreUrl;

  /**
   * Number of pendingRects in use; paint moves them into dirtyRects for the following frame.
   */
  private byte pendingCount;

  private Rect[] pendingRects;
  
  private Command okCommand;

  private Random random;

  /**
   * @param midlet
   *            IN: "Main" class
   */
  public FishingCanvas(Main midlet)
  {
    // The view is fixed at 176 by 204 pixels; paint also clears a 4-pixel strip at y 204, just
    // below it.
    this.viewWidth = 176;
    this.viewHeight = 204;
    this.backColor = 2236962;
    this.softKeyLeft = -6;
    this.softKeyRight = -7;
    this.maxSpeed = 100;
    this.soundOn = true;
    this.helpText = new String[] { "       操作说明", "左键或4键：向左移动", "右键或6键：向右移动",
        "上键或2键：向上移动", "下键或8键：向下移动", "确认键或5键：", "进入钓场", "抛竿，收竿", "捕鱼时加大拉力", "*键:切换大小写" };
    
    this.slotCount = 32;

    this.screenWidth = viewWidth;
    this.screenHeight = viewHeight;
    this.offsetX = 0;
    this.offsetY = 0;
    this.showBackground = true;
    this.wapScoreUrl = "http://10.0.0.172:80/score_sort?title=fisher3";
    this.scoreUrl = "http://score.example/score_sort?title=fisher3";
    // -Dfishing.scoreUrl points both at another score server's base URL.
    if (System.getProperty("fishing.scoreUrl") != null)
      this.wapScoreUrl = this.scoreUrl = System.getProperty("fishing.scoreUrl");
    this.charWidth = -1;
    this.lineHeight = -1;
    this.activeCount = 0;
    this.pendingCount = 0;
    this.random = new Random();
    this.score = 0;
    try
        {
          // The "sound" store holds a single record with one boolean, written by saveSoundSetting;
          // a missing store or record throws into the catch.
          RecordStore rs = RecordStore.openRecordStore("sound", false);
          ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
          DataInputStream dis = new DataInputStream(bais);
          soundOn = dis.readBoolean();
          dis.close();
          bais.close();
          rs.closeRecordStore();
          System.gc();
        }
      catch (Exception err)
        {
          saveSoundSetting();  // the first time, we must save a default setting value
        }
    this.gameState = 4;
    this.pendingFullRepaint = false;
    this.fullRepaint = true;
    this.scene = null;
    this.menu = null;
    this.busy = false;
    this.display = null;
    this.midlet = midlet;
    this.stage = 0;
    this.screenState = STATE_MENU;
    this.sceneResult = 0;
    this.repaintPending = false;
    this.logoImage = null;
    this.loader = null;

    // The small monospace font is set on the Graphics at every paint, and its metrics give the
    // line height of all text helpers.
    this.font = Font.getFont(Font.FACE_MONOSPACE,
        Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
    charWidth = font.stringWidth("字");
    lineHeight = font.getHeight();

    // Back buffer the size of the view: refresh draws menu screens into it, and paint copies the
    // dirty parts to the screen.
    backBuffer = Image.createImage(screenWidth, screenHeight);

    // With slotCount zero no arrays exist; the add methods then return at once and activeCount
    // stays 0, so no loop reaches them.
    if (slotCount != 0)
      {
        dirtyRects = new Rect[slotCount];
        pendingRects = new Rect[slotCount];
        for (int i = 0; i < slotCount; i++)
          {
            dirtyRects[i] = new Rect();
            pendingRects[i] = new Rect();
          }
      }
    else
      {
        dirtyRects = null;
        pendingRects = null;
      }
    // 21 slots: ten digits plus eleven from KEY_OTHER_BASE, of which keyPressed uses the first
    // nine (indices 10 to 18).
    keyStates = new byte[KEY_OTHER_BASE + 11];
    for (int i = 0; i < KEY_OTHER_BASE + 11; i++) {
      keyStates[i] = 0;
    }
    backCommand = null;
    okCommand = null;
    initTables();
  }

  /**
   * Adds r to the dirty set for the current frame, merging it into the first slot that accepts it.
   * r is ignored when null, during a full repaint, or when tracking is off.
   */
  public final void addDirtyRect(Rect r)
  {
    if ((r != null) && !fullRepaint && slotCount != 0)
      {
        byte i;
        for (i = 0; i < activeCount; i++)
          {
            // Slot i absorbed r and may now overlap later slots. Those slots are dropped by
            // cutting activeCount to i + 1 and fed back through the coordinate overload, where
            // each merges into a grown slot or is written back at the next free index, never above
            // its own. Example: with three slots active and r merging into slot 0, activeCount
            // becomes 1 and slots 1 and 2 are re-added.
            if (dirtyRects[i].unionWith(r))
              {
                byte oldCount = activeCount;
                activeCount = (byte) (i + 1);
                for (byte j = activeCount; j < oldCount; j++)
                  {
                        addDirtyRect(dirtyRects[j].left,
                            dirtyRects[j].top,
                            dirtyRects[j].right,
                            dirtyRects[j].bottom);
                  }
                return;
              }
          }
        // No slot absorbed r, so it takes the next free slot. When all slotCount slots are used,
        // region tracking gives up and the whole screen is redrawn this frame.
        if (i < slotCount)
          {
            activeCount++;
            dirtyRects[i].copyFrom(r);
          }
        else
          {
            fullRepaint = true;
          }
      }
  }

  /**
   * Corner-coordinate form of the Rect overload, also used for the re-adds after a merge; each
   * slot's values are read as arguments before its index can be overwritten.
   */
  public final void addDirtyRect(int x1, int y1, int x2, int y2)
  {
      byte i;
    if (!fullRepaint && slotCount != 0)
      {
        for (i = 0; i < activeCount; i++)
          {
            if (dirtyRects[i].mergeBounds(x1, y1, x2, y2))
              {
                byte oldCount = activeCount;
                activeCount = (byte) (i + 1);
                for (byte j = activeCount; j < oldCount; j++)
                  {
                        addDirtyRect(dirtyRects[j].left,
                            dirtyRects[j].top,
                            dirtyRects[j].right,
                            dirtyRects[j].bottom);
                  }
                return;
              }
          }
        if (i < slotCount)
          {
            activeCount++;
            dirtyRects[i].set(x1, y1, x2, y2);
          }
        else
          {
            fullRepaint = true;
          }
      }
  }

  /**
   * Queues a region for the frame after the current one, with the same merging and overflow rules
   * as addDirtyRect but on pendingRects, pendingCount and pendingFullRepaint.
   */
  public final void addPendingRect(Rect r)
  {
    if ((r != null) && !pendingFullRepaint && slotCount != 0)
      {
        byte i;
        for (i = 0; i < pendingCount; i++)
          {
            if (pendingRects[i].unionWith(r))
              {
                byte oldCount = pendingCount;
                pendingCount = (byte) (i + 1);
                for (byte j = pendingCount; j < oldCount; j++)
                  {
                        addPendingRect(pendingRects[j].left,
                            pendingRects[j].top,
                            pendingRects[j].right,
                            pendingRects[j].bottom);
                  }
                return;
              }
          }
        if (i < slotCount)
          {
            pendingCount++;
            pendingRects[i].copyFrom(r);
          }
        else
          {
            pendingFullRepaint = true;
          }
      }
  }

  /**
   * Coordinate form of addPendingRect, also used to re-add the slots dropped after a merge.
   */
  public final void addPendingRect(int x1, int y1, int x2, int y2)
  {
    byte i;
    if (!pendingFullRepaint && slotCount != 0)
      {
        for (i = 0; i < pendingCount; i++)
          {
            if (pendingRects[i].mergeBounds(x1, y1, x2, y2))
              {
                byte oldCount = pendingCount;
                pendingCount = (byte) (i + 1);
                for (byte j = pendingCount; j < oldCount; j++)
                  {
                        addPendingRect(pendingRects[j].left,
                            pendingRects[j].top,
                            pendingRects[j].right,
                            pendingRects[j].bottom);
                  }
                return;
              }
          }
        if (i < slotCount)
          {
            pendingCount++;
            pendingRects[i].set(x1, y1, x2, y2);
          }
        else
          {
            pendingFullRepaint = true;
          }
      }
  }

  /**
   * Drops both flags for every slot, so presses not yet read through consumeKeyFlag are lost.
   */
  public final void clearKeyStates()
  {
    for (int i = 0; i < KEY_OTHER_BASE + 11; i++) {
      keyStates[i] = 0;
    }
  }

  /**
   * Splits the text at line breaks ('\n'); the "c" parameter is not used.
   * 
   * @param text
   *            IN: the source string
   * @param c
   *            IN: unused
   * @return "String[]"
   */
  static String[] splitLines(String text, char c)
  {
    int pos = 0;
    int length = text.length();

    int lineCount = 0;// line break count
    for (int i = 0; i < length; i++)
      {
        if (text.charAt(i) == '\n') lineCount++;
      }
    if (length > 0 && text.charAt(length - 1) != '\n') lineCount++;  // the last line has no break
    
    // One entry per line, so a trailing break adds no empty line: "a\nb\n" and "a\nb" both give
    // {"a", "b"}, and an empty string gives an empty array.
    String[] result = new String[lineCount];

    int currentLength = 0;
    int l = 0;

    // pos marks where the current line starts and l counts its characters.
    for (int i = 0; i < length; i++)
      {
        if (text.charAt(i) == '\n')
          {
            if (i == length - 1) break;  // a line break as the last character is ignored

            result[currentLength] = text.substring(pos, pos + l);
            pos += l + 1;  // skip the line break
            l = 0;
            currentLength++;
          }
        else
          {
            l++;
          }
      }

    // the last substring after the final line break
    if (l > 0)
      {
        result[currentLength] = text.substring(pos, pos + l);
      }

    return result;
  }

  /**
   * Draws the one-pixel border of r, clipped to r and the screen and then to each dirty region it
   * overlaps; during a full repaint only the first clip applies. notClip is not read.
   */
  public final void drawOutline(Graphics g, Rect r, boolean notClip)
  {
    boolean hasPrevRegion = false;
    Rect r1;
    if (!(r1 = new Rect(r)).intersectWith(new Rect(0, 0, screenWidth, screenHeight))) {
      return;
    }
    if ((!fullRepaint) && (slotCount != 0))
    {
        for (short i = 0; i < activeCount; i++)
          {
            // An earlier successful intersection shrank r1, so r1 is restored from r before the
            // next region is tested.
            if (hasPrevRegion) {
              r1.copyFrom(r);
            }
            if (hasPrevRegion = r1.intersectWith(dirtyRects[i]))
              {
                g.setClip(r1.left, r1.top, r1.width(), r1.height());
                g.drawRect(r.left, r.top, r.width() - 1, r.height() - 1);
              }
          }
    }
    else
      {
        g.setClip(r1.left, r1.top, r1.width(), r1.height());
        g.drawRect(r.left, r.top, r.width() - 1, r.height() - 1);
      }
  }

  /**
   * Fills r with the current color, clipped to the screen and to each dirty region it overlaps, or
   * once during a full repaint. drawScreen uses it for the menu background.
   */
  public final void fillRegion(Graphics g, Rect r, boolean notClip)
  {
    boolean hasPrevRegion = false;
    Rect r1 = new Rect(r);
    if (!r.intersectWith(new Rect(0, 0, screenWidth, screenHeight))) {
      return;
    }
    if ((!fullRepaint) && (slotCount != 0))
    {
        for (short i = 0; i < activeCount; i++)
          {
            // Restores the shrunken r1 from r before it is tested against the next region.
            if (hasPrevRegion) {
              r1.copyFrom(r);
            }
            if (hasPrevRegion = r1.intersectWith(dirtyRects[i]))
              {
                g.setClip(r1.left, r1.top, r1.width(), r1.height());
                g.fillRect(r1.left, r1.top, r1.width(), r1.height());
              }
          }
    }
    else
      {
        g.setClip(r1.left, r1.top, r1.width(), r1.height());
        g.fillRect(r1.left, r1.top, r1.width(), r1.height());
      }
  }

  /**
   * Shows this canvas in logo state and starts the thread that runs run; stage 1 selects the first
   * scene that run will build.
   */
  public final void startGame()
  {
    this.stage = 1;
    // If /logo.png is missing, logoImage stays null, and drawScreen shows the loading fallback
    // instead.
    try {
      this.logoImage = Image.createImage("/logo.png");
    } catch (Exception error) {
    }
    this.repaintPending = true;
    this.screenState = STATE_LOGOS;
    this.display = Display.getDisplay(this.midlet);
    this.display.setCurrent(this);
    // Must be set before the thread starts, because run leaves its scene loop as soon as gameState
    // is not GS_RUNNING.
    this.gameState = GS_RUNNING;
    new Thread(this).start();
  }

  /**
   * Resets money, life, the scores and the item, catch and record tables to their starting values;
   * the constructor calls it.
   */
  public final void initTables()
  {
    this.life = 100;

    this.money = 10000;

    this.score = 0;
    this.bonusScore = 0;

    this.itemData = new int[6][];
    this.itemData[0] = new int[3];
    this.itemData[1] = new int[3];
    this.itemData[2] = new int[3];
    this.itemData[3] = new int[3];
    this.itemData[4] = new int[5];
    this.itemData[5] = new int[3];

    this.itemData[0][0] = 1;
    this.itemData[1][0] = 1;
    this.itemData[2][0] = 2;
    this.itemData[3][0] = 2;
    this.itemData[4][0] = 20;
    this.itemData[5][0] = 20;

    this.equippedItems = new int[6]; // itemData.length

    // 128 rows of two values, both -1 at the start.
    this.catches = new int[128][2];
    for (int i = 0; i < 128; i++) {
        for (int j = 0; j < 2; j++) {
          this.catches[i][j] = -1;
        }
    }

    this.fishRecords = new int[5][2];
  }

  /**
   * Returns whether KEY_UNREAD was set and clears it, leaving KEY_PRESSED, so each press is
   * reported once however long the key stays down.
   */
  public final boolean consumeKeyFlag(int keyBase)
  {
    boolean down = (this.keyStates[keyBase] & KEY_UNREAD) != 0;
    this.keyStates[keyBase] &= (~KEY_UNREAD);
    return down;
  }

  private Font font;

  /**
   * When loading fails, null is returned and no error information is shown.
   * 
   * @param imgSrc
   *            IN: the image resource path
   * @return "null" - load failed.
   */
  static Image loadImage(String imgSrc)
  {
    try {
      return Image.createImage(imgSrc);
    } catch (Exception e) {
      return null;
    }
  }

  public final void drawTextBlock(Graphics g, String[] text, int lineStart, int maxLines,
      int lineGap, int startX, int startY, int color, boolean full, Rect clip)
  {
    int posY = startY;
    int textHeight = lineGap + font.getHeight();
    int endLine = Math.min(text.length, lineStart + maxLines);
    g.setClip(clip.left, clip.top, clip.width(), clip.height());
    for (int i = lineStart; i < endLine; i++)
      {
        g.drawString(text[i], startX, posY, color);
        posY += textHeight;
      }
  }

  public final void drawShadowedTextBlock(Graphics g, String[] text, int lineStart, int maxLines,
      int lineGap, int startX, int startY, int shadowOffset, int color, boolean full, Rect clip)
  {
    int saveColor = g.getColor();
    g.setColor(0, 0, 0);
    drawTextBlock(g, text, 0, maxLines, 0, startX + 1, startY + 1, color, false, clip);
    g.setColor(saveColor);
    drawTextBlock(g, text, 0, maxLines, 0, startX, startY, color, false, clip);
  }

  /**
   * Like drawTextBlock, but clipped to the whole screen and anchored by group.
   */
  private void drawTextBlockRaw(Graphics g, String[] text, int lineStart, int maxLines,
      int lineGap, int startX, int startY, int group)
  {
    int posY = startY;
    int textHeight = lineGap + font.getHeight();
    int endLine = Math.min(text.length, lineStart + maxLines);
    g.setClip(0, 0, screenWidth, screenHeight);
    for (int i = lineStart; i < endLine; i++)
      {
        g.drawString(text[i], startX, posY, group);
        posY += textHeight;
      }
  }

  public final void drawTextBlock(Graphics g, String[] text, int lineStart, int maxLines,
      int lineGap, int startX, int startY, int center, boolean full)
  {
    drawTextBlockRaw(g, text, 0, maxLines, 0, startX, startY, 20);
  }

  /**
   * Shadowed form with both passes anchored TOP | HCENTER (17), so startX is the horizontal center
   * of each line.
   */
  public final void drawShadowedTextBlock(Graphics g, String[] text, int lineStart, int maxLines,
      int lineGap, int startX, int startY, int color, int flipMask, boolean trans)
  {
    int saveColor = g.getColor();
    g.setColor(0, 0, 0);
    drawTextBlockRaw(g, text, 0, maxLines, 0, startX + 1, startY + 1, 17);
    g.setColor(saveColor);
    drawTextBlockRaw(g, text, 0, maxLines, 0, startX, startY, 17);
  }

  /**
   * Resets the clip to the whole screen before drawing, so a clip left by a region helper cannot
   * cut the text.
   */
  private void drawStringRaw(Graphics g, String text, int startX, int startY, int group)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawString(text, startX, startY, group);
  }

  /**
   * Single-string drop shadow: black one pixel right and down, then the text in the caller's
   * color, both centered horizontally on startX.
   */
  public final void drawShadowedString(Graphics g, String text, int startX, int startY, int color,
      int stage, boolean hasPage)
  {
    int saveColor = g.getColor();
    g.setColor(0, 0, 0);
    drawStringRaw(g, text, startX + 1, startY + 1, 17);
    g.setColor(saveColor);
    drawStringRaw(g, text, startX, startY, 17);
  }

  /**
   * Returns a value from 0 to |max| - 1 by taking the remainder of a random int and dropping its
   * sign. max 0 returns 0, so the remainder never divides by zero. Example: nextInt -17 with max 5
   * gives -2, which is returned as 2.
   */
  public final int randomInt(int max)
  {
    if (max == 0) {
      return 0;
    }
    int result = random.nextInt() % max;
    if (result < 0) {
      result = -result;
    }
    return result;
  }

  /**
   * Draws an image clipped to the given area and the dirty regions.
   * @param g
   * @param image
   * @param cx
   * @param cy
   * @param notClip - unused
   * @param r - clipping area
   */
  public final void drawImageClipped(Graphics g, Image image, int cx, int cy,
      boolean notClip, Rect r)
  {
    if (image == null) {
      return;
    }
    boolean hasPrevRegion = false;
    Rect r1 = new Rect(r);// r1 as the binding rectangle
    Rect r2 = new Rect(r1);// r2 as the clipping area

    if (!r1.intersectWith(new Rect(0, 0, screenWidth, screenHeight))) {
      return;
    }
    if ((!fullRepaint) && (slotCount != 0))
    {
        for (short i = 0; i < activeCount; i++)
          {
            // An earlier successful intersection shrank r2, so it is restored from r1, the area
            // already clipped to the screen.
            if (hasPrevRegion) {
              r2.copyFrom(r1);
            }
            if (hasPrevRegion = r2.intersectWith(dirtyRects[i]))
              {
                g.setClip(r2.left, r2.top, r2.width(), r2.height());
                // The image is drawn whole at (cx, cy) each time and only the clip limits it, so
                // it is drawn once per overlapping dirty region.
                g.drawImage(image, cx, cy, 20);
              }
          }
    }
    else
      {
        g.setClip(r2.left, r2.top, r2.width(), r2.height());
        g.drawImage(image, cx, cy, 20);
      }
  }

  /**
   * Draws an image at its own size, clipped to the screen and the dirty regions like
   * drawImageClipped. The fullRepaint parameter shadows the field and is not read; the field picks
   * the path.
   */
  public final void drawImageAt(Graphics g, Image image, int xStart, int yStart, boolean fullRepaint)
  {
    if (image == null) {
      return;
    }
    boolean hasPrevRegion = false;
    Rect r = new Rect(xStart, yStart, xStart + image.getWidth(), yStart + image.getHeight());

    Rect r1 = new Rect(r);
    if (!r.intersectWith(new Rect(0, 0, screenWidth, screenHeight))) {
      return;
    }
    if ((!this.fullRepaint) && (slotCount != 0))
    {
        for (short i = 0; i < activeCount; i++)
          {
            if (hasPrevRegion) {
              r1.copyFrom(r);
            }
            if (hasPrevRegion = r1.intersectWith(dirtyRects[i]))
              {
                g.setClip(r1.left, r1.top, r1.width(), r1.height());
                g.drawImage(image, xStart, yStart, 20);
              }
          }
    }
    else
      {
        g.setClip(r1.left, r1.top, r1.width(), r1.height());
        g.drawImage(image, xStart, yStart, 20);
      }
  }

  /**
   * Breaks the text into lines of equal character count.
   * 
   * @param text
   *            IN: the text to be displayed
   * @param width
   *            IN: the width of entire displaying width
   */
  final String[] wrapText(String text, int width)
  {
    int length = text.length();
    // Every line holds the same number of characters. Example: width 160 with charWidth 12 gives
    // 13 characters per line, so a 30-character text becomes lines of 13, 13 and 4.
    int numCharPerLine = width / charWidth;
    int numPages = length / numCharPerLine;

    if (length % numCharPerLine != 0)
      {
        numPages++;
      }
    String[] pages = new String[numPages];
    for (int i = 0; i < numPages; i++)
      {
        int start = i * numCharPerLine;
        int end = start + numCharPerLine;
        if (end > length)
          {
            end = length;
          }
        pages[i] = text.substring(start, end);
      }
    return pages;
  }

  /**
   * Blocks the calling thread, polling every 5 ms, until paint clears repaintPending. It must not
   * run on the event thread, which would then never get to paint. With requestPaint false it only
   * waits for a repaint already requested.
   */
  public final void waitForRepaint(boolean requestPaint)
  {
    if (requestPaint)
      {
        repaintPending = true;
        repaint();
      }
    while (repaintPending)
      {
        try
          {
            Thread.sleep(5);
          }
        catch (Exception err)
          {}
      }
  }

  public final void commandAction(Command c, Displayable d)
  {
  }

  /**
   * Switches between GS_RUNNING and GS_PAUSED and leaves any other state as it is. Pausing sets
   * pendingFullRepaint, so the frame after the next paint is redrawn in full.
   */
  public final void toggleGameState()
  {
    if (gameState == GS_RUNNING)
      {
        gameState = GS_PAUSED;
        pendingFullRepaint = true;
      }
    else
      if (gameState == GS_PAUSED) gameState = GS_RUNNING;
  }

  /**
   * Sets KEY_UNREAD and KEY_PRESSED (3) in the key's slot. Slots 0 to 9 are the digits, then from
   * KEY_OTHER_BASE: star, pound, fire, up, down, left, right, left soft key, right soft key. Keys
   * are dropped while no scene is set.
   */
  public final void keyPressed(int keyCode)
  {
    if (scene == null) return;
    // Soft keys are matched with either sign and skip the digit and game-action checks.
    if ((keyCode == this.softKeyLeft) || (keyCode == -this.softKeyLeft)) {
      this.keyStates[(KEY_OTHER_BASE + 7)] = 3;
    } else if ((keyCode == this.softKeyRight) || (keyCode == -this.softKeyRight)) {
      this.keyStates[(KEY_OTHER_BASE + 8)] = 3;
    } else {
      switch (keyCode) {
        case Canvas.KEY_POUND:  // key "#"
          this.keyStates[(KEY_OTHER_BASE + 1)] = 3;
          break;
        case Canvas.KEY_STAR:  // key "*"
          this.keyStates[(KEY_OTHER_BASE)] = 3;
          break;
        case Canvas.KEY_NUM0:  // key "0"
          this.keyStates[0] = 3;
          break;
        case Canvas.KEY_NUM1:  // key "1"
          this.keyStates[1] = 3;
          break;
        case Canvas.KEY_NUM2:  // key "2"
          this.keyStates[2] = 3;
          break;
        case Canvas.KEY_NUM3:  // key "3"
          this.keyStates[3] = 3;
          break;
        case Canvas.KEY_NUM4:  // key "4"
          this.keyStates[4] = 3;
          break;
        case Canvas.KEY_NUM5:  // key "5"
          this.keyStates[5] = 3;
          break;
        case Canvas.KEY_NUM6:  // key "6"
          this.keyStates[6] = 3;
          break;
        case Canvas.KEY_NUM7:  // key "7"
          this.keyStates[7] = 3;
          break;
        case Canvas.KEY_NUM8:  // key "8"
          this.keyStates[8] = 3;
          break;
        case Canvas.KEY_NUM9:  // key "9"
          this.keyStates[9] = 3;
      }
      // Every key other than a soft key also has its game action checked, so a digit that the
      // device maps to a game action sets both its digit slot and the action slot.
      int game_action = getGameAction(keyCode);
      switch (game_action) {
        case Canvas.UP:
          this.keyStates[(KEY_OTHER_BASE + 3)] = 3;
          break;
        case Canvas.DOWN:
          this.keyStates[(KEY_OTHER_BASE + 4)] = 3;
          break;
        case Canvas.LEFT:
          this.keyStates[(KEY_OTHER_BASE + 5)] = 3;
          break;
        case Canvas.RIGHT:
          this.keyStates[(KEY_OTHER_BASE + 6)] = 3;
          break;
        case Canvas.FIRE:
          this.keyStates[(KEY_OTHER_BASE + 2)] = 3;
          break;
      }
    }
  }

  /**
   * Clears only KEY_PRESSED. KEY_UNREAD stays set until consumeKeyFlag reads it, so a tap released
   * between two polls is still seen once. The soft keys match here only with their exact sign.
   */
  public final void keyReleased(int keyCode)
  {
    if (scene == null) return;
    if (keyCode == this.softKeyLeft)
      {
        keyStates[(KEY_OTHER_BASE + 7)] &= ~KEY_PRESSED;
        return;
      }
    if (keyCode == this.softKeyRight)
      {
        keyStates[(KEY_OTHER_BASE + 8)] &= ~KEY_PRESSED;
        return;
      }
    switch (keyCode)
    {
      case Canvas.KEY_POUND:
        keyStates[KEY_OTHER_BASE + 1] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_STAR:
        keyStates[KEY_OTHER_BASE] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM0:
        keyStates[0] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM1:
        keyStates[1] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM2:
        keyStates[2] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM3:
        keyStates[3] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM4:
        keyStates[4] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM5:
        keyStates[5] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM6:
        keyStates[6] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM7:
        keyStates[7] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM8:
        keyStates[8] &= ~KEY_PRESSED;
        break;
      case Canvas.KEY_NUM9:
        keyStates[9] &= ~KEY_PRESSED;
        break;
    }
    // The game-action slot is released too, mirroring keyPressed.
    int game_action = getGameAction(keyCode);
    switch (game_action) {
      case Canvas.UP:
        keyStates[KEY_OTHER_BASE + 3] &= ~KEY_PRESSED;
        break;
      case Canvas.DOWN:
        keyStates[KEY_OTHER_BASE + 4] &= ~KEY_PRESSED;
        break;
      case Canvas.LEFT:
        keyStates[KEY_OTHER_BASE + 5] &= ~KEY_PRESSED;
        break;
      case Canvas.RIGHT:
        keyStates[KEY_OTHER_BASE + 6] &= ~KEY_PRESSED;
        break;
      case Canvas.FIRE:
        keyStates[KEY_OTHER_BASE + 2] &= ~KEY_PRESSED;
    }
  }

  /**
   * Reads the single int in record 1 of the "score" store into score and returns it. If the store
   * or record is missing it returns 0 and leaves score as it was.
   */
  public final int loadHighScore()
  {
    try
      {
        RecordStore rs;
        ByteArrayInputStream bais;
        DataInputStream dis;
        rs = RecordStore.openRecordStore("score", false);
        bais = new ByteArrayInputStream(rs.getRecord(1));
        dis = new DataInputStream(bais);
        score = dis.readInt();
        dis.close();
        bais.close();
        rs.closeRecordStore();
        System.gc();
      }
    catch (Exception err)
      {
        return 0;
      }
    return score;
  }

  /**
   * Copies the dirty regions of the back buffer to the screen, or draws the current screen state directly.
   * 
   * @param g
   *            IN: the "Graphics" object - its origin (0, 0) is on the top-left corner of "Canvas" area
   */
  protected final void paint(Graphics g)
  {
    g.translate(0, 0);
    g.setFont(font);
    // Only STATE_MENU draws through the back buffer; other states, or a missing buffer, are drawn
    // straight to the screen by drawScreen.
    if ((backBuffer == null) || (screenState != STATE_MENU)) {
      drawScreen(g);
    } else if (!fullRepaint) {
      // Each clip exposes one dirty rectangle of the full-screen image drawn at the origin, so
      // only those regions change on screen.
      for (int i = 0; i < activeCount; i++)
      {
        Rect r = dirtyRects[i];
        
        g.setClip(r.left, r.top, r.width(), r.height());
        
        g.drawImage(backBuffer, 0, 0, 20);
      }
    } else {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backBuffer, 0, 0, 20);
    }
    // The regions queued with addPendingRect become the dirty set for the next frame, and the
    // pending set empties. Example: two pending rects leave activeCount 2 and pendingCount 0.
    fullRepaint = pendingFullRepaint;
    pendingFullRepaint = false;
    activeCount = pendingCount;
    pendingCount = 0;
    for (int i = 0; i < activeCount; i++) {
      dirtyRects[i].copyFrom(pendingRects[i]);
    }
    // Releases the thread waiting in waitForRepaint. It comes after the swap, so that thread adds
    // new regions to the promoted sets.
    repaintPending = false;
    
    g.setClip(0, 204, 176, 4);  // clear the strip below the play area
    g.setColor(0);
    g.fillRect(0, 204, 176, 4);
  }

  /**
   * Draws the current "screenState".
   * 
   * @param g
   *            IN: "Graphics" object
   */
  private void drawScreen(Graphics g)
  {
    switch (screenState)
      {
        case STATE_MENU :  // main-menu
        // Nothing is drawn until a menu exists and is active.
        if ((menu == null) || (!menu.active)) {
            break;
          }
        if (showBackground) {
          g.setColor(backColor);
          fillRegion(g, new Rect(0, 0, viewWidth, viewHeight), false);
        }
        menu.paint(g);
        break;
        case STATE_LOGOS :  // logos page
        // Logo on white, centered (anchor 3 is HCENTER | VCENTER), with the overlay image on top
        // once it is loaded.
        if (logoImage != null)
          {
            g.setColor(255, 255, 255);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.fillRect(0, 0, viewWidth, viewHeight);
            g.drawImage(logoImage, viewWidth >> 1, screenHeight >> 1, 3);
            if (overlayImage != null) {
              g.drawImage(overlayImage, 0, 0, 20);
            }
          }
        else if (loader != null)
          {
            // Loading animation offset left and up from the center, then a progress bar up to 50
            // pixels wide starting 20 pixels left of the center.
            int centerX = viewWidth >> 1;
            int centerY = viewHeight >> 1;
            
            g.setColor(backColor);
            g.setClip(0, 0, viewWidth, viewHeight);
            g.fillRect(0, 0, viewWidth, viewHeight);
            
            g.translate(0, 0);
            loader.draw(centerX - 40, centerY - 10, g, loaderState);
            centerX -= 20;
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRect(centerX - 1, centerY - 1, 51, 5);  // progress bar border
            g.setColor(0xFF0000);
            g.fillRect(centerX, centerY, progress >> 1, 4);  // progress bar
          }
        else
          {
            // Last fallback: /loading.png with its top edge at mid-height (anchor 17 is TOP |
            // HCENTER); if it fails to load, nothing is drawn.
            g.translate(0, 0);
            try {
              g.drawImage(Image.createImage("/loading.png"), viewWidth >> 1, screenHeight >> 1, 17);
            } catch (Exception e) {
            }
          }
        
        screenState = STATE_MENU;  // always switch back to main-menu display
      }
  }

  /**
   * Redraws the current screen into the back buffer and waits until it has been painted.
   * 
   * @param getImageNow
   *            IN: stored in "busy" while the repaint is pending
   */
  public final void refresh(boolean getImageNow)
  {
    busy = getImageNow;
    // Without slots only whole-screen copies are possible.
    if (slotCount <= 0) {
      fullRepaint = true;
    }
    // Other states are not drawn into the buffer here; paint draws them directly through
    // drawScreen.
    if ((backBuffer != null) && (screenState == STATE_MENU)) {
      drawScreen(backBuffer.getGraphics());
    }
    waitForRepaint(true);
    busy = false;
  }
  
  /**
   * Replaces any playing music with the MIDI resource, looping without end. Nothing plays while
   * soundOn is false, and a missing resource or a player error is ignored.
   */
  public final void playMusic(String filename, int loopCount)
  {
    if (!soundOn) return;
    try
      {
        stopMusic();
        midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
        midiPlayer.addPlayerListener(this);
        midiPlayer.setLoopCount(-1);
        midiPlayer.start();
      }
    catch (IOException ioe)
      {}
    catch (MediaException me)
      {}
  }

  /**
   * Restarts the player when the audio device becomes available again after being taken away.
   */
  public final void playerUpdate(Player p, String event, Object eventData) {
    if (event == PlayerListener.DEVICE_AVAILABLE) {
      try {
        p.start();
      } catch (Exception e) {
      }
    }
  }

  /**
   * At most one player exists at a time: playMusic stops the old one first, and stopMusic sets
   * this field to null.
   */
  private Player midiPlayer;

  /**
   * Shows the logo images, then runs the scenes until the game ends.
   */
  public final void run()
  {
    long startTime;
    // Tries /logo0.png, /logo1.png and so on, each after a 2-second wait, until one fails to load.
    // That failure ends the loop, and logoImage keeps the last image that loaded.
    for (byte logoIdx=0;; logoIdx++) {
      startTime = System.currentTimeMillis();  // msc
      int waitingTime = 2000;
      // wait 2 seconds
      while (System.currentTimeMillis() - startTime < waitingTime) {
          try {
            Thread.sleep(waitingTime);
          } catch (Exception e) {
          }
      }       
      try {
          // The second logo (index 1) also loads the overlay drawn on top of it.
          logoImage = Image.createImage("/logo" + logoIdx + ".png");
          if (logoIdx == 1)
              overlayImage = Image.createImage("/bbx.png");
      } catch (Exception error) {
          break;
      }
      screenState = STATE_LOGOS;
      // Each logo is painted directly through STATE_LOGOS, and refresh returns once it is on
      // screen.
      refresh(true);
    }
    // Any gameState other than GS_RUNNING ends this loop; only GS_END_GAME also stops the music
    // and quits.
    while (gameState == GS_RUNNING)
      {
        // On the first pass logoImage still holds the last logo if one loaded, so the loading
        // animation is built only for later passes, or on the first pass when no logo was found.
        if (logoImage == null)
          {
            progress = 0;  // load scene once
            loader = new Animation();
            loader.load("/Loading.prj", this);
            loaderState = ShapeSet.createState(0, 0, 4);
            fullRepaint = true;
            // With no sequences, the STATE_LOGOS path shows /loading.png instead, since both loader
            // and logoImage are null.
            if (loader.sequenceCount > 0)
              {
                new TickThread(this).start();
              }
            else
              {
                loader = null;
                screenState = STATE_LOGOS;
                refresh(true);
              }
          }
        
        switch (stage)
          {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
            case 20:
            scene = new FishingScene2(this);
            break;
            case 17:
            scene = new FishingScene(this);
            break;
            default:
            gameState = GS_END_GAME;  // total exit
          }
        // Marks loading as done before the scene runs, so the bar reads full.
        progress = 100;  // load scene over
        if (scene != null)
          {
            // The scene runs on this thread, and the loop continues when it returns.
            scene.run();
            sceneResult = scene.result;
            if (scene.finished)
              {
                scene = null;
              }
          }
        
        // Cleared so that every later pass builds the loading animation.
        logoImage = null;
        
        if (stage == 0) gameState = GS_END_GAME;  // end game
      }
    if (gameState == GS_END_GAME)
      {
        stopMusic();
        midlet.quit();
      }
  }

  /**
   * Adds bonusScore into score, then writes that total as the single int of record 1 in the
   * "score" store, creating the store and the record when absent.
   */
  public final void saveScore()
  {
    RecordStore rs = null;
    try
      {
        byte[] data;
        ByteArrayOutputStream baos;
        DataOutputStream daos;
        rs = RecordStore.openRecordStore("score", true);
        baos = new ByteArrayOutputStream();
        daos = new DataOutputStream(baos);
        score += bonusScore;
        daos.writeInt(score);
        data = baos.toByteArray();
        baos.close();
        daos.close();
        if (rs.getNumRecords() != 0) {
          rs.setRecord(1, data, 0, data.length);
        } else {
          rs.addRecord(data, 0, data.length);
        }
      }
    catch (Exception err) {}
    // Closing has its own try so it runs even when writing failed; a null store from a failed open
    // throws into the empty catch.
    try
      {
        rs.closeRecordStore();
      }
    catch (Exception err) {}
  }

  /**
   * Writes soundOn as record 1 of the "sound" store, which the constructor reads back; errors are
   * ignored.
   */
  public final void saveSoundSetting()
  {
    try
      {
        byte[] sound;
        RecordStore rs;
        ByteArrayOutputStream baos;
        DataOutputStream daos;
        rs = RecordStore.openRecordStore("sound", true);
        baos = new ByteArrayOutputStream();
        daos = new DataOutputStream(baos);
        daos.writeBoolean(soundOn);
        sound = baos.toByteArray();
        baos.close();
        daos.close();
        if (rs.getNumRecords() != 0)
          {
            rs.setRecord(1, sound, 0, sound.length);
          }
        else
          {
            rs.addRecord(sound, 0, sound.length);
          }
        rs.closeRecordStore();
      }
    catch (Exception err) {}
  }

  /**
   * The canvas is shown again, so the next frame redraws everything rather than only the dirty
   * regions.
   */
  protected final void showNotify()
  {
    fullRepaint = true;
  }

  /**
   * Stops and releases the music player.
   */
  public final void stopMusic()
  {
    try
      {
        if (midiPlayer == null) return;
        // Follows the Player life cycle: stop moves a started player to PREFETCHED, and deallocate
        // releases it before close.
        if (midiPlayer.getState() == Player.STARTED) midiPlayer.stop();
        if (midiPlayer.getState() == Player.PREFETCHED) midiPlayer.deallocate();
        midiPlayer.removePlayerListener(null);
        midiPlayer.close();
        // Cleared so a later stopMusic returns at once and playMusic builds a new player.
        midiPlayer = null;
      }
    catch (Exception err)
      {
        err.printStackTrace();
      }
  }

}
