public final class TrackEntry {
   public int rank, score;
   public String name;
}
