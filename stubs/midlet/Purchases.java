/**
 * Stands in for the phone's store (billing) service. Nothing can be bought here: every item
 * answers unpaid unless a test marks it paid itself, and open() only counts that it was asked.
 */
public final class Purchases {
   public static Purchases manager = new Purchases();
   /** Items marked paid, by id; only tests set them. */
   static boolean[] paid = new boolean[1];
   /** How many times the store was opened; tests read it. */
   static int opened;

   /** The stand-in has no service to connect to. */
   public void init(GameState game) {
   }

   public boolean hasItem(int id) {
      return id >= 0 && id < paid.length && paid[id];
   }

   public void open() {
      ++opened;
   }
}
