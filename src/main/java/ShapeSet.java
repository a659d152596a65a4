import java.io.DataInputStream;

final class ShapeSet
{
  public ShapeGroup[] groups;
  public byte count;

  public ShapeSet()
  {
    groups = null;
    count = 0;
  }

  /**
   * Layout: a count byte, then for each group a hold-ticks byte, a part count byte and that many
   * parts. A failure inside a group keeps the parts read so far and goes on to the next group.
   */
  public final void load(DataInputStream is)
  {
    try
    {
      // A signed byte, so at most 127 groups.
      count = is.readByte();
      groups = new ShapeGroup[count];

      for(short i = 0; i < count; i++)
      {
        groups[i] = new ShapeGroup();
        ShapeGroup group = groups[i];
        try
        {
          group.holdTicks = is.readByte();
          group.count = is.readByte();

          group.parts = new ShapePart[group.count];

          for(short p = 0; p < group.count; p++)
          {
            group.parts[p] = new ShapePart();
            group.parts[p].load(is);
          }
        }
        catch (Exception _ex) { }
      }

    }
    catch (Exception _ex) { }
  }

  /**
   * Slot 3 starts at 1; slots 4 and 5 start at 0.
   */
  static short[] createState(int sequence, int useOrigin, int flags)
  {
    short[] state = new short[6];
    state[0] = (short)sequence;
    state[1] = (short)useOrigin;
    state[2] = (short)flags;
    state[3] = 1;
    state[4] = 0;
    state[5] = 0;
    return state;
  }

  /**
   * Resets only slots 3 and 4; the ids and slot 5 are kept.
   */
  static void resetState(short[] state)
  {
    state[4] = 0;
    state[3] = 1;
  }
}
