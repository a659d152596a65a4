/*
 * Runs a score server as a separate Java process on a free port and points the game at it through
 * the fishing.scoreUrl system property. It then tests the upload screen at town spot 3 by keys,
 * and FetchThread directly through fetch. fetch runs the thread on the test thread, so errorCode
 * and message are ready when it returns.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 14, the score upload, and the score server's answers, against the stand-in on a free port. */
public class UploadTest
{
  private static Process server;

  @BeforeClass
  public static void startScoreServer() throws Exception
  {
    int port = freePort();
    // The java launcher runs the server's source file directly, with its output and errors merged
    // into one stream.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", Integer.toString(port))
        .redirectErrorStream(true).start();
    // Blocks until the server prints its first line, so this comes before any test connects.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    System.setProperty("fishing.scoreUrl", "http://127.0.0.1:" + port + "/score_sort?title=fisher3");
  }

  @AfterClass
  public static void stopScoreServer()
  {
    server.destroy();
    System.clearProperty("fishing.scoreUrl");
  }

  private static int freePort() throws Exception
  {
    // Takes any free port from the system and closes the socket, so the port is open to use once
    // returned.
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /** Types one multi-tap key and waits until the field commits it. */
  private static void type(Phone phone, InputField field, int key)
  {
    phone.tap(key);
    Phone.waitFor("the commit", () -> field.cursorTimer == 0);
  }

  @Test
  public void uploadChecksTheFieldsAndShowsTheRank() throws Exception
  {
    Phone phone = Phone.town();
    phone.game.score = 900000;
    Screen upload = phone.shop(3);
    InputField[] fields = (InputField[]) Phone.get(upload, "buttons");
    assertEquals(Phone.warning(15), phone.message(Phone.LSOFT));
    // 2 twice gives B, and STAR switches to lower case so 3 gives d. 4 then POUND removes the g,
    // which leaves Bd.
    phone.tap(2);
    type(phone, fields[0], 2);
    phone.tap(Phone.STAR);
    type(phone, fields[0], 3);
    phone.tap(4, Phone.POUND);
    assertEquals("Bd", fields[0].getText());
    phone.tap(Phone.DOWN);
    assertSame(fields[1], upload.input);
    // Five digits are refused with warning 17, and the field keeps them, so six more make the
    // eleven digits checked below.
    for (int digit : new int[] {1, 3, 8, 0, 0})
      type(phone, fields[1], digit);
    assertEquals(Phone.warning(17), phone.message(Phone.LSOFT));
    for (int digit : new int[] {1, 3, 8, 0, 0, 0})
      type(phone, fields[1], digit);
    assertEquals("13800138000", fields[1].getText());
    phone.tap(Phone.LSOFT);
    assertEquals(1, Phone.num(upload, "loginState"));
    // RIGHT before the upload leaves viaWap false. The rank, 1 for this score, shows between
    // warnings 18 and 19.
    phone.tap(Phone.RIGHT);
    assertEquals(Phone.warning(18) + "1" + Phone.warning(19), phone.message(Phone.LSOFT));
    assertFalse(((FishingScene2) upload).viaWap);
  }

  /** Runs FetchThread as the upload screen starts it, and returns the message index it chose. */
  private static int fetch(FishingScene2 upload, String name, String phone, boolean cmwap)
  {
    upload.loader = new GameData();
    upload.userName = name;
    upload.phone = phone;
    upload.viaWap = cmwap;
    new FetchThread(upload).run();
    return upload.errorCode;
  }

  @Test
  public void scoreServerAnswersRankFailAndBadPhone() throws Exception
  {
    Phone phone = Phone.town();
    FishingScene2 upload = (FishingScene2) phone.shop(3);
    phone.game.score = 500;
    // Each fetch returns 18 with the rank in message, and the lower score, 400, ranks one place
    // after 500.
    assertEquals(18, fetch(upload, "A", "13900000001", true));
    int rank = Integer.parseInt(upload.message);
    phone.game.score = 400;
    assertEquals(18, fetch(upload, "B", "13900000002", false));
    assertEquals(rank + 1, Integer.parseInt(upload.message));
    // A name that overrides the score parameter sends no number: the server answers "fail".
    assertEquals(16, fetch(upload, "C&score=none", "13900000003", false));
    assertEquals(17, fetch(upload, "D", "139", false));
    // A port with nothing listening makes the fetch end with 16, the same as the server's fail
    // answer.
    phone.game.scoreUrl = "http://127.0.0.1:" + freePort() + "/score_sort?title=fisher3";
    assertEquals(16, fetch(upload, "E", "13900000004", false));
  }
}
