/*
 * Plays one game with cheats and the frame rate turned on in the JAD, and checks both through the
 * UI: the frame rate by looking for white pixels in a screenshot, the cheats by typing digit
 * sequences on two screens and reading GameState's flags and lock arrays. Later steps depend on
 * earlier ones, since the car choice needs the unlock and the tips need the second sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** Cheats-Enabled and FPS-Enabled set true in the JAD: the frame rate, unlock all, the tips. */
public class PropertiesTest extends Phone {
   @Test
   public void framesPerSecondAndUnlockAllCheat() throws Exception {
      // Cheats-Enabled is given in capitals and FPS-Enabled in lower case; the assertions only
      // pass if the game reads both as on.
      bootToTitle("Cheats-Enabled: TRUE", "FPS-Enabled: true");
      assertTrue(fpsShown());

      // The sequence acts on the title only.
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      for (int key : new int[] {55, 51, 49, 57}) {
         press(key);
      }
      // GameState is used directly here, which reaches the running game's class only because boot
      // loads the game through the system loader and nothing has restarted it.
      assertFalse(GameState.cheatFlags[1]);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      for (int key : new int[] {55, 51, 49, 57}) {
         press(key);
      }
      assertTrue(GameState.cheatFlags[1]);
      // The arrays are read through the running instance after the sequence typed on the title.
      for (boolean locked : (boolean[]) game("carLocked")) {
         assertFalse(locked);
      }
      for (boolean locked : (boolean[]) game("levelLocked")) {
         assertFalse(locked);
      }

      // A car that a new game keeps locked can now be chosen.
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      choose("tuneMenu", 1);
      waitScreen(12, 2000);
      press(RIGHT);
      press(RIGHT);
      press(RIGHT);
      // Three RIGHT presses are expected to land on car 3, which freeRaceCar then holds after FIRE
      // confirms it.
      press(FIRE);
      waitScreen(11, 2000);
      assertEquals(3, game("freeRaceCar"));

      // The tips sequence: the race loading screen starts on the first tip, and up shows the next.
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      // A second digit sequence, typed on the title, sets flag 2, which turns the loading screen's
      // tips on.
      for (int key : new int[] {57, 57, 55, 49}) {
         press(key);
      }
      assertTrue(GameState.cheatFlags[2]);
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      choose("tuneMenu", 0);
      waitScreen(6, 2000);
      assertTrue(tipShown(462));
      press(UP);
      // The frame that takes the key can wait on the race's loading.
      for (int i = 0; i < 40 && !tipShown(463); i++) {
         Thread.sleep(50);
      }
      assertTrue(tipShown(463));
      shot("tip");
   }

   /** Whether the race loading screen shows the tip with this text id. */
   static boolean tipShown(int id) throws Exception {
      java.util.Vector<?> lines = (java.util.Vector<?>) game("tipLines");
      // Only the first wrapped line is kept in tipLines, so it is compared as a prefix of the full
      // text; an empty Vector counts as no tip.
      return lines.size() > 0 && text(0, id).startsWith((String) lines.elementAt(0));
   }

   /** Whether the frame rate (white digits at the top left, over the dark title bar) is drawn. */
   static boolean fpsShown() throws Exception {
      // Gives the game time to paint a frame after the last key before the screenshot.
      Thread.sleep(100);
      BufferedImage screen = shot("fps");
      for (int x = 0; x < 30; x++) {
         for (int y = 0; y < 12; y++) {
            // Only the low 24 bits are compared, so any pure white pixel in the 30 by 12 corner
            // counts, whatever its alpha.
            if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
               return true;
            }
         }
      }
      return false;
   }
}
