/*
 * Each test starts a new game on the town map through Phone.town and checks one spot or menu.
 * These are map movement, the shops at spots 0, 1, 2 and 4, the status screens at spot 5, the
 * options menu and saving. Most tests first set money, life or catches on the canvas, then read
 * back the changes that key taps make.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 10 to 13 and 15 to 19: the town map, its shops, status, options, help pages and save. */
public class TownTest
{
  @Test
  public void mapMovesBetweenSpotsAndPansTheCamera() throws Exception
  {
    Phone phone = Phone.town();
    Screen town = phone.game.menu;
    int viewX = Phone.num(town, "viewX");
    phone.tap(Phone.RIGHT);
    assertEquals(1, Phone.num(town, "selected"));
    // The camera moves on later frames, so the test waits for viewX to change instead of reading
    // it at once.
    Phone.waitFor("the camera to pan", () -> Phone.num(town, "viewX") != viewX);
    phone.tap(Phone.DOWN);
    // Spots form two rows of three: DOWN from 1 reaches 4, and RIGHT and LEFT step within the
    // lower row.
    assertEquals(4, Phone.num(town, "selected"));
    phone.tap(Phone.RIGHT);
    assertEquals(5, Phone.num(town, "selected"));
    phone.tap(Phone.LEFT);
    assertEquals(4, Phone.num(town, "selected"));
  }

