/**
 * Mutable integer x, y pair, copied from another Point or built from coordinates.
 */
final class Point
{
  public int x;
  public int y;

  public Point(Point other)
  {
    x = other.x;
    y = other.y;
  }

  public Point(int px, int py)
  {
    x = px;
    y = py;
  }

  public Point()
  {
    x = 0;
    y = 0;
  }
}
