/*
 * Boots the game App inside MicroEmulator with no window, from a temporary JAD built from the
 * shipped manifest, the shipped JAD and any extra lines, and lets tests play it through the
 * device's buttons while reading its state by reflection. boot and restart both go through start.
 * restart hands over the old record store manager and then points loader at the new MIDlet's class
 * loader, which game, field and call use, so reads reach the classes of the running game. The
 * static display and input serve every start in the JVM: shot reads the display's image, and press
 * and hold feed buttons to input. The wait helpers poll GameState's screenState, so tests pace
 * themselves on screen numbers rather than fixed delays.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Runs App in MicroEmulator's large device with no window and RMS in memory, with the JAD's app
 * properties, and plays it through the device's own buttons, as the emulator's window does when a
 * player clicks one. One game per JVM: surefire forks a JVM per test class.
 */
public abstract class Phone {
   /**
    * Key codes that press and hold look up among the device's buttons; a code no button carries
    * makes press throw.
    */
   public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
   /**
    * One resource path serves both as the --device argument and as the DeviceEntry's descriptor,
    * so the two always name the same device.
    */
   static final String DEVICE = "org/microemu/device/large/device.xml";
   /**
    * Shared by every start in this JVM: the context hands it to the emulator, and shot reads the
    * last painted frame from it.
    */
   static final NoUiDisplayComponent display = new NoUiDisplayComponent();
   /**
    * The input method the context gives the device; press and hold send button events through it,
    * as the emulator's window would.
    */
   static final J2SEInputMethod input = new J2SEInputMethod();
   /** Addresses the game handed to platformRequest. */
   static final List<String> requests = new ArrayList<>();
   /** The loader of the running game's classes: the system one, or a fresh one per restart. */
   static ClassLoader loader = Phone.class.getClassLoader();

   /** Starts the game; each extra line ("Key: value") is added to the JAD after the shipped ones. */
   static void boot(String... jadLines) throws Exception {
      // A null store manager makes start keep "--rms memory", so a first boot begins with empty
      // records.
      start(null, jadLines);
   }

   /** Starts the game as boot does and takes a new player to the title: English, sound on. */
   static void bootToTitle(String... jadLines) throws Exception {
      // The first boot waits for screen 40, up to a minute, and answers its selectMenu with item
      // 0.
      boot(jadLines);
      waitScreen(40, 60000);
      choose("selectMenu", 0);
      waitScreen(41, 20000);
      // Screen 41 takes the left soft key; the FIRE presses then go on until the title, screen 5,
      // shows.
      press(SOFT_LEFT);
      pressUntil(FIRE, 5, 20000);
   }

   /**
    * Ends the running game, as App.exit does, unless it has ended, and starts the app again in
    * fresh classes, as a phone does, with the same RMS.
    */
   static void restart(String... jadLines) throws Exception {
      // isLauncher is true once the MIDlet is destroyed, as ended shows, so exit is only invoked
      // on a game still running.
      if (!MIDletBridge.getMIDletContext().isLauncher()) {
         // App is loaded through the current loader so that exit runs on the running game's class,
         // not on a same-named class from another loader.
         Class.forName("App", true, loader).getMethod("exit").invoke(null);
      }
      Logger.removeAllAppenders(); // the fresh loader's notes on every class and missing file
      // Passing the old manager keeps every record store the previous run wrote.
      start(MIDletBridge.getRecordStoreManager(), jadLines);
      // Must follow start: only then does the current MIDlet belong to the new run, and every
      // later game, field and call lookup goes through this loader.
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
   }

   /** Starts the game again as restart does and takes the player back to the title: sound on. */
   static void restartToTitle(String... jadLines) throws Exception {
      restart(jadLines);
      // Waits for 41 directly, with no language step at 40 as in bootToTitle, since this run
      // starts from the kept records.
      waitScreen(41, 60000);
      press(SOFT_LEFT);
      pressUntil(FIRE, 5, 20000);
   }

