/*
 * Starts at the title and checks its carousel and the screens behind its items: new game,
 * continue, help, sound and about.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 3 to 8: the title menu and what it opens. */
public class TitleTest
{
  @Test
  public void carouselWrapsAndPicksTheShownItem() throws Exception
  {
    Phone phone = new Phone();
    Screen title = phone.game.menu;
    phone.tap(Phone.RIGHT);
    assertEquals(1, Phone.num(title, "selected"));
    // LEFT from item 0 wraps to 5, and one more LEFT shows 4. LSOFT then opens the shown item,
    // just as FIRE does in aboutTextScrolls.
    phone.tap(Phone.LEFT, Phone.LEFT);
    assertEquals(5, Phone.num(title, "selected"));
    phone.tap(Phone.LEFT);
    phone.enter(4, Phone.LSOFT);
  }

  @Test
  public void newGameResetsProgress() throws Exception
  {
    Phone phone = new Phone();
    FishingCanvas game = phone.game;
    // These values are changed first so that the new game's resets show: money 10000, life 100, no
    // catches, only the first rod owned, and itemData[5][0] at 20.
    game.money = 5;
    game.life = 20;
    game.catches[0][0] = 2;
    game.itemData[0][0] = 0;
    phone.enter(5, Phone.FIRE);
    assertEquals(10000, game.money);
    assertEquals(100, game.life);
    assertEquals(-1, game.catches[0][0]);
    assertArrayEquals(new int[] {1, 0, 0}, game.itemData[0]);
    assertEquals(20, game.itemData[5][0]);
  }

  @Test
  public void continueLoadsSavedProgressAndScore() throws Exception
  {
    Phone phone = new Phone();
    FishingCanvas game = phone.game;
    game.money = 4321;
    game.itemData[1][2] = 1;
    game.equippedItems[1] = 2;
    // Progress and score are saved and initTables resets the tables in memory, so what continue
    // shows must come from the stores.
    new GameData().saveProgress(game);
    game.score = 77;
    game.saveScore();
    game.initTables();
    phone.tap(Phone.RIGHT);
    phone.enter(5, Phone.FIRE);
    assertEquals(4321, game.money);
    assertEquals(1, game.itemData[1][2]);
    assertEquals(2, game.equippedItems[1]);
    assertEquals(77, game.score);
  }

  @Test
  public void helpTextScrollsAndCloses() throws Exception
  {
    Phone phone = new Phone();
    Screen title = phone.game.menu;
    phone.tap(Phone.RIGHT, Phone.RIGHT);
    Screen help = phone.enter(2, Phone.FIRE);
    String[] lines = (String[]) Phone.get(help, "lines");
    // The first shown line is the start of help section 0, and each DOWN or UP moves viewY by one
    // lineHeight.
    assertTrue(new GameData().loadLines("/help.msg", 0)[0].startsWith(lines[0]));
    phone.tap(Phone.DOWN);
    assertEquals(phone.game.lineHeight, Phone.num(help, "viewY"));
    phone.tap(Phone.UP);
    assertEquals(0, Phone.num(help, "viewY"));
    phone.tap(Phone.FIRE);
    phone.back(title);
  }

  @Test
  public void soundSettingIsStoredOnLeaving() throws Exception
  {
    Phone phone = new Phone();
    phone.tap(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    phone.enter(3, Phone.FIRE);
    // RIGHT turns sound off and FIRE leaves and stores it; later, LEFT then RSOFT turns it on and
    // stores that as well.
    phone.tap(Phone.RIGHT);
    assertFalse(phone.game.soundOn);
    phone.tap(Phone.FIRE);
    // A new canvas reads the "sound" record store.
    assertFalse(new FishingCanvas(phone.midlet).soundOn);
    phone.enter(3, Phone.FIRE);
    phone.tap(Phone.LEFT, Phone.RSOFT);
    assertTrue(new FishingCanvas(phone.midlet).soundOn);
  }

  @Test
  public void aboutTextScrolls() throws Exception
  {
    Phone phone = new Phone();
    // LEFT twice from item 0 reaches item 4, the about text from help.msg section 2.
    phone.tap(Phone.LEFT, Phone.LEFT);
    Screen about = phone.enter(4, Phone.FIRE);
    assertArrayEquals(new GameData().loadLines("/help.msg", 2), (String[]) Phone.get(about, "lines"));
    phone.tap(Phone.DOWN);
    assertEquals(phone.game.lineHeight, Phone.num(about, "viewY"));
  }
}
