/**
 * Mutable axis-aligned rectangle for drawing bounds and dirty regions. Width and height are right
 * minus left and bottom minus top. contains and overlaps count points on an edge as inside, so
 * rectangles that only touch still overlap.
 */
final class Rect
{
  public int left;
  public int right;
  public int top;
  public int bottom;

  public Rect(Rect other)
  {
    left = other.left;
    right = other.right;
    top = other.top;
    bottom = other.bottom;
  }

  /**
   * The arguments are in left, top, right, bottom order, the same order set uses.
   */
  public Rect(int l, int t, int r, int b)
  {
    left = l;
    right = r;
    top = t;
    bottom = b;
  }

  public Rect()
  {
    left = 0;
    right = 0;
    top = 0;
    bottom = 0;
  }

  public final Point center()
  {
    // Each pair is averaged with an arithmetic shift that rounds down: left 3 and right 8 give x
    // 5, while left -3 and right 0 give -2.
    return new Point(left + right >> 1, top + bottom >> 1);
  }

  public final void translate(int dx, int dy)
  {
    left += dx;
    right += dx;
    top += dy;
    bottom += dy;
  }

  public final void set(int l, int t, int r, int b)
  {
    left = l;
    top = t;
    right = r;
    bottom = b;
  }

  public final void copyFrom(Rect other)
  {
    left = other.left;
    right = other.right;
    top = other.top;
    bottom = other.bottom;
  }

  public final int height()
  {
    return bottom - top;
  }

  public final boolean contains(int px, int py)
  {
    if (px >= left && px <= right && py >= top && py <= bottom)
      return true;
    return false;
  }

  public final boolean containsPoint(Point pt)
  {
    if (pt.x >= left && pt.x <= right && pt.y >= top && pt.y <= bottom)
      return true;
    return false;
  }

  public final boolean overlaps(Rect other)
  {
    if (left <= other.right && right >= other.left && top <= other.bottom && bottom >= other.top)
      return true;
    return false;
  }

  /**
   * Shrinks this rectangle to the overlap and returns true. When the two are apart, this rectangle
   * is left unchanged and the method returns false.
   */
  public final boolean intersectWith(Rect other)
  {
    if (overlaps(other))
    {
      left = Math.max(other.left, left);
      right = Math.min(other.right, right);
      top = Math.max(other.top, top);
      bottom = Math.min(other.bottom, bottom);
      return true;
    }
    return false;
  }

  /**
   * Grows this rectangle to cover the given edges only when the two overlap or touch. For example,
   * (0,0,10,10) merged with (10,5,20,8) becomes (0,0,20,10), while a separate rectangle leaves it
   * unchanged.
   */
  public final boolean mergeBounds(int l, int t, int r, int b)
  {
    if (left <= r && right >= l && top <= b && bottom >= t)
    {
      left = Math.min(left, l);
      right = Math.max(right, r);
      top = Math.min(top, t);
      bottom = Math.max(bottom, b);
      return true;
    }
    return false;
  }

  /**
   * Uses the same overlap-or-touch rule as mergeBounds, but takes its edges from another Rect.
   */
  public final boolean unionWith(Rect other)
  {
    if (left <= other.right && right >= other.left && top <= other.bottom && bottom >= other.top)
    {
      left = Math.min(left, other.left);
      right = Math.max(right, other.right);
      top = Math.min(top, other.top);
      bottom = Math.max(bottom, other.bottom);
      return true;
    }
    return false;
  }

  public final int width()
  {
    return right - left;
  }
}