   private static void start(RecordStoreManager rms, String... jadLines) throws Exception {
      // The JAD is rebuilt on every start, so the extra lines given to one start do not carry over
      // to the next.
      File jad = File.createTempFile("phone", ".jad");
      jad.deleteOnExit();
      try (FileOutputStream out = new FileOutputStream(jad)) {
         // The shipped manifest and JAD are read by paths relative to the working directory, so
         // tests must run from the project root.
         out.write(Files.readAllBytes(new File("src/main/jad/MANIFEST.MF").toPath()));
         out.write(Files.readAllBytes(new File("src/main/jad/Program.jad").toPath()));
         for (String line : jadLines) {
            // Each extra line is written in UTF-8 and ended with a newline, after the shipped
            // content.
            out.write((line + "\n").getBytes("UTF-8"));
         }
      }
      // Wires the shared display and input into the emulator; resources are looked up through the
      // current MIDlet's class, so after a restart they come from the fresh loader.
      EmulatorContext context = new EmulatorContext() {
         final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         final FontManager fonts = new J2SEFontManager();
         public DisplayComponent getDisplayComponent() { return display; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
         public FontManager getDeviceFontManager() { return fonts; }
         public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
         // Records the address and returns false, which in MIDP tells the MIDlet it need not exit
         // for the request to be served; nothing is opened.
         public boolean platformRequest(String url) { requests.add(url); return false; }
      };
      Common emulator = new Common(context);
      // Indices matter: 4 and 5 hold the class loader option that start drops on a restart; App,
      // the MIDlet class, stays last.
      List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--device", DEVICE, "--appclassloader", "system", "--propertiesjad", jad.getPath(), "App"));
      if (rms != null) {
         // Removes "--appclassloader system" so the emulator loads App through a loader of its
         // own; "--rms memory" stays, but the old manager set below takes its place.
         args.subList(4, 6).clear();
      }
      emulator.initParams(args, new DeviceEntry("Large", null, DEVICE, true, false), J2SEDevice.class);
      if (rms != null) {
         emulator.setRecordStoreManager(rms);
      }
      emulator.initMIDlet(false);
   }

   /** GameState's screen state. */
   static int screen() throws Exception {
      // Unboxing fails with a NullPointerException if the field holds no value, since it is read
      // as an Integer.
      return (Integer) game("screenState");
   }

   /** A field of the running GameState (static or of its one instance). */
   static Object game(String name) throws Exception {
      // Loaded through loader, so after a restart this is the fresh GameState, not the one the
      // tests were compiled against.
      Class<?> type = Class.forName("GameState", true, loader);
      // The static instance field is read first and passed as owner; Field.get ignores the owner
      // for static fields, so both kinds of field work here.
      return member(type, name, member(type, "instance", null));
   }

   /** A static field of a game class. */
   static Object field(String type, String name) throws Exception {
      // Class.forName with initialize true runs the class's static initializer if this loader has
      // not yet done so.
      return member(Class.forName(type, true, loader), name, null);
   }

   /** A field of a game object. */
   static Object field(Object owner, String name) throws Exception {
      // getDeclaredField only sees fields declared on the object's exact runtime class, so a field
      // inherited from a superclass throws NoSuchFieldException.
      return member(owner.getClass(), name, owner);
   }

   private static Object member(Class<?> type, String name, Object owner) throws Exception {
      Field field = type.getDeclaredField(name);
      // Makes private and package fields readable; every lookup repeats this because the Field is
      // not cached.
      field.setAccessible(true);
      return field.get(owner);
   }

   /** Calls a public no-argument method: static on a game class named by a String, else on the object. */
   static Object call(Object target, String method) throws Exception {
      // A String target is taken as a class name and the method called statically; any other
      // object gets an instance call, found with getMethod, so only public methods, inherited ones
      // included.
      Class<?> type = target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
      return type.getMethod(method).invoke(target instanceof String ? null : target);
   }

   /** Moves the cursor of the GameState menu in that field to the item with this id, then confirms. */
   static void choose(String menu, int id) throws Exception {
      // Compares getSelected with the item's id, not its position, and gives up after 12 DOWN
      // presses; the menu is read again after each press.
      for (int i = 0; i < 12 && (Integer) call(game(menu), "getSelected") != id; i++) {
         press(DOWN);
      }
      if ((Integer) call(game(menu), "getSelected") != id) {
         throw new AssertionError("no item " + id + " in " + menu);
      }
      // FIRE is only pressed once the cursor is on the item, so a missing id fails before anything
      // is confirmed.
      press(FIRE);
   }

   /** The text of a menu's item at this position. */
   static String item(Object menu, int index) throws Exception {
      // Each entry of the menu's items Vector is an Object[] whose element 0 is the shown text;
      // enabled in RaceTest reads the id at 1 and the flag at 2.
      return (String) ((Object[]) ((Vector<?>) field(menu, "items")).elementAt(index))[0];
   }

   /** Text id of the language file t<slot>.txt. */
   static String text(int slot, int id) throws Exception {
      // Reads the source tree's language file; lines are "id=text", and the "=" in the prefix
      // keeps id 41 from matching a line "410=...".
      for (String line : Files.readAllLines(new File("src/main/resources/t" + slot + ".txt").toPath())) {
         if (line.startsWith(id + "=")) {
            // Everything after the first "=" is returned, so a text may itself contain "=".
            return line.substring(line.indexOf('=') + 1);
         }
      }
      throw new AssertionError("no text " + id);
   }

   /** Whether the game has ended: MicroEmulator shows its launcher in place of a destroyed MIDlet. */
   static boolean ended() {
      return MIDletBridge.getMIDletContext().isLauncher();
   }

   /** Waits for the screen state; on a timeout saves a screenshot and fails. */
   static void waitScreen(int state, long millis) throws Exception {
      // With millis 0, as pressUntil and afterRace pass, this is one last check: it fails with a
      // screenshot unless the state shows within about one 20 ms poll.
      long end = System.currentTimeMillis() + millis;
      while (screen() != state) {
         if (System.currentTimeMillis() > end) {
            shot("timeout-" + state);
            // screen is read again for the message, so it can name a later state than the one the
            // loop saw.
            throw new AssertionError("waited for screen " + state + ", still on " + screen());
         }
         Thread.sleep(20);
      }
   }

   /** Presses and releases the device button with this key code, then gives the game a few frames. */
   static void press(int keyCode) throws Exception {
      J2SEButton button = null;
      // Every button is scanned and the last one with a matching code wins.
      for (Object b : (Vector<?>) DeviceFactory.getDevice().getButtons()) {
         if (((J2SEButton) b).getKeyCode() == keyCode) {
            button = (J2SEButton) b;
         }
      }
      if (button == null) {
         throw new IllegalArgumentException("no button with key code " + keyCode);
      }
      // The char argument is '\0', so only the key code is sent, with no typed character.
      input.buttonPressed(button, '\0');
      // 60 ms down and 140 ms after release make each press take about 200 ms, long enough for the
      // game to see both events.
      Thread.sleep(60);
      input.buttonReleased(button, '\0');
      Thread.sleep(140);
   }

   /** Presses the key until the screen state is reached (splashes drop keys while they fade). */
   static void pressUntil(int keyCode, int state, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      // Each round takes about 500 ms: 200 in press plus 300 here, so a 20000 ms limit allows
      // about 40 presses.
      while (screen() != state && System.currentTimeMillis() < end) {
         press(keyCode);
         Thread.sleep(300);
      }
      // Turns a loop that ended by time into a failure with a screenshot.
      waitScreen(state, 0);
   }

   /** A copy of the phone's screen as last painted, also saved as target/shots/name.png. */
   static BufferedImage shot(String name) throws Exception {
      BufferedImage frame = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
      // Copied into a new opaque RGB image, so later paints on the display do not change what the
      // caller holds, and the PNG has no alpha.
      BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
      copy.getGraphics().drawImage(frame, 0, 0, null);
      File file = new File("target/shots/" + name + ".png");
      // Creates target/shots the first time a shot is saved.
      file.getParentFile().mkdirs();
      ImageIO.write(copy, "png", file);
      return copy;
   }

   /** Holds the device button with this key code down for ms, then lets it go, as a player's thumb does. */
   static void hold(int keyCode, long ms) throws Exception {
      J2SEButton button = null;
      // The button is found as in press, last match winning.
      for (Object b : (Vector<?>) DeviceFactory.getDevice().getButtons()) {
         if (((J2SEButton) b).getKeyCode() == keyCode) {
            button = (J2SEButton) b;
         }
      }
      input.buttonPressed(button, '\0');
      Thread.sleep(ms);
      input.buttonReleased(button, '\0');
      // Only 60 ms after release here, against 140 in press.
      Thread.sleep(60);
   }
}
