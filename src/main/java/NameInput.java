/*
 * Keeps the player's ranking name and registration code in record 1 of the "ranking" store, and
 * sends ranking requests as HTTP GETs. Each public request builds a query path and passes it to
 * send, which raises serial and starts a thread on run. run reads the answer, stores a new code or
 * a parsed board under the object's lock, then reports the outcome to GameState on the display's
 * event thread. serial is read under the lock both when the thread starts and before any state
 * changes, so close or a later request silences an older thread. The constructor loads the saved
 * pair; setName, reset and a registration answer write it back through save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Client of the online ranking. The player's name and the code the server gave at registration
 * are kept in the "ranking" record store. Each request is one HTTP GET on a thread of its own;
 * its result reaches GameState.onNetworkResult: 1 done, 2 no connection, 3 the server refused.
 * Answers are text lines; board lists hold one "rank TAB name TAB score" line per entry.
 */
public final class NameInput implements Runnable {
   /** App property holding the server's address, e.g. http://127.0.0.1:8642/ */
   private static final String URL_PROPERTY = "NAMCO-RANKING-URL";
   /**
    * Ten spaces: the blank name an unregistered player starts with, the same width setName keeps.
    */
   private String name = "          ";
   /**
    * Empty until a register answer arrives; submitScore registers first while it is empty.
    */
   private String code = "";
   /**
    * The last board parsed from a scores or friends answer; a failed request leaves it as it was.
    */
   private TrackEntry[] entries = new TrackEntry[0];
   private String request;
   /**
    * Non-null from send until the request's thread passes its serial check; isBusy reads it.
    */
   private Thread worker;
   // Raised by every request and by close(), so a superseded thread reports nothing.
   private int serial;

