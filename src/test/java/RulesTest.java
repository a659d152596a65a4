/*
 * Checks, apart from the running game, the rules the screens rest on. These are dirty-rect merging
 * and repaint in FishingCanvas, Rect clipping and merging, GameData's tables, texts and record
 * store, and InputField's multi-tap entry. One Phone started for the class supplies the midlet,
 * and each test builds its own FishingCanvas and calls its methods or sets keyStates by hand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, on canvases made inside the emulator (none of them shown). */
public class RulesTest
{
  private static Phone phone;

  @BeforeClass
  public static void startEmulator() throws Exception
  {
    phone = new Phone();
  }

  private static FishingCanvas canvas()
  {
    return new FishingCanvas(phone.midlet);
  }

  private static void assertRect(int left, int top, int right, int bottom, Rect r)
  {
    assertArrayEquals(new int[] {left, top, right, bottom}, new int[] {r.left, r.top, r.right, r.bottom});
  }

  @Test
  public void dirtyRectsMergeAndOverflowToAFullRepaint()
  {
    FishingCanvas c = canvas();
    c.fullRepaint = false;
    c.addDirtyRect(new Rect(0, 0, 10, 10));
    // Overlapping rects merge: (0,0,10,10) and (5,5,20,20) leave a single (0,0,20,20).
    c.addDirtyRect(new Rect(5, 5, 20, 20));
    assertEquals(1, c.activeCount);
    assertRect(0, 0, 20, 20, c.dirtyRects[0]);
    c.addDirtyRect(30, 30, 40, 40);
    assertEquals(2, c.activeCount);
    // Bridging both: the first grows, and the second is added again and folds into it.
    c.addDirtyRect(new Rect(15, 15, 35, 35));
    assertEquals(1, c.activeCount);
    assertRect(0, 0, 40, 40, c.dirtyRects[0]);
    // Forty disjoint rects 10 apart fill every one of the slotCount slots, and the overflow sets
    // fullRepaint, which was cleared first.
    for (int i = 0; i < 40; i++)
      c.addDirtyRect(i * 10, 100, i * 10 + 5, 105);
    assertEquals(c.slotCount, c.activeCount);
    assertTrue(c.fullRepaint);
  }

  @Test
  public void paintSwapsInThePendingRects()
  {
    FishingCanvas c = canvas();
    Graphics g = Image.createImage(176, 208).getGraphics();
    c.paint(g);
    assertFalse(c.fullRepaint);
    assertEquals(0, c.activeCount);
    // Pending rects merge among themselves into (1,1,8,8), and paint makes them the active set;
    // the dirty rect added before that paint is not kept.
    c.addPendingRect(new Rect(1, 1, 5, 5));
    c.addPendingRect(2, 2, 8, 8);
    c.addDirtyRect(50, 50, 60, 60);
    c.paint(g);
    assertEquals(1, c.activeCount);
    assertRect(1, 1, 8, 8, c.dirtyRects[0]);
    // Overflowing the pending rects leaves fullRepaint false until the next paint carries it over;
    // the paint after that clears it and leaves nothing active.
    for (int i = 0; i < 40; i++)
      c.addPendingRect(new Rect(i * 10, 100, i * 10 + 5, 105));
    assertFalse(c.fullRepaint);
    c.paint(g);
    assertTrue(c.fullRepaint);
    c.paint(g);
    assertFalse(c.fullRepaint);
    assertEquals(0, c.activeCount);
  }

  @Test
  public void rectsClipAndMergeOnlyWhenTheyOverlapOrTouch()
  {
    Rect r = new Rect(0, 0, 10, 10);
    // A gap of one pixel leaves the rect unchanged and returns false. Edges touching at 10 clip to
    // the zero-width (10,5,10,10) and return true.
    assertFalse(r.intersectWith(new Rect(11, 0, 20, 10)));
    assertRect(0, 0, 10, 10, r);
    assertTrue(r.intersectWith(new Rect(10, 5, 20, 20)));
    assertRect(10, 5, 10, 10, r);
    Rect u = new Rect(0, 0, 10, 10);
    // Union accepts a shared corner; mergeBounds at 21 leaves a gap past right 20 and refuses.
    assertTrue(u.unionWith(new Rect(10, 10, 20, 20)));
    assertRect(0, 0, 20, 20, u);
    assertFalse(u.mergeBounds(21, 0, 30, 5));
    assertRect(0, 0, 20, 20, u);
    // center rounds down: (-5 + 0) / 2 is -2.5, which gives -3 here, where Java's integer division
    // would give -2.
    assertEquals(-3, new Rect(-5, -5, 0, 0).center().x);
  }

