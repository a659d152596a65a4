/*
 * Plays the fishing part of the game through Phone. Each test starts a new game, walks through the
 * fishing map to a spot and taps keys. Along the way it uses reflection to set private fields of
 * FishingScene, the fight screen and FishingCanvas, which forces timers, bites and random values.
 * cast brings the scene to line-out state 2, and hookLightFish then plants a hooked fish that
 * later taps carry into the strike, the fight (stage 20) and the result screen (stage 21).
 * Outcomes are read from /warning.msg indexes and from itemData, catches, fishRecords, bonusScore
 * and life.
 */
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Jobs 20 to 25: the fishing map, fishing, the fight, the catch, changing gear and leaving; and
 * the life checks, the strike's branches and the fight's outcomes.
 */
public class FishingTest
{
  private static int state(FishingScene scene)
  {
    return Phone.num(scene, "state");
  }

  /** Casts with no bites, and waits until the line is out. */
  private static void cast(Phone phone, FishingScene scene)
  {
    Phone.set(scene, "biteChances", new int[5]);
    phone.tap(Phone.FIRE);
    // The tap returns as soon as FIRE is taken, but state 2 comes on a later frame, so callers
    // wait here before planting a fish.
    Phone.waitFor("the line out", () -> state(scene) == 2);
  }

  /** Casts and hooks a light fish (species 4, weight 2), ready for the strike. */
  private static void hookLightFish(Phone phone, FishingScene scene)
  {
    cast(phone, scene);
    int[][] fishes = (int[][]) Phone.get(scene, "fishes");
    // The row is written into the scene's own array, so no set is needed; species 4 and weight 2
    // come back as catches[0] in reelingInAHookedFishStoresTheCatch.
    fishes[0] = new int[] {4, 2, 0, 10, 10, 300, 0, 5, 0};
    // A hookTimer of 30 leaves time to strike, and strikeTooLateOrNearAnItemLosesTheFish sets it
    // to 0 to let that time pass; hookedFish 0 names the row just written.
    Phone.set(scene, "hookTimer", 30);
    Phone.set(scene, "hookedFish", 0);
  }

  @Test
  public void fishingMapPicksASpotAndLeavingReturnsToIt() throws Exception
  {
    Phone phone = Phone.town();
    Screen map = phone.enter(16, Phone.LSOFT);
    phone.tap(Phone.RIGHT);
    assertEquals(1, Phone.num(map, "selected"));
    // The scene takes its areaId from the map's selection, and leaving with RSOFT brings back the
    // map with that selection kept.
    FishingScene scene = (FishingScene) phone.enter(17, Phone.FIRE);
    assertEquals(1, Phone.num(scene, "areaId"));
    map = phone.enter(16, Phone.RSOFT);
    assertEquals(1, Phone.num(map, "selected"));
    phone.enter(5, Phone.RSOFT);
  }

  @Test
  public void lifeChecksRefuseFishingAndEndIt() throws Exception
  {
    Phone phone = Phone.town();
    Screen town = phone.game.menu;
    // Life 50 is refused with warning 12 and 51 is let through; life 0 while fishing shows the
    // same warning and ends on a new town screen.
    phone.game.life = 50;
    assertEquals(Phone.warning(12), phone.message(Phone.LSOFT));
    phone.back(town);
    phone.game.life = 51;
    FishingScene scene = phone.fishing(5);
    phone.game.life = 0;
    assertEquals(Phone.warning(12), phone.message());
    phone.enterFrom(scene, 5);
  }

