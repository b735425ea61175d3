/*
 * Plays whole races from a new game through the phone's keys, with a few direct calls into
 * Viewport, Track and the renderer. toRace takes the player from the pre-race menu through loading
 * and the countdown; drive runs three laps, moving the player near each line and, to lose, moving
 * the opponents past the finish; afterRace clicks through popups to the results; toMenu reaches
 * the post-race menu. The tests share one game: the record from a is checked in c and f, the
 * championship c opens is used in e, and f restarts the game on the same records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Races from a new game, driven with the phone's keys. A real race on the first cars takes about
 * three minutes, so after a short real drive on each lap the player's car is moved to just before
 * the line and crosses it by itself. Tests run in name order: each starts and ends on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends Phone {
   @BeforeClass
   public static void start() throws Exception {
      // One boot serves every test; the cheats are on so the boost and unlock sequences work.
      bootToTitle("Cheats-Enabled: TRUE");
   }

   @Test
   public void a_freeRaceKeepsTheBetterTimeThenRetryAndMainMenu() throws Exception {
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      toRace();
      Car car = player();
      hold(UP, 1500);
      // After 1.5 s of throttle the car must be moving and ahead of its starting distance.
      assertTrue(car.velocity > 0 && car.distance > car.gridDistance);
      for (int key : new int[] {49, 49, 57, 55}) { // the boost cheat
         press(key);
      }
      assertTrue(((boolean[]) game("cheatFlags"))[0]);
      drive(1500, false);
      // boost is checked after the laps, once the cheat has had time to act.
      assertTrue(car.boost);
      shot("race-finished");
      // The array is read once and kept: it stays the running game's own array, so the check after
      // the retry sees the new record without reading it again.
      int[][] best = (int[][]) game("bestScores");
      int first = Viewport.points;
      assertEquals(first, best[0][0]);
      assertEquals(game("currentCar"), best[0][1]);
      assertTrue((Boolean) game("newRecordFlag"));
      // The race total must equal the sum of the three lap times, and mode is 1 after this finish.
      assertEquals(first, Viewport.thresholds[0] + Viewport.thresholds[1] + Viewport.thresholds[2]);
      assertEquals(1, Viewport.mode);
      // A throwaway list: this test does not check the popups.
      afterRace(new ArrayList<>());
      String[][] rows = (String[][]) game("scoreRows");
      for (int lap = 0; lap < 3; lap++) {
         // Rows 0 to 2 are the laps, each labelled with text 410 and its number; row 3 holds the
         // total.
         assertEquals(text(0, 410) + " " + (lap + 1), rows[lap][0]);
         assertEquals(Viewport.formatValue(Viewport.thresholds[lap]).toString(), rows[lap][1]);
      }
      assertEquals(Viewport.formatValue(first).toString(), rows[3][1]);
      long end = System.currentTimeMillis() + 8000; // the reveal, line by line
      while ((Integer) game("scoreStep") < 11 && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      shot("results");
      toMenu();
      shot("post-race-menu");

      choose("saveMenu", 1); // retry: the same course again, faster
      waitScreen(6, 2000);
      // Retry keeps course 0.
      assertEquals(0, game("currentCourse"));
      toRace();
      // Only 300 ms of real driving per lap instead of 1500, so this total comes out lower and
      // becomes the new record.
      drive(300, false);
      assertTrue(Viewport.points < first);
      assertEquals(Viewport.points, best[0][0]);
      assertTrue((Boolean) game("newRecordFlag"));
      afterRace(new ArrayList<>());
      toMenu();
      // Item 3 of the post-race menu leaves for the title, screen 5.
      choose("saveMenu", 3);
      waitScreen(5, 2000);
   }

   @Test
   public void b_pauseResumeSettingsRestartQuit() throws Exception {
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      toRace();
      hold(UP, 1500);
      shot("race");
      press(SOFT_LEFT);
      // The left soft key pauses the race, on screen 4.
      waitScreen(4, 1000);
      shot("pause");
      int time = (Integer) field("Viewport", "raceTime");
      Thread.sleep(500);
      assertEquals(time, field("Viewport", "raceTime")); // the clock stops
      // Item 0 of the pause menu resumes; the 300 ms wait lets the clock pass the value it stopped
      // at.
      choose("mainMenu", 0);
      waitScreen(2, 1000);
      Thread.sleep(300);
      assertTrue((Integer) field("Viewport", "raceTime") > time);

      press(SOFT_LEFT);
      waitScreen(4, 1000);
      choose("mainMenu", 2);
      waitScreen(20, 1000);
      // Called by class name, so the running Audio class is used; item 1 of the settings menu must
      // change its mode.
      Object mode = call("Audio", "getMode");
      choose("settingsMenu", 1);
      assertNotEquals(mode, call("Audio", "getMode"));
      press(SOFT_RIGHT);
      waitScreen(4, 1000);

      choose("mainMenu", 1);
      waitScreen(26, 1000);
      // Restart asks first (26): "no" returns to the pause menu, "yes" puts the race back on
      // screen 2.
      choose("restartMenu", 1); // no
      waitScreen(4, 1000);
      choose("mainMenu", 1);
      waitScreen(26, 1000);
      choose("restartMenu", 0);
      waitScreen(2, 1000);
      Car car = player();
      // After the restart the session is back in state 1, the one toRace waits out, with the clock
      // near zero and the car on its grid.
      assertEquals(1, Viewport.session.getState());
      assertTrue((Integer) field("Viewport", "raceTime") < 500);
      assertEquals(car.gridDistance, car.distance);

      press(SOFT_LEFT);
      waitScreen(4, 1000);
      choose("mainMenu", 3);
      waitScreen(13, 1000);
      // Quit also asks first (13); "yes" leads to the title, which may take up to 10 s.
      choose("quitMenu", 1); // no
      waitScreen(4, 1000);
      choose("mainMenu", 3);
      waitScreen(13, 1000);
      choose("quitMenu", 0);
      waitScreen(5, 10000);
   }

   @Test
   public void c_championshipUnlocksOnlyWhenWon() throws Exception {
      // Live arrays, read before the races, so the assertions after each race see the unlocks as
      // the game makes them.
      boolean[] cars = (boolean[]) game("carLocked"), courses = (boolean[]) game("levelLocked");
      int[][] best = (int[][]) game("bestScores");
      // The record on course 0 from test a, which runs first since tests go in name order.
      int record = best[0][0];
      choose("titleMenu", 1);
      waitScreen(22, 2000);
      // The championship screen (22) opens on the first championship.
      assertEquals(0, game("levelIndex"));
      press(FIRE);
      waitScreen(11, 2000);
      toRace();
      drive(1500, true); // slower than the record, and last
      // A lost race leaves mode 4, against 1 for a win.
      assertEquals(4, Viewport.mode);
      assertFalse((Boolean) game("newRecordFlag"));
      assertEquals(record, best[0][0]);
      List<int[]> popups = new ArrayList<>();
      afterRace(popups);
      assertTrue(popups.isEmpty());
      // Before a win, cars 3 to 5 and course 6 are still locked.
      assertTrue(cars[3] && cars[4] && cars[5] && courses[6]);
      assertEquals(0, ((int[]) game("courseProgress"))[0]);
      assertEquals(0, game("unlockedCourse"));
      toMenu();
      assertFalse(enabled(game("saveMenu"), 4)); // no way on for a race not won

      choose("saveMenu", 1);
      waitScreen(6, 2000);
      toRace();
      drive(300, false);
      assertEquals(1, Viewport.mode);
      afterRace(popups);
      // The popups must come in exactly this order; each pair is the int[] the game queued, and
      // the unlocks checked just below match cars 3 to 5 and course 6.
      int[][] expected = {{1, 6}, {0, 3}, {0, 4}, {0, 5}, {2, 1}};
      assertEquals(expected.length, popups.size());
      for (int i = 0; i < expected.length; i++) {
         assertArrayEquals(expected[i], popups.get(i));
      }
      assertFalse(cars[3] || cars[4] || cars[5] || courses[6]);
      assertEquals(1, ((int[]) game("courseProgress"))[0]);
      // A win moves the first championship's progress and the unlocked course on to 1.
      assertEquals(1, game("unlockedCourse"));
      toMenu();
      assertTrue(enabled(game("saveMenu"), 4));
      choose("saveMenu", 4);
      waitScreen(22, 2000);
      // Item 4 of the post-race menu leads to the championship screen with the next one selected.
      assertEquals(1, game("levelIndex"));
      press(FIRE); // the next championship is open
      waitScreen(11, 2000);
      assertEquals(1, game("trackIndex"));
      press(SOFT_RIGHT);
      // Two right soft presses back out through the championship screen to the title.
      waitScreen(22, 2000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
   }

   /** Each course loads its own layout; each car class has its own top speed and opponents. */
   @Test
   public void d_coursesAndCarClassesDiffer() throws Exception {
      List<String> layouts = new ArrayList<>();
      for (int course = 0; course < 6; course++) {
         // Starts each course directly, with no menus; a course's total length must match column 3
         // of its levelTable row.
         Viewport.start(course, 0, -3276, 3);
         assertEquals(GameState.levelTable[course][3], Track.getTotalLength());
         assertTrue(Track.getTrackCount() < 100);
         layouts.add(Track.getTotalLength() + "/" + Track.getTrackCount());
      }
      // Each course is summed up as "length/segments"; six distinct strings mean six different
      // layouts.
      assertEquals(6, layouts.stream().distinct().count());
      int[] top = new int[4];
      for (int car : new int[] {0, 6, 9}) { // classes 3, 2 and 1
         // top is indexed by grade, 1 to 3, so top[0] is unused.
         int grade = SpriteBase.getGrade(car);
         Viewport.start(0, car, -3276, grade);
         // The player's first scaled value shifted right by 9 bits, that is divided by 512.
         top[grade] = player().scaledTable[0] >> 9; // km/h
         for (Car other : (Car[]) field("Viewport", "cars")) {
            // Every car on the grid, the player's included, must carry the class in config[7].
            assertEquals(grade, other.config[7]);
         }
      }
      Viewport.prepare();
      // Class 1 must be faster than class 2, and class 2 faster than class 3.
      assertTrue(top[1] > top[2] && top[2] > top[3]);
   }

   /** The record, saved after the race, shows under Records when the phone starts the game again. */
   @Test
   public void f_recordShownAfterRestart() throws Exception {
      // Declared before e but run after it, as tests go in name order; best is the lowest time
      // saved by a and c.
      int best = ((int[][]) game("bestScores"))[0][0];
      restartToTitle();
      // Read from the fresh classes after the restart, so the value came back from the kept
      // records.
      assertEquals(best, ((int[][]) game("bestScores"))[0][0]);
      choose("titleMenu", 2);
      waitScreen(16, 2000);
      choose("modeMenu", 0);
      waitScreen(17, 2000);
      List<Object> shown = new ArrayList<>();
      for (Object part : (Vector<?>) field(game("listMenu"), "content")) {
         // Each part of the list's content is an Object[] whose element 2 is the shown value,
         // matched against the record formatted as the game formats it.
         shown.add(((Object[]) part)[2]);
      }
      assertTrue(shown.toString(), shown.contains(Viewport.formatValue(best).toString()));
      shot("records-after-race");
      // The right soft key is pressed until the title shows, however many screens lie between.
      pressUntil(SOFT_RIGHT, 5, 5000);
   }

   /** Changing a championship's course keeps its car, whatever car the free race has. */
   @Test
   public void e_championshipCourseChoiceKeepsItsCar() throws Exception {
      // Typed on the title, the only screen where the sequence acts.
      for (int key : new int[] {55, 51, 49, 57}) { // 7319 opens every car
         press(key);
      }
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      choose("tuneMenu", 1);
      waitScreen(12, 2000);
      // Stepped with no limit: the loop only ends once car 11 is selected.
      while ((Integer) game("currentCar") != 11) { // a class 1 car for free races
         press(RIGHT);
      }
      press(FIRE);
      waitScreen(11, 2000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      choose("titleMenu", 1);
      waitScreen(22, 2000);
      // The second championship is open because test c won the first.
      while ((Integer) game("levelIndex") != 1) { // the second championship, class 2
         press(RIGHT);
      }
      press(FIRE);
      waitScreen(11, 2000);
      int car = (Integer) game("currentCar");
      // Item 2 of the pre-race menu opens the course choice, screen 15; FIRE takes the course
      // shown.
      choose("tuneMenu", 2);
      waitScreen(15, 2000);
      press(FIRE); // the course shown
      waitScreen(11, 2000);
      // The championship keeps its own car, and the free race still holds car 11.
      assertEquals(car, game("currentCar"));
      assertEquals(11, game("freeRaceCar"));
      press(SOFT_RIGHT);
      waitScreen(22, 2000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
   }

   /** A triangle partly off the screen, its corners given from the lowest, is filled row by row. */
   @Test
   public void g_partlyHiddenTriangleIsFilled() throws Exception {
      Image image = Image.createImage(240, 320);
      // Corners run from the lowest, (-10, 300), through (5, 200) to (50, 100). At y 150 the edges
      // sit at x 27.5 and 35, so (31, 150) is inside; at y 250 at -2.5 and 5, so (2, 250) is
      // inside while the left end is off the image.
      Renderer3D.drawTriangle(image.getGraphics(), -10, 300, 5, 200, 50, 100, 0xFF0000);
      int[] pixels = new int[2];
      image.getRGB(pixels, 0, 1, 31, 150, 1, 1);
      image.getRGB(pixels, 1, 1, 2, 250, 1, 1);
      // getRGB returns ARGB, and a mutable MIDP image is opaque, so red reads back as 0xFFFF0000.
      assertEquals(0xFFFF0000, pixels[0]);
      assertEquals(0xFFFF0000, pixels[1]);
   }

   static Car player() throws Exception {
      return (Car) field("Viewport", "player");
   }

   /** From the pre-race menu: start, wait for the full bar, go, wait out the countdown. */
   static void toRace() throws Exception {
      // Only the pre-race menu needs the start item; a retry arrives straight on the loading
      // screen (6).
      if (screen() == 11) {
         choose("tuneMenu", 0);
      }
      waitScreen(6, 2000);
      long end = System.currentTimeMillis() + 20000;
      // The loading bar is full when animStep equals animTarget; waits up to 20 s for that before
      // FIRE.
      while (!game("animStep").equals(game("animTarget")) && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      press(FIRE);
      waitScreen(2, 2000);
      // Waits out the countdown, session state 1, for up to 6 s (300 polls of 20 ms).
      for (int i = 0; i < 300 && Viewport.session.getState() == 1; i++) {
         Thread.sleep(20);
      }
   }

   /**
    * Three laps holding up: a real drive of ms, then the car is moved to just before the line and
    * crosses it itself. To lose, the opponents are moved over the finish first.
    */
   static void drive(int ms, boolean lose) throws Exception {
      Car car = player();
      // The length of one lap, so the line of lap n (counting from 0) lies at (n + 1) × length.
      int length = Track.getTotalLength();
      for (int lap = 0; lap < 3; lap++) {
         hold(UP, ms);
         if (lose && lap == 2) {
            for (Car other : (Car[]) field("Viewport", "cars")) {
               // Skips the player and writes each opponent's distance past the end of the third
               // lap every 20 ms until it records a finish time, for up to 2 s.
               for (int i = 0; i < 100 && other != car && other.finishTime < 0; i++) {
                  other.distance = 3 * length + 100;
                  Thread.sleep(20);
               }
            }
         }
         // Up to 20 rounds of 200 ms of throttle. With a 30000 lap, on lap 0 a car below 28000 is
         // put at 29700 and drives the last 300 itself; the counter then reads 1.
         for (int i = 0; i < 20 && car.counter == lap; i++) {
            if (car.distance < (lap + 1) * length - 2000) {
               car.distance = (lap + 1) * length - 300;
            }
            hold(UP, 200);
         }
         assertEquals(lap + 1, car.counter);
      }
      // State 3 is the finished race, which RankingTest's race also waits for.
      assertEquals(3, Viewport.session.getState());
   }

   /** OK on the finished race, then every unlock popup (collected) and reward popup to the results. */
   static void afterRace(List<int[]> popups) throws Exception {
      // The left soft key confirms the finished race; up to 15 s are allowed to reach the results,
      // screen 14.
      press(SOFT_LEFT);
      long end = System.currentTimeMillis() + 15000;
      Object shown = null;
      while (screen() != 14 && System.currentTimeMillis() < end) {
         Vector<?> queue = (Vector<?>) game("popupQueue");
         // The first queued popup is recorded only while screen 23 shows and only when it is not
         // the same object as the last one recorded, so a popup still showing over several polls
         // is counted once.
         if (screen() == 23 && queue.size() > 0 && queue.firstElement() != shown) {
            popups.add((int[]) (shown = queue.firstElement()));
         }
         // FIRE dismisses popups on 23 and 19 alike, but only those on 23 are collected.
         if (screen() == 23 || screen() == 19) {
            press(FIRE);
         }
         Thread.sleep(50);
      }
      waitScreen(14, 0);
   }

   /** Skips the results' reveal and leaves them for the post-race menu. */
   static void toMenu() throws Exception {
      // The left soft key skips the reveal and leaves the results for the post-race menu, screen
      // 24.
      pressUntil(SOFT_LEFT, 24, 10000);
   }

   static boolean enabled(Object menu, int id) throws Exception {
      // An item is matched by its id in element 1; element 2 is its enabled flag, and an id not in
      // the menu counts as disabled.
      for (Object item : (Vector<?>) field(menu, "items")) {
         if (((Object[]) item)[1].equals(id)) {
            return (Boolean) ((Object[]) item)[2];
         }
      }
      return false;
   }
}
