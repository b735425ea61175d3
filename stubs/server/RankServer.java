/*
 * Stands in for the game's online ranking server, the one NameInput talks to. Not part of the
 * MIDlet build. Run it with:  java stubs/server/RankServer.java [port [file]]
 * It listens on 127.0.0.1 only, port 8642 unless given. Requests are GETs with URL-encoded
 * parameters and every answer is plain UTF-8 text:
 *   /register?name=N&code=C   the player's code: C when known (its name becomes N), else a new one
 *   /submit?code=C&name=N&board=B&score=S&param=P   "OK"; the lowest score per player and board stays
 *   /scores?board=B&filter=F&mode=M&count=K   lines "rank TAB name TAB score", lowest score first
 *   /friends?code=C&board=B&filter=F          the same for player C and C's friends
 * B and F are patterns in which % stands for any text; F matches the player's name ("" is any).
 * Mode 1 (and friends) lists each player once with the best of the boards B matches, mode 0 each
 * matching board's entry. With a file, all it holds is kept there, one record a line, tab-separated:
 * "P code name", "S code board score", "F code friend-code". Friends are added only in that file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class RankServer {
   static final Map<String, String> names = new LinkedHashMap<>();
   static final Map<String, Map<String, Integer>> best = new HashMap<>();
   static final Map<String, Set<String>> friends = new HashMap<>();
   static final Random random = new Random();
   static Path file;

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
      if (args.length > 1) {
         file = Paths.get(args[1]);
         if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
               String[] f = line.split("\t", -1);
               if (f[0].equals("P")) names.put(f[1], f[2]);
               if (f[0].equals("S")) best.computeIfAbsent(f[1], k -> new HashMap<>()).put(f[2], Integer.valueOf(f[3]));
               if (f[0].equals("F")) friends.computeIfAbsent(f[1], k -> new LinkedHashSet<>()).add(f[2]);
            }
         }
      }
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", RankServer::handle);
      server.start();
      System.out.println("ranking server on http://127.0.0.1:" + port + "/");
   }

   static synchronized void handle(HttpExchange ex) throws IOException {
      Map<String, String> q = new HashMap<>();
      String raw = ex.getRequestURI().getRawQuery();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
      String path = ex.getRequestURI().getPath(), code = q.getOrDefault("code", ""), answer = null;
      int status = 200;
      try {
         switch (path) {
         case "/register":
            if (!names.containsKey(code)) {
               do code = String.valueOf(10000000 + random.nextInt(90000000)); while (names.containsKey(code));
            }
            names.put(code, q.getOrDefault("name", "").trim());
            answer = code;
            break;
         case "/submit":
            if (!names.containsKey(code) || !q.containsKey("board")) break;
            if (q.containsKey("name")) names.put(code, q.get("name").trim());
            best.computeIfAbsent(code, k -> new HashMap<>()).merge(q.get("board"), Integer.valueOf(q.get("score")), Math::min);
            answer = "OK";
            break;
         case "/scores":
            answer = list(names.keySet(), q.get("board"), q.get("filter"), "1".equals(q.get("mode")), Integer.parseInt(q.getOrDefault("count", "50")));
            break;
         case "/friends":
            if (!names.containsKey(code)) break;
            Set<String> codes = new LinkedHashSet<>(friends.getOrDefault(code, new LinkedHashSet<>()));
            codes.add(code);
            answer = list(codes, q.get("board"), q.get("filter"), true, Integer.MAX_VALUE);
            break;
         }
      } catch (RuntimeException e) {
         status = 400;
      }
      if (answer == null && status == 200) status = 404;
      if (status == 200 && (path.equals("/register") || path.equals("/submit"))) save();
      byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
      System.out.println(path + " " + q + " -> " + status);
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(body);
      }
   }

   /** The board rows of the given players, best first; equal scores share a rank. */
   static String list(Set<String> codes, String board, String filter, boolean perPlayer, int count) {
      Pattern boards = pattern(board), players = pattern(filter == null || filter.isEmpty() ? "%" : filter);
      List<Object[]> rows = new ArrayList<>();
      for (String code : codes) {
         String name = names.get(code);
         if (name == null || !players.matcher(name).matches()) continue;
         Integer top = null;
         for (Map.Entry<String, Integer> e : best.getOrDefault(code, new HashMap<>()).entrySet()) {
            if (!boards.matcher(e.getKey()).matches()) continue;
            if (!perPlayer) rows.add(new Object[] {name, e.getValue()});
            else if (top == null || e.getValue() < top) top = e.getValue();
         }
         if (top != null) rows.add(new Object[] {name, top});
      }
      rows.sort((a, b) -> (Integer) a[1] - (Integer) b[1]);
      StringBuilder out = new StringBuilder();
      for (int i = 0, rank = 0; i < rows.size() && i < count; i++) {
         if (i == 0 || !rows.get(i)[1].equals(rows.get(i - 1)[1])) rank = i + 1;
         out.append(rank).append('\t').append(rows.get(i)[0]).append('\t').append(rows.get(i)[1]).append('\n');
      }
      return out.toString();
   }

   static Pattern pattern(String text) {
      String[] parts = (text == null ? "" : text).split("%", -1);
      StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
      for (int i = 1; i < parts.length; i++) regex.append(".*").append(Pattern.quote(parts[i]));
      return Pattern.compile(regex.toString(), Pattern.DOTALL);
   }

   static void save() throws IOException {
      if (file == null) return;
      List<String> lines = new ArrayList<>();
      names.forEach((code, name) -> lines.add("P\t" + code + "\t" + name));
      best.forEach((code, boards) -> boards.forEach((board, score) -> lines.add("S\t" + code + "\t" + board + "\t" + score)));
      friends.forEach((code, set) -> set.forEach(friend -> lines.add("F\t" + code + "\t" + friend)));
      Files.write(file, lines, StandardCharsets.UTF_8);
   }
}