  @Test
  public void castUsesBaitDriftsDrainsLifeAndAnEmptyStrikeSaysSo() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    FishingScene scene = phone.fishing(5);
    Point start = new Point((Point) Phone.get(scene, "bobberPos"));
    phone.tap(Phone.LEFT);
    assertEquals(start.x - 3, ((Point) Phone.get(scene, "bobberPos")).x);
    cast(phone, scene);
    // Both counts read 19 after one cast, and a new game starts itemData[5][0] at 20, so the cast
    // used one.
    assertEquals(19, game.itemData[4][0]);
    assertEquals(19, game.itemData[5][0]);
    Point cast = new Point((Point) Phone.get(scene, "bobberPos"));
    Phone.waitFor("the bobber to drift", () -> ((Point) Phone.get(scene, "bobberPos")).x != cast.x
        || ((Point) Phone.get(scene, "bobberPos")).y != cast.y);
    Phone.set(scene, "lifeTimer", 1);
    Phone.waitFor("life to drain", () -> game.life == 99);
    // FIRE with no fish hooked shows warning 2 and reels the line back in.
    assertEquals(Phone.warning(2), phone.message(Phone.FIRE));
    Phone.waitFor("the line in", () -> state(scene) == 0);
  }

  @Test
  public void castIsRefusedWithoutGearOrOntoAnItem() throws Exception
  {
    Phone phone = Phone.town();
    FishingScene scene = phone.fishing(2);
    phone.game.itemData[4][0] = 0;
    assertEquals(Phone.warning(1), phone.message(Phone.FIRE));
    phone.game.itemData[4][0] = 20;
    Point stone = ((Point[]) Phone.get(scene, "spawnSlots"))[0];
    // Casting onto the first spawn slot is refused with warning 7 plus that slot's stake type.
    Phone.set(scene, "bobberPos", new Point(stone));
    assertEquals(Phone.warning(7 + ((int[]) Phone.get(scene, "slotStakeTypes"))[0]), phone.message(Phone.FIRE));
    Phone.waitFor("the line in", () -> state(scene) == 0);
  }

  @Test
  public void aFishOfTheKindThatKeepsNearItemsStartsOnAnItem() throws Exception
  {
    Phone phone = Phone.town();
    FishingScene scene = phone.fishing(2);
    // Pausing stops the frame loop, and three frames let one already under way finish, so initFish
    // runs with nothing else drawing random values.
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    phone.settle(3);
    // Every random value 1: species 1, item 1, one pixel into the item.
    Phone.set(phone.game, "random", new Random()
    {
      public int nextInt()
      {
        return 1;
      }
    });
    Method init = FishingScene.class.getDeclaredMethod("initFish", int.class);
    init.setAccessible(true);
    init.invoke(scene, 0);
    Method area = FishingScene.class.getDeclaredMethod("getSlotArea", int.class);
    area.setAccessible(true);
    int[] fish = ((int[][]) Phone.get(scene, "fishes"))[0];
    assertEquals(1, fish[0]);
    assertTrue(((Rect) area.invoke(scene, 1)).contains(fish[3], fish[4]));
  }

  @Test
  public void strikeTooLateOrNearAnItemLosesTheFish() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    FishingScene scene = phone.fishing(2);
    // A spot just right of a stone, within 10 pixels of its hit area but in none.
    Method area = FishingScene.class.getDeclaredMethod("getSlotArea", int.class);
    area.setAccessible(true);
    Point[] slots = (Point[]) Phone.get(scene, "spawnSlots");
    Point near = null;
    // Each slot gives a candidate 2 pixels right of its area, at the slot's height. A candidate is
    // dropped if it lies past the screen width or inside any slot's area, and the first one that
    // survives ends the loop.
    for (int i = 0; near == null && i < slots.length; i++)
    {
      Point p = new Point(((Rect) area.invoke(scene, i)).right + 2, slots[i].y);
      near = p;
      for (int j = 0; j < slots.length; j++)
        if (p.x > game.screenWidth || ((Rect) area.invoke(scene, j)).containsPoint(p))
          near = null;
    }
    Phone.set(scene, "driftTarget", new Point(near));
    Phone.set(scene, "bobberPos", near);
    hookLightFish(phone, scene);
    // With hookTimer at 0 the strike time has passed, so warning 5 comes with no key pressed.
    Phone.set(scene, "hookTimer", 0);
    assertEquals(Phone.warning(5), phone.message());
    Phone.waitFor("the line in", () -> state(scene) == 0);

    hookLightFish(phone, scene);
    // With every draw 0, striking near the item loses the fish with warning 4, and it costs one
    // float and one line: each goes from 2 to 1.
    Phone.set(game, "random", new Random()
    {
      public int nextInt()
      {
        return 0;
      }
    });
    assertEquals(Phone.warning(4), phone.message(Phone.FIRE));
    assertEquals(1, game.itemData[2][0]);
    assertEquals(1, game.itemData[3][0]);
  }

  @Test
  public void reelingInAHookedFishStoresTheCatch() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    FishingScene scene = phone.fishing(5);
    hookLightFish(phone, scene);
    // Holding FIRE in the fight reels the fish in; warning 20 shows before the release, and the
    // result screen follows it.
    phone.enter(20, Phone.FIRE);
    phone.press(Phone.FIRE);
    assertEquals(Phone.warning(20), phone.message());
    game.keyReleased(phone.code(Phone.FIRE));
    Screen result = phone.enterFrom(scene, 21);
    String[] lines = (String[]) Phone.get(result, "lines");
    assertTrue(lines[0].endsWith("麻雀鱼"));
    assertTrue(lines[1].endsWith("2"));
    assertTrue(lines[29].endsWith("1"));
    phone.tap(Phone.FIRE);
    phone.back(scene);
    // The catch is stored as {species, weight} and the species 4 row of fishRecords becomes {2,
    // 1}. bonusScore gains 4, and life ends at least 8 below 100.
    assertArrayEquals(new int[] {4, 2}, game.catches[0]);
    assertArrayEquals(new int[] {2, 1}, game.fishRecords[4]);
    assertEquals(4, game.bonusScore);
    assertTrue(game.life <= 100 - 5 - 3);
  }

  @Test
  public void fightIsLostBySlackLineBreakAndRodBreak() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    FishingScene scene = phone.fishing(5);
    // All runs share one phone, so the losses add up. A slack line costs nothing, a line break
    // costs one float and one line, and a rod break costs a rod, a float and a line.
    String[] fields = {"timeLeft", "breakLimit", "rodStrength"};
    int[] values = {1, -1, -1};
    int[] messages = {11, 6, 10};
    int[][] gearLeft = {{1, 2, 2}, {1, 1, 1}, {0, 0, 0}};
    for (int i = 0; i < 3; i++)
    {
      hookLightFish(phone, scene);
      Screen fight = phone.enter(20, Phone.FIRE);
      // rodStrength 1000 keeps the rod whole in the first two runs, and in the third run the -1
      // replaces it; no run stores a catch.
      Phone.set(fight, "rodStrength", 1000);
      Phone.set(fight, fields[i], values[i]);
      assertEquals(Phone.warning(messages[i]), phone.message());
      phone.back(scene);
      assertArrayEquals(gearLeft[i], new int[] {game.itemData[0][0], game.itemData[2][0], game.itemData[3][0]});
      assertEquals(-1, game.catches[0][0]);
    }
  }

  @Test
  public void gearGridEquipsAnOwnedItem() throws Exception
  {
    Phone phone = Phone.town();
    FishingCanvas game = phone.game;
    FishingScene scene = phone.fishing(5);
    // Owning 3 of item 1 in itemData[2] lets it be chosen: RIGHT twice and FIRE open its list, and
    // RIGHT then FIRE sets equippedItems[2] to 1.
    game.itemData[2][1] = 3;
    Screen grid = phone.enter(18, Phone.LSOFT);
    phone.tap(Phone.RIGHT, Phone.RIGHT);
    phone.enter(19, Phone.FIRE);
    phone.tap(Phone.RIGHT, Phone.FIRE);
    phone.back(grid);
    assertEquals(1, game.equippedItems[2]);
    // With the itemData[5] row emptied, DOWN then FIRE on the grid is refused with warning 21, and
    // RSOFT then leaves the grid.
    game.itemData[5] = new int[3];
    phone.tap(Phone.DOWN);
    assertEquals(Phone.warning(21), phone.message(Phone.FIRE));
    phone.tap(Phone.RSOFT);
    phone.back(scene);
  }
}
