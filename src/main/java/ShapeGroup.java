/**
 * Holds shape parts with a hold-ticks byte and computes the smallest rectangle covering the first
 * count parts placed at a point. Each part's bounds is a new Rect, so widening the first one
 * changes no part. With no parts, an all-zero Rect is returned.
 */
final class ShapeGroup
{
  public ShapePart[] parts;
  public byte holdTicks;
  public byte count;

  public ShapeGroup()
  {
    holdTicks = 0;
    parts = null;
    count = 0;
  }

  public final Rect unionBounds(int atX, int atY)
  {
    if (count >= 1)
    {
      Rect r = parts[0].boundsAt(atX, atY);
      for(short i = 1; i < count; i++)
      {
        Rect partRect = parts[i].boundsAt(atX, atY);
        r.left = Math.min(r.left, partRect.left);
        r.top = Math.min(r.top, partRect.top);
        r.right = Math.max(r.right, partRect.right);
        r.bottom = Math.max(r.bottom, partRect.bottom);
      }
      return r;
    }

    return new Rect();
  }
}
