/*
 * One piece of a shape: a source region in image imageId (-1 until loaded), drawn at an offset
 * from a base point. boundsAt turns the offset and size into a Rect.
 */
import java.io.DataInputStream;

final class ShapePart
{
  short srcX;
  short srcY;
  short width;
  short height;
  short imageId;
  short offsetX;
  short offsetY;

  public ShapePart()
  {
    offsetX = 0;
    offsetY = 0;
    srcX = 0;
    srcY = 0;
    width = 0;
    height = 0;
    imageId = -1;
  }

  public final void load(DataInputStream is)
  {
    try
    {
      // The stream order differs from the declaration order. On a read error, the fields read so
      // far keep their new values.
      offsetX = is.readShort();
      offsetY = is.readShort();
      srcX = is.readShort();
      srcY = is.readShort();
      width = is.readShort();
      height = is.readShort();
      imageId = is.readShort();
    }
    catch (Exception _ex) { }
  }

  public final Rect boundsAt(int baseX, int baseY)
  {
    // For example, base (100,50), offset (-4,2) and size 8x6 give left 96, top 52, right 104,
    // bottom 58.
    return new Rect(baseX + offsetX, baseY + offsetY,
        width + baseX + offsetX, height + baseY + offsetY);
  }
}
