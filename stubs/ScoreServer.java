/*
 * Stand-in for the game's score server (a game's server is not rebuilt): a small HTTP server on a
 * port of this machine that answers GET /score_sort?...&score=S&name=N&phone=P the way
 * FetchThread reads it. It keeps each phone's best score in memory and answers the 1-based rank of
 * the sent score among them, "fail" when the score is missing or not a number, "-1" when the phone
 * is not 11 digits. Run: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ScoreServer
{
  private final Map<String, Integer> bestByPhone = new HashMap<>();

  public static void main(String[] args) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    ScoreServer scores = new ScoreServer();
    server.createContext("/score_sort", scores::handle);
    server.start();
    System.out.println("score server on port " + server.getAddress().getPort());
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    byte[] body = answer(query.get("score"), query.get("phone")).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  private synchronized String answer(String scoreText, String phone)
  {
    int score;
    try
    {
      score = Integer.parseInt(scoreText);
    }
    catch (NumberFormatException e)
    {
      return "fail";
    }
    if (phone == null || !phone.matches("[0-9]{11}"))
      return "-1";
    bestByPhone.merge(phone, score, Math::max);
    int rank = 1;
    for (int best : bestByPhone.values())
      if (best > score)
        rank++;
    return Integer.toString(rank);
  }
}