  @Test
  public void tackleShopShowsTipsAndSellsTools() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    Screen shop = phone.shop(0);
    // LSOFT shows a tip. pendingValue is above 0 while it shows and back at 0 once it closes.
    phone.tap(Phone.LSOFT);
    assertTrue(Phone.num(shop, "pendingValue") > 0);
    Phone.waitFor("the tip to close", () -> Phone.num(shop, "pendingValue") == 0);
    phone.enter(13, Phone.FIRE);
    // RIGHT then FIRE buys the second rod for 2000 and returns to the shop, so itemData[0] reads
    // {1, 1, 0}.
    phone.tap(Phone.RIGHT, Phone.FIRE);
    phone.back(shop);
    assertEquals(8000, game.money);
    assertArrayEquals(new int[] {1, 1, 0}, game.itemData[0]);
    assertEquals(1, Phone.num(shop, "toolIndex"));
    phone.tap(Phone.DOWN, Phone.DOWN);
    Screen floats = phone.enter(13, Phone.FIRE);
    // LEFT from the first float wraps to float 2, and buying it costs 1500 and adds 5 to its
    // count.
    phone.tap(Phone.LEFT);
    assertEquals(2, Phone.num(floats, "selected"));
    phone.tap(Phone.FIRE);
    phone.back(shop);
    assertEquals(6500, game.money);
    assertEquals(5, game.itemData[2][2]);
    // With money 100 the buy is refused with warning 0; the list stays open and money is
    // unchanged.
    game.money = 100;
    Screen rods = phone.enter(13, Phone.FIRE);
    assertEquals(Phone.warning(0), phone.message(Phone.FIRE));
    assertSame(rods, game.menu);
    assertEquals(100, game.money);
  }

  @Test
  public void fishMarketSellsAKindByWeight() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    game.catches[0] = new int[] {0, 10};
    game.catches[1] = new int[] {0, 30};
    game.catches[2] = new int[] {1, 20};
    Screen market = phone.shop(1);
    // direction holds what the selected kind sells for: 100 for the two kind 0 catches of weight
    // 10 and 30. Selling adds that amount, clears every catch of that kind and keeps the rest, and
    // a second sale adds nothing. After DOWN the figure is 80.
    assertEquals(100, Phone.num(market, "direction"));
    phone.tap(Phone.LSOFT);
    assertEquals(10100, game.money);
    assertEquals(-1, game.catches[0][0]);
    assertEquals(-1, game.catches[1][0]);
    assertEquals(1, game.catches[2][0]);
    phone.tap(Phone.LSOFT);
    assertEquals(10100, game.money);
    phone.tap(Phone.DOWN);
    assertEquals(80, Phone.num(market, "direction"));
    phone.tap(Phone.LSOFT);
    assertEquals(10180, game.money);
  }

  @Test
  public void fishMarketSellsAKindByValue() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    game.catches[5] = new int[] {2, 5};
    game.catches[9] = new int[] {2, 12};
    Screen market = phone.shop(4);
    phone.tap(Phone.DOWN, Phone.DOWN);
    // At this market DOWN twice shows 160, and the sale adds 160 and clears catches[9].
    assertEquals(160, Phone.num(market, "direction"));
    phone.tap(Phone.LSOFT);
    assertEquals(10160, game.money);
    assertEquals(-1, game.catches[9][0]);
  }

  @Test
  public void foodRestoresLifeUpTo100ForMoney() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    game.life = 60;
    phone.shop(2);
    // The first food costs 50 and restores 10 life. The fourth costs 350 and takes life from 70 to
    // the cap of 100.
    phone.tap(Phone.FIRE);
    assertEquals(70, game.life);
    assertEquals(9950, game.money);
    phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LSOFT);
    assertEquals(100, game.life);
    assertEquals(9600, game.money);
    // With money 10 the purchase is refused, and neither life nor money changes.
    game.money = 10;
    game.life = 40;
    phone.tap(Phone.FIRE);
    assertEquals(40, game.life);
    assertEquals(10, game.money);
  }

  @Test
  public void statusListsCatchesAndOwnedTools() throws Exception
  {
    Phone phone = Phone.town();
    phone.game.catches[3] = new int[] {3, 7};
    Screen status = phone.shop(5);
    Screen catches = phone.enter(14, Phone.FIRE);
    String text = String.join("\n", (String[]) Phone.get(catches, "lines"));
    // For each kind the catch list shows its count and its weights, and a kind with no catches
    // shows x0.
    assertTrue(text, text.contains("香鱼x1\n7斤"));
    assertTrue(text, text.contains("黑棒鱼x0"));
    phone.tap(Phone.LSOFT);
    phone.back(status);
    phone.tap(Phone.DOWN);
    Screen rods = phone.enter(15, Phone.FIRE);
    String[][] items = (String[][]) Phone.get(rods, "wrappedLines");
    // The tool list has three rows, and its second column is the count: 1 for the rod a new game
    // owns and 0 for the next.
    assertEquals(3, items.length);
    assertEquals("1", items[0][1]);
    assertEquals("0", items[1][1]);
  }

  @Test
  public void optionsResumeAndOpenHelpSoundAndHelpPages() throws Exception
  {
    Phone phone = Phone.town();
    Screen town = phone.game.menu;
    // FIRE on the first options item returns to the same town screen. The next three items open
    // help (2), sound (3) and the help pages (22).
    phone.enter(6, Phone.RSOFT);
    phone.tap(Phone.FIRE);
    phone.back(town);
    Screen options = phone.enter(6, Phone.RSOFT);
    phone.tap(Phone.DOWN);
    phone.enter(2, Phone.FIRE);
    phone.tap(Phone.FIRE);
    phone.back(options);
    phone.tap(Phone.DOWN);
    phone.enter(3, Phone.FIRE);
    phone.tap(Phone.FIRE);
    phone.back(options);
    phone.tap(Phone.DOWN);
    Screen pages = phone.enter(22, Phone.FIRE);
    assertEquals(10, ((String[][]) Phone.get(pages, "wrappedLines")).length);
    // numberY is the viewY of the last page, and holding DOWN scrolls until viewY reaches it.
    int bottom = Phone.num(pages, "numberY");
    assertTrue(bottom > 0);
    phone.press(Phone.DOWN);
    Phone.waitFor("the last page", () -> Phone.num(pages, "viewY") == bottom);
    phone.game.keyReleased(phone.code(Phone.DOWN));
    phone.tap(Phone.FIRE);
    phone.back(options);
  }

  @Test
  public void saveStoresProgressAndScoreThenShowsTheTitle() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    game.money = 2222;
    game.itemData[3][1] = 2;
    game.score = 10;
    game.bonusScore = 5;
    phone.enter(6, Phone.RSOFT);
    // The fifth options item saves and goes to the title. The high score read back is score 10
    // plus bonusScore 5.
    phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    phone.enter(1, Phone.FIRE);
    game.initTables();
    new GameData().loadProgress(game);
    assertEquals(2222, game.money);
    assertEquals(2, game.itemData[3][1]);
    assertEquals(15, game.loadHighScore());
  }
}
