/*
 * MIDlet entry point that creates and starts a FishingCanvas on the first startApp and passes
 * later lifecycle changes to it. pauseApp toggles the game's state, and a later startApp toggles
 * it back only when gameState is GS_PAUSED.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main
  extends MIDlet
{
  private FishingCanvas game = null;


  public Main()
  {
  }

  protected void destroyApp(boolean flag)
      throws MIDletStateChangeException
  {
  }

  /**
   * destroyApp does nothing here, so quitting only tells the platform that the MIDlet has ended.
   */
  final void quit()
  {
    try
    {
      destroyApp(false);
      notifyDestroyed();
    }
    catch (MIDletStateChangeException _ex)
    {
    }
  }

  protected void pauseApp()
  {
    game.toggleGameState();
  }

  protected void startApp()
      throws MIDletStateChangeException
  {
    if (game == null)
    {
      game = new FishingCanvas(this);
      game.startGame();
      return;
    }
    if (game.gameState == FishingCanvas.GS_PAUSED)
      game.toggleGameState();
  }
}
