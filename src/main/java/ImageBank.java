/*
 * Holds a table of image file names read from a data stream and creates each Image only when it is
 * first requested. load reads a count byte, that many names in fixed 24-byte zero-terminated
 * slots, then an origin x and y. loadImage creates an image from "/" plus its stored name and
 * caches it in images until releaseImages clears the slots.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class ImageBank
{
  FishingCanvas owner;
  Image[] images;
  private byte count;
  private String[] fileNames;
  public short originX;
  public short originY;
  Rect bounds;

  public ImageBank()
  {
    images = null;
    count = 0;
    fileNames = null;
    owner = null;
    originX = 0;
    originY = 0;
    bounds = null;
  }

  /**
   * Drops only the image references; names and count stay, so loadImage can recreate any image
   * later.
   */
  public final void releaseImages()
  {
    for(int i = 0; i < count; i++)
    {
      images[i] = null;
    }
  }

  public final void load(DataInputStream is)
  {
    byte[] nameBuf = new byte[24];
    try
    {
      count = is.readByte();
      fileNames = new String[count];
      images = new Image[count];

      for(int i = 0; i < count; i++)
      {
        // Each name is a zero-terminated string in a fixed 24-byte slot
        for(int c = 0; c < 24; c++)
        {
          nameBuf[c] = is.readByte();
          if (nameBuf[c] == 0)
          {
            fileNames[i] = new String(nameBuf, 0, c);
            // Skipping 23 - c bytes completes the slot: a name ending at c = 9 reads 10 bytes and
            // skips 14, so the next name starts 24 bytes later. A slot with no zero leaves that
            // name null.
            is.skip(23 - c);
            break;
          }
        }
      }

      originX = is.readShort();
      originY = is.readShort();
    }
    catch (Exception _ex) { }
  }

  public final boolean loadImage(int imgId)
  {
    if (imgId < 0 || imgId >= count)
      return false;
    // A cached image is reused. A failed createImage leaves the slot null, so a later call tries
    // again.
    if (images[imgId] != null) return true;
    try
    {
      images[imgId] = Image.createImage(new StringBuffer().append("/").append(fileNames[imgId]).toString());
    }
    catch (Exception _ex)
    {
    }
    if (images[imgId] == null)
      return false;
    return true;
  }
}
