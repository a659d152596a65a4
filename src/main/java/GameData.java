/*
 * Loads the game's fixed tables and text from bundled resources, saves and restores player
 * progress in a record store, and sends scores over HTTP. Tables and text are read with
 * DataInputStream from class-path resources. Progress is stored as one decimal-text record per
 * number and read back with bytesToInt in exactly the order saveProgress writes it. submitScore
 * builds a query URL from the canvas's score fields and passes it to httpGet, which returns the
 * body only for status 200 and returns null on any exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class GameData
{
  /**
   * Both saveProgress and loadProgress use this store name, so renaming it means progress stored
   * under the old name is no longer read.
   */
  public String recordStoreName = "FisherIII";
  public GameData()
  {
  }

  /**
   * Parses a record written by saveProgress, whose bytes are the decimal text of an int: the bytes
   * of "250" give 250. Empty or non-numeric data makes parseInt throw NumberFormatException, which
   * loadProgress catches.
   */
  public static int bytesToInt(byte[] data)
  {
    return Integer.parseInt(new String(data));
  }

  /**
   * Returns the whole response body of a GET request. A status other than 200 gives null without
   * reading the body. Any exception, including a timeout, closes the connection if one was opened
   * and gives null.
   */
  private static byte[] httpGet(String url, boolean viaWap)
  {
    byte[] data = null;
    HttpConnection conn = null;
    try
    {
      // true asks for timeout exceptions.
      conn = (HttpConnection)Connector.open(url, Connector.READ, true);
      // The extra headers are sent only on the gateway route; direct requests keep the default
      // headers.
      if (viaWap)
      {
        // Target host header for requests routed through a WAP gateway
        conn.setRequestProperty("X-Online-Host", "ranking.example");
        conn.setRequestProperty("Accept", "*/*");
      }
      if (conn.getResponseCode() == 200)
      {
        InputStream is = conn.openInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int readPos = 0;
        // Copies the body in 256-byte chunks until end of stream, so a body of any length is
        // collected without knowing its content length.
        while ((readPos = is.read(buf)) != -1)
          bos.write(buf, 0, readPos);
        data = bos.toByteArray();
        bos.close();
        is.close();
      }
      // Reached for both 200 and non-200 responses, so the connection is closed on every normal
      // exit.
      conn.close();
    }
    catch (Exception _ex)
    {
      try
      {
        // conn is still null if Connector.open itself failed; the resulting NullPointerException
        // is swallowed here.
        conn.close();
      }
      catch (Exception notOpen)
      {
      }
      return null;
    }
    return data;
  }

  /**
   * Reads a table chosen by exact resource name. Each supported file starts with an int that is
   * skipped and an int row count, followed by that many rows whose column widths (byte, short or
   * int) depend on the file; each value is widened to int. Bytes and shorts are signed, so a byte
   * 0xFF becomes -1. An unknown name, or a failure before the array exists (for example a missing
   * resource), gives null. A failure after allocation gives the array with unread rows left at
   * zero.
   */
  public final int[][] loadTable(String fileName)
  {
    int[][] table = null;

    // compareTo(...) == 0 matches only the exact name, including the leading slash.
    if (fileName.compareTo("/fishrod.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      // A negative row count makes the allocation throw NegativeArraySizeException, which is
      // caught while table is still null.
      int rowCount = is.readInt();
      table = new int[rowCount][5];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        table[i][2] = is.readByte();
        table[i][3] = is.readByte();
        // Rows in this file are 8 bytes: four signed bytes, then a big-endian int.
        table[i][4] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/rolltool.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][4];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        table[i][2] = is.readByte();
        // Rows of /rolltool.jdat and /line.jdat are 7 bytes: three signed bytes, then an int.
        table[i][3] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/float.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][7];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        table[i][2] = is.readByte();
        table[i][3] = is.readByte();
        table[i][4] = is.readByte();
        table[i][5] = is.readByte();
        // Rows of /float.jdat, /fishbait.jdat and /bait.jdat are 10 bytes: six signed bytes, then
        // an int.
        table[i][6] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/line.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][4];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        table[i][2] = is.readByte();
        table[i][3] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fishbait.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][7];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        table[i][2] = is.readByte();
        table[i][3] = is.readByte();
        table[i][4] = is.readByte();
        table[i][5] = is.readByte();
        table[i][6] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/bait.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][7];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        table[i][2] = is.readByte();
        table[i][3] = is.readByte();
        table[i][4] = is.readByte();
        table[i][5] = is.readByte();
        table[i][6] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fish_black.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][5];
      for (int i = 0; i < rowCount; i++)
      {
        // The fish tables share one layout of 15 bytes per row: a short, a byte, then three ints.
        table[i][0] = is.readShort();
        table[i][1] = is.readByte();
        table[i][2] = is.readInt();
        table[i][3] = is.readInt();
        table[i][4] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fish_grouper.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][5];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readShort();
        table[i][1] = is.readByte();
        table[i][2] = is.readInt();
        table[i][3] = is.readInt();
        table[i][4] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fish_parrot.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][5];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readShort();
        table[i][1] = is.readByte();
        table[i][2] = is.readInt();
        table[i][3] = is.readInt();
        table[i][4] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fish_scent.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][5];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readShort();
        table[i][1] = is.readByte();
        table[i][2] = is.readInt();
        table[i][3] = is.readInt();
        table[i][4] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fish_sparrow.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][5];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readShort();
        table[i][1] = is.readByte();
        table[i][2] = is.readInt();
        table[i][3] = is.readInt();
        table[i][4] = is.readInt();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/food.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][2];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readShort();
        // Rows of /food.jdat are 3 bytes: a short, then a byte.
        table[i][1] = is.readByte();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fishbuff.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][3];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        // Rows of /fishbuff.jdat are three signed bytes; /fishplace.jdat below uses five.
        table[i][2] = is.readByte();
      }
      is.close();
      return table;
    }
    catch (Exception _ex) { }
    else if (fileName.compareTo("/fishplace.jdat") == 0)
    try
    {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      is.readInt();
      int rowCount = is.readInt();
      table = new int[rowCount][5];
      for (int i = 0; i < rowCount; i++)
      {
        table[i][0] = is.readByte();
        table[i][1] = is.readByte();
        table[i][2] = is.readByte();
        table[i][3] = is.readByte();
        table[i][4] = is.readByte();
      }
      is.close();
      return table;
    }
    catch (Exception _ex)
    {
      // table is the partly filled array here, or null if the failure came before allocation.
      return table;
    }
    // Reached for an unknown name (table still null) and after the empty catch of any earlier
    // branch, so those branches also return a partly filled array or null.
    return table;
  }

  /**
   * Reads records in the order saveProgress writes them: the money, every itemData entry of
   * rows 0 to 5, then six equippedItems. The number of records therefore depends on the itemData
   * row lengths, and changing those lengths breaks stored progress. If the store does not exist,
   * nothing changes. A failure partway through leaves the fields read so far updated.
   */
  public final void loadProgress(FishingCanvas game)
  {
    RecordStore rs = null;
    try
    {
      // With false, a missing store is not created; the exception leaves rs null.
      rs = RecordStore.openRecordStore(recordStoreName, false);
    }
    catch (Exception _ex)
    {
    }
    if (rs == null)
      return;
    // A newly created store numbers its records from 1, and saveProgress recreates the store
    // before adding, so IDs 1, 2, 3 and so on follow the write order.
    int recordIndex = 1;
    try
    {
      byte[] data = rs.getRecord(recordIndex++);
      game.money = bytesToInt(data);
      for (int r = 0; r < 6; r++)
      {
        for (int i = 0; i < game.itemData[r].length; i++)
        {
          data = rs.getRecord(recordIndex++);
          game.itemData[r][i] = bytesToInt(data);
        }
      }
      for (int r = 0; r < 6; r++)
      {
        data = rs.getRecord(recordIndex++);
        game.equippedItems[r] = bytesToInt(data);
      }
    }
    catch (Exception e)
    {
    }
    try
    {
      // Runs even after a partial read, so the store opened above is always closed.
      rs.closeRecordStore();
    }
    catch (Exception _ex)
    {
    }
  }

  /**
   * Returns the newline-separated lines of one string entry in a text resource. The resource
   * starts with a short entry count followed by UTF strings. Entries before lineIndex are read and
   * discarded, so the cost grows with the index. An index at or past the count, a missing resource
   * or a read error gives null. A negative index reads no entry and gives an empty array.
   */
  public final String[] loadLines(String fileName, int lineIndex)
  {
    int lineCount = 0;
    String concatenated;
    try
    {
      concatenated = "";
      int pos = 0;
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
      short total = is.readShort();
      if (lineIndex >= total)
      {
        is.close();
        return null;
      }
      for (int i = 0; i <= lineIndex; i++)
        concatenated = is.readUTF();
      is.close();
      // The first pass counts newlines to size the array. For example "a\n\nb\n" has three and
      // yields {"a", "", "b"}, because two newlines in a row produce an empty string.
      while ((pos = concatenated.indexOf('\n', pos)) != -1)
      {
        lineCount++;
        pos++;
      }

      // Text after the last newline is not returned
      String[] lines = new String[lineCount];
      // The second pass scans again from the start, cutting between start and each newline.
      lineCount = 0;
      pos = 0;
      int start = 0;
      while ((pos = concatenated.indexOf('\n', pos)) != -1)
      {
        lines[lineCount] = concatenated.substring(start, pos);
        pos++;
        start = pos;
        lineCount++;
      }

      return lines;
    }
    catch (Exception _ex)
    {
      return null;
    }
  }

  /**
   * Writes the canvas's money, every itemData entry of rows 0 to 5 and the six equippedItems as
   * decimal-text records, in the order loadProgress reads them. The store is deleted first, so the
   * new records take IDs from 1 again instead of being appended after the old ones. If a write
   * fails partway, the store keeps only the records added so far, and loadProgress stops at the
   * first missing one.
   */
  public final void saveProgress(FishingCanvas game)
  {
    RecordStore rs = null;
    try
    {
      // Throws and is ignored when no store exists yet, for example on the first save.
      RecordStore.deleteRecordStore(recordStoreName);
    }
    catch (Exception _ex)
    {
    }
    try
    {
      rs = RecordStore.openRecordStore(recordStoreName, true);
    }
    catch (Exception _ex)
    {
    }
    // If the store cannot be created, nothing is written and the previous progress has already
    // been deleted.
    if (rs == null)
      return;
    try
    {
      // Each number becomes its decimal text: money 1500 is stored as the four bytes of "1500".
      byte[] data = Integer.toString(game.money).getBytes();
      rs.addRecord(data, 0, data.length);
      for (int r = 0; r < 6; r++)
      {
        for (int i = 0; i < game.itemData[r].length; i++)
        {
          data = Integer.toString(game.itemData[r][i]).getBytes();
          rs.addRecord(data, 0, data.length);
        }
      }
      for (int r = 0; r < 6; r++)
      {
        data = Integer.toString(game.equippedItems[r]).getBytes();
        rs.addRecord(data, 0, data.length);
      }
    }
    catch (Exception e)
    {
    }
    try
    {
      rs.closeRecordStore();
    }
    catch (Exception _ex)
    {
    }
  }

  /**
   * Sends the total score and the player's details as query parameters and returns the raw
   * response body, or null on failure. The parameters are appended with '&', so the base URL is
   * expected to carry a '?' query already. The score sent is bonusScore plus score: 120 and 880
   * send score=1000.
   */
  public final byte[] submitScore(FishingCanvas game, String alias, String phone, boolean viaWap)
  {
    String entryUrl;
    // viaWap chooses both the base URL here and whether httpGet adds the gateway headers.
    if (viaWap)
      entryUrl = game.wapScoreUrl;
    else
      entryUrl = game.scoreUrl;
    String fullUrl = new StringBuffer().append(entryUrl).append("&score=").append(game.bonusScore + game.score).toString();
    fullUrl = new StringBuffer().append(fullUrl).append("&name=").append(alias).toString();
    fullUrl = new StringBuffer().append(fullUrl).append("&phone=").append(phone).toString();
    return httpGet(fullUrl, viaWap);
  }
}
