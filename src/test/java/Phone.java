import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import javax.imageio.ImageIO;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless device, as the emulator starts it, and plays it
 * through FishingCanvas.keyPressed and keyReleased. Key slots as in keyStates.
 */
final class Phone
{
  static final int STAR = 10, POUND = 11, FIRE = 12, UP = 13, DOWN = 14, LEFT = 15, RIGHT = 16, LSOFT = 17, RSOFT = 18;

  final Main midlet;
  final FishingCanvas game;
  /** Whether the emulator's display showed /logo.png before the title. */
  boolean logoShown;

  Phone() throws Exception
  {
    Thread boot = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"}));
    boot.start();
    boot.join();
    midlet = (Main) MIDletBridge.getCurrentMIDlet();
    waitFor("the canvas", () -> get(midlet, "game") != null);
    game = (FishingCanvas) get(midlet, "game");
    game.maxSpeed = 20;
    int logo = ImageIO.read(Phone.class.getResource("/logo.png")).getRGB(0, 0);
    waitFor("the title", () ->
    {
      logoShown |= screenPixel(game.screenWidth / 2, game.screenHeight / 2) == logo;
      return game.stage == 1 && game.menu != null && game.menu.active;
    });
  }

  /** A pixel of what the emulator's headless display last showed. */
  static int screenPixel(int x, int y)
  {
    EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
    J2SEMutableImage shown = (J2SEMutableImage) ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage();
    return shown == null ? 0 : ((java.awt.image.BufferedImage) shown.getImage()).getRGB(x, y);
  }

  /** A new game, on the town map. */
  static Phone town() throws Exception
  {
    Phone phone = new Phone();
    phone.enter(5, FIRE);
    return phone;
  }

  /** Walks the town map to spot 0 to 5 and opens its screen (7 to 12). */
  Screen shop(int spot)
  {
    tap(new int[][] {{}, {RIGHT}, {RIGHT, RIGHT}, {DOWN}, {DOWN, RIGHT}, {RIGHT, RIGHT, DOWN}}[spot]);
    return enter(spot + 7, FIRE);
  }

  /** From the town map, through the fishing map, to fishing spot 0 to 5. */
  FishingScene fishing(int area)
  {
    enter(16, LSOFT);
    for (int i = 0; i < area; i++)
      tap(RIGHT);
    return (FishingScene) enter(17, FIRE);
  }

  /**
   * Taps each key in turn: waits until the frame loop takes it, then three frames for the update
   * to finish.
   */
  Phone tap(int... slots)
  {
    for (int slot : slots)
    {
      press(slot);
      game.keyReleased(code(slot));
      waitFor("key " + slot + " taken", () -> (game.keyStates[slot] & 2) == 0);
      settle(3);
    }
    return this;
  }

  /** Lets the frame loop run a few frames, for the update that took a key to finish. */
  void settle(int frames)
  {
    try
    {
      Thread.sleep(frames * game.maxSpeed);
    }
    catch (InterruptedException e)
    {
      throw new AssertionError(e);
    }
  }

  void press(int slot)
  {
    game.keyPressed(code(slot));
  }

  int code(int slot)
  {
    if (slot < 10)
      return Canvas.KEY_NUM0 + slot;
    switch (slot)
    {
      case STAR: return Canvas.KEY_STAR;
      case POUND: return Canvas.KEY_POUND;
      case LSOFT: return -6;
      case RSOFT: return -7;
      default: return game.getKeyCode(new int[] {Canvas.FIRE, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT}[slot - FIRE]);
    }
  }

  /** Taps the keys, then waits until a new screen of the given stage runs, and returns it. */
  Screen enter(int stage, int... slots)
  {
    Screen parent = game.menu;
    tap(slots);
    return enterFrom(parent, stage);
  }

  /** Waits until a screen other than parent runs the given stage. */
  Screen enterFrom(Screen parent, int stage)
  {
    waitFor("screen " + stage, () -> game.stage == stage && game.menu != parent && game.menu != null && game.menu.active);
    return game.menu;
  }

  /** Waits until the given screen runs again. */
  void back(Screen screen)
  {
    waitFor("back on the screen", () -> game.menu == screen);
  }

  /** Taps the keys and returns the text of the message box that they open, once it has closed. */
  String message(int... slots)
  {
    tap(slots);
    String[] shown = new String[1];
    waitFor("a message", () -> (shown[0] = game.stage == 101 ? game.label : null) != null);
    waitFor("the message to close", () -> game.stage != 101);
    settle(10);
    return shown[0];
  }

  static String warning(int index)
  {
    return new GameData().loadLines("/warning.msg", 0)[index];
  }

  static void waitFor(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  static Object get(Object target, String name)
  {
    try
    {
      return field(target.getClass(), name).get(target);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static int num(Object target, String name)
  {
    return ((Number) get(target, name)).intValue();
  }

  static void set(Object target, String name, Object value)
  {
    try
    {
      field(target.getClass(), name).set(target, value);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException
  {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name))
        {
          f.setAccessible(true);
          return f;
        }
    throw new NoSuchFieldException(name);
  }
}