   public NameInput(GameState game) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("ranking", true);
         // Record 1 holds two writeUTF strings, name then code, in the order save writes them; a
         // store without record 1 throws and drops to the catch.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         this.name = stream.readUTF();
         this.code = stream.readUTF();
         stream.close();
         store.closeRecordStore();
      } catch (Exception e) {
         // No record yet: an unregistered player with a blank name.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception closeError) {
            }
         }
      }
   }

   public static boolean isAvailable() {
      String url = GameState.getAppProperty(URL_PROPERTY);
      return url != null && url.trim().length() > 0;
   }

   public String getName() {
      return this.name;
   }

   /** Names are always 10 characters: cut or padded with spaces. */
   public void setName(String name) {
      // The spaces are added before cutting, so "ACE" becomes ACE plus seven spaces and a
      // 12-character name loses its last two characters.
      this.name = (name + "          ").substring(0, 10);
      this.save();
   }

   public String getCode() {
      return this.code;
   }

   /** Also sent when already registered: the server then keeps the code and takes the name. */
   public void register() {
      // Before the first registration the code is empty, so the request carries "code=" with
      // nothing after it.
      this.send("register?name=" + encode(this.name) + "&code=" + encode(this.code));
   }

   /**
    * Type 1 boards are times, lower first, the only kind the game has. Mode 1 gives each player
    * once, with the best of the boards the pattern matches; mode 0 gives each board's entry.
    */
   public void requestScores(int type, String board, String filter, int mode, int count) {
      this.send("scores?board=" + encode(board) + "&filter=" + encode(filter) + "&mode=" + mode + "&count=" + count);
   }

   /** The player and the friends the server holds for the player's code, best first. */
   public void requestFriends(String board, String filter) {
      this.send("friends?code=" + encode(this.code) + "&board=" + encode(board) + "&filter=" + encode(filter));
   }

   /**
    * Returns 0 once the score is on its way. An unregistered player is registered first and a
    * non-zero answer tells the caller to submit again when that result arrives.
    */
   public int submitScore(int points, String board, String param) {
      // Nothing about the score is sent on this path; the caller must call again once the
      // registration has reported 1.
      if (this.code.length() == 0) {
         this.register();
         return 1;
      }

      this.send("submit?code=" + encode(this.code) + "&name=" + encode(this.name) + "&board=" + encode(board) + "&score=" + points + "&param=" + encode(param));
      return 0;
   }

   public TrackEntry[] getEntries() {
      return this.entries;
   }

   public boolean isBusy() {
      return this.worker != null;
   }

   /** Drops the running request; its result is never reported. */
   public synchronized void close() {
      // Raising serial makes the running thread fail both its check before storing anything and
      // the check in its reported callback.
      ++this.serial;
      this.worker = null;
   }

   /** Forgets the code, and the name too when all is set. */
   public void reset(boolean all) {
      this.code = "";
      if (all) {
         this.name = "          ";
      }

      this.save();
   }

   /**
    * Synchronized with run's snapshot, so a thread reads a request and the serial that belong
    * together.
    */
   private synchronized void send(String request) {
      this.request = request;
      ++this.serial;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public void run() {
      String request;
      final int serial;
      synchronized(this) {
         request = this.request;
         serial = this.serial;
      }

      // Stays 2 if opening or getResponseCode throws, becomes 3 once any status arrives, and
      // becomes 1 only when a 200 answer was read and handled.
      int result = 2;
      String newCode = null;
      TrackEntry[] list = null;
      HttpConnection connection = null;
      InputStream in = null;

      try {
         String url = GameState.getAppProperty(URL_PROPERTY).trim();
         // A slash is added only when the property lacks one, so the property works with or
         // without a trailing slash.
         connection = (HttpConnection)Connector.open(url + (url.endsWith("/") ? "" : "/") + request);
         int status = connection.getResponseCode();
         result = 3;
         if (status == HttpConnection.HTTP_OK) {
            in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while((b = in.read()) != -1) {
               bytes.write(b);
            }

            String answer = new String(bytes.toByteArray(), "UTF-8");
            // A register answer is the code as text; a submit answer's content is not read; every
            // other answer is a board list.
            if (request.startsWith("register")) {
               newCode = answer.trim();
            } else if (!request.startsWith("submit")) {
               list = parse(answer);
            }

            result = 1;
         }
      } catch (Exception e) {
         // Before an answer: no connection (2); after one: an answer that does not read (3).
      }

      // Closed whatever the outcome; close errors are ignored because the result is already
      // decided.
      try {
         if (in != null) {
            in.close();
         }

         if (connection != null) {
            connection.close();
         }
      } catch (Exception e) {
      }

      synchronized(this) {
         // A close or a newer send since the snapshot throws this answer away without touching
         // name, code or entries.
         if (serial != this.serial) {
            return;
         }

         this.worker = null;
         // Saved at once, so the registration survives a restart of the application.
         if (newCode != null) {
            this.code = newCode;
            this.save();
         }

         if (list != null) {
            this.entries = list;
         }
      }

      // Reported on the event thread: the paint that sent the request has then shown the wait
      // screen, the only one that takes results, however fast the answer came.
      final int report = result;
      // The serial is checked again here because close may run between leaving the lock and the
      // event thread taking this callback.
      GameState.getDisplay().callSerially(new Runnable() {
         public void run() {
            if (serial == NameInput.this.serial) {
               GameState.onNetworkResult(report);
            }
         }
      });
   }

   private static TrackEntry[] parse(String answer) {
      Vector rows = new Vector();
      int start = 0;

      // Lines are split on '\n', and a trailing '\r' stays on the score until trim removes it. A
      // line without a non-empty rank and two tabs is skipped, such as a blank one.
      // "3\tACE\t61234" gives rank 3, name ACE, score 61234. A number that does not parse throws
      // out to run, which then reports 3.
      while(start < answer.length()) {
         int end = answer.indexOf('\n', start);
         if (end == -1) {
            end = answer.length();
         }

         String line = answer.substring(start, end);
         int tab1 = line.indexOf('\t');
         int tab2 = line.indexOf('\t', tab1 + 1);
         if (tab1 > 0 && tab2 > tab1) {
            TrackEntry entry = new TrackEntry();
            entry.rank = Integer.parseInt(line.substring(0, tab1));
            entry.name = line.substring(tab1 + 1, tab2);
            entry.score = Integer.parseInt(line.substring(tab2 + 1).trim());
            rows.addElement(entry);
         }

         start = end + 1;
      }

      TrackEntry[] list = new TrackEntry[rows.size()];
      rows.copyInto(list);
      return list;
   }

   private void save() {
      try {
         RecordStore store = RecordStore.openRecordStore("ranking", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         stream.writeUTF(this.name);
         stream.writeUTF(this.code);
         byte[] data = bytes.toByteArray();
         // On an empty store the first addRecord returns id 1, the id the constructor and
         // setRecord use; any error here is ignored.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /** Query-string form of a text: UTF-8 bytes, all but letters and digits as %XX. */
   private static String encode(String text) {
      StringBuffer out = new StringBuffer();

      try {
         byte[] bytes = text.getBytes("UTF-8");

         for(int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 255;
            // Only ASCII digits and letters stay as they are: a space becomes %20, and é, two
            // UTF-8 bytes, becomes %C3%A9.
            if (b >= 48 && b <= 57 || b >= 65 && b <= 90 || b >= 97 && b <= 122) {
               out.append((char)b);
            } else {
               out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
         }
      } catch (Exception e) {
      }

      return out.toString();
   }
}
