/*
 * Plays tunes and effects through Player objects that are created on demand, prefetched and cached
 * by id in players. play starts a sound when mode allows it; a tune first stops the current tune.
 * queue stores a follow-up tune, and playerUpdate starts it when the current non-looping tune
 * reaches end of media. pauseAll and resumeAll remember which players were running, and silence
 * and silenceEffects close players to free them. All state is static, and the changing calls lock
 * the class, which the listener callback also locks.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound on the MIDP media API. Tunes (0 record, 13 menu, 14 race, 15 finish) are MIDI files and
 * one plays at a time; effects (8 confirm, 9 back) are WAV files. Sounds live in /s/<id>.mid or
 * .wav. A machine without a sound device, or a player that fails, leaves the game silent.
 */
public final class Audio implements PlayerListener {
   /**
    * One listener instance is registered on every player, so end-of-media events from any of them
    * reach playerUpdate.
    */
   private static final Audio listener = new Audio();
   /** 0 off, 1 effects only, 2 music and effects; text 422 + mode names it. */
   private static int mode = 2;
   /**
    * Indexed by sound id 0 to 15; a null slot is filled on demand by get.
    */
   private static Player[] players = new Player[16];
   /** [1] tunes, [0] effects: once one player of a kind cannot be made, none of it is tried again. */
   private static boolean[] failed = new boolean[2];
   /** What pauseAll stopped, for resumeAll. */
   private static boolean[] paused = new boolean[16];
   /**
    * Id of the current tune, or -1 when there is none; tuneLoops tells playerUpdate not to chain
    * another tune after it.
    */
   private static int tune = -1;
   private static boolean tuneLoops;
   /**
    * Tune queued to follow the current one, or -1; stopping the current tune clears it.
    */
   private static int nextTune = -1;
   private static boolean nextLoops;

   private static boolean isTune(int id) {
      // Ids 0 and 13 to 15 are tunes, and ids 1 to 12 are effects.
      return id == 0 || id >= 13;
   }

   private static boolean allowed(int id) {
      // Tunes need mode 2, and effects need mode 1 or 2; in mode 1, play(14, …) returns at once
      // but play(8, …) sounds.
      return isTune(id) ? mode == 2 : mode != 0;
   }

   private static Player get(int id) {
      boolean midi = isTune(id);
      // After a failure of this kind, get returns null for every id of that kind not yet made, so
      // callers check for null.
      if (players[id] == null && !failed[midi ? 1 : 0]) {
         try {
            Player player = Manager.createPlayer(Audio.class.getResourceAsStream("/s/" + id + (midi ? ".mid" : ".wav")), midi ? "audio/midi" : "audio/x-wav");
            player.addPlayerListener(listener);
            player.prefetch();
            players[id] = player;
         } catch (Throwable e) {
            // Any error, a missing resource included, disables the whole kind instead of retrying
            // on each request.
            failed[midi ? 1 : 0] = true;
         }
      }

      return players[id];
   }

   private static void close(int id) {
      // stop runs first, so when id is the current tune, tune and nextTune are reset before its
      // slot is emptied.
      stop(id);
      if (players[id] != null) {
         players[id].close();
         players[id] = null;
      }
   }

   /** Makes the menu sounds ready. */
   public static void init() {
      get(13);
      get(8);
      get(9);
   }

   /** Makes the race sounds ready. */
   public static void prepare() {
      get(14);
      get(15);
      get(0);
   }

   /** A tune replaces the one playing, unless it is that tune; an effect restarts. */
   public static synchronized void play(int id, boolean loop) {
      if (!allowed(id)) {
         return;
      }

      if (isTune(id)) {
         // Asking for the tune that is already running leaves it playing from where it is instead
         // of restarting it.
         if (id == tune && players[id] != null && players[id].getState() == Player.STARTED) {
            return;
         }

         // stop(-1) returns at once, so this is harmless when no tune was current; it also drops
         // any queued follow-up.
         stop(tune);
         tune = id;
         tuneLoops = loop;
      }

      Player player = get(id);
      if (player != null) {
         try {
            if (player.getState() == Player.STARTED) {
               player.stop();
            }

            // Rewinding makes a repeated effect start from the beginning; a loop count of -1
            // repeats without end.
            player.setMediaTime(0L);
            player.setLoopCount(loop ? -1 : 1);
            player.start();
         } catch (Throwable e) {
         }
      }
   }

