/*
 * Boots the game with a trial URL in the JAD and then drives the title menu by keys through the
 * Phone helpers. It checks that disabled items are skipped, that the unlock keys do nothing, and
 * that only confirming on the trial screen requests the URL and ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** A JAD with NAMCO-TRIAL-HTML: the trial build. */
public class TrialTest extends Phone {
   /**
    * The test expects this to be the only URL ever requested.
    */
   static final String URL = "http://localhost/trial.html";

   @Test
   public void trialBuild() throws Exception {
      bootToTitle("NAMCO-TRIAL-HTML: " + URL, "Cheats-Enabled: true");
      shot("trial-title");

      // Championship and records are disabled: the cursor passes them by.
      for (int i = 0; i < 10; i++) {
         int selected = (Integer) call(game("titleMenu"), "getSelected");
         assertNotEquals(1, selected);
         assertNotEquals(2, selected);
         press(DOWN);
      }

      // The unlock sequence opens nothing in the trial.
      for (int key : new int[] {55, 51, 49, 57}) {
         press(key);
      }
      assertTrue(((boolean[]) game("carLocked"))[3]);

      // Item 7: the trial screen; back returns, confirm opens the page and ends the game.
      choose("titleMenu", 7);
      waitScreen(50, 2000);
      shot("trial");
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      assertEquals(7, call(game("titleMenu"), "getSelected"));
      // Backing out of the trial screen must not open the page.
      assertTrue(requests.isEmpty());
      press(FIRE);
      waitScreen(50, 2000);
      // The first FIRE only moves to the next screen. The second FIRE opens the page and ends the
      // game, which is checked after a short pause.
      assertFalse(ended());
      press(FIRE);
      Thread.sleep(300);
      assertEquals(Arrays.asList(URL), requests);
      assertTrue(ended());
   }
}
