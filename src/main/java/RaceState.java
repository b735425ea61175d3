/**
 * The race's phase: 1 countdown, 2 racing, 3 finished. A pause holds the race clock until the next
 * frame or Viewport.resume.
 */
public final class RaceState {
   public int state = 1;
   /**
    * Set by pause; Viewport.draw then moves nothing for one frame and clears it.
    */
   public boolean paused;

   public int getState() {
      return this.state;
   }

   public void pause() {
      this.paused = true;
   }
}