   /** Plays the tune once the tune playing now ends; at once when none plays. */
   public static synchronized void queue(int id, boolean loop) {
      // Only a started current tune defers the request; a request for that same tune is ignored
      // instead of queued.
      if (tune >= 0 && players[tune] != null && players[tune].getState() == Player.STARTED) {
         if (id != tune) {
            nextTune = id;
            nextLoops = loop;
         }
      } else {
         play(id, loop);
      }
   }

   public void playerUpdate(Player player, String event, Object data) {
      synchronized(Audio.class) {
         // Locks the same monitor as the static synchronized methods. It chains only when the
         // ending player is the current, non-looping tune, and it clears nextTune before play so a
         // queued tune starts only once.
         if (PlayerListener.END_OF_MEDIA.equals(event) && tune >= 0 && player == players[tune] && !tuneLoops && nextTune >= 0) {
            int id = nextTune;
            nextTune = -1;
            play(id, nextLoops);
         }
      }
   }

   public static synchronized void stop(int id) {
      if (id < 0) {
         return;
      }

      if (id == tune) {
         tune = -1;
         nextTune = -1;
      }

      if (players[id] != null) {
         try {
            players[id].stop();
         } catch (Throwable e) {
         }
      }
   }

   public static synchronized void stopAll() {
      for(int id = players.length - 1; id >= 0; --id) {
         stop(id);
      }
   }

   /** Stops the music and lets its players go. */
   public static synchronized void silence() {
      for(int id = players.length - 1; id >= 0; --id) {
         if (isTune(id)) {
            close(id);
         }
      }
   }

   /** Stops the effects and lets their players go. */
   public static synchronized void silenceEffects() {
      for(int id = players.length - 1; id >= 0; --id) {
         if (!isTune(id)) {
            close(id);
         }
      }
   }

   public static synchronized void pauseAll() {
      for(int id = players.length - 1; id >= 0; --id) {
         // Marks only players that were actually started, so resumeAll does not restart sounds
         // that had already ended.
         paused[id] = players[id] != null && players[id].getState() == Player.STARTED;
         if (paused[id]) {
            try {
               players[id].stop();
            } catch (Throwable e) {
            }
         }
      }
   }

   public static synchronized void resumeAll() {
      for(int id = players.length - 1; id >= 0; --id) {
         // allowed is checked again because the mode may have changed during the pause; every flag
         // is cleared either way.
         if (paused[id] && players[id] != null && allowed(id)) {
            try {
               players[id].start();
            } catch (Throwable e) {
            }
         }

         paused[id] = false;
      }
   }

   public static void enable() {
      mode = 2;
   }

   public static void disable() {
      mode = 0;
      stopAll();
   }

   /** Off, effects only, music and effects, and round again. */
   public static void nextMode() {
      // Cycles 2 → 0 → 1 → 2; leaving mode 2 stops the tune, but effects already playing go on.
      mode = (mode + 1) % 3;
      if (mode != 2) {
         stop(tune);
      }
   }

   public static int getMode() {
      // A text id: 422, 423 or 424 for modes 0, 1 and 2.
      return 422 + mode;
   }

   public static void save(DataOutputStream out) throws IOException {
      out.writeByte(mode);
   }

   public static void load(DataInputStream in) throws IOException {
      // A stored byte outside 0 to 2 falls back to mode 2.
      mode = in.readByte();
      if (mode < 0 || mode > 2) {
         mode = 2;
      }
   }

   public static void setDefaults() {
      mode = 2;
   }
}
