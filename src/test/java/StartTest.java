/*
 * Each test boots a fresh emulator through Phone and checks one step of the game's life: the logo
 * before the title, loading into the town, exit, and pause with resume.
 */
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Jobs 1, 2, 9 and 26: start, loading screen, exit, pause and resume. */
public class StartTest
{
  @Test
  public void startShowsTheLogoThenTheTitle() throws Exception
  {
    Phone phone = new Phone();
    assertTrue(phone.logoShown);
    assertSame(phone.game, Display.getDisplay(phone.midlet).getCurrent());
    assertEquals(1, phone.game.stage);
    assertEquals(6, Phone.num(phone.game.menu, "count"));
    assertNotNull(Phone.get(phone.game.menu, "background"));
  }

  @Test
  public void loadingAnimationRunsUntilTheSceneIsActive() throws Exception
  {
    Phone phone = new Phone();
    phone.enter(5, Phone.FIRE);
    // TickThread drops the animation and its frame state once the town is active.
    Phone.waitFor("the tick thread to stop", () -> phone.game.loader == null && phone.game.loaderState == null);
    // A separate Animation loads /Loading.prj on its own, to show the file has sequences.
    assertEquals(100, Phone.num(phone.game, "progress"));
    Animation loading = new Animation();
    loading.load("/Loading.prj", phone.game);
    assertTrue(loading.sequenceCount > 0);
  }

  @Test
  public void exitEndsTheGameAndTheMidlet() throws Exception
  {
    Phone phone = new Phone();
    // LEFT from the first item wraps to the last, which exits: the game reaches GS_END_GAME with
    // stage 0, and the midlet is destroyed.
    phone.tap(Phone.LEFT, Phone.FIRE);
    Phone.waitFor("the end of the game", () -> phone.game.gameState == FishingCanvas.GS_END_GAME);
    assertEquals(0, phone.game.stage);
    Phone.waitFor("notifyDestroyed", () -> (boolean) Phone.get(phone.midlet, "destroyed"));
  }

  @Test
  public void pauseIdlesTheFrameLoopUntilResumed() throws Exception
  {
    Phone phone = new Phone();
    Screen title = phone.game.menu;
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    assertEquals(2, phone.game.gameState);
    // A frame already past its gameState check when the pause came ends first.
    phone.settle(3);
    // RIGHT is pressed and held; ten frames later the title still shows item 0, so the paused loop
    // took no key.
    phone.press(Phone.RIGHT);
    Thread.sleep(10 * phone.game.maxSpeed);
    assertEquals(0, Phone.num(title, "selected"));
    MIDletBridge.getMIDletAccess(phone.midlet).startApp();
    // startApp sets gameState back to 1, and the RIGHT still held is then taken.
    assertEquals(1, phone.game.gameState);
    Phone.waitFor("the key after resuming", () -> Phone.num(title, "selected") == 1);
  }
}
