/*
 * Drives one emulated phone through its whole life cycle with JUnit. It boots the phone and
 * answers the first-start language and sound prompts, then pauses and resumes the MIDlet. It
 * writes progress fields directly, saves them by changing the sound setting, exits through the
 * confirm dialog and starts again. Each step waits for the screen that the previous step leads to,
 * so the order matters. The snapshot taken before exit is compared after the restart through flat,
 * which turns nested arrays into lists of strings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * First start (language list, sound prompt, splash, title), exit, and a second start of the same
 * phone: the language, the sound mode and the progress come back from RMS.
 */
public class FirstStartTest extends Phone {
   @Test
   public void firstStartThenExitThenSecondStart() throws Exception {
      boot();
      waitScreen(40, 60000);
      press(SOFT_RIGHT); // at first start a language must be chosen: back does nothing
      assertEquals(40, screen());
      // Entry 1 of the language list switches the texts to table 1, so the titles that follow are
      // compared with text(1, ...).
      choose("selectMenu", 1);
      waitScreen(41, 20000);
      assertEquals(text(1, 421), field(game("soundMenu"), "title"));
      press(SOFT_RIGHT); // sound off
      assertEquals(422, call("Audio", "getMode"));
      // Fire skips the splash screens until the title screen, 5, is reached.
      pressUntil(FIRE, 5, 20000);
      Thread.sleep(300);
      BufferedImage title = shot("title");
      assertEquals(240, title.getWidth());
      assertEquals(320, title.getHeight());
      assertEquals(text(1, 369), item(game("titleMenu"), 0));

      // The platform pauses and restarts the MIDlet: the same game comes back on its screen.
      Object game = GameState.getDisplay().getCurrent();
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      Thread.sleep(300);
      assertSame(game, GameState.getDisplay().getCurrent());
      assertEquals(5, screen());

      // Progress of a played game, saved when the sound mode changes in the settings.
      ((int[][]) game("bestScores"))[2] = new int[] {61234, 4};
      ((boolean[]) game("carLocked"))[7] = false;
      ((boolean[]) game("levelLocked"))[3] = false;
      ((int[]) game("courseProgress"))[1] = 1;
      ((int[]) game("statCounters"))[4] = 42;
      ((int[]) field("Viewport", "paintIndices"))[5] = 2;
      // Title entry 4 opens the settings (screen 20), and entry 1 there moves the sound mode from
      // 422 to 423, which saves the progress written above.
      choose("titleMenu", 4);
      waitScreen(20, 2000);
      choose("settingsMenu", 1);
      assertEquals(423, call("Audio", "getMode"));
      assertEquals(20, screen());
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      // Snapshot of the progress after that save, compared again after the restart.
      Object[] saved = progress();

      // Exit: back asks; no stays, yes ends the MIDlet.
      press(SOFT_RIGHT);
      // Screen 9 is the exit question, and fire answers no, going back to the title.
      waitScreen(9, 2000);
      press(FIRE);
      waitScreen(5, 2000);
      assertFalse(ended());
      press(SOFT_RIGHT);
      waitScreen(9, 2000);
      // Entry 0 of the confirm menu is yes.
      choose("confirmMenu", 0);
      Thread.sleep(300);
      assertTrue(ended());

      // Second start: no language list; the sound prompt shows the kept mode, in German.
      restart();
      // Polls for up to 60 s and fails at once if the language list (40) appears, because the
      // chosen language must come back from RMS.
      long end = System.currentTimeMillis() + 60000;
      while (screen() != 41 && System.currentTimeMillis() < end) {
         assertNotEquals(40, screen());
         Thread.sleep(20);
      }
      waitScreen(41, 0);
      assertEquals(423, call("Audio", "getMode"));
      assertEquals(text(1, 421), field(game("soundMenu"), "title"));
      // Compares every saved array as a flat list of strings, so int, boolean and nested arrays
      // need no separate cases.
      for (int i = 0; i < saved.length; i++) {
         assertArrayEquals(flat(saved[i]), flat(progress()[i]));
      }
      assertEquals(61234, ((int[][]) game("bestScores"))[2][0]);
      press(SOFT_LEFT); // sound on
      assertEquals(424, call("Audio", "getMode"));
      pressUntil(FIRE, 5, 20000);
      assertEquals(text(1, 369), item(game("titleMenu"), 0));
   }

   /**
    * Reads the fields on each call, so after the restart the values come from the game that is
    * running then.
    */
   private static Object[] progress() throws Exception {
      return new Object[] {game("bestScores"), game("carLocked"), game("levelLocked"), game("courseProgress"),
         game("statCounters"), game("unlockedCourse"), field("Viewport", "paintIndices"), game("selectedSlot")};
   }

   // Any array (of arrays) or value as a flat list of strings.
   private static Object[] flat(Object value) {
      // The value must not be null. A non-array becomes one string, so int[][] {{1, 2}, {3}} gives
      // "1", "2", "3".
      if (!value.getClass().isArray()) {
         return new Object[] {String.valueOf(value)};
      }
      java.util.List<Object> all = new java.util.ArrayList<>();
      // Array.get boxes primitive elements, so the recursion ends in the non-array branch for
      // them.
      for (int i = 0; i < Array.getLength(value); i++) {
         all.addAll(java.util.Arrays.asList(flat(Array.get(value, i))));
      }
      return all.toArray();
   }
}
