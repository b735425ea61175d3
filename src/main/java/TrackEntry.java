/** One row of an online ranking board: place, player name and time in ms. */
public final class TrackEntry {
   /**
    * NameInput.parse fills all three fields from one tab-separated line.
    */
   public int rank, score;
   public String name;
}