  @Test
  public void tablesAndTextsLoadInTheShapesTheScreensRead()
  {
    GameData data = new GameData();
    // The six tool tables match itemData rows 0 to 5 in row count and have the widths listed. Each
    // has two lines of tool.msg section i per row.
    String[] tools = {"/fishrod.jdat", "/rolltool.jdat", "/float.jdat", "/line.jdat", "/fishbait.jdat", "/bait.jdat"};
    int[] widths = {5, 4, 7, 4, 7, 7};
    FishingCanvas c = canvas();
    for (int i = 0; i < tools.length; i++)
    {
      int[][] table = data.loadTable(tools[i]);
      assertEquals(tools[i], c.itemData[i].length, table.length);
      assertEquals(tools[i], widths[i], table[0].length);
      assertEquals(tools[i], 2 * table.length, data.loadLines("/tool.msg", i).length);
    }
    for (String fish : new String[] {"black", "grouper", "parrot", "scent", "sparrow"})
    {
      int[][] sizes = data.loadTable("/fish_" + fish + ".jdat");
      // In each fish table the first column is larger in the first row than in the last, and the
      // second column is at most 12 first and at least 2 last.
      assertTrue(fish, sizes[0][0] > sizes[sizes.length - 1][0]);
      assertTrue(fish, sizes[0][1] <= 12 && sizes[sizes.length - 1][1] >= 2);
    }
    assertTrue(data.loadTable("/food.jdat").length >= 4);
    assertTrue(data.loadTable("/fishbuff.jdat").length >= 10);
    assertEquals(6, data.loadTable("/fishplace.jdat").length);
    // A missing file or a missing section loads as null.
    assertNull(data.loadTable("/fish_shark.jdat"));
    assertEquals(22, data.loadLines("/warning.msg", 0).length);
    assertTrue(data.loadLines("/help.msg", 3).length >= 31);
    assertEquals(10, data.loadLines("/help.msg", 4).length);
    assertEquals(11, data.loadLines("/fishbuff.msg", 0).length);
    assertArrayEquals(new String[] {"是", "否"}, data.loadLines("/yn.msg", 0));
    assertNull(data.loadLines("/yn.msg", 1));
    assertEquals(12345, GameData.bytesToInt("12345".getBytes()));
    assertArrayEquals(new String[] {"a", "b"}, FishingCanvas.splitLines("a\nb", '\n'));
  }

  @Test
  public void progressRoundTripsThroughTheRecordStore() throws Exception
  {
    FishingCanvas c = canvas();
    GameData data = new GameData();
    try
    {
      // The store is deleted so that the first load finds none and leaves money 7 as it was.
      RecordStore.deleteRecordStore(data.recordStoreName);
    }
    catch (Exception noStoreYet)
    {
    }
    c.money = 7;
    data.loadProgress(c);
    assertEquals(7, c.money);
    c.money = 1234;
    c.itemData[4][3] = 9;
    c.equippedItems[5] = 2;
    data.saveProgress(c);
    // initTables runs between save and load, so the values checked have to come back from the
    // store.
    c.initTables();
    data.loadProgress(c);
    assertEquals(1234, c.money);
    assertEquals(9, c.itemData[4][3]);
    assertEquals(2, c.equippedItems[5]);
  }

  private static void key(FishingCanvas c, InputField field, Screen screen, int slot)
  {
    // 3 includes the bit that Phone.tap waits to see cleared, so handleKey sees a press not yet
    // taken.
    c.keyStates[slot] = 3;
    field.handleKey(screen);
  }

  private static void commit(InputField field, Screen screen)
  {
    for (int i = 0; i < 10; i++)
      field.handleKey(screen);
  }

  @Test
  public void inputFieldCyclesLettersCommitsDeletesAndSwitchesCase()
  {
    FishingCanvas c = canvas();
    Screen screen = new FishingScene2(c);
    InputField name = new InputField(c, 3, 3);
    key(c, name, screen, 2);
    key(c, name, screen, 2);
    assertEquals("B", name.getText());
    commit(name, screen);
    // A different key before the commit replaces the pending character: 3 then 4 gives BG, not
    // BDG, and POUND then removes the G.
    key(c, name, screen, 3);
    key(c, name, screen, 4);
    assertEquals("BG", name.getText());
    key(c, name, screen, Phone.POUND);
    assertEquals("B", name.getText());
    key(c, name, screen, Phone.STAR);
    key(c, name, screen, 2);
    commit(name, screen);
    key(c, name, screen, 3);
    commit(name, screen);
    key(c, name, screen, 4);
    assertEquals("Bag", name.getText());
    // The same holds on this field: 7 then 8 leaves 8, and after the commit 9 gives 89.
    InputField phoneNumber = new InputField(c, 2, 4);
    key(c, phoneNumber, screen, 7);
    key(c, phoneNumber, screen, 8);
    commit(phoneNumber, screen);
    key(c, phoneNumber, screen, 9);
    assertEquals("89", phoneNumber.getText());
  }
}
