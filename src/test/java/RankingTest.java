/*
 * Tests the game's online ranking and store item against a ranking server run as a separate Java
 * process on a free loopback port, with its data in a temporary file. start seeds the server with
 * times over HTTP, then boots the game with the JAD's ranking URL pointed at it; the tests then
 * drive the ranking screens and compare what they show with what the server holds. Tests run in
 * name order and share one game: d adds a record that later steps rely on, f stops the server and
 * starts it again on the same port and file, and h restarts the game with a view property empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * The online ranking and the store item, played against the ranking server stand-in
 * (stubs/server/RankServer.java run as the README starts it, on a free loopback port) with the
 * JAD pointed at it and cheats on (for a short race). One game for all; the tests run in name
 * order, each from the title and back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest extends Phone {
   /**
    * Shared by all tests: startServer reuses port and data, so a server started again in f keeps
    * the scores saved so far.
    */
   static int port;
   static File data;
   static Process server;

   @BeforeClass
   public static void start() throws Exception {
      // Binding port 0 gets a free port from the system; the socket is closed so the server can
      // bind it.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      data = File.createTempFile("ranking", ".txt");
      // The temporary file is only wanted for its unique name; deleted, the server starts with no
      // saved scores.
      data.delete();
      data.deleteOnExit();
      startServer();
      // Other players' times: ZARA leads Track7; twelve players on Track1, Kestra's the slower half.
      String[] names = {"ZARA", "MIKE", "OLGA", "PETE", "QUIN", "RUTH", "SAMI", "TOVE", "UWE", "VERA", "WILL", "XENA"};
      for (int i = 0; i < names.length; i++) {
         String code = http("register?name=" + names[i]);
         // Track7 times run from 50000 up by 1000 per player, so the first name leads that board.
         submit(code, names[i], "Track7/Ardent1", 50000 + i * 1000);
         // Track1 times run from 70000 to 81000; the first six boards use car text 385, the other
         // six text 384.
         submit(code, names[i], "Track1/" + text(0, i < 6 ? 385 : 384) + "1", 70000 + i * 1000);
      }
      // The URL ends in "/" because http and the game add the path after it.
      bootToTitle("Cheats-Enabled: true", "NAMCO-RANKING-URL: http://127.0.0.1:" + port + "/");
   }

   @AfterClass
   public static void stop() {
      server.destroy();
   }

   static void startServer() throws Exception {
      // Runs the server's source file with the current JDK's java launcher, taking the port and
      // the data file; stderr joins stdout so one pipe carries both.
      server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/RankServer.java", "" + port, data.getPath()).redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      // Blocks until the server's first line announces it, so no request is sent before it
      // listens.
      assertTrue(out.readLine().startsWith("ranking server on"));
      new Thread(() -> out.lines().count()).start(); // keeps the server's log from filling its pipe
   }

   static String http(String path) throws Exception {
      try (InputStream in = new URL("http://127.0.0.1:" + port + "/" + path).openStream()) {
         // The "\A" delimiter makes next return the whole body, trimmed.
         return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
      }
   }

   static void submit(String code, String name, String board, int score) throws Exception {
      // The slash in the board name is sent as %2F; the server must answer OK.
      assertEquals("OK", http("submit?code=" + code + "&name=" + name + "&board=" + board.replace("/", "%2F") + "&score=" + score));
   }

   /** Title, online ranking, register: the ranking menu (10). */
   static void enterRanking() throws Exception {
      // Item 3 of the title opens the ranking prompt (30); FIRE registers, which may take up to 10
      // s over the network.
      choose("titleMenu", 3);
      waitScreen(30, 2000);
      press(FIRE);
      waitScreen(10, 10000);
   }

   static TrackEntry[] list() throws Exception {
      // The list the ranking screen shows; cast to the compiled TrackEntry, which only works while
      // no restart has changed the loader.
      return (TrackEntry[]) game("trackListCache");
   }

   @Test
   public void a_registerFromTitle() throws Exception {
      choose("titleMenu", 3);
      waitScreen(30, 2000);
      assertEquals(text(0, 494), ((Vector<?>) field(game("aboutMenu"), "texts")).elementAt(0));
      shot("ranking-prompt");
      press(FIRE);
      waitScreen(10, 10000);
      String code = ((NameInput) game("nameInput")).getCode();
      // Registration gives the player an eight-digit code.
      assertTrue(code, code.matches("\\d{8}"));
      // The menu's first text joins text 499 and the Track7 leader's name with "|".
      assertEquals(text(0, 499) + "|ZARA", ((Vector<?>) field(game("rankingMenu"), "texts")).elementAt(0));
      shot("ranking-menu");
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      // Back on the title, the cursor stays on the ranking item.
      assertEquals(3, call(game("titleMenu"), "getSelected"));
   }

   @Test
   public void b_viewRankings() throws Exception {
      enterRanking();
      choose("rankingMenu", 2); // top 10 of Track7, fetched at registration
      waitScreen(33, 2000);
      TrackEntry[] top = list();
      // Only ten of the twelve Track7 times come back, led by the lowest.
      assertEquals(10, top.length);
      assertEquals("ZARA", top[0].name);
      assertEquals(50000, top[0].score);
      shot("ranking-top10");
      press(SOFT_RIGHT);
      waitScreen(10, 2000);
      choose("rankingMenu", 1);
      waitScreen(34, 2000);
      press(SOFT_LEFT); // all cars, the first course, all players
      waitScreen(33, 10000);
      TrackEntry[] course = list();
      assertEquals(12, course.length);
      assertEquals(1, course[0].rank);
      assertEquals("ZARA", course[0].name);
      // The last of the twelve is the slowest seeded time, 70000 + 11 × 1000.
      assertEquals(81000, course[11].score);
      assertEquals(0, game("scrollPos"));
      press(DOWN);
      press(DOWN);
      int scrolled = (Integer) game("scrollPos");
      // Scrolling starts only after a few presses, since the top rows fit on the screen.
      assertTrue("scrolled " + scrolled, scrolled > 0);
      shot("ranking-course-scrolled");
      press(DOWN);
      press(DOWN);
      assertEquals(scrolled, game("scrollPos")); // stops with the last entry in the bottom row
      press(UP);
      assertTrue((Integer) game("scrollPos") < scrolled);
      press(SOFT_RIGHT);
      waitScreen(34, 2000);
      press(SOFT_RIGHT);
      waitScreen(10, 2000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
   }

   @Test
   public void c_filterScreen() throws Exception {
      enterRanking();
      choose("rankingMenu", 1);
      waitScreen(34, 2000);
      press(RIGHT); // car: Kestra
      press(SOFT_LEFT);
      waitScreen(33, 10000);
      TrackEntry[] kestra = list();
      // One car keeps six entries: the slower half, whose boards carry text 384, led by the
      // fastest of them.
      assertEquals(6, kestra.length);
      assertEquals("SAMI", kestra[0].name);
      press(SOFT_RIGHT);
      waitScreen(34, 2000);
      // The filter screen kept the car choice made before.
      assertEquals(1, ((Menu) game("sortMenu")).getChoice(0));
      press(LEFT); // all cars
      press(DOWN);
      press(RIGHT); // course 2: no times there
      press(SOFT_LEFT);
      waitScreen(33, 10000);
      // No one has a time on the second course, so the list is empty.
      assertEquals(0, list().length);
      press(SOFT_RIGHT);
      waitScreen(34, 2000);
      press(DOWN); // the rebuilt screen keeps the choices, its cursor on the first
      press(LEFT); // course 1
      press(DOWN);
      press(RIGHT); // view: friends
      Menu filter = (Menu) game("sortMenu");
      // Choices are car, course and view: all cars, the first course, friends.
      assertEquals("0 0 1", filter.getChoice(0) + " " + filter.getChoice(1) + " " + filter.getChoice(2));
      shot("ranking-filter");
      press(SOFT_LEFT);
      // No friends lead to their own screen, 39, and the left soft key returns to the ranking
      // menu.
      waitScreen(39, 10000);
      assertEquals(text(0, 549), ((Vector<?>) field(game("noFriendsMenu"), "texts")).elementAt(0));
      shot("ranking-no-friends");
      press(SOFT_LEFT);
      waitScreen(10, 2000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
   }

   /**
    * A free race on the first course in the fastest car, as a player with cheats on drives it:
    * all cars opened on the title (7319), the boost in the race (1197), the throttle held and
    * steering back towards the road's middle.
    */
   static void race() throws Exception {
      // Typed on the title, where the sequence opens every car, so car 11 can be chosen.
      keys(7, 3, 1, 9);
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      choose("tuneMenu", 1);
      waitScreen(12, 2000);
      while ((Integer) game("currentCar") != 11) {
         press(RIGHT);
      }
      press(FIRE);
      waitScreen(11, 2000);
      choose("tuneMenu", 0);
      pressUntil(FIRE, 2, 30000); // the loading screen waits for a key
      // Typed during the race, this sequence turns on the boost, flag 0.
      keys(1, 1, 9, 7);
      assertTrue(GameState.cheatFlags[0]);
      // The throttle stays held: this hold overload presses without releasing.
      hold(UP, true);
      // The race may take up to five minutes of real driving.
      long end = System.currentTimeMillis() + 300000;
      int steer = 0;
      while (Viewport.session.getState() != 3 && System.currentTimeMillis() < end) {
         // centerX beyond 200 either side asks for the opposite key; within that band no key, 0.
         int x = ((Car) field("Viewport", "player")).centerX, want = x > 200 ? LEFT : x < -200 ? RIGHT : 0;
         // Keys change only when the wanted direction changes; hold ignores key 0, so driving
         // straight releases the old key and presses nothing.
         if (want != steer) {
            hold(steer, false);
            hold(want, true);
            steer = want;
         }
         Thread.sleep(30);
      }
      hold(steer, false);
      hold(UP, false);
      assertEquals(3, Viewport.session.getState());
   }

   static void keys(int... digits) throws Exception {
      for (int digit : digits) {
         // 48 + digit is the MIDP key code of that digit key, so 7 becomes 55.
         press(48 + digit);
      }
   }

   /**
    * Presses or releases every button with the code, with no sleep; key code 0 matches nothing.
    */
   static void hold(int keyCode, boolean down) {
      for (Object b : DeviceFactory.getDevice().getButtons()) {
         if (keyCode != 0 && ((J2SEButton) b).getKeyCode() == keyCode) {
            if (down) {
               input.buttonPressed((J2SEButton) b, '\0');
            } else {
               input.buttonReleased((J2SEButton) b, '\0');
            }
         }
      }
   }

   @Test
   public void d_newRecord() throws Exception {
      race();
      long end = System.currentTimeMillis() + 60000;
      // FIRE every 300 ms leaves the race and skips the results, until the post-race menu (24) or
      // name entry (35) shows.
      while (screen() != 24 && screen() != 35 && System.currentTimeMillis() < end) {
         press(FIRE); // leaves the race, skips the results
         Thread.sleep(300);
      }
      if (screen() == 24) {
         // A new record puts the cursor on item 0, submit.
         assertEquals(0, ((Menu) game("saveMenu")).getSelected()); // a new record: submit time
         press(FIRE);
      }
      waitScreen(35, 2000);
      keys(2, 2, 3, 4);
      // The keys 2, 2, 3 and 4 spell BDG, and the left soft label stays empty while the name is
      // short.
      assertEquals("BDG", new String((char[]) game("nameChars")).trim());
      assertEquals("", field(game("nameMenu"), "leftKey"));
      shot("ranking-name-short");
      press(SOFT_LEFT);
      press(FIRE);
      // SOFT_LEFT and FIRE must not leave name entry with three letters.
      assertEquals(35, screen()); // fewer than four letters: refused
      keys(5);
      press(SOFT_LEFT);
      waitScreen(38, 10000);
      assertEquals(text(0, 546), ((Vector<?>) field(game("timeSentMenu"), "texts")).elementAt(0));
      shot("ranking-time-sent");
      int points = Viewport.points;
      // Built from the course, the text of car 11's name and its grade, so it names the board the
      // game submitted to.
      String board = "Track1/" + text(0, SpriteBase.frameTableA[11][5]) + SpriteBase.getGrade(11);
      // The server answers tab-separated rank, name and score; the filter finds only this player.
      assertEquals("1\tBDGJ\t" + points, http("scores?board=" + board.replace("/", "%2F") + "&filter=BDGJ&mode=0&count=5"));
      press(SOFT_LEFT);
      waitScreen(24, 2000);
      // Once the time is sent submit is off, and the cursor sits on item 1.
      assertEquals(1, ((Menu) game("saveMenu")).getSelected()); // sent: submit is off
      choose("saveMenu", 3);
      waitScreen(5, 30000);
      enterRanking(); // with a record the course ranking opens
      choose("rankingMenu", 0);
      waitScreen(33, 10000);
      // Thirteenth row, behind the twelve seeded Track1 times.
      assertEquals("BDGJ " + points, list()[12].name.trim() + " " + list()[12].score);
      press(SOFT_RIGHT);
      waitScreen(10, 2000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
   }

   @Test
   public void e_changeName() throws Exception {
      enterRanking();
      choose("rankingMenu", 3);
      waitScreen(36, 2000);
      // LEFT deletes a letter; up to ten presses clear the name stored so far.
      for (int i = 0; i < 10 && new String((char[]) game("nameChars")).trim().length() > 0; i++) {
         press(LEFT); // deletes the stored name
      }
      keys(6, 4, 4, 4);
      // 6, 4, 4, 4 give "MI", and SOFT_LEFT must not accept two letters.
      assertEquals("MI", new String((char[]) game("nameChars")).trim());
      press(SOFT_LEFT);
      assertEquals(36, screen()); // fewer than four letters: refused
      keys(5, 5, 2);
      press(SOFT_LEFT);
      waitScreen(37, 2000);
      Vector<?> lines = (Vector<?>) field(game("nameSavedMenu"), "texts");
      assertEquals("MIKA      ", lines.elementAt(3));
      assertEquals(((NameInput) game("nameInput")).getCode(), lines.elementAt(6));
      assertTrue(((String) lines.elementAt(6)).matches("\\d{8}"));
      shot("ranking-name-saved");
      press(SOFT_LEFT);
      waitScreen(10, 2000);
      // The ranking menu returns with its cursor on the item used.
      assertEquals(3, ((Menu) game("rankingMenu")).getSelected());
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
   }

   /** With the server stopped each request ends on the error screen, and OK goes back. */
   @Test
   public void f_serverStopped() throws Exception {
      enterRanking();
      // waitFor ensures the process has ended before any request, so each one meets a closed port.
      server.destroy();
      server.waitFor();
      // With no record, bestScores holds a negative time and item 0 is skipped, leaving only item
      // 1.
      for (int item = ((int[][]) game("bestScores"))[0][0] < 0 ? 1 : 0; item < 2; item++) {
         choose("rankingMenu", item);
         if (item == 1) {
            waitScreen(34, 2000);
            // Item 1 goes through the filter screen; SOFT_LEFT there sends the request.
            press(SOFT_LEFT);
         }
         waitScreen(32, 10000);
         assertEquals(text(0, 495), ((Vector<?>) field(game("errorMenu"), "texts")).elementAt(0));
         press(SOFT_LEFT);
         waitScreen(10, 2000);
         // After the error, the cursor is back on the item that failed.
         assertEquals(item, ((Menu) game("rankingMenu")).getSelected());
      }
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      choose("titleMenu", 3);
      waitScreen(30, 2000);
      press(FIRE);
      // Registration from the title also fails and ends on the error screen, screen 32.
      waitScreen(32, 10000);
      shot("ranking-error");
      press(SOFT_LEFT);
      waitScreen(5, 2000);
      assertEquals(3, ((Menu) game("titleMenu")).getSelected());
      // Same port and data file, so h and rulesOfTheBoards see the scores saved before.
      startServer();
   }

   @Test
   public void g_storeItem() throws Exception {
      // The store item has id 6 and is absent while nothing is paid.
      assertEquals(-1, ids().indexOf(6));
      // Set directly on the class the system loader holds, which is the running game's own until h
      // restarts it.
      Purchases.paid[0] = true;
      choose("titleMenu", 4); // into the settings and back: the title is built again
      waitScreen(20, 2000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      // With paid[0] set, the rebuilt title shows item 6 fourth, with text 372.
      assertEquals(3, ids().indexOf(6));
      assertEquals(text(0, 372), item(game("titleMenu"), 3));
      shot("title-store");
      choose("titleMenu", 6);
      // Choosing the store item counts one opening and stays on the title.
      assertEquals(1, Purchases.opened);
      assertEquals(5, screen());
      // Reset so the flag does not leak into later tests.
      Purchases.paid[0] = false;
   }

   static Vector<Integer> ids() throws Exception {
      Vector<Integer> ids = new Vector<>();
      for (Object item : (Vector<?>) field(game("titleMenu"), "items")) {
         ids.add((Integer) ((Object[]) item)[1]);
      }
      return ids;
   }

   /**
    * The client against the server: an unregistered player's time registers first (a non-zero
    * answer), a player's lowest time on a board stays, "%" matches any tail of a board's name.
    */
   /** Started again without ranking views, the course ranking opens as before. */
   @Test
   public void h_courseRankingWithoutViews() throws Exception {
      // A restart loads the game in fresh classes with the same records; the view property is
      // given with an empty value.
      restartToTitle("NAMCO-RANKING-URL: http://127.0.0.1:" + port + "/", "NAMCO-HISCORE-VIEW: ");
      enterRanking();
      // Only two items are left in the ranking menu with no views.
      assertEquals(2, ((Vector<?>) field(game("rankingMenu"), "items")).size()); // no filter, no friends
      choose("rankingMenu", 0);
      waitScreen(33, 10000);
      // Read by reflection: after the restart TrackEntry comes from another loader, so a cast to
      // the compiled TrackEntry[] would throw ClassCastException.
      assertEquals("ZARA", field(((Object[]) game("trackListCache"))[0], "name"));
   }

   @Test
   public void rulesOfTheBoards() throws Exception {
      // A client made outside the game, with null passed to its constructor, talks to the same
      // server.
      NameInput client = new NameInput(null);
      client.reset(false);
      client.setName("RULE");
      assertNotEquals(0, client.submitScore(90000, "Track3/Vexa2", "param"));
      // Submissions run in the background; idle waits for each one to end before the next.
      idle(client);
      assertTrue(client.getCode().matches("\\d{8}"));
      for (int score : new int[] {90000, 95000}) {
         // Later submissions return 0; with 95000 too, the board keeps 90000, the lower time.
         assertEquals(0, client.submitScore(score, "Track3/Vexa2", "param"));
         idle(client);
      }
      assertEquals(0, client.submitScore(88000, "Track3/Kestra1", "param"));
      idle(client);
      // A board whose name starts "Track30/" must not match "Track3/%".
      submit(http("register?name=OTHER"), "OTHER", "Track30/Vexa2", 1000);
      // With mode 1 one row comes back, 88000, the lower time across both boards; mode 0 gives a
      // row per board.
      assertEquals("1 RULE 88000 ", rows(client, "Track3/%", 1));
      assertEquals("1 RULE 88000 2 RULE 90000 ", rows(client, "Track3/%", 0));
      // Only the Vexa board matches here, with its kept 90000.
      assertEquals("1 RULE 90000 ", rows(client, "Track3/Vexa%", 0));
   }

   static String rows(NameInput client, String board, int mode) throws Exception {
      client.requestScores(1, board, "%", mode, 50);
      idle(client);
      String rows = "";
      for (TrackEntry entry : client.getEntries()) {
         rows += entry.rank + " " + entry.name.trim() + " " + entry.score + " ";
      }
      return rows;
   }

   static void idle(NameInput client) throws Exception {
      // Waits up to 5 s (250 polls of 20 ms) and fails if the client is still busy.
      for (int i = 0; i < 250 && client.isBusy(); i++) {
         Thread.sleep(20);
      }
      assertTrue(!client.isBusy());
   }
}
