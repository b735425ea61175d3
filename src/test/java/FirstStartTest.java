import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** First start: language list, sound prompt, splash, title menu. */
public class FirstStartTest extends Phone {
   @Test
   public void firstStartReachesTheTitleMenu() throws Exception {
      boot();
      waitScreen(40, 60000);
      press(FIRE);
      waitScreen(41, 10000);
      press(SOFT_LEFT);
      pressUntil(FIRE, 5, 20000);
      Thread.sleep(300);
      BufferedImage title = shot("title");
      assertEquals(240, title.getWidth());
      assertEquals(320, title.getHeight());

      // The platform pauses and restarts the MIDlet: the same game comes back on its screen.
      Object game = GameState.getDisplay().getCurrent();
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      Thread.sleep(300);
      assertSame(game, GameState.getDisplay().getCurrent());
      assertEquals(5, screen());
   }
}
