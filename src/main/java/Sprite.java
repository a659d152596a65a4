/*
 * Draws one frame of a horizontal strip image, clipped to a 7 by 11 cell, and works with the
 * canvas's dirty-rectangle repainting. draw either registers the cell with the canvas and paints
 * it whole, or, during a partial repaint, paints it once for each canvas dirty rectangle it
 * overlaps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{

  private FishingCanvas game;
  Image image;
  private int offsetX;
  private int offsetY;
  int width;
  private int height;
  int spacing;

  public Sprite(String imgPath, FishingCanvas fishingCanvas, int xSlot, int soundVal, int bitmapId, int bitmapSize, int totalFrames)
  {
    try
    {
      // A missing image leaves image null, and draw then returns null without painting.
      image = Image.createImage(imgPath);
    }
    catch(Exception _ex)
    {
    }
    this.offsetX = 0;
    this.offsetY = 0;
    width = 7;
    height = 11;
    game = fishingCanvas;
    spacing = 0;
  }

  public Sprite()
  {
  }

  /**
   * Returns the cell rectangle at x, y, or null when there is no image.
   */
  public final Rect draw(Graphics g, int frameIndex, int x, int y, boolean useDirty)
  {
    if (image == null)
    {
      return null;
    }

    Rect drawRect = new Rect(x, y, x + width, y + height);
    // Frames sit side by side; e.g. frameIndex 3 shifts the image left by 21 so that frame lands at
    // x.
    int startX = x - (offsetX + frameIndex * width);
    int startY = y - offsetY;

    if (useDirty)
    {
      game.addDirtyRect(drawRect);
      game.addPendingRect(drawRect);
    }

    // The whole cell is painted when it is being registered as dirty, when the canvas wants a full
    // repaint, or when slotCount is 0.
    if (useDirty || game.fullRepaint || game.slotCount == 0)
    {
      g.setClip(drawRect.left, drawRect.top, drawRect.width(), drawRect.height());
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so startX and startY give the image's top-left
      // corner.
      g.drawImage(image, startX, startY, 20);

      return drawRect;
    }

    // Draw only the parts that fall inside the dirty rectangles
    Rect visibleRegion = new Rect(drawRect);
    boolean init = false;
    int rectIdx = 0;

    while (rectIdx < game.activeCount)
    {
      if (init)
        visibleRegion.copyFrom(drawRect);

      // A successful intersectWith shrinks visibleRegion, so init makes the next pass restore it
      // from drawRect. A failed test leaves it whole.
      if (init = visibleRegion.intersectWith(game.dirtyRects[rectIdx]))
      {
        g.setClip(visibleRegion.left, visibleRegion.top,
            visibleRegion.width(), visibleRegion.height());
        g.drawImage(image, startX, startY, 20);
      }
      rectIdx++;
    }

    return drawRect;
  }
}
