public final class Purchases {
   public static Purchases manager = new Purchases();
   public void init(GameState game) { }
   public boolean hasItem(int id) { return false; }
   public void open() { }
}
