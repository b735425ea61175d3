import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Audio {
   public static void init() { }
   public static void play(int id, boolean loop) { }
   public static void queue(int id, boolean loop) { }
   public static void stop(int id) { }
   public static void stopAll() { }
   public static void silence() { }
   public static void silenceEffects() { }
   public static void prepare() { }
   public static void pauseAll() { }
   public static void resumeAll() { }
   public static void enable() { }
   public static void disable() { }
   public static void nextMode() { }
   public static int getMode() { return 422; }
   public static void save(DataOutputStream out) throws IOException { }
   public static void load(DataInputStream in) throws IOException { }
   public static void setDefaults() { }
}
