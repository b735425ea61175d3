/*
 * Runs the MIDlet's lifecycle and frame loop. startApp makes the single GameState once, shows it
 * and starts a frame thread. run repaints and services the repaint in a loop paced to about 40 ms
 * a frame. pauseApp and destroyApp end that loop by clearing frames. exit stops all audio before
 * telling the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the one GameState and drives its frames: GameState.paint is the game
 * loop, so a frame is a repaint serviced at once, about 25 times a second.
 */
public final class App extends MIDlet implements Runnable {
   public static App midlet;
   private GameState game;
   /** The frame thread; a loop ends when this no longer names it. */
   private Thread frames;

   public App() {
      // exit() reaches the running instance through this static, so it has to be set before exit
      // is called.
      midlet = this;
   }

   /** Called again after pauseApp: the game made on the first call is shown again, not remade. */
   protected void startApp() {
      if (this.game == null) {
         this.game = new GameState();
      }

      Display.getDisplay(this).setCurrent(this.game);
      this.game.resume();
      // pauseApp cleared frames, so resuming starts a fresh thread; the old thread sees that
      // frames no longer names it and ends.
      if (this.frames == null) {
         this.frames = new Thread(this);
         this.frames.start();
      }
   }

   protected void pauseApp() {
      this.frames = null;
      if (this.game != null) {
         this.game.pause();
      }
   }

   protected void destroyApp(boolean unconditional) {
      this.frames = null;
      Audio.stopAll();
   }

   public void run() {
      Thread self = Thread.currentThread();

      // The test is by identity, so a thread started later makes an earlier one stop after its
      // current frame.
      while(this.frames == self) {
         long start = System.currentTimeMillis();
         this.game.repaint();
         this.game.serviceRepaints();
         // A 40 ms frame budget: a frame that took 30 ms sleeps 10 ms, and one that took 38 ms or
         // more still sleeps 5 ms.
         long rest = 40L - (System.currentTimeMillis() - start);

         try {
            Thread.sleep(rest > 5L ? rest : 5L);
         } catch (InterruptedException e) {
         }
      }
   }

   public static void exit() {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }
}
