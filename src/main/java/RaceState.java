public final class RaceState {
   public int getState() { return 0; }
   public void pause() { }
}
