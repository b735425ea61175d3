public final class NameInput {
   public NameInput(GameState game) { }
   public static boolean isAvailable() { return false; }
   public String getName() { return ""; }
   public void setName(String name) { }
   public String getCode() { return ""; }
   public void register() { }
   public void requestScores(int type, String board, String filter, int mode, int count) { }
   public void requestFriends(String board, String filter) { }
   public int submitScore(int points, String board, String param) { return 0; }
   public TrackEntry[] getEntries() { return null; }
   public boolean isBusy() { return false; }
   public void close() { }
   public void reset(boolean all) { }
}
