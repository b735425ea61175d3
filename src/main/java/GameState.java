import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the canvas and as the loader thread body: new Thread(this) is started after
 * screenState has been set to 1, 6, 27 or 28, and finishRace starts one for 25, so run() picks its
 * work from the state at the moment the thread begins.
 */
public final class GameState
extends Canvas
implements Renderable2, Runnable {
   /**
    * Set by the constructor so static code such as finishRace, and drawQuitRaceScreen through new
    * Thread(instance), can start a loader thread on this canvas.
    */
   private static GameState instance = null;
   /**
    * Read once from the Cheats-Enabled application property; while false, keyPressed skips all
    * cheat matching.
    */
   private static boolean cheatsEnabled = false;
   /**
    * Shown instead of a time for a course that has no record, and its drawn width also sets where
    * the time column starts in the online ranking table.
    */
   public static String placeholderText = "--'--\"--";
   /**
    * Set by enterScreen and handed to Menu.drawBackdrop by drawTransition on every frame of a
    * loading screen.
    */
   private static boolean loadingLogo;
   /**
    * Set by enterScreen and handed to Menu.drawProgress by drawTransition; drawRaceLoadingScreen
    * always passes true instead.
    */
   private static boolean loadingBar;
   /**
    * Set to text 533 while a loading screen runs and back to null once drawTransition sees the
    * loading finish; public so other classes can read it.
    */
   public static String statusText = null;
   /**
    * Current screen number that paint and run() both switch on. Change it through setScreen so
    * queued key events are dropped; finishRace is the one place here that assigns it directly.
    */
   private static int screenState = 0;
   /**
    * Index into languageCodes of the chosen language, saved as the last field of the record. It
    * stays -1 until a language is picked, which sends the startup transition to the language menu
    * instead of the sound prompt.
    */
   private static int selectedSlot = -1;
   /**
    * 0 on the single-race path (title item 0) and 1 on the championship path (title item 1); it
    * selects which remembered car and course, title texts, unlock checks and score-board choices
    * apply.
    */
   private static int gameMode;
   /**
    * Queue of key event words: a mapped action in the low bits plus 256 for a press, 512 for a
    * release, 1024 for a repeat, 2048 for a second press of the same key within 500 ms, and 4096
    * alone when the canvas is hidden. Screens read it from the front during paint.
    */
   private static Vector pendingKeys = new Vector();
   /**
    * Scratch ARGB buffer of 240 × 320 = 76800 pixels, allocated once in paint state 0 and reused
    * for the splash fade overlay and for the two image strips of the unlock animation.
    */
   public static int[] framePixels;
   /**
    * The in-race menu built by buildOptionsMenu; drawRaceScreen and resume set its cursor back to
    * 0 each time they open it.
    */
   private static Menu mainMenu;
   private static Menu restartMenu;
   private Menu titleMenu;
   /**
    * Loading steps finished so far, raised by the loader thread; the paint side only follows it,
    * moving animStep up by one per frame until it catches up.
    */
   public static int frameCounter;
   /**
    * Progress actually drawn; it trails frameCounter by at most the number of frames since the
    * thread last raised the counter.
    */
   private static int animStep;
   /**
    * Step count at which a loading screen is complete. Every loader branch ends by setting
    * frameCounter to it, so the bar always fills even when some steps threw and skipped their
    * increments.
    */
   private static int animTarget;
   /**
    * Lines of the current loading tip, wrapped to 218 pixels by startRaceLoading and drawn by
    * drawRaceLoadingScreen.
    */
   private static Vector tipLines;
   private Menu helpMenu;
   private Menu infoMenu;
   private Menu confirmMenu;
   private Menu rankingMenu;
   private Menu tuneMenu;
   /**
    * Car remembered per championship, indexed like courseTable; checkUnlocks seeds the next
    * championship with the car that just won the previous one.
    */
   private static int[] championshipCars;
   /**
    * Course index into levelTable for the championship race being set up; drawChampionshipScreen
    * sets it from courseProgress and drawCourseScreen overwrites it on leaving.
    */
   private static int championshipCourse = 0;
   /**
    * Car remembered for the single-race path, stored when the car screen is confirmed and replaced
    * by drawCourseScreen when it is hidden on the new course.
    */
   private static int freeRaceCar = 0;
   private static int freeRaceCourse = 0;
   /**
    * Index into SpriteBase.frameTableA for the car being shown or raced; buildTrackMenu refreshes
    * it from the remembered choice of the current mode.
    */
   private static int currentCar;
   /**
    * Index into levelTable for the course being shown or raced; also names the online score board
    * as "Track" plus currentCourse + 1.
    */
   private static int currentCourse;
   private Menu levelMenu;
   private String[] levelLabels;
   /**
    * Per-course x and y offsets read from blob 340, used to crop each course image into its half
    * of the preview strip; only rows for levelTable.length - 1 courses are read.
    */
   private int[][] levelOffsets;
   /**
    * A 162 × 56 ARGB gradient drawn behind the championship preview strip.
    */
   private int[] levelBackdrop;
   /**
    * Translucent overlay drawn over a locked championship, car or course. Each screen sizes it for
    * its own panel when opening and sets it back to null when leaving, so only one screen's
    * overlay exists at a time.
    */
   private int[] levelBuffer;
   /**
    * Championship currently displayed on the select screen; it can run past unlockedCourse to show
    * locked ones.
    */
   private static int levelIndex;
   /**
    * Championship being played, set when a championship is confirmed; it indexes courseTable,
    * courseProgress, championshipCars and the unlock tables.
    */
   private static int trackIndex;
   private Menu detailMenu;
   /**
    * Frame data of currentCar from SpriteBase.loadFrameData; entry 0 feeds the number on the third
    * car line (shifted right by 10), entry 6 the type text and entry 7 the grade suffix.
    */
   private static int[] currentCarData;
   private String titleLine;
   private String subtitleLine;
   private String infoLine;
   /**
    * Arrow nudge in pixels: set to -4 or 4 when the choice changes left or right and moved one
    * step back toward 0 on each frame, so the matching arrow slides back over four frames.
    */
   private int scrollOffset;
   /**
    * Car to restore when the car screen is left with the back key.
    */
   private int returnIndex;
   private Image carImage;
   /**
    * Paint index per car while the car screen edits colours; Viewport.paintIndices keeps the
    * committed values until the screen is confirmed.
    */
   private static int[] carPaints;
   private Menu optionMenu;
   /**
    * Course to restore when the course screen is left with the back key.
    */
   private int savedCourse;
   private Menu quitMenu;
   private static Menu scoreMenu;
   /**
    * First line of the results box: the car grade text with its suffix, " / ", then the car name.
    */
   private static String scoreHeader;
   /**
    * Four rows of three cells (label, time, speed): rows 0 to 2 for laps and row 3 for the race
    * total.
    */
   private static String[][] scoreRows;
   /**
    * True when recordLapResult stored a new best for the course; it adds a line to the results box
    * and enables the submit item after the race.
    */
   private static boolean newRecordFlag;
   /**
    * Track length taken at the start of the post-race thread; buildScoreScreen divides it by lap
    * times to get speeds.
    */
   private static int raceLength;
   /**
    * Time of the last reveal step on the results screen.
    */
   private static long scoreTimer;
   /**
    * Reveal position on the results screen: -1 before the first row, then 0 to 11 as rows, the
    * divider and the total appear; 10 and above means complete.
    */
   private static int scoreStep;
   private static boolean blinkFlag;
   /**
    * Milliseconds to wait at each scoreStep before moving on, indexed by the step; index 11 is the
    * blink period of the new-record text once the reveal is over.
    */
   private static final int[] scoreDelays = new int[]{50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500};
   private Menu saveMenu;
   private Menu modeMenu;
   private Menu listMenu;
   private Menu aboutMenu;
   private Menu dialogMenu;
   /**
    * Chooses the wait-screen text: 534 after a score submit, 497 for other requests.
    */
   private boolean loadingFlag;
   private Menu errorMenu;
   private Menu tableMenu;
   private Menu noFriendsMenu;
   private Menu sortMenu;
   /**
    * Filter choices packed one per byte: bits 0 to 7 the name filter index into sortLabelIds, bits
    * 8 to 15 the course and bits 16 to 23 the index into menuLabelIds.
    */
   private int sortState;
   /**
    * Course whose name titles the ranking table.
    */
   private int tableCourse;
   /**
    * Score-board view ids parsed from the high-score view property, 0 for the global board and 2
    * for friends, in the order the sort menu lists them.
    */
   private Vector menuLabelIds;
   /**
    * Text ids naming each entry of menuLabelIds, kept at the same positions.
    */
   private Vector menuLabelValues;
   /**
    * Set when the high-score view property lists "friends"; it adds the name item to the ranking
    * menu and widens the range of loading tips.
    */
   private static boolean friendsEnabled = false;
   /**
    * Pixel scroll of the ranking table, moved in steps of one row height and kept between 0 and
    * the table's maxScroll.
    */
   private int scrollPos;
   /**
    * Text ids of the name filters; index 0 requests every name ("%") and any other index requests
    * names starting with that text.
    */
   private static final int[] sortLabelIds = new int[]{542, 384, 385, 383, 386, 388, 387, 389, 390, 391};
   private Menu nameMenu;
   /**
    * The ten cells of the name being typed, blanks included; trimmed, it must be longer than 3
    * characters to be accepted.
    */
   private char[] nameChars;
   /**
    * Cell that the next letter goes to, always between 0 and 9.
    */
   private int nameCursor;
   /**
    * True once the cell under the cursor is finished, after the 2-second idle timeout or a delete,
    * so the next digit key writes at the cursor instead of advancing first.
    */
   private boolean nameCharCommitted;
   /**
    * Last digit key event, compared with the next one to decide between cycling letters in place
    * and moving to the next cell.
    */
   private int lastKey;
   /**
    * Position within the current key's letter string, or -1 when no letter is being cycled.
    */
   private int charIndex;
   /**
    * Toggled every 500 ms by updateCursor to flash the bar under the cursor cell.
    */
   private boolean cursorBlink;
   /**
    * Time of the last digit key, used by updateCursor to accept a letter after 2 seconds idle.
    */
   private long lastKeyTime;
   /**
    * Multi-tap letters per digit 0 to 9; each press of the same digit moves one position along its
    * string.
    */
   private String[] keyLetters;
   /**
    * Which online request is pending and where to return: the high 16 bits hold a screen number
    * and the low 16 bits a menu cursor, e.g. 655360 = 10 × 65536 + 0. The value -1 means none.
    */
   private int dialogState;
   /**
    * Marks the second phase of registration, after the top-10 request for "Track7/%" has been
    * sent.
    */
   private boolean trackRefreshing;
   /**
    * Top entries fetched after registration; the ranking menu heads with the first name and item 2
    * shows the whole list.
    */
   private TrackEntry[] trackList;
   /**
    * Entries shown by the ranking table; replaced by each new fetch.
    */
   private TrackEntry[] trackListCache;
   private Menu nameSavedMenu;
   private Menu nameEntryMenu;
   private Menu timeSentMenu;
   private Menu selectMenu;
   /**
    * Screen to go back to after the language menu: 41 during startup, 20 when opened from
    * settings.
    */
   private int selectReturnScreen;
   /**
    * Language codes listed in the language-pack property that also exist in languageCodes; null
    * means every language is offered.
    */
   private Vector shippedLanguages;
   /**
    * Codes of the seven languages, read from texts 355 to 361 in paint state 0 while slot 0 is
    * selected; index into it equals selectedSlot.
    */
   private Vector languageCodes;
   private Menu soundMenu;
   /**
    * Start of the current timing interval, shared by the splash phases and by the cursor blink of
    * name entry.
    */
   private long timerStart;
   /**
    * Image id of the running splash, which also tells state 43 what follows it.
    */
   private int pendingScreen;
   /**
    * When true the splash holds until a key is pressed instead of for a fixed 3 seconds.
    */
   private boolean waitForKey;
   /**
    * Colour of the overlay that fades out during the fade-in phase.
    */
   private int overlayColor;
   /**
    * Background colour filled behind the splash image during both fades.
    */
   private int fadeColor;
   /**
    * Splash step: -1 to start the clock, 0 fade in, 1 hold, 2 fade out, 3 done.
    */
   private byte splashPhase;
   private Image splashImage;
   /**
    * Set when the trial-link property is present and not empty; it disables several title items
    * and adds item 7.
    */
   private boolean trialMode;
   private String trialUrl;
   private Menu exitMenu;
   private static Menu achievementsMenu;
   /**
    * Wrapped text lines shared by the unlock popup, the reward popup and the achievement list
    * builder.
    */
   private static Vector popupLines;
   private static Menu popupMenu;
   /**
    * Image of the item just unlocked, loaded by showNextUnlock.
    */
   private static Image rankImage;
   /**
    * Grade badge for an unlocked car of grade 1 or 2; while it is set, the unlock screen plays the
    * sliding-rows animation.
    */
   private static Image badgeImage;
   /**
    * Header image chosen by the language slot (image 50 + selectedSlot).
    */
   private static Image headerImage;
   /**
    * Non-zero while the unlock animation blocks confirm; set to 20 for a car unlock and cleared
    * when a key skips it or every row has started moving.
    */
   private static int popupTimer;
   /**
    * Per image row of rankImage: -1 while the row waits, otherwise its remaining x offset, halved
    * on each frame.
    */
   private static int[] confettiX;
   private static Menu settingsMenu;
   /**
    * Screen the settings menu returns to: 5 from the title, 4 from the pause menu.
    */
   private int returnScreen;
   private Menu deleteMenu;
   /**
    * One row per course: column 1 is the course image id, column 4 the name text id and column 5
    * the map image id. The last row repeats row 0 apart from name text 409, which isCarHidden and
    * the setup screens treat specially.
    */
   public static int[][] levelTable;
   /**
    * Per car in SpriteBase.frameTableA, true while the car cannot be chosen; saved in the record.
    */
   private static boolean[] carLocked;
   /**
    * Cars unlocked by finishing each race, indexed [championship][race]; with the three starting
    * cars they total 18, the goal of statCounters[5].
    */
   private static int[][][] trackPieces;
   /**
    * Per course, true while it cannot be picked on the single-race path; championship races use
    * courseProgress through isTrackLocked instead.
    */
   private static boolean[] levelLocked;
   /**
    * Courses unlocked by finishing each race, indexed [championship][race]; with course 0 they
    * make 7, the length of levelTable and the goal of statCounters[6].
    */
   private static int[][][] bonusPieces;
   /**
    * Courses of each championship in race order, as levelTable indices.
    */
   private static int[][] courseTable;
   /**
    * Start offsets per championship race, scaled by gridStart.
    */
   private static int[][] courseOffsets;
   /**
    * Level of each championship, passed to Viewport.start and used by isCarHidden to restrict
    * cars.
    */
   private static int[] courseLevels;
   /**
    * Highest championship that can be entered; after the last one is won it equals
    * courseTable.length.
    */
   private static int unlockedCourse;
   /**
    * Races won so far in each championship; a race at position i can be chosen once this is at
    * least i.
    */
   private static int[] courseProgress;
   /**
    * Per course {best value, car}, where a lower value is better and a negative value means no
    * record.
    */
   private static int[][] bestScores;
   /**
    * Seven lifetime counters saved with the progress; 0 to 4 are raised after races, 5 counts
    * unlocked cars and 6 unlocked courses.
    */
   private static int[] statCounters;
   /**
    * Achievements earned by the last race as {icon image id, text id}, shown one per screen after
    * the unlocks.
    */
   private static Vector rewardQueue;
   /**
    * Unlocks from the last race as {kind, index}: kind 0 a car, 1 a course, 2 a championship.
    */
   private static Vector popupQueue;
   /**
    * Created on demand before online use and closed and set to null whenever an online flow ends.
    */
   private static NameInput nameInput;
   /**
    * Result code stored by onNetworkResult while the wait screen is up; -1 means nothing pending.
    */
   private static int pendingChoice;
   /**
    * Index, from 0, of the tip shown when the cheat tip browser steps through them.
    */
   private static int rotation;
   /**
    * Three toggles set by the cheat sequences of keyPressed; flag 1 unlocks all cars and courses
    * and flag 2 enables tip browsing.
    */
   public static boolean[] cheatFlags;
   /**
    * Position reached within the cheat sequences; all three share it.
    */
   private static int cheatIndex;
   private static final int[][] cheatCodes;
   /**
    * Guards pause and resume so each runs its body only once per hide or show.
    */
   private boolean paused;
   /**
    * Start time for the blinking prompt on the race loading screen.
    */
   private static long flashStart;
   /**
    * Screen to show when the post-race transition ends: 23 for unlocks, 19 for rewards, 14 for
    * results.
    */
   private static int popupReturn;
   private static long lastFrameTime;
   /**
    * Read from the FPS-Enabled application property; paint then draws a frame-rate figure in the
    * top left corner.
    */
   private static boolean showFps;
   /**
    * Pairs of {key code, action}: device key codes -5, -6, -7, -8 and -10 map to 5, 6, 7, 8 and
    * 10, and the MIDP KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND codes map to 11 to 20, 21 and
    * 22.
    */
   private static final int[] keyCodeMap;
   /**
    * Pairs of {Canvas game action, action} used by mapKey for keys missing from keyCodeMap: LEFT,
    * RIGHT, UP, DOWN and FIRE become 1 to 5.
    */
   private static final int[] gameActionMap;
   /**
    * Pairs of {Canvas game action, action} for the second event of each key: LEFT, RIGHT, UP, DOWN
    * and FIRE become 128 to 132, so a press arrives as 384 to 388.
    */
   private static final int[] fallbackActionMap;
   /**
    * Key code of the previous press, compared by keyPressed to detect a quick second press.
    */
   private int lastKeyCode;
   private long lastKeyTimestamp;

   /**
    * Sets instance, switches to full screen and reads two application properties; drawing and
    * loading start later, on the first paint in state 0.
    */
   public GameState() {
      this.loadingFlag = false;
      this.sortState = 0;
      this.tableCourse = 0;
      this.scrollPos = 0;
      this.nameChars = null;
      this.nameCursor = 0;
      this.nameCharCommitted = false;
      this.lastKey = -1;
      this.charIndex = -1;
      this.cursorBlink = false;
      this.lastKeyTime = 0L;
      this.keyLetters = new String[]{"0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
      this.trackRefreshing = false;
      this.trackList = null;
      this.trackListCache = null;
      this.timerStart = -1L;
      this.pendingScreen = -1;
      this.waitForKey = false;
      this.fadeColor = 0;
      this.splashPhase = -1;
      this.splashImage = null;
      this.trialMode = false;
      this.paused = false;
      instance = this;
      this.setFullScreenMode(true);
      String cheatFlag;
      // Only the value TRUE, in any letter case, turns cheats on; a missing property leaves the
      // default false.
      if ((cheatFlag = App.midlet.getAppProperty("Cheats-Enabled")) != null && cheatFlag != "") {
         cheatsEnabled = "TRUE".equals(cheatFlag.toUpperCase());
      }

      String fpsFlag;
      if ((fpsFlag = App.midlet.getAppProperty("FPS-Enabled")) != null && fpsFlag != "") {
         showFps = "TRUE".equals(fpsFlag.toUpperCase());
      }

   }

   /**
    * Loader thread body. Each branch raises frameCounter as steps complete and ends by setting it
    * to animTarget, which is what lets the paint side leave the loading screen.
    */
   public final void run() {
      switch(screenState) {
      case 1: {
         // Startup: reads settings, parses properties, sizes the progress arrays, loads the save,
         // fonts, images and menus.
         Audio.init();
         // A comma-separated list; "scores" is inserted first and "friends" appended, so "friends,
         // scores" gives ids [0, 2] with texts [537, 536]. Other words are ignored and an empty
         // value adds nothing.
         String hiscoreView = App.midlet.getAppProperty("NAMCO-HISCORE-VIEW");
         int start = 0;
         int end = 0;
         this.menuLabelIds = new Vector();
         this.menuLabelValues = new Vector();
         if (hiscoreView != null) {
            // Runs until end reaches the string length; each piece is trimmed before comparing.
            while(end != hiscoreView.length()) {
               if ((end = hiscoreView.indexOf(",", start)) == -1) {
                  end = hiscoreView.length();
               }

               String entry;
               if ((entry = hiscoreView.substring(start, end).trim()).equals("scores")) {
                  this.menuLabelIds.insertElementAt(new Integer(0), 0);
                  this.menuLabelValues.insertElementAt(new Integer(537), 0);
               }

               if (entry.equals("friends")) {
                  this.menuLabelIds.addElement(new Integer(2));
                  this.menuLabelValues.addElement(new Integer(536));
                  friendsEnabled = true;
               }

               start = end + 1;
            }
         }

         // Needs languageCodes, which paint state 0 filled before this thread started.
         this.setLanguagePack(App.midlet.getAppProperty("NAMCO-LANG-PACK"));
         this.trialUrl = ((MIDlet)App.midlet).getAppProperty("NAMCO-TRIAL-HTML");
         this.trialMode = this.trialUrl != null && !this.trialUrl.equals("");
         ++frameCounter;
         // The progress arrays must be sized from the tables before loadSave reads into them,
         // because loadSave and saveProgress walk them by length.
         championshipCars = new int[courseTable.length];
         courseProgress = new int[courseTable.length];
         levelLocked = new boolean[levelTable.length];
         carLocked = new boolean[SpriteBase.frameTableA.length];
         ++frameCounter;
         Viewport.reset();
         carPaints = new int[SpriteBase.frameTableA.length];
         // Falls back to resetProgress and default audio if no valid record exists.
         loadSave();
         ++frameCounter;

         try {
            // Both fonts are built from the same stream, reset in between, and differ only in the
            // last argument; a failure leaves them null, which paint checks before drawing the
            // frame rate.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Resources.readRecord(5, 0)));
            TextRenderer.smallFont = TextRenderer.create(9, stream, -1, false, -5, 16777215);
            stream.reset();
            ++frameCounter;
            TextRenderer.largeFont = TextRenderer.create(9, stream, -1, false, -5, 5701632);
            stream.close();
         } catch (Exception e) {
         }

         ++frameCounter;
         Purchases.manager.init(this);
         ++frameCounter;
         tipLines = new Vector();
         SpriteBase.loadAllImages();
         // Two steps are counted for the image load, so the increments add up to 11 of the 14 set
         // in paint state 0.
         frameCounter += 2;
         TextRenderer.loadFonts();
         ++frameCounter;

         try {
            TrigTable.loadData(Resources.readRecord(6, 0));
            Resources.flush();
         } catch (Exception e) {
         }

         ++frameCounter;
         Menu.initMenus();
         ++frameCounter;
         Menu.clearMenus();
         Purchases.manager.hasItem(0);
         // Jumps straight to the target so the bar completes even if a step above threw.
         frameCounter = animTarget;
         return;
      }
      // Race start, with the loading screen already up and animTarget at 100 from
      // startRaceLoading.
      case 6:
         // The start value comes from gridStart; the last argument is the car's grade on the
         // single-race path and the championship's level otherwise.
         Viewport.start(currentCourse, currentCar, gridStart(trackIndex, currentCourse), gameMode == 0 ? SpriteBase.getGrade(currentCar) : courseLevels[trackIndex]);
         // Starting point for the blink of the continue prompt once the bar is full.
         flashStart = System.currentTimeMillis();
         frameCounter = animTarget;
         return;
      case 25: {
         // Kept in raceLength before anything else runs, for the speeds on the results screen.
         raceLength = Track.getTotalLength();
         Viewport.prepare();
         ++frameCounter;
         Menu.begin();
         ++frameCounter;
         Audio.silence();
         ++frameCounter;
         Audio.silenceEffects();
         ++frameCounter;
         TextRenderer.loadFonts();
         ++frameCounter;
         Menu.clearMenus();
         ++frameCounter;
         rewardQueue.removeAllElements();
         popupQueue.removeAllElements();
         // Each counter tier queues its achievement exactly once, on the race that makes the
         // counter equal to the tier.
         if (Viewport.stage == 0) {
            ++statCounters[0];
            if (statCounters[0] == 1) {
               rewardQueue.addElement(new int[]{324, 475});
            }

            if (statCounters[0] == 3) {
               rewardQueue.addElement(new int[]{325, 476});
            }

            if (statCounters[0] == 6) {
               rewardQueue.addElement(new int[]{323, 477});
            }
         }

         if (Viewport.mode == 1) {
            ++statCounters[1];
            if (statCounters[1] == 1) {
               rewardQueue.addElement(new int[]{324, 478});
            }

            if (statCounters[1] == 5) {
               rewardQueue.addElement(new int[]{325, 479});
            }

            if (statCounters[1] == 10) {
               rewardQueue.addElement(new int[]{323, 480});
            }
         }

         // A distance tier is queued when this race moves the total from below it to at or above
         // it: a total of 30,100,000 (499 units of 60300) plus 100,000 reaches 500 units and
         // queues the first tier.
         int previousDistance = statCounters[2];
         statCounters[2] += Track.getTotalLength();
         if (previousDistance / 60300 < 500 && statCounters[2] / 60300 >= 500) {
            rewardQueue.addElement(new int[]{324, 481});
         }

         if (previousDistance / 60300 < 1000 && statCounters[2] / 60300 >= 1000) {
            rewardQueue.addElement(new int[]{325, 482});
         }

         if (previousDistance / 60300 < 3000 && statCounters[2] / 60300 >= 3000) {
            rewardQueue.addElement(new int[]{323, 483});
         }

         // Added only while below the top tier, so the counter stops growing after reaching it;
         // e.g. 300,000 plus 2,000 crosses 301,500 and queues the first tier.
         if (Viewport.bonus > 0 && statCounters[3] < 3015000) {
            int previousBonus = statCounters[3];
            statCounters[3] += Viewport.bonus;
            if (statCounters[3] >= 301500 && previousBonus < 301500) {
               rewardQueue.addElement(new int[]{324, 484});
            }

            if (statCounters[3] >= 1507500 && previousBonus < 1507500) {
               rewardQueue.addElement(new int[]{325, 485});
            }

            if (statCounters[3] >= 3015000 && previousBonus < 3015000) {
               rewardQueue.addElement(new int[]{323, 486});
            }
         }

         // Counts every finished race.
         ++statCounters[4];
         if (statCounters[4] == 50) {
            rewardQueue.addElement(new int[]{324, 487});
         }

         if (statCounters[4] == 100) {
            rewardQueue.addElement(new int[]{325, 488});
         }

         if (statCounters[4] == 300) {
            rewardQueue.addElement(new int[]{323, 489});
         }

         ++frameCounter;
         Menu.update();
         ++frameCounter;
         // Unlocks are checked only in a championship and only when Viewport.mode is 1.
         if (gameMode == 1 && Viewport.mode == 1) {
            checkUnlocks();
         }

         ++frameCounter;
         // Saved right after the unlocks so they stay even if the application closes during the
         // popups.
         saveProgress();
         ++frameCounter;
         // Unlocks are shown first; drawUnlockScreen then moves on to rewards or results.
         if (popupQueue.size() > 0) {
            (popupMenu = new Menu(Resources.getText(366), 0)).setLeftKey(Resources.getText(514));
            // Builds the first popup before the transition ends, because drawUnlockScreen reads
            // rankImage and popupLines at once.
            showNextUnlock();
            popupReturn = 23;
            frameCounter = animTarget;
            return;
         }

         ++frameCounter;
         // Each queue is drained by its own screen. drawUnlockScreen hands over to the rewards or
         // the results when popupQueue empties; drawRewardScreen hands over to the results.
         if (rewardQueue.size() > 0) {
            try {
               Resources.flush();
               // Loads the achievement icons that drawRewardScreen draws.
               Resources.pin(196931, 3);
               Resources.flush();
            } catch (Exception e) {
            }

            (achievementsMenu = new Menu(Resources.getText(526), 0)).setLeftKey(Resources.getText(514));
            loadPopup();
            popupReturn = 19;
            frameCounter = animTarget;
            return;
         }

         ++frameCounter;
         // No unlocks and no rewards: the transition goes straight to the results.
         buildScoreScreen();
         popupReturn = 14;
         frameCounter = animTarget;
         return;
      }
      // Language switch: releases resources 13500765, selects the chosen slot, then pins the same
      // id again, the same pair paint state 0 pins after selecting slot 0.
      case 27:
         try {
            Resources.free(13500765, 3);
            Resources.flush();
            // Jumps to 9 of the animTarget 12 set by drawLanguageScreen, so the bar moves straight
            // to three quarters.
            frameCounter = 9;
            Resources.select(selectedSlot);
            Resources.pin(13500765, 3);
            Resources.flush();
         } catch (Exception e) {
         }

         // Saves so the chosen selectedSlot is kept.
         saveProgress();
         this.selectMenu = null;
         frameCounter = animTarget;
         return;
      // Leaving a race for the title menu. The steps add 10 each, so the bar covers the animTarget
      // of 30 set by drawQuitRaceScreen in a few large moves.
      case 28:
         // Drops the in-race menu before the title menu is built.
         mainMenu = null;
         ++frameCounter;
         Viewport.prepare();
         ++frameCounter;
         TextRenderer.loadFonts();
         frameCounter += 10;
         Menu.clearMenus();
         frameCounter += 10;
         this.buildMainMenu();
         ++frameCounter;
         frameCounter = animTarget;
         break;
      default:
         break;
      }

   }

   /**
    * Start value for Viewport.start: a fixed -3276 on the single-race path; in a championship, the
    * offset of the race slot holding the course, times 2^14 / 25, so -25 gives -16384 and -20
    * gives -13107.
    */
   private static int gridStart(int championship, int course) {
      if (gameMode == 0) {
         return -3276;
      }

      int slot = 0;
      int length = courseTable[trackIndex].length;

      // Scans from the end without stopping, so the lowest matching slot wins and no match leaves
      // slot 0. The scan reads courseTable[trackIndex], and the one caller passes trackIndex as
      // championship too.
      while(length-- > 0) {
         if (courseTable[trackIndex][length] == course) {
            slot = length;
         }
      }

      return (courseOffsets[championship][slot] << 14) / 25;
   }

   /**
    * Clears queued key events on every screen change, so a key pressed for the old screen is not
    * replayed on the new one.
    */
   private static void setScreen(int screen) {
      pendingKeys.removeAllElements();
      screenState = screen;
   }

   /**
    * Prepares a loading screen: showLogo reaches Menu.drawBackdrop and showBar Menu.drawProgress
    * through loadingLogo and loadingBar. Both counters are reset to 0; the caller sets animTarget
    * afterwards.
    */
   private static void enterScreen(boolean showLogo, boolean showBar) {
      loadingLogo = showLogo;
      loadingBar = showBar;

      try {
         // Resource 7 is always loaded and 44 only with the logo; load failures are caught so the
         // screen change still goes ahead.
         Resources.load(7, 2);
         if (showLogo) {
            Resources.load(44, 2);
         }

         Resources.pin(393238, 2);
         Resources.free(22, 3);
         Resources.flush();
      } catch (Exception e) {
      }

      statusText = Resources.getText(533);
      // Both counters start at 0, so the bar is empty until the loader thread raises frameCounter.
      animStep = 0;
      frameCounter = 0;
   }

   /**
    * Builds the title menu and starts sound 13 looping. The item ids 0 to 7 are what
    * drawTitleScreen switches on; item 6 is added only when Purchases reports item 0, item 3 only
    * when NameInput.isAvailable is true and item 7 only in trial mode.
    */
   private void buildMainMenu() {
      this.titleMenu = new Menu(Resources.getText(368), 3);
      this.titleMenu.addItem(Resources.getText(369), 0);
      this.titleMenu.addItem(Resources.getText(370), 1);
      this.titleMenu.addItem(Resources.getText(371), 2);
      if (Purchases.manager.hasItem(0)) {
         this.titleMenu.addItem(Resources.getText(372), 6);
      }

      // Trial mode greys out items 1 and 2, and item 3 below if it is added.
      if (this.trialMode) {
         this.titleMenu.setEnabled(1, false);
         this.titleMenu.setEnabled(2, false);
      }

      // A NameInput is created before NameInput.isAvailable is asked.
      if (nameInput == null) {
         nameInput = new NameInput(this);
      }

      if (NameInput.isAvailable()) {
         this.titleMenu.addItem(Resources.getText(373), 3);
         if (this.trialMode) {
            this.titleMenu.setEnabled(3, false);
         }
      }

      this.titleMenu.addItem(Resources.getText(374), 4);
      this.titleMenu.addItem(Resources.getText(375), 5);
      if (this.trialMode) {
         this.titleMenu.addItem(Resources.getText(376), 7);
      }

      this.titleMenu.setLeftKey(Resources.getText(518));
      this.titleMenu.setRightKey(Resources.getText(519));
      Audio.play(13, true);
      Menu.update();
   }

   /**
    * Prepares the pre-race screen. In a free race the car and course come from freeRaceCar and
    * freeRaceCourse. In a championship the car is the one kept for it in championshipCars and
    * the course is championshipCourse.
    */
   private void buildTrackMenu() {
      // Text 377 titles the single-race setup; a championship uses 393 plus its index.
      int titleId = 377;
      if (gameMode == 0) {
         currentCar = freeRaceCar;
         currentCourse = freeRaceCourse;
      } else {
         titleId = 393 + trackIndex;
         currentCar = championshipCars[trackIndex];
         currentCourse = championshipCourse;
      }

      this.tuneMenu = new Menu(Resources.getText(titleId), 0);
      this.tuneMenu.addItem(Resources.getText(378), 0);
      this.tuneMenu.addItem(Resources.getText(379), 1);
      this.tuneMenu.addItem(Resources.getText(380), 2);
      // A championship with a single course greys out item 2, as there is no other course to pick.
      if (gameMode == 1 && courseTable[trackIndex].length < 2) {
         this.tuneMenu.setEnabled(2, false);
      }

      this.tuneMenu.setLeftKey(Resources.getText(518));
      this.tuneMenu.setRightKey(Resources.getText(515));
      // loadCarData fills the car lines and carImage that drawRaceSetupScreen draws.
      Menu.refresh();
      this.loadCarData();

      try {
         Resources.flush();
         // The course image and image 327 stay loaded while the setup screen is up; starting the
         // race unpins both.
         Resources.load(levelTable[currentCourse][1], 2);
         Resources.load(327, 2);
         Resources.flush();
      } catch (Exception e) {
      }

   }

   /**
    * Builds the in-race menu; drawPauseScreen treats item 0 as resume, 1 as restart, 2 as settings
    * and 3 as quit.
    */
   public static void buildOptionsMenu() {
      (mainMenu = new Menu(Resources.getText(417), 3)).addItem(Resources.getText(418), 0);
      mainMenu.addItem(Resources.getText(507), 1);
      mainMenu.addItem(Resources.getText(374), 2);
      mainMenu.addItem(Resources.getText(419), 3);
      mainMenu.setLeftKey(Resources.getText(518));
      mainMenu.setRightKey(Resources.getText(515));
   }

   // Fills the buffer with a translucent (alpha 92) version of the given colour.
   private static void fillBuffer(int[] buffer, int width, int height, int color, byte alpha) {
      // Row-major: pixel (column, row) sits at column + width × row, so buffer needs at least
      // width × height entries; only the low 24 bits of color are kept.
      int row = -1;

      while(++row < height) {
         int column = -1;

         while(++column < width) {
            buffer[column + width * row] = 92 << 24 | 16777215 & color;
         }
      }

   }

   /**
    * Sets up the championship select screen at index, loading offsets, labels, the gradient and
    * the lock overlay; drawChampionshipScreen sets all of them back to null when leaving.
    */
   private void loadLevelSelect(int index) {
      try {
         Resources.pin(852295, 2);
         Resources.load(340, 1);
         Resources.flush();
      } catch (Exception e) {
      }

      // One {x, y} pair of ints per course from blob 340; an IOException leaves the remaining
      // pairs at 0.
      this.levelOffsets = new int[levelTable.length - 1][2];
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Resources.readBlob(340)));

      try {
         int entry = -1;

         while(++entry < levelTable.length - 1) {
            this.levelOffsets[entry][0] = stream.readInt();
            this.levelOffsets[entry][1] = stream.readInt();
         }

         stream.close();
      } catch (IOException e) {
      }

      this.levelMenu = new Menu(Resources.getText(392), 0);
      this.levelMenu.setLeftKey(Resources.getText(518));
      this.levelMenu.setRightKey(Resources.getText(515));
      levelIndex = index;
      // unlockedCourse reaches courseTable.length after the last championship, so the index is
      // clamped to the last one.
      if (index >= courseTable.length) {
         levelIndex = courseTable.length - 1;
      }

      this.updateLevelLabels();
      this.levelBackdrop = new int[9072];
      int row = -1;

      // Alpha rises with the row and falls with the column: row 0 is fully clear, row 55 at column
      // 0 gives (55 × 162 << 8) / 9072 = 251, and row 28 at column 81 gives 64.
      while(++row < 56) {
         int column = -1;

         while(++column < 162) {
            this.levelBackdrop[row * 162 + column] = (row * (162 - column) << 8) / 9072 << 24 | 10485760;
         }
      }

      // Must equal the frame height minus its header in drawChampionshipScreen: six label lines, 24
      // pixels of padding and the 56-pixel preview strip.
      int height = (TextRenderer.font.lineHeight + 4) * 6 + 24 + 56;
      // With a line height of 12 the height is 16 × 6 + 24 + 56 = 176, so the overlay holds 176 ×
      // 218 pixels.
      this.levelBuffer = new int[height * 218];
      fillBuffer(this.levelBuffer, 218, height, -1602945024, (byte)92);
   }

   /**
    * Builds the online menu headed by the first name of trackList, or "-/-" when none was fetched;
    * items 1 and 3 exist only when views were listed and friends are enabled.
    */
   private void buildRankingMenu() {
      this.rankingMenu = new Menu(Resources.getText(492), 6);
      String topName;
      if (this.trackList != null && this.trackList.length > 0) {
         topName = this.trackList[0].name;
      } else {
         topName = "-/-";
      }

      this.rankingMenu.addLine(Resources.getText(499) + "|" + topName);
      this.rankingMenu.addItem(Resources.getText(502), 0);
      if (this.menuLabelIds != null && this.menuLabelIds.size() > 0) {
         this.rankingMenu.addItem(Resources.getText(364), 1);
      }

      this.rankingMenu.addItem(Resources.getText(503), 2);
      if (friendsEnabled) {
         this.rankingMenu.addItem(Resources.getText(501), 3);
      }

      this.rankingMenu.setLeftKey(Resources.getText(518));
      this.rankingMenu.setRightKey(Resources.getText(515));
      // Item 0 requests scores for currentCourse; it is greyed out while course 0 has no best time
      // and the cursor moves to the next item.
      if (bestScores[0][0] < 0) {
         this.rankingMenu.setEnabled(0, false);
         this.rankingMenu.setCursor(1);
      }

   }

   // Adds one achievement row (icon beside wrapped text) to the achievements list.
   private static void drawPopup(Image icon, String text) {
      TextRenderer font = TextRenderer.font;
      // The text column is 210 pixels less the icon width and an 8-pixel gap; image 326, which
      // drawRecordsScreen uses for tiers not reached, sets the size for every row.
      int textWidth = 210 - Resources.getImage(326).getWidth() - 8;
      int iconHeight = Resources.getImage(326).getHeight() + 4;
      popupLines.removeAllElements();
      Menu.wrapText(text, popupLines, textWidth, font);
      int textHeight = popupLines.size() * (font.lineHeight + 4);
      achievementsMenu.beginRow();
      achievementsMenu.addSpacer(8);
      // When the icon is taller than the text, the icon comes first and the text is centred beside
      // it with equal spacers above and below.
      if (iconHeight > textHeight) {
         achievementsMenu.addImage(icon);
         achievementsMenu.addSpacer((iconHeight - textHeight) / 2);

         for(int line = 0; line < popupLines.size(); ++line) {
            achievementsMenu.addText((String)popupLines.elementAt(line), 210 - textWidth, TextRenderer.font);
            achievementsMenu.addSpacer(TextRenderer.font.lineHeight + 4);
         }

         achievementsMenu.addSpacer((iconHeight - textHeight) / 2);
      } else {
         // Otherwise the icon goes into the line band that contains the centring offset: 3 lines
         // of height 12 give 48 pixels, and a 28-pixel icon gives offset 10, which lies inside the
         // first 16-pixel band.
         int iconOffset = (textHeight - iconHeight) / 2;

         for(int line = 0; line < popupLines.size(); ++line) {
            achievementsMenu.addText((String)popupLines.elementAt(line), 210 - textWidth, TextRenderer.font);
            if (iconOffset >= 0 && iconOffset < TextRenderer.font.lineHeight + 4) {
               achievementsMenu.addSpacer(iconOffset);
               achievementsMenu.addImage(icon);
               achievementsMenu.addSpacer(TextRenderer.font.lineHeight + 4 - iconOffset);
            } else {
               achievementsMenu.addSpacer(TextRenderer.font.lineHeight + 4);
            }

            // Each line moves the offset one band down, so only one line takes the icon.
            iconOffset -= TextRenderer.font.lineHeight + 4;
         }
      }

      achievementsMenu.addSpacer(8);
   }

   /**
    * Opened from the title (screen 5) it has language (0), sound (1) and delete progress (3); from
    * the pause menu (screen 4) only sound.
    */
   private void buildSettingsMenu(int screen) {
      this.returnScreen = screen;
      settingsMenu = new Menu(Resources.getText(420), 3);
      if (screen == 5) {
         settingsMenu.addItem(Resources.getText(428), 0);
      }

      // The sound item shows the text id returned by Audio.getMode, so it can be refreshed after
      // each change.
      settingsMenu.addItem(Resources.getText(421) + ": " + Resources.getText(Audio.getMode()), 1);
      if (screen == 5) {
         settingsMenu.addItem(Resources.getText(436), 3);
      }

      settingsMenu.setLeftKey(Resources.getText(518));
      settingsMenu.setRightKey(Resources.getText(515));
   }

   /**
    * drawWaitScreen passes keys to dialogMenu, so it is replaced with an empty menu before every
    * wait.
    */
   private void setLoading(boolean loading) {
      this.loadingFlag = loading;
      this.dialogMenu = new Menu("", -1);
   }

   /**
    * The table itself reads trackListCache; scrollPos starts at the top each time.
    */
   private void showRankingTable(int titleId, int course) {
      this.scrollPos = 0;
      this.tableCourse = course;
      this.tableMenu = new Menu(Resources.getText(titleId), -1);
      this.tableMenu.setRightKey(Resources.getText(515));
      this.tableMenu.setCursor(1);
      Menu.refresh();
   }

   /**
    * Three choices (filter, course, view) whose starting positions come from the three bytes of
    * sortState.
    */
   private void buildSortMenu() {
      this.sortMenu = new Menu(Resources.getText(365), 5);
      String[] filters;
      // One filter label per entry of sortLabelIds, filled from the end.
      int length = (filters = new String[sortLabelIds.length]).length;

      while(--length >= 0) {
         filters[length] = Resources.getText(sortLabelIds[length]);
      }

      this.sortMenu.addChoice(Resources.getText(540), filters, this.sortState & 255);
      String[] courses;
      int courseCount = (courses = new String[levelTable.length]).length;

      while(--courseCount >= 0) {
         courses[courseCount] = Resources.getText(levelTable[courseCount][4]);
      }

      this.sortMenu.addChoice(Resources.getText(541), courses, this.sortState >> 8 & 255);
      String[] views;
      // One view per listed score board; the menu position is what sortState stores in bits 16 to
      // 23.
      int viewCount = (views = new String[this.menuLabelValues.size()]).length;

      while(--viewCount >= 0) {
         views[viewCount] = Resources.getText(((Integer)this.menuLabelValues.elementAt(viewCount)).intValue());
      }

      this.sortMenu.addChoice(Resources.getText(539), views, this.sortState >> 16 & 255);
      this.sortMenu.setLeftKey(Resources.getText(516));
      this.sortMenu.setRightKey(Resources.getText(515));
   }

   /**
    * Keeps only the listed codes that appear in languageCodes, which paint fills before the loader
    * thread starts. When none match, shippedLanguages becomes null and every language is offered.
    */
   private void setLanguagePack(String languages) {
      // An absent or blank property leaves shippedLanguages null. Pieces are compared exactly as
      // written, so in "en, fr" the second piece keeps its leading space.
      if (languages != null && languages.trim().length() != 0) {
         this.shippedLanguages = new Vector();
         int start = 0;
         int end = 0;

         while(end != -1) {
            end = languages.indexOf(",", start);
            String code = languages.substring(start, end == -1 ? languages.length() : end);
            if (this.languageCodes.indexOf(code) != -1) {
               this.shippedLanguages.addElement(code);
            }

            start = end + 1;
         }

         // An empty match list goes back to null so the language menu still shows every language.
         if (this.shippedLanguages.size() == 0) {
            this.shippedLanguages = null;
         }

      }
   }

   /**
    * Prepares the name change screen with the current name copied into nameChars and the multi-tap
    * state cleared.
    */
   private void initNameEntry() {
      this.lastKey = -1;
      this.charIndex = -1;
      this.nameCharCommitted = false;
      this.cursorBlink = false;
      this.lastKeyTime = 0L;
      this.timerStart = System.currentTimeMillis();
      if (this.nameChars != null) {
         this.nameChars = null;
      }

      this.nameChars = new char[10];
      if (nameInput == null) {
         nameInput = new NameInput(this);
      }

      String name = nameInput != null ? nameInput.getName() : new String("          ");
      // The cursor goes just after the name, e.g. position 4 for "ALEX"; a full 10-character name
      // leaves it on the last cell.
      this.nameCursor = name.trim().length() == 10 ? name.trim().length() - 1 : name.trim().length();

      // Shorter names are padded with spaces to fill all ten cells.
      for(int index = 0; index < 10; ++index) {
         this.nameChars[index] = index > name.length() - 1 ? ' ' : name.charAt(index);
      }

      this.nameEntryMenu = new Menu(Resources.getText(501), -1);
      this.nameEntryMenu.setLeftKey(Resources.getText(514));
      this.nameEntryMenu.setRightKey(Resources.getText(515));
   }

   /**
    * Lists each of the 7 languages whose code is shipped, using the language index as the item id;
    * the confirmed id becomes selectedSlot.
    */
   private void buildSelectMenuFor(int returnTo) {
      this.selectMenu = new Menu(Resources.getText(428), 0);
      int index = -1;

      while(++index < 7) {
         if (this.shippedLanguages != null && this.shippedLanguages.indexOf(this.languageCodes.elementAt(index)) == -1) {
            continue;
         }

         this.selectMenu.addItem(Resources.getText(index + 429), index);
      }

      this.selectMenu.setCursor(selectedSlot);
      this.selectMenu.setLeftKey(Resources.getText(518));
      // A back key is offered only when opened from settings; at startup a language must be
      // chosen.
      if (returnTo == 20) {
         this.selectMenu.setRightKey(Resources.getText(515));
      }

      this.selectReturnScreen = returnTo;
   }

   /**
    * Yes/no question shown once the language is set; drawSoundPromptScreen turns sound off for key
    * 263 and on for key 262.
    */
   private void buildSoundMenu() {
      this.soundMenu = new Menu(Resources.getText(421), 4);
      this.soundMenu.addLine(Resources.getText(367));
      this.soundMenu.setLeftKey(Resources.getText(439));
      this.soundMenu.setRightKey(Resources.getText(440));
   }

   /**
    * Message screen drawn by drawExitScreen, which opens trialUrl on confirm.
    */
   private void buildCreditsMenu() {
      this.exitMenu = new Menu(Resources.getText(376), 4);
      this.exitMenu.addLine(Resources.getText(531) + "||" + Resources.getText(532));
      this.exitMenu.setLeftKey(Resources.getText(439));
      this.exitMenu.setRightKey(Resources.getText(440));
   }

   /**
    * Builds the results board from Viewport.thresholds, the lap values, and Viewport.points, the
    * race total.
    */
   private static void buildScoreScreen() {
      scoreMenu = new Menu(Resources.getText(gameMode == 0 ? 377 : 370), 3);
      scoreRows = new String[4][3];
      currentCarData = SpriteBase.loadFrameData(SpriteBase.frameTableA[currentCar][0]);
      scoreHeader = Resources.getText(413);
      // The grade number is appended only for grades 1 to 3.
      switch(currentCarData[7]) {
      case 1:
      case 2:
      case 3:
         scoreHeader = scoreHeader + currentCarData[7];
         break;
      default:
         break;
      }

      scoreHeader = scoreHeader + " / ";
      scoreHeader = scoreHeader + Resources.getText(SpriteBase.frameTableA[currentCar][5]);

      // Viewport.thresholds may have at most three entries, since row 3 holds the total.
      for(int lap = 0; lap < Viewport.thresholds.length; ++lap) {
         int lapTime = Viewport.thresholds[lap];
         // Equals raceLength × 60 / lapTime; for example 5000 and 3000 give 100. lapTime must not
         // be zero.
         int speed = (raceLength * 30 << 1) / lapTime;
         scoreRows[lap][0] = Resources.getText(410) + " " + (lap + 1);
         scoreRows[lap][1] = Viewport.formatValue(lapTime).toString();
         scoreRows[lap][2] = speed + Resources.getText(412);
      }

      // Same formula over the whole three-lap race: raceLength × 180 / Viewport.points.
      int averageSpeed = (raceLength * 3 * 30 << 1) / Viewport.points;
      scoreRows[3][0] = Resources.getText(411);
      scoreRows[3][1] = Viewport.formatValue(Viewport.points).toString();
      scoreRows[3][2] = averageSpeed + Resources.getText(412);
      Menu.refresh();
      // Restarts the reveal: scoreStep -1 waits 1000 ms before the first row.
      scoreTimer = System.currentTimeMillis();
      scoreStep = -1;
      blinkFlag = true;
   }

   /**
    * Builds the after-race menu: submit (0) when online entry exists, retry (1), next race (2) or
    * championship select (4) in a championship, and the title menu (3).
    */
   private void buildSaveMenu() {
      if (nameInput == null) {
         nameInput = new NameInput(this);
      }

      if (gameMode != 0) {
         this.saveMenu = new Menu(Resources.getText(392), 3);
         if (NameInput.isAvailable()) {
            this.saveMenu.addItem(Resources.getText(506), 0);
         }

         this.saveMenu.addItem(Resources.getText(507), 1);

         // Championship 1 has courses {1, 2}: after course 1 (race 0) item 2 is added; after
         // course 2, its last race, item 4 is added because trackIndex 1 is below 4. The last
         // championship, index 4, adds neither after its final race.
         for(int race = 0; race < courseTable[trackIndex].length; ++race) {
            if (courseTable[trackIndex][race] == currentCourse) {
               if (race < courseTable[trackIndex].length - 1) {
                  this.saveMenu.addItem(Resources.getText(512), 2);
                  break;
               }

               if (trackIndex < 4) {
                  this.saveMenu.addItem(Resources.getText(544), 4);
               }
            }
         }

         // Both race items are greyed out when Viewport.mode is above 1.
         if (Viewport.mode > 1) {
            this.saveMenu.setEnabled(2, false);
            this.saveMenu.setEnabled(4, false);
         }

         // Without a new record the submit item is greyed out and the cursor starts on retry.
         if (!newRecordFlag) {
            if (NameInput.isAvailable()) {
               this.saveMenu.setEnabled(0, false);
            }

            this.saveMenu.setCursor(1);
         }
      } else {
         this.saveMenu = new Menu(Resources.getText(377), 3);
         if (NameInput.isAvailable()) {
            this.saveMenu.addItem(Resources.getText(506), 0);
         }

         this.saveMenu.addItem(Resources.getText(507), 1);
         if (!newRecordFlag) {
            if (NameInput.isAvailable()) {
               this.saveMenu.setEnabled(0, false);
            }

            this.saveMenu.setCursor(1);
         }
      }

      this.saveMenu.addItem(Resources.getText(419), 3);
      this.saveMenu.setLeftKey(Resources.getText(518));
   }

   /**
    * Draws the current screen; the state 0 branch is the first-frame setup and state 43 only
    * decides what follows a splash.
    */
   protected final void paint(Graphics graphics) {
      switch(screenState) {
      case 0:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         frameCounter = 0;
         animStep = 0;
         // The startup loader counts 14 steps in all.
         animTarget = 14;
         Resources.reset();
         Resources.select(0);

         try {
            Resources.load(20, 2);
            Resources.load(21, 2);
            Resources.pin(13500765, 3);
            Resources.flush();
         } catch (Exception e) {
         }

         // Allocated once here and reused by the splash and the unlock animation.
         framePixels = new int[76800];

         try {
            Resources.pin(13500765, 3);
            Resources.flush();
            // Language codes are read while slot 0 is selected, so the list does not depend on the
            // current language.
            this.languageCodes = new Vector();
            int index = -1;

            while(++index < 7) {
               this.languageCodes.addElement(Resources.getText(index + 355));
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Sets up the logo loading screen, then shows splash 20 over a white fill without waiting
         // for a key.
         enterScreen(true, false);
         this.startSplash(20, 16777215, 16777215, false);
         setScreen(42);
         break;
      case 1:
         this.drawTransition(graphics);
         break;
      case 2:
         drawRaceScreen(graphics);
         break;
      case 3:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setFont(Font.getDefaultFont());
         graphics.setColor(0);
         graphics.drawString(null, 0, 0, 20);
         break;
      case 4:
         this.drawPauseScreen(graphics);
         break;
      case 5:
         this.drawTitleScreen(graphics);
         break;
      case 6:
         drawRaceLoadingScreen(graphics);
         break;
      case 7:
         this.drawHelpScreen(graphics);
         break;
      case 8:
         this.drawHelpPageScreen(graphics);
         break;
      case 9:
         this.drawExitConfirmScreen(graphics);
         break;
      case 10:
         this.drawRankingMenuScreen(graphics);
         break;
      case 11:
         this.drawRaceSetupScreen(graphics);
         break;
      case 12:
         this.drawCarScreen(graphics);
         break;
      case 13:
         this.drawQuitRaceScreen(graphics);
         break;
      case 14:
         this.drawScoreScreen(graphics);
         break;
      case 15:
         this.drawCourseScreen(graphics);
         break;
      case 16:
         this.drawRecordsScreen(graphics);
         break;
      case 17:
         this.drawBestTimesScreen(graphics);
         break;
      case 18:
         this.drawAchievementsScreen(graphics);
         break;
      case 19:
         drawRewardScreen(graphics);
         break;
      case 20:
         this.drawSettingsScreen(graphics);
         break;
      case 21:
         this.drawDeleteProgressScreen(graphics);
         break;
      case 22:
         this.drawChampionshipScreen(graphics);
         break;
      case 23:
         drawUnlockScreen(graphics);
         break;
      case 24:
         this.drawAfterRaceScreen(graphics);
         break;
      case 25:
         this.drawTransition(graphics);
         break;
      case 26:
         drawRestartScreen(graphics);
         break;
      case 27:
         this.drawTransition(graphics);
         break;
      case 28:
         this.drawTransition(graphics);
         break;
      case 30:
         this.drawRegisterScreen(graphics);
         break;
      case 31:
         this.drawWaitScreen(graphics);
         break;
      case 32:
         this.drawConnectionErrorScreen(graphics);
         break;
      case 33:
         this.drawRankingTableScreen(graphics);
         break;
      case 34:
         this.drawSortScreen(graphics);
         break;
      case 35:
         this.drawSubmitNameScreen(graphics);
         break;
      case 36:
         this.drawChangeNameScreen(graphics);
         break;
      case 37:
         this.drawNameSavedScreen(graphics);
         break;
      case 38:
         this.drawTimeSentScreen(graphics);
         break;
      case 39:
         this.drawNoFriendsScreen(graphics);
         break;
      case 40:
         this.drawLanguageScreen(graphics);
         break;
      case 41:
         this.drawSoundPromptScreen(graphics);
         break;
      case 42:
         this.drawSplashScreen(graphics);
         break;
      case 43:
         // State 43 follows a splash: after image 20 it starts the startup loader, after image 21
         // it frees the splash images and shows the title menu.
         switch(this.pendingScreen) {
         case 20:
            setScreen(1);
            new Thread(this).start();
            break;
         case 21:
            try {
               Resources.unload(20, 2);
               Resources.unload(21, 2);
               Resources.flush();
            } catch (Exception e) {
            }

            this.splashImage = null;
            this.buildMainMenu();
            pendingKeys.removeAllElements();
            setScreen(5);
            break;
         default:
            break;
         }
         break;
      case 50:
         Audio.stopAll();
         this.drawExitScreen(graphics);
         break;
      default:
         break;
      }

      // The +1 keeps the division defined: a 49 ms frame shows 1000 / 50 = 20.
      if (showFps) {
         long now;
         int elapsed = (int)((now = System.currentTimeMillis()) - lastFrameTime);
         lastFrameTime = now;
         String fps = Integer.toString(1000 / (elapsed + 1));
         if (TextRenderer.smallFont != null) {
            TextRenderer.smallFont.draw(fps, 4, 0, graphics);
         }
      }

   }

   /**
    * Loading screen for states 1, 25, 27 and 28; once the bar is full it unpins the loading images
    * and switches to the screen that follows each state.
    */
   private void drawTransition(Graphics graphics) {
      Menu.drawBackdrop(graphics, loadingLogo);
      int barY = 290 - Resources.getImage(24).getHeight();
      // The drawn step catches up with the thread by one per frame.
      if (animStep < frameCounter) {
         ++animStep;
      }

      Menu.drawProgress(graphics, 30, barY, animStep, animTarget, loadingBar);
      // Finished only when the bar has caught up with the thread and the thread has reached
      // animTarget.
      if (animStep == frameCounter && frameCounter == animTarget) {
         Resources.unpin(24, 2);
         Resources.unpin(23, 2);
         Resources.unpin(25, 2);
         Resources.unpin(27, 2);
         Resources.unpin(26, 2);
         Resources.unpin(28, 2);
         statusText = null;
         switch(screenState) {
         case 1:
            // No saved language: the language menu comes first and returns to the sound prompt.
            if (selectedSlot == -1) {
               this.buildSelectMenuFor(41);
               setScreen(40);
               return;
            }

            try {
               // With a saved language its slot is selected before the sound prompt.
               Resources.select(selectedSlot);
               Resources.pin(13500765, 3);
               Resources.flush();
            } catch (Exception e) {
            }

            this.buildSoundMenu();
            setScreen(41);
            return;
         // The post-race thread chose the next screen in popupReturn.
         case 25:
            setScreen(popupReturn);
            return;
         case 27:
            pendingKeys.removeAllElements();
            // Goes back to the sound prompt at startup or to the settings menu, rebuilding that
            // screen's menu.
            setScreen(this.selectReturnScreen);
            if (this.selectReturnScreen == 41) {
               this.buildSoundMenu();
               return;
            }

            this.buildSettingsMenu(5);
            return;
         case 28:
            setScreen(5);
            return;
         default:
            break;
         }
      }

   }

   // Picks a loading tip and resets the loading bar before a race.
   private static void startRaceLoading() {
      try {
         Resources.flush();
         // The tip browser always starts from the first tip.
         rotation = 0;
         // Picks one of ten tips (ids 462 to 471), or thirteen (up to 474) when friends are
         // enabled. With cheatFlags[2] it starts at 462, and drawRaceLoadingScreen then lets key 259
         // step through them.
         int tipId = cheatFlags[2] ? 462 : 462 + TrigTable.random() % ((friendsEnabled ? 474 : 471) - 462 + 1);
         Resources.pin(393238, 2);
         Resources.load(tipId, 2);
         Resources.flush();
         Menu.wrapText(Resources.getText(tipId), tipLines, 218, TextRenderer.font);
         Resources.unpin(tipId, 3);
         statusText = Resources.getText(533);
         animStep = 0;
         frameCounter = 0;
         // The race loader jumps straight to 100, so the bar takes 100 frames to fill.
         animTarget = 100;
         Audio.silence();
         Audio.prepare();
      } catch (Exception e) {
      }
   }

   /**
    * Each key reaches the menu first; a confirm (388 or 262) then acts on the selected item and
    * key 263 opens the exit question.
    */
   private void drawTitleScreen(Graphics graphics) {
      this.titleMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.titleMenu.handleKey(key);
         // Confirm: each branch drops the title menu and builds the menu of the screen it opens.
         if (key == 388 || key == 262) {
            switch(this.titleMenu.getSelected()) {
            case 0:
               this.titleMenu = null;
               gameMode = 0;
               this.buildTrackMenu();
               Audio.play(8, false);
               setScreen(11);
               return;
            case 1:
               this.titleMenu = null;
               gameMode = 1;
               // The championship screen opens on the highest championship that can be entered.
               this.loadLevelSelect(unlockedCourse);
               Audio.play(8, false);
               setScreen(22);
               return;
            case 2:
               this.titleMenu = null;
               this.modeMenu = new Menu(Resources.getText(371), 3);
               this.modeMenu.addItem(Resources.getText(364), 0);
               this.modeMenu.addItem(Resources.getText(523), 1);
               this.modeMenu.setLeftKey(Resources.getText(518));
               this.modeMenu.setRightKey(Resources.getText(515));
               Audio.play(8, false);
               setScreen(16);
               return;
            case 3:
               this.titleMenu = null;
               this.aboutMenu = new Menu(Resources.getText(493), 4);
               this.aboutMenu.addLine(Resources.getText(494));
               this.aboutMenu.setLeftKey(Resources.getText(514));
               this.aboutMenu.setRightKey(Resources.getText(515));
               this.aboutMenu.setCursor(1);
               setScreen(30);
               return;
            case 4:
               this.titleMenu = null;
               this.buildSettingsMenu(5);
               Audio.play(8, false);
               setScreen(20);
               return;
            case 5:
               this.titleMenu = null;
               this.helpMenu = new Menu(Resources.getText(446), 3);
               this.helpMenu.addItem(Resources.getText(447), 0);
               this.helpMenu.addItem(Resources.getText(448), 1);
               this.helpMenu.addItem(Resources.getText(449), 2);
               this.helpMenu.addItem(Resources.getText(450), 3);
               this.helpMenu.addItem(Resources.getText(451), 4);
               this.helpMenu.addItem(Resources.getText(373), 5);
               this.helpMenu.addItem(Resources.getText(452), 6);
               this.helpMenu.setLeftKey(Resources.getText(518));
               this.helpMenu.setRightKey(Resources.getText(515));
               Audio.play(8, false);
               setScreen(7);
               return;
            case 6:
               // Opens the purchase screen only while item 0 is still offered.
               if (Purchases.manager.hasItem(0)) {
                  Purchases.manager.open();
               }

               return;
            case 7:
               this.titleMenu = null;
               Audio.stopAll();
               this.buildCreditsMenu();
               setScreen(50);
               return;
            default:
               break;
            }
         }

         // The exit question starts with the cursor on its second item, so a quick confirm does
         // not exit.
         if (key == 263) {
            this.confirmMenu = new Menu(Resources.getText(453), 3);
            this.confirmMenu.addItem(Resources.getText(439), 0);
            this.confirmMenu.addItem(Resources.getText(440), 1);
            this.confirmMenu.setLeftKey(Resources.getText(518));
            this.confirmMenu.setRightKey(Resources.getText(515));
            this.confirmMenu.setCursor(1);
            Audio.play(9, false);
            setScreen(9);
            return;
         }
      }

   }

   /**
    * Rebuilds the six labels for levelIndex and updates the left key, which is removed for a
    * locked championship.
    */
   private void updateLevelLabels() {
      if (this.levelLabels == null) {
         this.levelLabels = new String[6];
      }

      this.levelLabels[0] = Resources.getText(550) + " " + courseLevels[levelIndex];
      this.levelLabels[1] = Resources.getText(551);
      // Course names are wrapped to 202 pixels and at most two lines are kept, the second going
      // into the next label.
      this.levelLabels[2] = Resources.getText(552) + " 1: " + Resources.getText(levelTable[courseTable[levelIndex][0]][4]);
      Vector lines = new Vector();
      Menu.wrapText(this.levelLabels[2], lines, 202, TextRenderer.font);
      this.levelLabels[2] = (String)lines.elementAt(0);
      if (lines.size() > 1) {
         this.levelLabels[3] = (String)lines.elementAt(1);
      } else {
         this.levelLabels[3] = "";
      }

      lines.removeAllElements();
      // A championship with one course leaves both second-course labels blank.
      if (courseTable[levelIndex].length > 1) {
         this.levelLabels[4] = Resources.getText(552) + " 2: " + Resources.getText(levelTable[courseTable[levelIndex][1]][4]);
         Menu.wrapText(this.levelLabels[4], lines, 202, TextRenderer.font);
         this.levelLabels[4] = (String)lines.elementAt(0);
         if (lines.size() > 1) {
            this.levelLabels[5] = (String)lines.elementAt(1);
         } else {
            this.levelLabels[5] = "";
         }
      } else {
         this.levelLabels[5] = "";
         this.levelLabels[4] = "";
      }

      // Championships past unlockedCourse are shown but cannot be chosen: the left key is removed
      // and drawChampionshipScreen ignores confirm.
      if (levelIndex > unlockedCourse) {
         this.levelMenu.setLeftKey(null);
         return;
      }

      this.levelMenu.setLeftKey(Resources.getText(518));
   }

   /**
    * Draws the championship panel (labels, preview strip, race markers and arrows) and handles
    * left, right, confirm and back.
    */
   private void drawChampionshipScreen(Graphics graphics) {
      this.levelMenu.draw(graphics);
      int top = Menu.topOffset(0);
      // The same height as levelBuffer in loadLevelSelect, plus the frame header.
      int boxHeight = (TextRenderer.font.lineHeight + 4) * 6 + 24 + 56 + Menu.headerHeight();
      int boxTop;
      // Centres the box between the menu top and y = 298.
      int boxBottom = (boxTop = top + (298 - top - boxHeight) / 2) + boxHeight;
      Menu.drawFrame(graphics, Resources.getText(393 + levelIndex), null, 9, boxTop, 222, boxHeight);
      graphics.setClip(0, 0, 240, 320);
      int labelIndent = TextRenderer.font.width(Resources.getText(552) + " 2: ");
      int lineY = boxTop + Menu.headerHeight() + 8;

      for(int line = 0; line < this.levelLabels.length; ++line) {
         if (line != 3 && line != 5) {
            TextRenderer.font.draw(this.levelLabels[line], 15, lineY, graphics);
         } else {
            TextRenderer.font.draw(this.levelLabels[line], labelIndent + 15, lineY, graphics);
         }

         lineY += TextRenderer.font.lineHeight + 4;
      }

      int firstCourse;
      Image firstImage = Resources.getImage((firstCourse = courseTable[levelIndex][0]) + 334);
      int secondCourse;
      Image secondImage = (secondCourse = courseTable[levelIndex].length > 1 ? courseTable[levelIndex][1] : -1) != -1 ? Resources.getImage(secondCourse + 334) : null;
      // The strip is 160 pixels for one course; two courses take 80 each with a 2-pixel gap, 162
      // in all, starting at x 39.
      int previewWidth = 160 + (secondCourse != -1 ? 2 : 0);
      int previewX = 240 - previewWidth >> 1;
      int previewY = boxBottom - 56 - 12;
      graphics.drawRGB(this.levelBackdrop, 0, 162, previewX - 2, previewY + 2, previewWidth, 56, true);
      // The first image is clipped to the whole strip or only to its left half; the second half
      // starts at previewX + 82.
      graphics.setClip(previewX, previewY, secondCourse == -1 ? previewWidth : previewWidth - 2 >> 1, 56);
      graphics.drawImage(firstImage, previewX - this.levelOffsets[firstCourse][0], previewY - this.levelOffsets[firstCourse][1], 0);
      int halfWidth = previewWidth - 2 >> 1;
      if (secondImage != null) {
         int secondX = previewX + (halfWidth + 2);
         graphics.setClip(secondX, previewY, halfWidth, 56);
         graphics.drawImage(secondImage, secondX - this.levelOffsets[secondCourse][0], previewY - this.levelOffsets[secondCourse][1], 0);
      }

      graphics.setClip(0, 0, 240, 320);
      int leftShift = this.scrollOffset < 0 ? this.scrollOffset : 0;
      int rightShift = this.scrollOffset > 0 ? this.scrollOffset : 0;
      // A locked championship gets the overlay and a lock in its corner instead of race markers.
      if (levelIndex > unlockedCourse) {
         graphics.drawRGB(this.levelBuffer, 0, 218, 11, boxTop + Menu.headerHeight(), 218, boxHeight - Menu.headerHeight(), true);
         Image lockIcon = Resources.getImage(41);
         graphics.drawImage(lockIcon, 225 - lockIcon.getWidth(), boxTop + Menu.headerHeight() + 4, 20);
      } else {
         // Race markers sit at x 44 + race × 80: a finished race gets image 47, a later one a
         // lock, and the next race to play none.
         int race = courseTable[levelIndex].length;

         while(--race >= 0) {
            if (courseProgress[levelIndex] > race) {
               Image doneIcon = Resources.getImage(47);
               graphics.drawImage(doneIcon, 44 + race * 160 / 2, boxBottom - 16 - doneIcon.getHeight(), 20);
               continue;
            }

            if (courseProgress[levelIndex] < race) {
               Image lockIcon = Resources.getImage(41);
               graphics.drawImage(lockIcon, 44 + race * 160 / 2, boxBottom - 16 - lockIcon.getHeight(), 20);
            }
         }
      }

      graphics.drawImage(Resources.getImage(36), leftShift + 24, boxBottom - 28 - 8, 3);
      graphics.drawImage(Resources.getImage(37), rightShift + 215, boxBottom - 28 - 8, 3);
      if (this.scrollOffset < 0) {
         ++this.scrollOffset;
      } else if (this.scrollOffset > 0) {
         --this.scrollOffset;
      }

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         // Confirm is ignored while the shown championship is locked.
         if (key != 388 && key != 262 || levelIndex > unlockedCourse) {
            if (key == 263) {
               try {
                  // Leaving frees what loadLevelSelect loaded and drops its buffers before the
                  // title menu is rebuilt.
                  Resources.free(852295, 3);
                  Resources.unload(340, 1);
                  Resources.flush();
               } catch (Exception e) {
               }

               this.levelBuffer = null;
               this.levelMenu = null;
               this.levelBackdrop = null;
               this.levelLabels = null;
               this.levelOffsets = null;
               this.buildMainMenu();
               this.titleMenu.setCursor(1);
               pendingKeys.removeAllElements();
               Audio.play(9, false);
               setScreen(5);
               return;
            }

            if (key == 384) {
               // Left wraps around, e.g. from 0 to 4 with five championships.
               levelIndex = (courseTable.length + levelIndex - 1) % courseTable.length;
               this.updateLevelLabels();
               this.scrollOffset = -4;
            }

            if (key == 385) {
               levelIndex = ++levelIndex % courseTable.length;
               this.updateLevelLabels();
               this.scrollOffset = 4;
            }
            continue;
         }

         // Entering starts at the race given by courseProgress, or at the first race again once
         // all races are won.
         trackIndex = levelIndex;
         if (courseProgress[trackIndex] < courseTable[trackIndex].length) {
            championshipCourse = courseTable[trackIndex][courseProgress[trackIndex]];
         } else {
            championshipCourse = courseTable[trackIndex][0];
         }

         this.levelMenu = null;
         this.levelBuffer = null;
         this.levelBackdrop = null;
         this.levelLabels = null;
         this.levelOffsets = null;

         try {
            Resources.free(852295, 3);
            Resources.unload(340, 1);
            Resources.flush();
         } catch (Exception e) {
         }

         Audio.play(8, false);
         this.buildTrackMenu();
         setScreen(11);
         return;
      }

   }

   /**
    * Pre-race screen: two 119-pixel tabs split by a 2-pixel bar at x 119, the car on the left and
    * the course on the right; item 0 starts, 1 opens the car screen, 2 the course screen.
    */
   private void drawRaceSetupScreen(Graphics graphics) {
      this.tuneMenu.draw(graphics);
      int panelTop;
      int tabY = panelTop = Menu.topOffset(3) + 4;
      int panelHeight = 298 - panelTop;
      int header = Menu.headerHeight();
      Menu.drawPanel(graphics, 0, tabY + header, 240, panelHeight - header, true);
      graphics.setClip(0, 0, 240, 320);
      Menu.drawTab(graphics, 0, tabY, 119);
      Menu.drawTab(graphics, 121, tabY, 119);
      graphics.setClip(0, 0, 240, 320);
      Menu.drawLabel(graphics, Resources.getText(SpriteBase.frameTableA[currentCar][5]), 4, tabY, 112);
      Menu.drawLabel(graphics, Resources.getText(levelTable[currentCourse][4]), 124, tabY, 112);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(5570560);
      graphics.fillRect(119, tabY, 2, panelHeight);
      graphics.drawImage(this.carImage, 60 - this.carImage.getWidth() / 2, tabY + header + (panelHeight - header) / 2 - this.carImage.getHeight() / 2, 20);
      Image courseImage = Resources.getImage(levelTable[currentCourse][1]);
      graphics.drawImage(courseImage, 180 - courseImage.getWidth() / 2, tabY + header + (panelHeight - header) / 2 - courseImage.getHeight() / 2, 20);
      // The course with name text 409 gets image 327 in its tab.
      if (levelTable[currentCourse][4] == 409) {
         graphics.drawImage(Resources.getImage(327), 128, tabY + 10 + 12 + 4, 20);
      }

      // A championship course already won gets the image 47 marker.
      if (gameMode == 1) {
         int race = courseTable[trackIndex].length;

         while(--race >= 0) {
            if (currentCourse == courseTable[trackIndex][race] && courseProgress[trackIndex] > race) {
               graphics.drawImage(Resources.getImage(47), 128, tabY + 10 + 12 + 4, 20);
            }
         }
      }

      Menu.drawHint();

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.tuneMenu.handleKey(key);
         if (key == 388 || key == 262) {
            switch(this.tuneMenu.getSelected()) {
            // Releases the setup images, shows the race loading screen and starts the loader
            // thread for state 6.
            case 0:
               this.clearCarData();
               Resources.unpin(levelTable[currentCourse][1], 3);
               Resources.unpin(327, 3);
               Menu.prepareRace();
               Audio.stopAll();
               startRaceLoading();
               this.tuneMenu = null;
               setScreen(6);
               new Thread(this).start();
               return;
            case 1:
               this.detailMenu = new Menu(Resources.getText(382), 0);
               this.detailMenu.setLeftKey(Resources.getText(518));
               this.detailMenu.setRightKey(Resources.getText(515));
               this.returnIndex = currentCar;
               // Colour edits work on carPaints while Viewport.paintIndices keeps the previous
               // colours; confirm copies the edits over, back restores from it.
               System.arraycopy(Viewport.paintIndices, 0, carPaints, 0, Viewport.paintIndices.length);
               this.loadCarData();
               // statCounters[5] reaches 18 only when every car is unlocked (3 at start plus 15
               // from trackPieces), so the lock overlay is allocated only while some car can still
               // be locked.
               if (statCounters[5] < 18) {
                  // Sized to match the area drawCarScreen covers for a locked car.
                  int height = 286 - (Menu.topOffset(0) + 4) - (8 + TextRenderer.font.lineHeight) - 2;
                  this.levelBuffer = new int[height * 228];
                  fillBuffer(this.levelBuffer, 228, height, -1602945024, (byte)92);
               }

               Audio.play(8, false);
               setScreen(12);
               return;
            case 2:
               this.optionMenu = new Menu(Resources.getText(381), 0);
               this.optionMenu.setLeftKey(Resources.getText(518));
               this.optionMenu.setRightKey(Resources.getText(515));

               try {
                  Resources.pin(852295, 2);
                  Resources.flush();
               } catch (Exception e) {
               }

               this.savedCourse = currentCourse;
               Menu.refresh();
               if (isTrackLocked(currentCourse)) {
                  this.optionMenu.setLeftKey(null);
               } else {
                  this.optionMenu.setLeftKey(Resources.getText(518));
               }

               // statCounters[6] reaches 7, the number of courses, only when all are unlocked, so
               // the overlay is made only while one can still be locked.
               if (statCounters[6] < 7) {
                  int width = Resources.getImage(levelTable[currentCourse][5]).getWidth();
                  int height = Resources.getImage(levelTable[currentCourse][5]).getHeight();
                  this.levelBuffer = new int[width * height];
                  fillBuffer(this.levelBuffer, width, height, -1602945024, (byte)92);
               }

               Audio.play(8, false);
               setScreen(15);
               return;
            default:
               break;
            }
         }

         if (key == 263) {
            Audio.play(9, false);
            this.clearCarData();
            this.tuneMenu = null;
            Resources.unpin(852295 + currentCourse, 3);
            // Back returns to the title menu on the single-race path, otherwise to the
            // championship select screen.
            if (gameMode == 0) {
               this.buildMainMenu();
               this.titleMenu.setCursor(0);
               setScreen(5);
               return;
            }

            this.loadLevelSelect(trackIndex);
            this.levelMenu.setCursor(trackIndex);
            setScreen(22);
            return;
         }
      }

   }

   /**
    * Car screen: left and right change the car, up and down change its paint, confirm keeps both
    * and back restores the previous car and paints.
    */
   private void drawCarScreen(Graphics graphics) {
      this.detailMenu.draw(graphics);
      int top = Menu.topOffset(0) + 4;
      Menu.drawFrame(graphics, Resources.getText(SpriteBase.frameTableA[currentCar][5]), null, 4, top, 232, 286 - top);
      int contentTop;
      // The three text lines are centred on x 120 in the upper quarter of the content area and the
      // car image sits at three quarters.
      int textY = (contentTop = top + 8 + TextRenderer.font.lineHeight + 4) + (286 - contentTop) / 4 - TextRenderer.font.lineHeight * 3 / 2 - 4;
      TextRenderer.font.draw(this.titleLine, 120, textY, graphics, 17);
      int secondY = textY + (TextRenderer.font.lineHeight + 4);
      TextRenderer.font.draw(this.subtitleLine, 120, secondY, graphics, 17);
      int thirdY = secondY + (TextRenderer.font.lineHeight + 4);
      TextRenderer.font.draw(this.infoLine, 120, thirdY, graphics, 17);
      int imageY = contentTop + (286 - contentTop) * 3 / 4 - 4;
      graphics.drawImage(this.carImage, 120, imageY, 3);
      int imageWidth = this.carImage.getWidth();
      int arrowWidth = Resources.getImage(36).getWidth();
      int leftShift = this.scrollOffset < 0 ? this.scrollOffset : 0;
      int rightShift = this.scrollOffset > 0 ? this.scrollOffset : 0;
      if (this.scrollOffset < 0) {
         ++this.scrollOffset;
      } else if (this.scrollOffset > 0) {
         --this.scrollOffset;
      }

      Image paletteTop = Resources.getImage(38);
      Image paletteBottom = Resources.getImage(39);
      int swatchWidth;
      // Swatches are two thirds as tall as the palette images are wide, e.g. 30 wide and 20 tall.
      int swatchHeight = ((swatchWidth = paletteTop.getWidth()) << 1) / 3;
      int paletteX = 230 - swatchWidth;
      int paletteY = top + 8 + TextRenderer.font.lineHeight + 4;
      paletteY += 4;
      int paletteBottomY = 278 - paletteBottom.getHeight();
      graphics.drawImage(paletteTop, paletteX, paletteY, 20);
      int listTop = paletteY + (paletteTop.getHeight() + 4);
      // The middle row of the list: 150 pixels of list with a 22-pixel pitch fits 6 rows, so
      // selectedRow is 3 and the fourth row is highlighted.
      int selectedRow = (paletteBottomY - listTop) / (swatchHeight + 2) / 2;
      graphics.setClip(paletteX, listTop, swatchWidth, paletteBottomY - listTop);
      // Half of the leftover height goes above the first swatch, 9 pixels in that example.
      int swatchY = listTop + (paletteBottomY - listTop) % (swatchHeight + 2) / 2;
      // The top row shows the current paint plus selectedRow, so the current paint lands on the
      // highlighted row.
      int color = (carPaints[currentCar] + selectedRow) % Viewport.palette.length;

      while(swatchY + swatchHeight < paletteBottomY) {
         graphics.setColor(TrigTable.blend(16711680, Viewport.palette[color][0], Viewport.palette[color][1], Viewport.palette[color][2]));
         graphics.fillRect(paletteX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
         if (selectedRow == 0) {
            graphics.setColor(0);
            graphics.drawRect(paletteX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
            graphics.setColor(16777215);
            graphics.drawRect(paletteX, swatchY, swatchWidth - 2, swatchHeight - 2);
         }

         // Each lower row shows the previous palette colour, wrapping around the palette.
         color = (color + Viewport.palette.length - 1) % Viewport.palette.length;
         swatchY += swatchHeight + 2;
         --selectedRow;
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(paletteBottom, paletteX, paletteBottomY, 20);
      // A locked car gets the overlay over the whole content area, which relies on levelBuffer
      // having been made while a car could be locked.
      if (carLocked[currentCar]) {
         int lockTop = top + 8 + TextRenderer.font.lineHeight;
         graphics.drawRGB(this.levelBuffer, 0, 228, 6, lockTop, 228, 286 - lockTop - 2, true);
         Image lockIcon = Resources.getImage(41);
         graphics.drawImage(lockIcon, 8, 282 - lockIcon.getHeight(), 20);
      }

      graphics.drawImage(Resources.getImage(36), (240 - imageWidth - arrowWidth) / 2 - 8 + leftShift, imageY, 3);
      graphics.drawImage(Resources.getImage(37), (imageWidth + 240 + arrowWidth) / 2 + 8 + rightShift, imageY, 3);
      Menu.drawHint();

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         // Confirm is ignored while the shown car is locked.
         if (key != 388 && key != 262 || carLocked[currentCar]) {
            if (key == 384) {
               // Steps over cars that isCarHidden rejects; at least one car must pass, or this
               // loop never ends.
               while(isCarHidden(currentCar = (currentCar + SpriteBase.frameTableA.length - 1) % SpriteBase.frameTableA.length)) {
               }

               if (carLocked[currentCar]) {
                  this.detailMenu.setLeftKey(null);
               } else {
                  this.detailMenu.setLeftKey(Resources.getText(518));
               }

               this.loadCarData();
               this.scrollOffset = -4;
               Audio.play(8, false);
            }

            if (key == 385) {
               while(isCarHidden(currentCar = (currentCar + 1) % SpriteBase.frameTableA.length)) {
               }

               if (carLocked[currentCar]) {
                  this.detailMenu.setLeftKey(null);
               } else {
                  this.detailMenu.setLeftKey(Resources.getText(518));
               }

               this.loadCarData();
               this.scrollOffset = 4;
               Audio.play(9, false);
            }

            // Paint changes apply only to unlocked cars and wrap around the palette.
            if (key == 386 && !carLocked[currentCar]) {
               carPaints[currentCar] = (carPaints[currentCar] + 1) % Viewport.palette.length;
               this.loadCarData();
               Audio.play(8, false);
            }

            if (key == 387 && !carLocked[currentCar]) {
               carPaints[currentCar] = (carPaints[currentCar] - 1 + Viewport.palette.length) % Viewport.palette.length;
               this.loadCarData();
               Audio.play(9, false);
            }

            if (key == 263) {
               // Back throws away the paint edits by copying the committed paints back over
               // carPaints.
               System.arraycopy(Viewport.paintIndices, 0, carPaints, 0, Viewport.paintIndices.length);
               currentCar = this.returnIndex;
               this.loadCarData();
               currentCarData = null;
               this.levelBuffer = null;
               this.detailMenu = null;
               pendingKeys.removeAllElements();
               Audio.play(9, false);
               setScreen(11);
               return;
            }
            continue;
         }

         // Confirm keeps the car for the current mode and commits the edited paints to
         // Viewport.paintIndices.
         this.levelBuffer = null;
         currentCarData = null;
         this.detailMenu = null;
         pendingKeys.removeAllElements();
         Audio.play(8, false);
         if (gameMode == 0) {
            freeRaceCar = currentCar;
         } else {
            championshipCars[trackIndex] = currentCar;
         }

         System.arraycopy(carPaints, 0, Viewport.paintIndices, 0, Viewport.paintIndices.length);
         setScreen(11);
         return;
      }

   }

   // Cars that may not be chosen in the current championship or on the special track.
   private static boolean isCarHidden(int car) {
      // In a championship of level 1, 2 or 3, cars whose first frame-table value is above 206, 200
      // or 194 are hidden.
      if (gameMode == 1) {
         int record = SpriteBase.frameTableA[car][0];
         switch(courseLevels[trackIndex]) {
         case 1:
            if (record > 206) {
               return true;
            }

            return false;
         case 2:
            if (record > 200) {
               return true;
            }

            return false;
         case 3:
            if (record > 194) {
               return true;
            }

            return false;
         default:
            break;
         }
      }

      // On the course with name text 409 only cars 0 to 5 and 9 to 11 may be chosen.
      if (levelTable[currentCourse][4] == 409) {
         switch(car) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 9:
         case 10:
         case 11:
            return false;
         default:
            return true;
         }
      }

      return false;
   }

   /**
    * Course screen: left and right change the course, confirm keeps an unlocked one and back
    * restores savedCourse; both end by storing the course for the mode.
    */
   private void drawCourseScreen(Graphics graphics) {
      this.optionMenu.draw(graphics);
      int top = Menu.topOffset(0) + 4;
      Image courseImage = Resources.getImage(levelTable[currentCourse][1]);
      Image mapImage;
      int mapWidth = (mapImage = Resources.getImage(levelTable[currentCourse][5])).getWidth();
      int frameBottom = top + mapImage.getHeight() + Menu.headerHeight();
      int mapX = (240 - mapWidth) / 2;
      Menu.drawFrame(graphics, Resources.getText(levelTable[currentCourse][4]), null, mapX - 2, top, mapWidth + 4, frameBottom - top + 2);
      graphics.setClip(0, 0, 240, 320);
      int mapY = top + Menu.headerHeight();
      graphics.drawImage(mapImage, mapX, mapY, 20);
      graphics.drawImage(courseImage, (240 - courseImage.getWidth()) / 2, frameBottom - 8 - courseImage.getHeight(), 20);
      if (levelTable[currentCourse][4] == 409) {
         graphics.drawImage(Resources.getImage(327), mapX + 4, mapY + mapImage.getHeight() - 4 - Resources.getImage(327).getHeight(), 20);
      }

      int leftShift = this.scrollOffset < 0 ? this.scrollOffset : 0;
      int rightShift = this.scrollOffset > 0 ? this.scrollOffset : 0;
      // A locked course gets the overlay over its map, which relies on levelBuffer having been
      // made while a course could be locked.
      if (isTrackLocked(currentCourse)) {
         graphics.drawRGB(this.levelBuffer, 0, mapImage.getWidth(), mapX, mapY, mapImage.getWidth(), mapImage.getHeight(), true);
         Image lockIcon = Resources.getImage(41);
         graphics.drawImage(lockIcon, mapX + mapWidth - 4 - lockIcon.getWidth(), mapY + mapImage.getHeight() - 4 - lockIcon.getHeight(), 20);
      }

      // Arrows are drawn only when there is another course to pick.
      if (gameMode == 0 || courseTable[trackIndex].length > 1) {
         graphics.drawImage(Resources.getImage(36), mapX + mapWidth / 8 + leftShift, frameBottom - mapImage.getHeight() / 3, 3);
         graphics.drawImage(Resources.getImage(37), mapX + mapWidth * 7 / 8 + rightShift, frameBottom - mapImage.getHeight() / 3, 3);
      }

      if (this.scrollOffset < 0) {
         ++this.scrollOffset;
      } else if (this.scrollOffset > 0) {
         --this.scrollOffset;
      }

      if (gameMode == 1) {
         int race = courseTable[trackIndex].length;

         while(--race >= 0) {
            if (currentCourse == courseTable[trackIndex][race] && courseProgress[trackIndex] > race) {
               Image doneIcon = Resources.getImage(47);
               graphics.drawImage(doneIcon, mapX + 4, mapY + mapImage.getHeight() - 4 - doneIcon.getHeight(), 20);
            }
         }
      }

      Menu.drawHint();
      boolean done = false;

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         // Confirm is ignored on a locked course.
         if ((key == 388 || key == 262) && !isTrackLocked(currentCourse)) {
            pendingKeys.removeAllElements();
            // In a free race, after a course change the chosen car may no longer be allowed. It is
            // replaced by car 9 when that car is unlocked, otherwise by car 3.
            if (gameMode == 0 && isCarHidden(freeRaceCar)) {
               if (carLocked[9]) {
                  freeRaceCar = 3;
                  currentCar = 3;
               } else {
                  freeRaceCar = 9;
                  currentCar = 9;
               }
            }

            this.loadCarData();
            done = true;
         }

         // In a championship, courses outside it are skipped; on the single-race path every course
         // is shown, locked or not.
         if (key == 384) {
            do {
               currentCourse = (currentCourse + levelTable.length - 1) % levelTable.length;
            } while(gameMode == 1 && isTrackExcluded(trackIndex, currentCourse));

            if (isTrackLocked(currentCourse)) {
               this.optionMenu.setLeftKey(null);
            } else {
               this.optionMenu.setLeftKey(Resources.getText(518));
            }

            Menu.refresh();
            this.scrollOffset = -4;
            Audio.play(8, false);
         }

         if (key == 385) {
            do {
               currentCourse = (currentCourse + 1) % levelTable.length;
            } while(gameMode == 1 && isTrackExcluded(trackIndex, currentCourse));

            if (isTrackLocked(currentCourse)) {
               this.optionMenu.setLeftKey(null);
            } else {
               this.optionMenu.setLeftKey(Resources.getText(518));
            }

            Menu.refresh();
            this.scrollOffset = 4;
            Audio.play(9, false);
         }

         // Back restores the course held when the screen opened.
         if (key == 263) {
            currentCourse = this.savedCourse;
            pendingKeys.removeAllElements();
            done = true;
         }
      }

      // Reloads the setup screen's course image and image 327 before returning to it.
      if (done) {
         try {
            Resources.free(852295, 3);
            Resources.load(levelTable[currentCourse][1], 2);
            Resources.load(327, 2);
            Resources.flush();
         } catch (Exception e) {
         }

         if (gameMode == 0) {
            freeRaceCourse = currentCourse;
         } else {
            championshipCourse = currentCourse;
         }

         this.optionMenu = null;
         this.levelBuffer = null;
         Audio.play(9, false);
         setScreen(11);
      }
   }

   /**
    * True when the course is not one of the championship's races.
    */
   private static boolean isTrackExcluded(int championship, int course) {
      int length = courseTable[championship].length;

      while(--length >= 0) {
         if (courseTable[championship][length] == course) {
            return false;
         }
      }

      return true;
   }

   /**
    * On the single-race path the course lock flag decides; in a championship a course is open once
    * its race position is at most courseProgress, so with {1, 2} and progress 1 both are open and
    * with progress 0 only course 1.
    */
   private static boolean isTrackLocked(int course) {
      if (gameMode == 0) {
         return levelLocked[course];
      }

      int length = courseTable[trackIndex].length;

      while(--length >= 0) {
         if (course == courseTable[trackIndex][length] && courseProgress[trackIndex] >= length) {
            return false;
         }
      }

      return true;
   }

   /**
    * Drops the car texts and image when the setup screen is left.
    */
   private void clearCarData() {
      currentCarData = null;
      this.titleLine = null;
      this.subtitleLine = null;
      this.infoLine = null;
      this.carImage = null;
   }

   /**
    * Fills the three car lines and loads carImage in the car's current paint.
    */
   private void loadCarData() {
      currentCarData = SpriteBase.loadFrameData(SpriteBase.frameTableA[currentCar][0]);
      this.titleLine = Resources.getText(413);
      switch(currentCarData[7]) {
      case 1:
      case 2:
      case 3:
         this.titleLine = this.titleLine + currentCarData[7];
         break;
      default:
         break;
      }

      this.subtitleLine = Resources.getText(414);
      switch(currentCarData[6]) {
      case 0:
         this.subtitleLine = this.subtitleLine + Resources.getText(520);
         break;
      case 1:
         this.subtitleLine = this.subtitleLine + Resources.getText(521);
         break;
      case 2:
         this.subtitleLine = this.subtitleLine + Resources.getText(522);
         break;
      default:
         break;
      }

      this.infoLine = Resources.getText(415);
      // The third line shows entry 0 shifted right by 10 followed by text 412, e.g. 204800 becomes
      // 200.
      this.infoLine = this.infoLine + (currentCarData[0] >> 10);
      this.infoLine = this.infoLine + Resources.getText(412);

      try {
         Resources.flush();
         Resources.load(SpriteBase.frameTableA[currentCar][6], 1);
         Resources.flush();
         // The image is built from the car's frame data with its paint, then its source is
         // unpinned.
         this.carImage = SpriteBase.loadImage(SpriteBase.frameTableA[currentCar][6], carPaints[currentCar]);
         Resources.unpin(SpriteBase.frameTableA[currentCar][6], 3);
      } catch (Exception e) {
      }
   }

   /**
    * Exit question from the title: item 0 ends the application, item 1 or back returns to the
    * title.
    */
   private void drawExitConfirmScreen(Graphics graphics) {
      this.confirmMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.confirmMenu.handleKey(key);
         if (key == 388 || key == 262) {
            switch(this.confirmMenu.getSelected()) {
            case 0:
               App.exit();
               return;
            case 1:
               this.confirmMenu = null;
               Audio.play(8, false);
               setScreen(5);
               return;
            default:
               break;
            }
         }

         if (key == 263) {
            this.confirmMenu = null;
            Audio.play(9, false);
            setScreen(5);
            return;
         }
      }

   }

   /**
    * A help page; back returns to the help list.
    */
   private void drawHelpPageScreen(Graphics graphics) {
      this.infoMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.infoMenu.handleKey(key);
         if (key == 263) {
            this.infoMenu = null;
            Audio.play(9, false);
            setScreen(7);
            return;
         }
      }

   }

   /**
    * Online menu: item 0 fetches this course's board, 1 opens the filter screen, 2 shows the list
    * fetched after registration, 3 edits the name.
    */
   private void drawRankingMenuScreen(Graphics graphics) {
      this.rankingMenu.draw(graphics);
      Menu.drawHint();
      Audio.play(13, true);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.rankingMenu.handleKey(key);
         if (key == 388 || key == 262) {
            switch(this.rankingMenu.getSelected()) {
            case 0:
               if (nameInput == null) {
                  nameInput = new NameInput(this);
               }

               // Requests up to 50 entries of this course's board; 655360 = 10 × 65536 tells the
               // wait screen to return to this menu with cursor 0.
               nameInput.requestScores(1, "Track" + (currentCourse + 1) + "/%", "%", 1, 50);
               this.setLoading(false);
               this.dialogState = 655360;
               setScreen(31);
               return;
            case 1:
               this.buildSortMenu();
               setScreen(34);
               return;
            case 2:
               this.dialogMenu = null;
               if (this.trackListCache != null) {
                  this.trackListCache = null;
               }

               // Shows the entries fetched after registration under the course-6 title with no new
               // request.
               this.trackListCache = this.trackList;
               this.showRankingTable(503, 6);
               System.gc();
               pendingKeys.removeAllElements();
               // 655362 returns to this menu with cursor 2 when the table is left.
               this.dialogState = 655362;
               setScreen(33);
               return;
            case 3:
               this.initNameEntry();
               setScreen(36);
               return;
            default:
               break;
            }
         }

         if (key == 263) {
            this.helpMenu = null;
            this.buildMainMenu();
            this.titleMenu.setCursor(3);
            pendingKeys.removeAllElements();
            Audio.play(9, false);
            setScreen(5);
         }
      }

   }

   /**
    * Registration prompt: confirm stops sound, registers and waits under 327683 = 5 × 65536 + 3,
    * so a cancel or error returns to the title with cursor 3.
    */
   private void drawRegisterScreen(Graphics graphics) {
      this.aboutMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.aboutMenu.handleKey(key);
         if (key != 388 && key != 262) {
            if (key == 263) {
               this.aboutMenu = null;
               this.buildMainMenu();
               this.titleMenu.setCursor(3);
               pendingKeys.removeAllElements();
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(5);
               return;
            }
            continue;
         }

         Audio.stopAll();
         if (nameInput == null) {
            nameInput = new NameInput(this);
         }

         this.trackRefreshing = false;
         nameInput.register();
         this.aboutMenu = null;
         this.setLoading(false);
         this.dialogState = 327683;
         setScreen(31);
         return;
      }

   }

   // Waiting screen while an online request runs; the result arrives through onNetworkResult.
   private void drawWaitScreen(Graphics graphics) {
      Menu.drawBackground(graphics);
      // The heading is the wait text chosen by loadingFlag, in capitals.
      TextRenderer.largeFont.draw(Resources.getText(this.loadingFlag ? 534 : 497).toUpperCase(), 4 + (232 - TextRenderer.smallFont.width(Resources.getText(this.loadingFlag ? 534 : 497).toUpperCase()) >> 1), 240, graphics);
      int backWidth = TextRenderer.smallFont.width(Resources.getText(515));
      TextRenderer.smallFont.draw(Resources.getText(515), 240 - Menu.margin - backWidth, 320 - Menu.margin - TextRenderer.smallFont.lineHeight, graphics);

      // Key 263 cancels the wait and returns to the screen held in the high half of dialogState.
      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.dialogMenu.handleKey(key);
         if (key == 263) {
            switch(this.dialogState) {
            case 327683:
               this.dialogMenu = null;
               this.buildMainMenu();
               this.titleMenu.setCursor(3);
               pendingKeys.removeAllElements();
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(5);
               break;
            case 655360:
               this.dialogMenu = null;
               this.buildRankingMenu();
               this.rankingMenu.setCursor(0);
               pendingKeys.removeAllElements();
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(10);
               break;
            case 1572864:
            case 2031616:
               this.dialogMenu = null;
               this.buildSaveMenu();
               this.saveMenu.setCursor(0);
               pendingKeys.removeAllElements();
               setScreen(24);
               break;
            case 2228224:
               this.dialogMenu = null;
               this.buildSortMenu();
               pendingKeys.removeAllElements();
               setScreen(34);
               break;
            default:
               break;
            }

            // The wait no longer belongs to any request, so a late reply is not acted on.
            this.dialogState = -1;
         }
      }

      // A reply of 1 continues the flow; 2 or 3 shows the connection error screen.
      if (pendingChoice != -1) {
         switch(pendingChoice) {
         case 1:
            switch(this.dialogState) {
            // Registration takes two replies: the first triggers the top-10 request for
            // "Track7/%", the second stores its entries and opens the online menu.
            case 327683:
               if (this.trackRefreshing) {
                  if (this.trackList == null) {
                     this.trackList = nameInput.getEntries();
                  }

                  this.dialogMenu = null;
                  this.trackRefreshing = false;
                  pendingKeys.removeAllElements();
                  this.buildRankingMenu();
                  setScreen(10);
                  break;
               }

               // The follow-up request is sent only when NameInput is not busy; otherwise a later
               // reply may try again.
               if (!nameInput.isBusy()) {
                  nameInput.requestScores(1, "Track7/%", "%", 1, 10);
                  this.trackRefreshing = true;
                  if (this.trackList != null) {
                     this.trackList = null;
                  }
               }
               break;
            // A fetched board is stored in trackListCache for the table.
            case 655360:
            case 2228224:
               if (this.trackListCache != null) {
                  this.trackListCache = null;
                  System.gc();
               }

               if (nameInput != null) {
                  this.trackListCache = nameInput.getEntries();
               }

               this.dialogMenu = null;
               pendingKeys.removeAllElements();
               // An empty friends list, asked for on the filter screen, shows a message screen
               // instead of an empty table.
               if ((this.dialogState >> 16 & 65535) != 10 && 2 == ((Integer)this.menuLabelIds.elementAt(this.sortState >> 16)).intValue() && this.trackListCache.length == 0) {
                  this.noFriendsMenu = new Menu(Resources.getText(493), 4);
                  this.noFriendsMenu.addLine(Resources.getText(549));
                  this.noFriendsMenu.setLeftKey(Resources.getText(514));
                  setScreen(39);
                  break;
               }

               // From the online menu the table shows currentCourse under text 502; from the
               // filter screen it shows the course from sortState under text 365.
               this.showRankingTable((this.dialogState >> 16 & 65535) == 10 ? 502 : 365, (this.dialogState >> 16 & 65535) == 10 ? currentCourse : this.sortState >> 8 & 255);
               setScreen(33);
               break;
            // The time was accepted: show the confirmation and restart sound 13.
            case 1572864:
               this.dialogMenu = null;
               this.timeSentMenu = new Menu(Resources.getText(545), 4);
               this.timeSentMenu.addLine(Resources.getText(546));
               this.timeSentMenu.setLeftKey(Resources.getText(543));
               pendingKeys.removeAllElements();
               Audio.play(13, true);
               setScreen(38);
               break;
            // The first submit had not gone through, so the time is sent again and the wait
            // continues under 1572864.
            case 2031616:
               nameInput.submitScore(Viewport.points, "Track" + (currentCourse + 1) + "/" + Resources.getText(SpriteBase.frameTableA[currentCar][5]) + SpriteBase.getGrade(currentCar), "param");
               this.dialogState = 1572864;
               break;
            default:
               break;
            }
            break;
         case 2:
         case 3:
            switch(this.dialogState) {
            case 327683:
            case 655360:
            case 1572864:
            case 2031616:
            case 2228224:
               this.dialogMenu = null;
               pendingKeys.removeAllElements();
               this.errorMenu = new Menu(Resources.getText(496), 4);
               this.errorMenu.addLine(Resources.getText(495));
               this.errorMenu.setLeftKey(Resources.getText(514));
               this.errorMenu.setCursor(1);
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(32);
               Audio.play(13, true);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         // Marks the reply as handled.
         pendingChoice = -1;
      }

   }

   /**
    * Connection error: only key 262 leaves, returning to the screen held in dialogState with
    * NameInput closed.
    */
   private void drawConnectionErrorScreen(Graphics graphics) {
      this.errorMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.errorMenu.handleKey(key);
         if (key == 262) {
            switch(this.dialogState) {
            case 327683:
               this.errorMenu = null;
               this.buildMainMenu();
               this.titleMenu.setCursor(3);
               pendingKeys.removeAllElements();
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(5);
               break;
            case 655360:
            case 655361:
               this.errorMenu = null;
               this.buildRankingMenu();
               // The low half of dialogState is the cursor to restore, 0 for 655360 and 1 for
               // 655361.
               this.rankingMenu.setCursor(this.dialogState & 65535);
               pendingKeys.removeAllElements();
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(10);
               break;
            case 1572864:
            case 2031616:
               this.errorMenu = null;
               this.buildSaveMenu();
               this.saveMenu.setCursor(0);
               pendingKeys.removeAllElements();
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(24);
               break;
            case 2228224:
               this.errorMenu = null;
               this.buildRankingMenu();
               this.rankingMenu.setCursor(1);
               pendingKeys.removeAllElements();
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(10);
               break;
            default:
               break;
            }

            this.dialogState = -1;
         }
      }

   }

   /**
    * Table of ten visible rows showing rank, name and time, with a scroll bar when there are more
    * than ten entries.
    */
   private void drawRankingTableScreen(Graphics graphics) {
      this.tableMenu.draw(graphics);
      this.tableMenu.drawOverlay(graphics);
      Menu.drawHint();
      int top;
      int frameTop = top = Menu.topOffset(0) + 4;
      // Row height is one and a half lines rounded down to even: a line height of 13 gives 18.
      int rowHeight = TextRenderer.font.lineHeight * 3 / 2 & 65534;
      int header;
      int frameHeight = (header = Menu.headerHeight()) + 1 + rowHeight * 10;
      Menu.drawFrame(graphics, Resources.getText(levelTable[this.tableCourse][4]), null, 8, frameTop, 224, frameHeight);
      graphics.setClip(0, 0, 240, 320);
      int listTop = top + header;
      int listHeight = frameHeight - (header + 1);
      boolean hasScrollbar = false;
      // With 15 entries and 18-pixel rows the table can scroll 5 × 18 = 90 pixels.
      int maxScroll = this.trackListCache.length > 10 ? rowHeight * (this.trackListCache.length - 10) : 0;
      if (this.trackListCache.length > 10) {
         hasScrollbar = true;
         graphics.setColor(5570560);
         graphics.drawRect(226, listTop, 6, listHeight);
         graphics.setColor(16777215);
         graphics.fillRect(227, listTop + 1, 4, listHeight - 1);
         graphics.setColor(5570560);
         // The 32-pixel thumb moves over listHeight - 35 pixels in proportion to scrollPos /
         // maxScroll.
         graphics.fillRect(228, listTop + 2 + (listHeight - 32 - 3) * this.scrollPos / maxScroll, 2, 32);
      }

      // Dividers after the three-character rank column and before the time column, whose width
      // comes from placeholderText.
      graphics.drawLine(TextRenderer.font.charWidth * 3 + 4 + 2, listTop, TextRenderer.font.charWidth * 3 + 4 + 2, listTop + rowHeight * 10 - 1);
      graphics.drawLine(220 - TextRenderer.font.width(placeholderText), listTop, 220 - TextRenderer.font.width(placeholderText), listTop + rowHeight * 10 - 1);
      int nameWidth = 240 - (32 + TextRenderer.font.charWidth * 3 + TextRenderer.font.width(placeholderText));
      int ellipsisWidth = TextRenderer.font.width("...");
      // scrollPos is always a multiple of rowHeight, so the first visible row is exact.
      int firstRow = this.scrollPos / rowHeight;
      int rowY = listTop + (1 + (rowHeight - TextRenderer.font.lineHeight >> 1));

      for(int row = firstRow; row < firstRow + 10; ++row) {
         if (this.trackListCache != null && row < this.trackListCache.length) {
            TextRenderer.font.draw("" + this.trackListCache[row].rank + ".", 12, rowY, graphics);
            String name = this.trackListCache[row].name.trim();
            if (TextRenderer.font.width(name) > nameWidth) {
               int cut;
               // Drops characters from the end until the rest plus "..." fits the name column.
               for(cut = name.length() - 1; TextRenderer.font.width(name.substring(0, cut)) > nameWidth - ellipsisWidth; --cut) {
               }

               name = name.substring(0, cut) + "...";
            }

            TextRenderer.font.draw("" + name, TextRenderer.font.charWidth * 3 + 8 + 2, rowY, graphics);
            String score = Viewport.formatValue(this.trackListCache[row].score).toString();
            TextRenderer.font.draw(score, 228 - TextRenderer.font.width(score) - (hasScrollbar ? 6 : 0), rowY, graphics);
         }

         if (row != firstRow + 10 - 1) {
            graphics.drawLine(8, rowY + TextRenderer.font.lineHeight, 232 - (hasScrollbar ? 6 : 1), rowY + TextRenderer.font.lineHeight);
         }

         rowY += rowHeight;
      }

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.tableMenu.handleKey(key);
         if (key == 263) {
            switch(this.dialogState) {
            case 655360:
            case 655362:
               this.tableMenu = null;
               this.buildRankingMenu();
               // Back returns to the online menu with the cursor from the low byte of dialogState.
               this.rankingMenu.setCursor(this.dialogState & 255);
               pendingKeys.removeAllElements();
               setScreen(10);
               return;
            case 2228224:
               this.tableMenu = null;
               this.buildSortMenu();
               pendingKeys.removeAllElements();
               setScreen(34);
               return;
            default:
               this.dialogState = -1;
               break;
            }
         }

         // Up, pressed or repeated, scrolls one row up, stopping at 0.
         if (key == 386 || key == 1154) {
            if (this.scrollPos > 0) {
               this.scrollPos -= rowHeight;
            }

            if (this.scrollPos < 0) {
               this.scrollPos = 0;
            }
         }

         // Down, pressed or repeated, scrolls one row down, stopping at maxScroll.
         if (key != 387 && key != 1155) {
            continue;
         }

         if (this.scrollPos < maxScroll) {
            this.scrollPos += rowHeight;
         }

         if (this.scrollPos > maxScroll) {
            this.scrollPos = maxScroll;
         }
      }

   }

   /**
    * Filter screen: key 262 stores the three choices and sends the request, back returns to the
    * online menu.
    */
   private void drawSortScreen(Graphics graphics) {
      this.sortMenu.draw(graphics);
      Menu.drawHint();

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.sortMenu.handleKey(key);
         if (key == 262) {
            // Choices are packed one per byte: filter 1, course 3 and view 1 give 1 | 3 << 8 | 1
            // << 16 = 66305.
            this.sortState = this.sortState & ~255 | this.sortMenu.getChoice(0);
            this.sortState = this.sortState & ~65280 | this.sortMenu.getChoice(1) << 8;
            this.sortState = this.sortState & ~16711680 | this.sortMenu.getChoice(2) << 16;
            if (nameInput == null) {
               nameInput = new NameInput(this);
            }

            int view = ((Integer)this.menuLabelIds.elementAt(this.sortState >> 16)).intValue();
            // Filter index 0 asks for every name; any other asks for names starting with its
            // label.
            String filter = (this.sortState & 255) == 0 ? "%" : Resources.getText(sortLabelIds[this.sortState & 255]) + "%";
            // View id 0 asks for the global board and 2 for the friends list; the board name is
            // "Track" plus the course number plus the filter.
            switch(view) {
            case 0:
               nameInput.requestScores(1, "Track" + ((this.sortState >> 8 & 255) + 1) + "/" + filter, "%", 0, 50);
               break;
            case 2:
               nameInput.requestFriends("Track" + ((this.sortState >> 8 & 255) + 1) + "/" + filter, "");
               break;
            default:
               break;
            }

            this.sortMenu = null;
            this.setLoading(false);
            pendingKeys.removeAllElements();
            // 2228224 = 34 × 65536 brings a cancel back to this screen.
            this.dialogState = 2228224;
            setScreen(31);
            return;
         }

         if (key == 263) {
            this.sortMenu = null;
            this.buildRankingMenu();
            this.rankingMenu.setCursor(1);
            pendingKeys.removeAllElements();
            setScreen(10);
            return;
         }
      }

   }

   /**
    * Name entry for sending a time: confirm with more than 3 characters saves the name and
    * submits; back returns to the after-race menu.
    */
   private void drawSubmitNameScreen(Graphics graphics) {
      this.nameMenu.draw(graphics);
      this.updateCursor();
      int y = Menu.topOffset(0) + 4;
      Vector lines = new Vector();
      Menu.wrapText(Resources.getText(508).toUpperCase(), lines, 224, TextRenderer.smallFont);
      int line = -1;

      while(++line < lines.size()) {
         TextRenderer.largeFont.draw((String)lines.elementAt(line), 240 - TextRenderer.largeFont.width((String)lines.elementAt(line)) >> 1, y, graphics);
         y += TextRenderer.largeFont.lineHeight + 8;
      }

      // The box holds the prompt line and the name row, each with padding.
      int boxHeight = (TextRenderer.font.lineHeight << 1) + 32 + TextRenderer.font.lineHeight;
      Menu.drawPanel(graphics, 8, y, 224, boxHeight, true);
      graphics.setColor(5570560);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawRect(8, y, 224, boxHeight);
      graphics.drawRect(9, y + 1, 222, boxHeight - 2);
      int cellWidth = TextRenderer.font.lineHeight + 4;
      // Ten cells with nine 4-pixel gaps are centred: a line height of 12 gives 16-pixel cells,
      // 196 pixels in all and a start at x 20.
      int startX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
      y += 8;

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.handleNameKey(key);
         // Confirm is only acted on once the trimmed name has more than 3 characters.
         if (key != 262 && key != 261 || new String(this.nameChars).trim().length() <= 3) {
            if (key == 263) {
               this.nameMenu = null;
               this.buildSaveMenu();
               this.saveMenu.setCursor(0);
               pendingKeys.removeAllElements();
               setScreen(24);
               return;
            }
            continue;
         }

         Audio.stopAll();
         nameInput.setName(new String(this.nameChars));
         int result = nameInput.submitScore(Viewport.points, "Track" + (currentCourse + 1) + "/" + Resources.getText(SpriteBase.frameTableA[currentCar][5]) + SpriteBase.getGrade(currentCar), "param");
         this.nameMenu = null;
         this.setLoading(true);
         pendingKeys.removeAllElements();
         setScreen(31);
         // A zero result waits for confirmation under 1572864; otherwise 2031616 makes the next
         // successful reply send the time again.
         if (result == 0) {
            this.dialogState = 1572864;
            return;
         }

         this.dialogState = 2031616;
         return;
      }

      // The confirm label is shown only while the name is long enough.
      if (new String(this.nameChars).trim().length() > 3) {
         this.nameMenu.setLeftKey(Resources.getText(517));
      } else {
         this.nameMenu.setLeftKey("");
      }

      String prompt = Resources.getText(510).toUpperCase();
      TextRenderer.smallFont.draw(prompt, 240 - TextRenderer.smallFont.width(prompt) >> 1, y, graphics);
      this.drawNameChars(graphics, y + (TextRenderer.smallFont.lineHeight + 8), startX, cellWidth, 4);
   }

   /**
    * Shows the saved name and code; confirm returns to the online menu with cursor 3 and closes
    * NameInput.
    */
   private void drawNameSavedScreen(Graphics graphics) {
      this.nameSavedMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.nameSavedMenu.handleKey(key);
         if (key != 261 && key != 262) {
            continue;
         }

         this.nameSavedMenu = null;
         this.buildRankingMenu();
         this.rankingMenu.setCursor(3);
         pendingKeys.removeAllElements();
         if (nameInput != null) {
            nameInput.close();
            nameInput = null;
         }

         setScreen(10);
         return;
      }

   }

   /**
    * Name change from the online menu: confirm with more than 3 characters saves the name and
    * shows it with the user code.
    */
   private void drawChangeNameScreen(Graphics graphics) {
      this.nameEntryMenu.draw(graphics);
      this.nameEntryMenu.drawOverlay(graphics);
      if (nameInput == null) {
         nameInput = new NameInput(this);
      }

      this.updateCursor();
      int cellWidth = TextRenderer.font.lineHeight + 4;
      int startX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
      int top = Menu.topOffset(0) + 4;
      // Box height allows for image 33 and four text lines plus padding.
      int boxHeight = Resources.getImage(33).getHeight() + (TextRenderer.font.lineHeight << 2) + 16;
      int boxTop = top + (294 - top - boxHeight) / 2;
      Menu.drawFrame(graphics, Resources.getText(509), null, 8, boxTop, 224, boxHeight);
      graphics.setClip(0, 0, 240, 320);
      int charsY = boxTop + (Resources.getImage(33).getHeight() + 8);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.handleNameKey(key);
         this.nameEntryMenu.handleKey(key);
         if (key != 261 && key != 262 || new String(this.nameChars).trim().length() <= 3) {
            if (key == 263) {
               this.nameEntryMenu = null;
               this.buildRankingMenu();
               this.rankingMenu.setCursor(3);
               if (nameInput != null) {
                  nameInput.close();
                  nameInput = null;
               }

               setScreen(10);
               return;
            }
            continue;
         }

         nameInput.setName(new String(this.nameChars));
         this.nameEntryMenu = null;
         this.nameSavedMenu = new Menu(Resources.getText(501), 1);
         this.nameSavedMenu.addLine(Resources.getText(504));
         this.nameSavedMenu.addLine("");
         this.nameSavedMenu.addLine(Resources.getText(509) + ":");
         this.nameSavedMenu.addLine(nameInput.getName());
         this.nameSavedMenu.addLine("");
         this.nameSavedMenu.addLine(Resources.getText(505));
         this.nameSavedMenu.addLine(nameInput.getCode());
         this.nameSavedMenu.setLeftKey(Resources.getText(514));
         setScreen(37);
         return;
      }

      if (new String(this.nameChars).trim().length() > 3) {
         this.nameEntryMenu.setLeftKey(Resources.getText(514));
      } else {
         this.nameEntryMenu.setLeftKey("");
      }

      this.drawNameChars(graphics, charsY, startX, cellWidth, 4);
   }

   /**
    * Draws ten cells with 4-pixel gaps; the cursor cell shows a blinking bar instead of an
    * underline, and the first four cells are underlined in their own colour, matching the
    * four-character minimum.
    */
   private void drawNameChars(Graphics graphics, int y, int startX, int cellWidth, int spacing) {
      int underlineY = y + TextRenderer.font.lineHeight + 3;
      int index = -1;

      while(++index < this.nameChars.length) {
         int cellX = startX + index * (cellWidth + 4);
         TextRenderer.font.draw("" + this.nameChars[index], cellX + (cellWidth - TextRenderer.font.width("" + this.nameChars[index]) >> 1), y, graphics);
         if (index == this.nameCursor) {
            if (this.cursorBlink) {
               graphics.setColor(5570560);
               graphics.fillRect(cellX, underlineY - 1, cellWidth, 3);
            }
            continue;
         }

         graphics.setColor(index > 3 ? 5570560 : 16711680);
         graphics.drawLine(cellX, underlineY, cellX + cellWidth, underlineY);
      }

      String hint = Resources.getText(547);
      TextRenderer.font.draw(hint, 240 - TextRenderer.font.width(hint) >> 1, underlineY + 8, graphics);
   }

   // Blinks the cursor and moves on to the next letter once a key has been idle for two seconds.
   private void updateCursor() {
      long now;
      // Toggles the cursor bar every 500 ms.
      if ((now = System.currentTimeMillis()) - this.timerStart > 500L) {
         this.cursorBlink = !this.cursorBlink;
         this.timerStart = System.currentTimeMillis();
      }

      // After 2 seconds without a digit key the pending letter is accepted: the cursor moves on
      // (stopping at the last cell) and the cell counts as finished.
      if (this.charIndex != -1 && now - this.lastKeyTime > 2000L && !this.nameCharCommitted) {
         this.charIndex = -1;
         if (this.nameCursor < this.nameChars.length - 1) {
            ++this.nameCursor;
         }

         this.nameCharCommitted = true;
      }

   }

   // Multi-tap text entry on the number keys; 264 and 257 delete.
   private void handleNameKey(int key) {
      // Events 267 to 276 come from KEY_NUM0 to KEY_NUM9 through keyCodeMap, so digit is 0 to 9
      // and picks the letter string.
      int digit = key - 256 - 11;
      if (key >= 267 && key <= 276) {
         this.lastKeyTime = System.currentTimeMillis();
         // A new cell starts when a different digit key follows, or when the last cell was
         // finished by timeout or delete; in the first case the cursor advances, in the second it
         // stays.
         if ((this.lastKey != -1 || this.nameCharCommitted) && (key != this.lastKey || this.nameCharCommitted)) {
            if (!this.nameCharCommitted && ++this.nameCursor > this.nameChars.length - 1) {
               this.nameCursor = this.nameChars.length - 1;
            } else {
               this.nameCharCommitted = false;
            }

            this.charIndex = -1;
         }

         // Repeated presses cycle the string: three presses of 2 give A, B, C and a fourth gives
         // 2.
         this.charIndex = ++this.charIndex % this.keyLetters[digit].length();
         this.nameChars[this.nameCursor] = this.keyLetters[digit].charAt(this.charIndex);
         this.lastKey = key;
      }

      // Delete: on a blank cell it steps back and blanks that cell; on the last letter of the name
      // or on the last cell it blanks the cursor cell; elsewhere nothing changes.
      if (key == 264 || key == 257) {
         if (this.nameCursor <= this.nameChars.length - 1 && this.nameChars[this.nameCursor] == ' ') {
            if (this.nameCursor > 0) {
               --this.nameCursor;
            }

            this.nameChars[this.nameCursor] = ' ';
            this.charIndex = -1;
         } else if (this.nameCursor < this.nameChars.length - 1 && this.nameChars[this.nameCursor + 1] == ' ') {
            this.nameChars[this.nameCursor] = ' ';
            this.charIndex = -1;
         } else if (this.nameCursor == this.nameChars.length - 1) {
            this.nameChars[this.nameCursor] = ' ';
            this.charIndex = -1;
         }

         // The cell counts as finished, so the next digit writes at the cursor without advancing.
         this.nameCharCommitted = true;
      }

   }

   /**
    * Time-sent confirmation: key 262 returns to the after-race menu with submit greyed out.
    */
   private void drawTimeSentScreen(Graphics graphics) {
      this.timeSentMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.timeSentMenu.handleKey(key);
         if (key == 262) {
            this.timeSentMenu = null;
            pendingKeys.removeAllElements();
            this.buildSaveMenu();
            this.saveMenu.setEnabled(0, false);
            this.saveMenu.setCursor(1);
            setScreen(24);
            return;
         }
      }

   }

   /**
    * Shown when a friends list came back empty; key 262 returns to the online menu at the filter
    * item.
    */
   private void drawNoFriendsScreen(Graphics graphics) {
      this.noFriendsMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.noFriendsMenu.handleKey(key);
         if (key == 262) {
            this.noFriendsMenu = null;
            pendingKeys.removeAllElements();
            this.buildRankingMenu();
            this.rankingMenu.setCursor(1);
            setScreen(10);
         }
      }

   }

   /**
    * Language menu: confirm stores the language and runs the state 27 loader; back is only
    * honoured when opened from settings.
    */
   private void drawLanguageScreen(Graphics graphics) {
      this.selectMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.selectMenu.handleKey(key);
         if (key != 388 && key != 262) {
            if (this.selectReturnScreen == 20 && key == 263) {
               this.selectMenu = null;
               pendingKeys.removeAllElements();
               this.buildSettingsMenu(5);
               setScreen(this.selectReturnScreen);
            }
            continue;
         }

         selectedSlot = this.selectMenu.getSelected();
         // Shows the loading screen with logo and bar over 12 steps.
         enterScreen(true, true);
         animTarget = 12;
         setScreen(27);
         new Thread(this).start();
      }

   }

   /**
    * Sound question at startup: 263 turns sound off and 262 on, then the choice is saved and
    * splash 21 waits for a key on black.
    */
   private void drawSoundPromptScreen(Graphics graphics) {
      this.soundMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.soundMenu.handleKey(key);
         if (key != 263 && key != 262) {
            continue;
         }

         if (key == 263) {
            Audio.disable();
         } else {
            Audio.enable();
         }

         saveProgress();
         this.soundMenu = null;
         this.startSplash(21, 0, 0, true);
         setScreen(42);
      }

   }

   // Splash sequence: fade in, hold (or wait for a key), fade out, then continue.
   private void drawSplashScreen(Graphics graphics) {
      switch(this.splashPhase) {
      case -1:
         // The first frame only starts the clock and draws nothing.
         this.timerStart = System.currentTimeMillis();
         ++this.splashPhase;
         return;
      case 0:
      case 2:
         // Each fade lasts 1500 ms.
         if (System.currentTimeMillis() - this.timerStart < 1500L) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(this.fadeColor);
            graphics.fillRect(0, 0, 240, 320);
            if (this.splashImage != null) {
               graphics.drawImage(this.splashImage, 240 - this.splashImage.getWidth() >> 1, 320 - this.splashImage.getHeight() >> 1, 0);
               int overlay = this.splashPhase == 0 ? this.overlayColor : 0;
               int elapsed = (int)(System.currentTimeMillis() - this.timerStart);
               int pixel = -1;

               while(++pixel < framePixels.length) {
                  if (this.splashPhase == 0) {
                     // Fade in: an overlay in overlayColor goes from opaque to clear. At
                     // 750 ms the alpha is 255 × 750 / 1500 = 127.
                     framePixels[pixel] = 255 * (1500 - elapsed) / 1500 << 24 | overlay;
                     continue;
                  }

                  // Fade out: a black overlay grows from clear to opaque, 127 at 750 ms.
                  framePixels[pixel] = elapsed * 255 / 1500 << 24 | overlay;
               }

               graphics.drawRGB(framePixels, 0, 240, 0, 0, 240, 320, true);
               return;
            }
            break;
         }

         // After the fade out the screen is cleared to black for the next state.
         if (this.splashPhase == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
         }

         // Keys pressed during a fade are dropped so none carry into the hold.
         pendingKeys.removeAllElements();
         ++this.splashPhase;
         this.timerStart = System.currentTimeMillis();
         return;
      case 1:
         // Without waiting for a key the image holds for 3 seconds.
         if (!this.waitForKey && System.currentTimeMillis() - this.timerStart >= 3000L) {
            ++this.splashPhase;
            this.timerStart = System.currentTimeMillis();
            return;
         }

         if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, 240 - this.splashImage.getWidth() >> 1, 320 - this.splashImage.getHeight() >> 1, 0);
            if (this.waitForKey) {
               // The key prompt shows during the first 750 ms of each 1500 ms cycle.
               if (System.currentTimeMillis() - this.timerStart < 750L) {
                  Vector lines = new Vector();
                  Menu.wrapText(Resources.getText(535), lines, 232, TextRenderer.smallFont);
                  int lineY = 293 - (lines.size() - 1) * TextRenderer.smallFont.lineHeight;

                  for(int line = 0; line < lines.size(); ++line) {
                     TextRenderer.smallFont.draw((String)lines.elementAt(line), 240 - TextRenderer.smallFont.width((String)lines.elementAt(line)) >> 1, lineY, graphics);
                     lineY += TextRenderer.smallFont.lineHeight + 4;
                  }
               } else if (System.currentTimeMillis() - this.timerStart > 1500L) {
                  this.timerStart = System.currentTimeMillis();
               }

               while(pendingKeys.size() > 0) {
                  int key = ((Integer)pendingKeys.firstElement()).intValue();
                  pendingKeys.removeElementAt(0);
                  // Any press event ends the hold.
                  if ((key & 256) > 0) {
                     ++this.splashPhase;
                     this.timerStart = System.currentTimeMillis();
                  }
               }
            }
         }
         break;
      case 3:
         // State 43 decides what follows from pendingScreen.
         setScreen(43);
         break;
      default:
         break;
      }

   }

   /**
    * imageId also decides what state 43 does next.
    */
   private void startSplash(int imageId, int background, int overlay, boolean waitForKey) {
      // Starts at phase -1 with no clock, so the next paint of state 42 starts the fade from its
      // own time.
      this.pendingScreen = imageId;
      this.fadeColor = background;
      this.waitForKey = waitForKey;
      this.overlayColor = overlay;
      this.timerStart = -1L;
      this.splashPhase = -1;
      this.splashImage = Resources.getImage(imageId);
   }

   /**
    * Trial exit screen: 261, 262 or 272 opens trialUrl, which also ends the application; back
    * returns to the title with cursor 7.
    */
   private void drawExitScreen(Graphics graphics) {
      this.exitMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.exitMenu.handleKey(key);
         if (key == 261 || key == 262 || key == 272) {
            pendingKeys.removeAllElements();
            Audio.stopAll();
            openUrl(this.trialUrl);
         }

         if (key == 263) {
            this.exitMenu = null;
            this.buildMainMenu();
            this.titleMenu.setCursor(7);
            pendingKeys.removeAllElements();
            setScreen(5);
            return;
         }
      }

   }

   /**
    * Records menu: item 0 lists best times per course, item 1 lists achievements with the icon of
    * each tier reached.
    */
   private void drawRecordsScreen(Graphics graphics) {
      this.modeMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.modeMenu.handleKey(key);
         if (key == 388 || key == 262) {
            switch(this.modeMenu.getSelected()) {
            case 0:
               this.listMenu = new Menu(Resources.getText(365), 2);
               this.listMenu.setRightKey(Resources.getText(515));

               for(int course = 0; course < bestScores.length; ++course) {
                  int[] record = bestScores[course];
                  this.listMenu.beginRow();
                  this.listMenu.addSpacer(8);
                  this.listMenu.addText(Resources.getText(levelTable[course][4]), 0, TextRenderer.font);
                  this.listMenu.addSpacer(TextRenderer.font.lineHeight + 4);
                  // A course without a record shows text 363 and the placeholder time.
                  if (record[0] < 0) {
                     this.listMenu.addText(Resources.getText(363), 0, TextRenderer.font);
                     this.listMenu.addSpacer(TextRenderer.font.lineHeight + 4);
                     this.listMenu.addText(placeholderText, 140, TextRenderer.font);
                  } else {
                     // With a record, the row names the car that set it and its grade.
                     int[] carData = SpriteBase.loadFrameData(SpriteBase.frameTableA[record[1]][0]);
                     String grade = Resources.getText(413);
                     switch(carData[7]) {
                     case 1:
                     case 2:
                     case 3:
                        grade = grade + carData[7];
                        break;
                     default:
                        break;
                     }

                     this.listMenu.addText(Resources.getText(SpriteBase.frameTableA[record[1]][5]) + " " + grade, 0, TextRenderer.font);
                     this.listMenu.addSpacer(TextRenderer.font.lineHeight + 4);
                     this.listMenu.addText(Viewport.formatValue(record[0]).toString(), 140, TextRenderer.font);
                  }

                  this.listMenu.addSpacer(TextRenderer.font.lineHeight + 8);
               }

               Audio.play(8, false);
               setScreen(17);
               return;
            case 1:
               (achievementsMenu = new Menu(Resources.getText(524), 2)).setRightKey(Resources.getText(515));

               try {
                  Resources.flush();
                  Resources.pin(196931, 2);
                  Resources.flush();
               } catch (Exception e) {
               }

               // Each tier shows its earned icon (324, 325 or 323 in rising order) once the
               // counter reaches the same threshold that the post-race thread rewards, otherwise
               // icon 326.
               drawPopup(statCounters[0] >= 1 ? Resources.getImage(324) : Resources.getImage(326), Resources.getText(475));
               drawPopup(statCounters[0] >= 3 ? Resources.getImage(325) : Resources.getImage(326), Resources.getText(476));
               drawPopup(statCounters[0] >= 6 ? Resources.getImage(323) : Resources.getImage(326), Resources.getText(477));
               drawPopup(statCounters[1] >= 1 ? Resources.getImage(324) : Resources.getImage(326), Resources.getText(478));
               drawPopup(statCounters[1] >= 5 ? Resources.getImage(325) : Resources.getImage(326), Resources.getText(479));
               drawPopup(statCounters[1] >= 10 ? Resources.getImage(323) : Resources.getImage(326), Resources.getText(480));
               drawPopup(statCounters[2] / 60300 >= 500 ? Resources.getImage(324) : Resources.getImage(326), Resources.getText(481));
               drawPopup(statCounters[2] / 60300 >= 1000 ? Resources.getImage(325) : Resources.getImage(326), Resources.getText(482));
               drawPopup(statCounters[2] / 60300 >= 3000 ? Resources.getImage(323) : Resources.getImage(326), Resources.getText(483));
               drawPopup(statCounters[3] >= 301500 ? Resources.getImage(324) : Resources.getImage(326), Resources.getText(484));
               drawPopup(statCounters[3] >= 1507500 ? Resources.getImage(325) : Resources.getImage(326), Resources.getText(485));
               drawPopup(statCounters[3] >= 3015000 ? Resources.getImage(323) : Resources.getImage(326), Resources.getText(486));
               drawPopup(statCounters[4] >= 50 ? Resources.getImage(324) : Resources.getImage(326), Resources.getText(487));
               drawPopup(statCounters[4] >= 100 ? Resources.getImage(325) : Resources.getImage(326), Resources.getText(488));
               drawPopup(statCounters[4] >= 300 ? Resources.getImage(323) : Resources.getImage(326), Resources.getText(489));
               drawPopup(statCounters[5] >= 18 ? Resources.getImage(323) : Resources.getImage(326), Resources.getText(490));
               drawPopup(statCounters[6] >= 7 ? Resources.getImage(323) : Resources.getImage(326), Resources.getText(491));
               // The lines are only needed while the list is built.
               popupLines.removeAllElements();
               Audio.play(8, false);
               setScreen(18);
               return;
            default:
               break;
            }
         }

         if (key == 263) {
            this.helpMenu = null;
            this.buildMainMenu();
            this.titleMenu.setCursor(2);
            pendingKeys.removeAllElements();
            Audio.play(9, false);
            setScreen(5);
            return;
         }
      }

   }

   /**
    * Best times list; back returns to the records menu at item 0.
    */
   private void drawBestTimesScreen(Graphics graphics) {
      this.listMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.listMenu.handleKey(key);
         if (key == 263) {
            this.listMenu = null;
            this.modeMenu.setCursor(0);
            pendingKeys.removeAllElements();
            Audio.play(9, false);
            setScreen(16);
            return;
         }
      }

   }

   /**
    * Achievement list; back frees the icons loaded for it and returns to the records menu at item
    * 1.
    */
   private void drawAchievementsScreen(Graphics graphics) {
      achievementsMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         achievementsMenu.handleKey(key);
         if (key == 263) {
            try {
               Resources.free(196931, 3);
               Resources.flush();
            } catch (Exception e) {
            }

            achievementsMenu = null;
            this.modeMenu.setCursor(1);
            pendingKeys.removeAllElements();
            Audio.play(8, false);
            setScreen(16);
            return;
         }
      }

   }

   /**
    * Help list: confirm opens the page, back returns to the title with cursor 5.
    */
   private void drawHelpScreen(Graphics graphics) {
      this.helpMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.helpMenu.handleKey(key);
         if (key != 388 && key != 262) {
            if (key == 263) {
               this.helpMenu = null;
               this.buildMainMenu();
               this.titleMenu.setCursor(5);
               pendingKeys.removeAllElements();
               Audio.play(9, false);
               setScreen(5);
               return;
            }
            continue;
         }

         int titleId = -1;
         int textId = -1;
         // Items 0 to 6 map to title texts 447 to 451, 373 and 452 with page texts 455 to 458,
         // 555, 460 and 461.
         switch(this.helpMenu.getSelected()) {
         case 0:
            titleId = 447;
            textId = 455;
            break;
         case 1:
            titleId = 448;
            textId = 456;
            break;
         case 2:
            titleId = 449;
            textId = 457;
            break;
         case 3:
            titleId = 450;
            textId = 458;
            break;
         case 4:
            titleId = 451;
            textId = 555;
            break;
         case 5:
            titleId = 373;
            textId = 460;
            break;
         case 6:
            titleId = 452;
            textId = 461;
            break;
         default:
            break;
         }

         try {
            this.infoMenu = new Menu(Resources.getText(titleId), 1);
            this.infoMenu.setRightKey(Resources.getText(515));
            Resources.flush();
            if (this.helpMenu.getSelected() == 6) {
               String version;
               String prefix;
               // Item 6 puts the MIDlet-Version attribute, when present, above its text.
               if ((version = App.midlet.getAppProperty("MIDlet-Version")) == null) {
                  prefix = "";
               } else {
                  prefix = "v" + version + "||";
               }

               this.infoMenu.addLine(prefix + Resources.getText(textId));
            } else {
               this.infoMenu.addLine(Resources.getText(textId));
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         Audio.play(8, false);
         setScreen(8);
         return;
      }

   }

   /**
    * Settings menu: language, sound mode and delete progress; back returns to returnScreen.
    */
   private void drawSettingsScreen(Graphics graphics) {
      settingsMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         settingsMenu.handleKey(key);
         if (key == 388 || key == 262) {
            switch(settingsMenu.getSelected()) {
            case 0:
               settingsMenu = null;
               this.buildSelectMenuFor(20);
               setScreen(40);
               return;
            case 1:
               // Each confirm moves to the next sound mode, refreshes its label and saves at once.
               Audio.nextMode();
               settingsMenu.setItemText(1, Resources.getText(421) + ": " + Resources.getText(Audio.getMode()));
               Audio.play(13, true);
               Audio.play(8, false);
               saveProgress();
               break;
            case 3:
               this.deleteMenu = new Menu(Resources.getText(437), 4);
               this.deleteMenu.addLine(Resources.getText(438));
               this.deleteMenu.setLeftKey(Resources.getText(514));
               this.deleteMenu.setRightKey(Resources.getText(515));
               this.deleteMenu.setCursor(1);
               setScreen(21);
               return;
            default:
               break;
            }
         }

         if (key == 263) {
            settingsMenu = null;
            if (this.returnScreen == 5) {
               this.buildMainMenu();
               this.titleMenu.setCursor(4);
            } else if (this.returnScreen == 4) {
               // Returning to the pause menu stops sound 13 again.
               Audio.stop(13);
            }

            Audio.play(9, false);
            setScreen(this.returnScreen);
            return;
         }
      }

   }

   /**
    * Delete-progress question: key 262 resets all progress and the online identity and saves; key
    * 263 returns without changes.
    */
   private void drawDeleteProgressScreen(Graphics graphics) {
      this.deleteMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.deleteMenu.handleKey(key);
         if (key == 262) {
            resetProgress();
            if (nameInput == null) {
               nameInput = new NameInput(this);
            }

            nameInput.reset(true);
            saveProgress();
            this.deleteMenu = null;
            setScreen(20);
            return;
         }

         if (key == 263) {
            this.deleteMenu = null;
            setScreen(20);
            return;
         }
      }

   }

   // Race results, revealed one line at a time.
   private void drawScoreScreen(Graphics graphics) {
      scoreMenu.draw(graphics);
      // The box holds seven lines, plus one for the new-record line.
      int top = Menu.topOffset(0) + 4;
      int boxHeight = Menu.headerHeight() + 8 + (TextRenderer.font.lineHeight + 8) * 7;
      if (newRecordFlag) {
         boxHeight += TextRenderer.font.lineHeight + 8;
      }

      int boxTop;
      int boxBottom = (boxTop = top + (294 - top - boxHeight) / 2) + boxHeight;
      Menu.drawFrame(graphics, Resources.getText(levelTable[currentCourse][4]), null, 4, boxTop, 232, boxBottom - boxTop);
      int headerY = boxTop + (Menu.headerHeight() + 8);
      TextRenderer.font.draw(scoreHeader, 120, headerY, graphics, 17);
      int rowY = headerY + (TextRenderer.font.lineHeight + 4 << 1);
      long elapsed = System.currentTimeMillis() - scoreTimer;
      // Waits 1000 ms before the first row.
      if (scoreStep == -1) {
         if (elapsed > 1000L) {
            scoreTimer = System.currentTimeMillis();
            ++scoreStep;
         }
      } else {
         // Each step waits its scoreDelays entry; from step 10 on, the wait toggles the record
         // blink instead.
         if ((int)elapsed > scoreDelays[scoreStep]) {
            scoreTimer = System.currentTimeMillis();
            elapsed = 0L;
            if (scoreStep < 10) {
               ++scoreStep;
            } else {
               blinkFlag = !blinkFlag;
            }
         }

         int step = 0;
         int row = 0;

         // Lap rows appear at steps 0, 2 and 4, each highlighted for its own step (50 ms) and
         // plain from the next.
         while(step <= (scoreStep < 5 ? scoreStep : 5)) {
            if (scoreStep - step == 0) {
               TextRenderer.highlightFont.draw(scoreRows[row][0], 15, rowY, graphics, 20);
               TextRenderer.highlightFont.draw(scoreRows[row][1], 80, rowY, graphics, 20);
               TextRenderer.highlightFont.draw(scoreRows[row][2], 160, rowY, graphics, 20);
            } else {
               TextRenderer.font.draw(scoreRows[row][0], 15, rowY, graphics, 20);
               TextRenderer.font.draw(scoreRows[row][1], 80, rowY, graphics, 20);
               TextRenderer.font.draw(scoreRows[row][2], 160, rowY, graphics, 20);
            }

            rowY += TextRenderer.font.lineHeight + 8;
            step += 2;
            ++row;
         }

         // At step 6 the divider grows over 250 ms, 216 × elapsed / 250 pixels wide, and is full
         // afterwards.
         if (scoreStep >= 6) {
            graphics.setClip(12, rowY, 216 * (scoreStep > 6 ? scoreDelays[6] : (int)elapsed) / scoreDelays[6], 2);
            graphics.setColor(5570560);
            graphics.fillRect(12, rowY, 216, 2);
         }

         graphics.setClip(0, 0, 240, 320);
         // The total row appears highlighted at step 8 and plain from step 9.
         if (scoreStep >= 8) {
            rowY += TextRenderer.font.lineHeight + 2;
            if (8 == scoreStep) {
               TextRenderer.highlightFont.draw(scoreRows[3][0], 15, rowY, graphics, 20);
               TextRenderer.highlightFont.draw(scoreRows[3][1], 80, rowY, graphics, 20);
               TextRenderer.highlightFont.draw(scoreRows[3][2], 160, rowY, graphics, 20);
            } else {
               TextRenderer.font.draw(scoreRows[3][0], 15, rowY, graphics, 20);
               TextRenderer.font.draw(scoreRows[3][1], 80, rowY, graphics, 20);
               TextRenderer.font.draw(scoreRows[3][2], 160, rowY, graphics, 20);
            }
         }

         if (scoreStep > 9 && newRecordFlag && blinkFlag) {
            int recordY = rowY + (TextRenderer.font.lineHeight + 16);
            int recordWidth = TextRenderer.largeFont.width(Resources.getText(525));
            TextRenderer.largeFont.draw(Resources.getText(525), 240 - recordWidth >> 1, recordY, graphics, 20);
         }

         // Step 10 completes the reveal: the confirm label appears, queued keys are dropped and
         // the step moves to 11.
         if (scoreStep == 10) {
            scoreMenu.setLeftKey(Resources.getText(514));
            pendingKeys.removeAllElements();
            ++scoreStep;
         }
      }

      Menu.drawHint();
      if (Viewport.mode == 1) {
         Menu.drawReplayMark(graphics);
      }

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         // Any press before step 10 skips the reveal to its end.
         if ((key & 256) == 256 && scoreStep < 10) {
            scoreStep = 10;
            return;
         }

         if (key != 262 && key != 388) {
            continue;
         }

         // Confirm clears the results data; trial mode then shows the exit screen and otherwise
         // the after-race menu.
         Menu.begin();
         scoreMenu = null;
         currentCarData = null;
         scoreHeader = null;
         scoreRows = null;
         Menu.clearMenus();
         if (this.trialMode) {
            this.buildCreditsMenu();
            pendingKeys.removeAllElements();
            Audio.play(8, false);
            setScreen(50);
            return;
         }

         this.buildSaveMenu();
         pendingKeys.removeAllElements();
         Audio.play(8, false);
         setScreen(24);
         return;
      }

   }

   /**
    * After-race menu: submit opens name entry; retry and next race start loading; item 3 goes to
    * the title and item 4 to championship select.
    */
   private void drawAfterRaceScreen(Graphics graphics) {
      Audio.play(13, true);
      this.saveMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.saveMenu.handleKey(key);
         if (key != 262 && key != 388) {
            continue;
         }

         switch(this.saveMenu.getSelected()) {
         // Sets up name entry the same way initNameEntry does, but with its own menu and screen.
         case 0: {
            this.saveMenu = null;
            this.lastKey = -1;
            this.charIndex = -1;
            this.nameCharCommitted = false;
            this.cursorBlink = false;
            this.lastKeyTime = 0L;
            this.timerStart = System.currentTimeMillis();
            if (this.nameChars != null) {
               this.nameChars = null;
            }

            this.nameChars = new char[10];
            if (nameInput == null) {
               nameInput = new NameInput(this);
            }

            String name = nameInput != null ? nameInput.getName() : new String("          ");
            this.nameCursor = name.trim().length() == 10 ? name.trim().length() - 1 : name.trim().length();

            for(int index = 0; index < 10; ++index) {
               this.nameChars[index] = index > name.length() - 1 ? ' ' : name.charAt(index);
            }

            this.nameMenu = new Menu(Resources.getText(509), 0);
            this.nameMenu.setRightKey(Resources.getText(515));
            this.nameMenu.setCursor(1);
            pendingKeys.removeAllElements();
            setScreen(35);
            return;
         }
         case 1:
            break;
         // Next race moves currentCourse to the following race of the championship before loading.
         case 2: {
            int race = 0;

            while(race < courseTable[trackIndex].length) {
               if (courseTable[trackIndex][race] == currentCourse && race < courseTable[trackIndex].length - 1) {
                  currentCourse = courseTable[trackIndex][race + 1];
                  break;
               }

               ++race;
            }
            break;
         }
         case 3:
            this.saveMenu = null;
            this.buildMainMenu();
            this.titleMenu.setCursor(gameMode == 0 ? 0 : 1);
            pendingKeys.removeAllElements();
            Audio.play(8, false);
            setScreen(5);
            return;
         case 4:
            this.saveMenu = null;
            pendingKeys.removeAllElements();
            this.loadLevelSelect(unlockedCourse);
            setScreen(22);
            return;
         // Other selections drop queued keys and keep the menu.
         default:
            pendingKeys.removeAllElements();
            continue;
         }

         // Retry and next race both start the loading screen and the state 6 loader.
         Menu.prepareRace();
         Audio.stopAll();
         startRaceLoading();
         setScreen(6);
         new Thread(this).start();
         return;
      }

   }

   /**
    * Pause menu: keys are handled before drawing, so a choice that leaves the screen returns
    * without drawing the menu.
    */
   private void drawPauseScreen(Graphics graphics) {
      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         mainMenu.handleKey(key);
         if (key == 263) {
            Audio.silence();
            Audio.prepare();
            // Sound 14 is restarted when the session is in state 2.
            if (Viewport.session.getState() == 2) {
               Audio.play(14, true);
            }

            setScreen(2);
            return;
         }

         if (key != 388 && key != 262) {
            continue;
         }

         switch(mainMenu.getSelected()) {
         case 0:
            Audio.stopAll();
            Audio.silence();
            Audio.prepare();
            if (Viewport.session.getState() == 2) {
               Audio.play(14, true);
            }

            Viewport.resume();
            setScreen(2);
            return;
         case 1:
            (restartMenu = new Menu(Resources.getText(507), 3)).addItem(Resources.getText(439), 0);
            restartMenu.addItem(Resources.getText(440), 1);
            restartMenu.setLeftKey(Resources.getText(518));
            restartMenu.setRightKey(Resources.getText(515));
            restartMenu.setCursor(1);
            setScreen(26);
            return;
         case 2:
            this.buildSettingsMenu(4);
            setScreen(20);
            return;
         case 3:
            this.quitMenu = new Menu(Resources.getText(454), 3);
            this.quitMenu.addItem(Resources.getText(439), 0);
            this.quitMenu.addItem(Resources.getText(440), 1);
            this.quitMenu.setLeftKey(Resources.getText(518));
            this.quitMenu.setRightKey(Resources.getText(515));
            this.quitMenu.setCursor(1);
            Audio.play(8, false);
            setScreen(13);
            return;
         default:
            continue;
         }
      }

      mainMenu.draw(graphics);
   }

   /**
    * Restart question from the pause menu: item 0 restarts the race, item 1 or back returns to the
    * pause menu.
    */
   private static void drawRestartScreen(Graphics graphics) {
      restartMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         restartMenu.handleKey(key);
         if (key == 388 || key == 262 || key == 272) {
            switch(restartMenu.getSelected()) {
            case 0:
               restartMenu = null;
               Audio.stopAll();
               Audio.silence();
               Audio.prepare();
               Viewport.restart();
               setScreen(2);
               break;
            case 1:
               restartMenu = null;
               setScreen(4);
               break;
            default:
               break;
            }
         }

         if (key == 263) {
            restartMenu = null;
            setScreen(4);
         }
      }

   }

   /**
    * Quit question from the pause menu: item 0 loads the title through state 28, item 1 or back
    * returns to the pause menu.
    */
   private void drawQuitRaceScreen(Graphics graphics) {
      this.quitMenu.draw(graphics);

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         this.quitMenu.handleKey(key);
         if (key == 388 || key == 262) {
            switch(this.quitMenu.getSelected()) {
            case 0:
               enterScreen(false, true);
               // The state 28 loader adds 30 steps in all, including two jumps of 10.
               animTarget = 30;
               Audio.play(8, false);
               setScreen(28);
               new Thread(instance).start();
               return;
            case 1:
               this.quitMenu = null;
               Audio.play(8, false);
               setScreen(4);
               return;
            default:
               break;
            }
         }

         if (key == 263) {
            this.quitMenu = null;
            Audio.play(9, false);
            setScreen(4);
            return;
         }
      }

   }

   // Loading screen shown before a race, with a tip text and a progress bar.
   private static void drawRaceLoadingScreen(Graphics graphics) {
      Menu.drawBackground(graphics);
      // Tip panel, logo, progress bar and, once full, a blinking continue prompt.
      Image logo = Resources.getImage(22);
      graphics.setColor(7763578);
      graphics.fillRect(11, 60, 218, 188);
      graphics.setColor(5570560);
      graphics.drawRect(11, 60, 218, 188);
      graphics.drawRect(10, 59, 220, 190);

      for(int line = 0; line < tipLines.size(); ++line) {
         String text = (String)tipLines.elementAt(line);
         TextRenderer.font.draw(text, 17, 66 + line * (TextRenderer.font.lineHeight + 2), graphics);
      }

      graphics.drawImage(logo, 240 - logo.getWidth(), 298 - logo.getHeight(), 20);
      int barY = 290 - Resources.getImage(24).getHeight();
      if (animStep < frameCounter) {
         ++animStep;
      }

      Menu.drawProgress(graphics, 30, barY, animStep, animTarget, true);
      // The prompt hides during the first 256 ms of each 1024 ms cycle: 100 ms after flashStart it
      // is hidden, at 300 ms shown.
      if (animStep == animTarget && (System.currentTimeMillis() - flashStart & 768L) > 0L) {
         String prompt = Resources.getText(543);
         int promptWidth = TextRenderer.smallFont.width(prompt);
         TextRenderer.smallFont.draw(prompt, 240 - Menu.margin - promptWidth, 320 - Menu.margin - TextRenderer.smallFont.lineHeight, graphics);
      }

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         // Until the bar is full every key is dropped; after that 261, 263 or 272 start the race.
         if (key != 261 && key != 263 && key != 272 || animStep != animTarget) {
            // With cheatFlags[2], key 259 moves to the next tip in the range of startRaceLoading.
            if (cheatFlags[2] && key == 259) {
               try {
                  tipLines = null;
                  tipLines = new Vector();
                  // Steps through the same 10 or 13 tips as startRaceLoading, wrapping at the end.
                  rotation = ++rotation % ((friendsEnabled ? 474 : 471) - 462 + 1);
                  Resources.load(462 + rotation, 2);
                  Resources.flush();
                  Menu.wrapText(Resources.getText(462 + rotation), tipLines, 218, TextRenderer.font);
                  Resources.unpin(462 + rotation, 3);
                  Resources.flush();
               } catch (Exception e) {
               }
            }

            pendingKeys.removeAllElements();
            continue;
         }

         try {
            tipLines.removeAllElements();
            // Releases the text fonts and loading images and pins the race resources before
            // showing the race.
            TextRenderer.font = null;
            TextRenderer.titleFont = null;
            TextRenderer.highlightFont = null;
            Resources.free(393238, 3);
            Resources.pin(327866, 2);
            Resources.flush();
         } catch (Exception e) {
         }

         setScreen(2);
         return;
      }

   }

   /**
    * Race frame: key 262 pauses unless the session is in state 3, where it sets the countdown to
    * 3000; every key then goes to Viewport.handleKey.
    */
   private static void drawRaceScreen(Graphics graphics) {
      RaceState session = Viewport.session;

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         if (key == 262) {
            if (session.getState() != 3) {
               Audio.stopAll();
               session.pause();
               Audio.silence();
               Audio.silenceEffects();
               mainMenu.setCursor(0);
               setScreen(4);
               return;
            }

            Viewport.countdown = 3000;
         }

         Viewport.handleKey(key);
      }

      Viewport.draw(graphics);
   }

   /**
    * Stores the race total as the course best when there was none or it is lower, with the car
    * used, and sets newRecordFlag; both outcomes stop sound 14 and queue sound 13.
    */
   public static void recordLapResult() {
      int[] record;
      if ((record = bestScores[currentCourse])[0] >= 0 && record[0] <= Viewport.points) {
         Audio.stop(14);
         Audio.play(15, false);
         Audio.queue(13, true);
         newRecordFlag = false;
         return;
      }

      newRecordFlag = true;
      record[0] = Viewport.points;
      record[1] = currentCar;
      Audio.stop(14);
      Audio.play(0, false);
      Audio.play(15, false);
      Audio.queue(13, true);
   }

   /**
    * Ends the race and starts the post-race loader, which records stats and unlocks and then opens
    * the popups or the results.
    */
   public static void finishRace() {
      Viewport.finish();

      try {
         Resources.pin(393238, 2);
         Resources.flush();
      } catch (Exception e) {
      }

      enterScreen(false, true);
      animTarget = 14;
      // Assigned directly, so keys queued during the race are not cleared here.
      screenState = 25;
      new Thread(instance).start();
   }

   // Prepares the popup for the first queued unlock (car, track or championship).
   private static void showNextUnlock() {
      // Builds the popup for the first queued unlock; the entry stays queued until
      // drawUnlockScreen confirms it.
      int[] unlock = (int[])popupQueue.firstElement();
      int imageId = -1;
      rankImage = null;
      badgeImage = null;
      headerImage = null;
      popupLines.removeAllElements();
      // The header image follows the language slot.
      headerImage = Resources.getImage(50 + selectedSlot);
      switch(unlock[0]) {
      case 0:
         imageId = SpriteBase.frameTableA[unlock[1]][6];
         Menu.wrapText(Resources.getText(527), popupLines, 202, TextRenderer.font);
         popupLines.addElement(Resources.getText(SpriteBase.frameTableA[unlock[1]][5]) + " / " + Resources.getText(413) + SpriteBase.getGrade(unlock[1]));
         // Grades 1 and 2 get a badge, which turns on the sliding animation.
         switch(SpriteBase.getGrade(unlock[1])) {
         case 1:
            badgeImage = Resources.getImage(49);
            break;
         case 2:
            badgeImage = Resources.getImage(48);
            break;
         default:
            break;
         }

         // A car unlock hides the confirm label and blocks confirm until the animation ends or a
         // key skips it.
         popupMenu.setLeftKey(null);
         popupTimer = 20;
         break;
      case 1:
         imageId = levelTable[unlock[1]][1];
         Menu.wrapText(Resources.getText(528), popupLines, 210, TextRenderer.font);
         popupLines.addElement(Resources.getText(levelTable[unlock[1]][4]));
         break;
      case 2:
         // After the last championship, unlockedCourse equals courseTable.length and the final
         // message is shown.
         if (unlockedCourse == courseTable.length) {
            imageId = 43;
            Menu.wrapText(Resources.getText(530), popupLines, 210, TextRenderer.font);
            popupMenu.setCaption(Resources.getText(370));
            break;
         }

         imageId = 42;
         Menu.wrapText(Resources.getText(529), popupLines, 210, TextRenderer.font);
         popupLines.addElement(Resources.getText(393 + unlockedCourse));
         break;
      default:
         break;
      }

      if (imageId >= 0) {
         try {
            Resources.flush();
            // Clears two strips of rankImage height, 240 pixels wide: the first holds the image,
            // the second is what gets drawn.
            int pixel = ((rankImage = (Image)Resources.getObject(imageId, 0)).getHeight() << 1) * 240;

            while(pixel-- > 0) {
               framePixels[pixel] = 0;
            }

            if (badgeImage != null) {
               // The image goes into the first strip only when it will be animated.
               TrigTable.copyPixels(rankImage, framePixels, 0, 240, rankImage.getWidth(), rankImage.getHeight());
            }

            // Every row starts at -1, waiting.
            int row = (confettiX = new int[rankImage.getHeight()]).length;

            while(row-- > 0) {
               confettiX[row] = -1;
            }

            Resources.flush();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Unlock popup: draws the image (animated for a graded car) and its text; confirm moves to the
    * next unlock and then to rewards or the results.
    */
   private static void drawUnlockScreen(Graphics graphics) {
      popupMenu.draw(graphics);
      int top;
      int boxTop = top = Menu.topOffset(0) + 4;
      int boxHeight = 286 - top;
      Menu.drawPanel(graphics, 15, boxTop, 210, boxHeight, true);
      graphics.setColor(5570560);
      graphics.drawRect(15, boxTop, 210, boxHeight);
      graphics.drawRect(16, boxTop + 1, 208, boxHeight - 2);
      // Three layouts: header and static image, the animated badge layout, or the image alone.
      if (headerImage != null && badgeImage == null) {
         graphics.drawImage(headerImage, (240 - headerImage.getWidth()) / 2, top + 8, 20);
         graphics.drawImage(rankImage, (240 - rankImage.getWidth()) / 2, top + (286 - top) * 9 / 24 - rankImage.getHeight() / 2 + 8, 20);
      } else if (badgeImage != null) {
         graphics.drawImage(badgeImage, 225 - badgeImage.getWidth() - 2, boxTop + 2, 20);
         graphics.drawImage(headerImage, (240 - headerImage.getWidth()) / 2, top + 8, 20);
         int count = 2;

         // Starts two random rows sliding in from the right edge per frame.
         while(count-- > 0) {
            int start;
            int slot;
            // Starts from a random row and scans forward, wrapping, for a row still waiting.
            for(slot = ((start = TrigTable.random() % confettiX.length) + 1) % confettiX.length; confettiX[slot] >= 0 && start != slot; slot++, slot %= confettiX.length) {
            }

            if (start != slot) {
               confettiX[slot] = 240;
               continue;
            }

            // No waiting row was found, so the animation is complete and confirm is allowed.
            popupTimer = 0;
            popupMenu.setLeftKey(Resources.getText(514));
         }

         int offset = 240 * rankImage.getHeight();
         int row = confettiX.length;

         while(row-- > 0) {
            if (confettiX[row] > 0) {
               // Each moving row halves its offset per frame, 240, 120, 60, 30, 15, 7, 3, 1, 0,
               // ending centred after nine frames.
               confettiX[row] /= 2;
               int x = (240 - rankImage.getWidth()) / 2 + confettiX[row];
               int source = row * 240;
               if (x < 240) {
                  // Copies the row from the first strip into the second at its current x offset.
                  System.arraycopy(framePixels, source, framePixels, offset + source + x, 240 - x);
               }
            }
         }

         graphics.drawRGB(framePixels, offset, 240, 0, top + (286 - top) / 3 - rankImage.getHeight() / 2 + 32, 240, rankImage.getHeight(), true);
      } else {
         graphics.drawImage(headerImage, (240 - headerImage.getWidth()) / 2, top + 8, 20);
         graphics.drawImage(rankImage, (240 - rankImage.getWidth()) / 2, top + (286 - top) / 3 - rankImage.getHeight() / 2, 20);
      }

      // Text lines are centred on x 120 around three quarters of the panel height.
      int lineY = top + (286 - top) * 3 / 4 - popupLines.size() * (TextRenderer.font.lineHeight + 8) / 2 + 16;

      for(int line = 0; line < popupLines.size(); ++line) {
         String text = (String)popupLines.elementAt(line);
         TextRenderer.font.draw(text, 120, lineY, graphics, 17);
         lineY += TextRenderer.font.lineHeight + 8;
      }

      if (Viewport.mode == 1) {
         Menu.drawReplayMark(graphics);
      }

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         // A key during the animation only skips the wait and shows the confirm label.
         if (popupTimer > 0 && (key & 256) > 0) {
            popupTimer = 0;
            popupMenu.setLeftKey(Resources.getText(514));
            continue;
         }

         if (key != 262 && key != 388 || popupTimer != 0) {
            continue;
         }

         // Confirm drops the shown unlock and either builds the next one or, when none is left,
         // moves to rewards or the results.
         popupQueue.removeElementAt(0);
         if (popupQueue.size() == 0) {
            rankImage = null;
            confettiX = null;
            popupLines.removeAllElements();
            popupMenu = null;
            if (rewardQueue.size() > 0) {
               try {
                  Resources.flush();
                  Resources.pin(196931, 3);
                  Resources.flush();
               } catch (Exception e) {
               }

               (achievementsMenu = new Menu(Resources.getText(526), 0)).setLeftKey(Resources.getText(514));
               loadPopup();
               setScreen(19);
               return;
            }

            buildScoreScreen();
            setScreen(14);
            return;
         }

         showNextUnlock();
         Audio.play(8, false);
         pendingKeys.removeAllElements();
      }

   }

   /**
    * Wraps the text of the first queued reward to 120 pixels for drawRewardScreen.
    */
   private static void loadPopup() {
      int[] reward = (int[])rewardQueue.firstElement();
      String text = Resources.getText(reward[1]);
      popupLines.removeAllElements();
      Menu.wrapText(text, popupLines, 120, TextRenderer.font);
   }

   /**
    * Reward popup: confirm drops the shown reward and loads the next one, or frees the icons and
    * opens the results when none is left.
    */
   private static void drawRewardScreen(Graphics graphics) {
      achievementsMenu.draw(graphics);
      int top;
      int boxTop = top = Menu.topOffset(0) + 4;
      int boxHeight = 286 - top;
      Menu.drawPanel(graphics, 15, boxTop, 210, boxHeight, true);
      graphics.setColor(5570560);
      graphics.drawRect(15, boxTop, 210, boxHeight);
      graphics.drawRect(16, boxTop + 1, 208, boxHeight - 2);
      int[] reward = (int[])rewardQueue.firstElement();
      Image icon = Resources.getImage(reward[0]);
      graphics.drawImage(icon, (240 - icon.getWidth()) / 2, top + (286 - top) / 4, 20);
      int lineY = top + (286 - top) * 7 / 12;

      for(int line = 0; line < popupLines.size(); ++line) {
         String text = (String)popupLines.elementAt(line);
         TextRenderer.font.draw(text, 120, lineY, graphics, 17);
         lineY += TextRenderer.font.lineHeight + 4;
      }

      if (Viewport.mode == 1) {
         Menu.drawReplayMark(graphics);
      }

      while(pendingKeys.size() > 0) {
         int key = ((Integer)pendingKeys.firstElement()).intValue();
         pendingKeys.removeElementAt(0);
         if (key != 262 && key != 388) {
            continue;
         }

         rewardQueue.removeElementAt(0);
         if (rewardQueue.size() == 0) {
            try {
               Resources.free(196931, 3);
               Resources.flush();
            } catch (Exception e) {
            }

            popupLines.removeAllElements();
            achievementsMenu = null;
            buildScoreScreen();
            setScreen(14);
         } else {
            loadPopup();
         }

         Audio.play(8, false);
         pendingKeys.removeAllElements();
      }

   }

   // Marks the finished championship race and queues the tracks, cars and championships it unlocks.
   private static void checkUnlocks() {
      // Only a race not won before counts: the first win of course 1 in championship 1 unlocks
      // course 1 and car 6 and raises progress to 1; later wins unlock nothing.
      for(int race = 0; race < courseTable[trackIndex].length; ++race) {
         if (courseTable[trackIndex][race] == currentCourse && courseProgress[trackIndex] <= race) {
            for(int piece = 0; piece < bonusPieces[trackIndex][race].length; ++piece) {
               int course = bonusPieces[trackIndex][race][piece];
               popupQueue.addElement(new int[]{1, course});
               levelLocked[course] = false;
               // Each unlocked course raises the course count, and reaching 7 queues its
               // achievement.
               ++statCounters[6];
               if (statCounters[6] == 7) {
                  rewardQueue.addElement(new int[]{323, 491});
               }
            }

            for(int piece = 0; piece < trackPieces[trackIndex][race].length; ++piece) {
               int car = trackPieces[trackIndex][race][piece];
               popupQueue.addElement(new int[]{0, car});
               carLocked[car] = false;
               ++statCounters[5];
               if (statCounters[5] == 18) {
                  rewardQueue.addElement(new int[]{323, 490});
               }
            }

            ++courseProgress[trackIndex];
            // Winning the last race opens the next championship, or marks all done when
            // unlockedCourse reaches courseTable.length.
            if (courseProgress[trackIndex] >= courseTable[trackIndex].length && unlockedCourse < courseTable.length) {
               int next = ++unlockedCourse < courseTable.length ? unlockedCourse : courseTable.length - 1;
               // The next championship starts with the car just used. After the last one the index
               // is clamped so the write stays inside championshipCars.
               championshipCars[next] = currentCar;
               popupQueue.addElement(new int[]{2, unlockedCourse});
            }
         }
      }

   }

   /**
    * Maps a key code through keyCodeMap first; keys not listed go through Canvas.getGameAction and
    * gameActionMap, and anything else gives 0.
    */
   private int mapKey(int keyCode) {
      for(int index = keyCodeMap.length - 2; index >= 0; index -= 2) {
         if (keyCodeMap[index] == keyCode) {
            return keyCodeMap[index + 1];
         }
      }

      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      for(int index = gameActionMap.length - 2; index >= 0; index -= 2) {
         if (gameActionMap[index] == action) {
            return gameActionMap[index + 1];
         }
      }

      return 0;
   }

   /**
    * Second mapping from Canvas.getGameAction through fallbackActionMap, giving 128 to 132 or 0;
    * digit keys can also produce it on devices that assign game actions to them.
    */
   private int mapGameAction(int keyCode) {
      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      for(int index = fallbackActionMap.length - 2; index >= 0; index -= 2) {
         if (fallbackActionMap[index] == action) {
            return fallbackActionMap[index + 1];
         }
      }

      return 0;
   }

   /**
    * Feeds the cheat matcher, then queues the mapped press event, a game-action event and, for a
    * quick repeat of the same key, a 2048 event.
    */
   protected final void keyPressed(int keyCode) {
      if (cheatsEnabled) {
         boolean matched = false;
         int code = 0;

         // A key that matches the current position of any sequence advances all of them together;
         // a key matching none resets the position.
         while(code < 3) {
            if (cheatCodes[code][cheatIndex] != keyCode) {
               ++code;
               continue;
            }

            if (++cheatIndex == cheatCodes[code].length) {
               cheatIndex = 0;
               // Sequence 0 toggles only during a race, the other two only on the title menu.
               if (code == 0 && screenState == 2 || code != 0 && screenState == 5) {
                  cheatFlags[code] = !cheatFlags[code];
                  // With flag 1 on outside trial mode every course and car is unlocked; turning it
                  // off again does not relock them.
                  if (cheatFlags[1] && !this.trialMode) {
                     int length = levelLocked.length;

                     while(--length >= 0) {
                        levelLocked[length] = false;
                     }

                     levelLocked[0] = false;
                     int carCount = carLocked.length;

                     while(--carCount >= 0) {
                        carLocked[carCount] = false;
                     }
                  }
               }
            }

            matched = true;
            break;
         }

         if (!matched) {
            cheatIndex = 0;
         }
      }

      int action = this.mapKey(keyCode);
      // Every press queues the mapped action with 256 added, e.g. key code -6 becomes 262.
      pendingKeys.addElement(new Integer(action | 256));
      int gameAction;
      // Key code -10, which maps to 10, gets no game-action event.
      if ((gameAction = this.mapGameAction(keyCode)) != 0 && action != 10) {
         pendingKeys.addElement(new Integer(gameAction | 256));
      }

      long now = System.currentTimeMillis();
      // A second press of the same key within 500 ms also queues the game action with 2048 added.
      if (this.lastKeyCode == keyCode && now - this.lastKeyTimestamp < 500L) {
         pendingKeys.addElement(new Integer(gameAction | 2048));
      }

      this.lastKeyTimestamp = now;
      this.lastKeyCode = keyCode;
   }

   /**
    * Same pair of events as a press, with 512 added.
    */
   protected final void keyReleased(int keyCode) {
      int action = this.mapKey(keyCode);
      pendingKeys.addElement(new Integer(action | 512));
      int gameAction;
      if ((gameAction = this.mapGameAction(keyCode)) != 0 && action != 10) {
         pendingKeys.addElement(new Integer(gameAction | 512));
      }

   }

   /**
    * Same pair of events as a press, with 1024 added; the ranking table scrolls on these.
    */
   protected final void keyRepeated(int keyCode) {
      int action = this.mapKey(keyCode);
      pendingKeys.addElement(new Integer(action | 1024));
      int gameAction;
      if ((gameAction = this.mapGameAction(keyCode)) != 0 && action != 10) {
         pendingKeys.addElement(new Integer(gameAction | 1024));
      }

   }

   /**
    * Hands the link to the platform and ends the application in every outcome.
    */
   public static void openUrl(String url) {
      try {
         App.midlet.platformRequest(url);
         App.exit();
      } catch (ConnectionNotFoundException e) {
         App.exit();
      } catch (SecurityException e) {
         App.exit();
      }
   }

   public static Display getDisplay() {
      return Display.getDisplay(App.midlet);
   }

   public static String getAppProperty(String key) {
      return App.midlet.getAppProperty(key);
   }

   /**
    * Requires selectedSlot to be a valid index, i.e. a language has been chosen.
    */
   public final String getLanguage() {
      return (String)this.languageCodes.elementAt(selectedSlot);
   }

   /**
    * Replies are kept only while the wait screen is up; any other screen ignores them.
    */
   public static void onNetworkResult(int result) {
      switch(screenState) {
      case 31:
         pendingChoice = result;
         break;
      default:
         break;
      }

   }

   public static void quit() {
      App.exit();
   }

   /**
    * Restores new-game progress: no records, counters at 0, the three starting cars, course 0 and
    * each car's default paint.
    */
   private static void resetProgress() {
      int length = bestScores.length;

      while(--length >= 0) {
         bestScores[length][0] = -1;
      }

      int stat = 7;

      while(--stat >= 0) {
         statCounters[stat] = 0;
      }

      // The car and course counters start at the 3 cars and 1 course unlocked here.
      statCounters[5] = 3;
      statCounters[6] = 1;
      unlockedCourse = 0;
      int progressCount = courseProgress.length;

      while(--progressCount >= 0) {
         courseProgress[progressCount] = 0;
      }

      int courseCount = levelLocked.length;

      while(--courseCount >= 0) {
         levelLocked[courseCount] = true;
      }

      levelLocked[0] = false;
      int carCount = carLocked.length;

      while(--carCount >= 0) {
         carLocked[carCount] = true;
      }

      carLocked[1] = false;
      carLocked[2] = false;
      carLocked[0] = false;
      int levelCount = championshipCars.length;

      while(--levelCount >= 0) {
         championshipCars[levelCount] = 0;
      }

      championshipCourse = 0;
      freeRaceCar = 0;
      freeRaceCourse = 0;
      currentCar = 0;
      currentCourse = 0;
      trackIndex = 0;
      int paintCount = Viewport.paintIndices.length;

      while(--paintCount >= 0) {
         // Each car's default paint is column 7 of its frame-table row.
         carPaints[paintCount] = Viewport.paintIndices[paintCount] = SpriteBase.frameTableA[paintCount][7];
      }

   }

   /**
    * Reads the record in the same order saveProgress writes it; a missing record or a stream that
    * ends early resets progress, restores default audio and clears the language.
    */
   private static void loadSave() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("parameters", true);
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         int length = bestScores.length;

         // Arrays are read from the last index down, matching the writer; any field added must be
         // added at the same place in both methods.
         while(--length >= 0) {
            int field = bestScores[length].length;

            while(--field >= 0) {
               bestScores[length][field] = stream.readInt();
            }
         }

         for(int stat = 0; stat < 7; ++stat) {
            statCounters[stat] = stream.readInt();
         }

         Audio.load(stream);
         unlockedCourse = stream.readInt();
         int progressCount = courseProgress.length;

         while(--progressCount >= 0) {
            courseProgress[progressCount] = stream.readInt();
         }

         int courseCount = levelLocked.length;

         while(--courseCount >= 0) {
            levelLocked[courseCount] = stream.readBoolean();
         }

         int carCount = carLocked.length;

         while(--carCount >= 0) {
            carLocked[carCount] = stream.readBoolean();
         }

         int paintCount = Viewport.paintIndices.length;

         while(--paintCount >= 0) {
            // The saved paints fill both the editable and the committed arrays.
            carPaints[paintCount] = Viewport.paintIndices[paintCount] = stream.readInt();
         }

         selectedSlot = stream.readInt();
         stream.close();
         store.closeRecordStore();
      } catch (Exception e) {
         resetProgress();
         Audio.setDefaults();
         selectedSlot = -1;
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception closeError) {
            }
         }
      }
   }

   /**
    * Writes all progress as one record; every failure is caught, so a failed save leaves the
    * stored record as it was.
    */
   private static void saveProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore("parameters", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         int length = bestScores.length;

         while(--length >= 0) {
            int field = bestScores[length].length;

            while(--field >= 0) {
               stream.writeInt(bestScores[length][field]);
            }
         }

         for(int stat = 0; stat < 7; ++stat) {
            stream.writeInt(statCounters[stat]);
         }

         Audio.save(stream);
         stream.writeInt(unlockedCourse);
         int progressCount = courseProgress.length;

         while(--progressCount >= 0) {
            stream.writeInt(courseProgress[progressCount]);
         }

         int courseCount = levelLocked.length;

         while(--courseCount >= 0) {
            stream.writeBoolean(levelLocked[courseCount]);
         }

         int carCount = carLocked.length;

         while(--carCount >= 0) {
            stream.writeBoolean(carLocked[carCount]);
         }

         int paintCount = Viewport.paintIndices.length;

         while(--paintCount >= 0) {
            stream.writeInt(Viewport.paintIndices[paintCount]);
         }

         stream.writeInt(selectedSlot);
         byte[] data = bytes.toByteArray();
         // The first save adds the record, which becomes id 1 in a new store; later saves
         // overwrite id 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         stream.close();
         bytes.close();
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Canvas becomes visible again: resumes sound and may open the pause menu.
    */
   protected final void showNotify() {
      this.resume();
      super.showNotify();
   }

   protected final void hideNotify() {
      this.pause();
      super.hideNotify();
   }

   /**
    * Pauses all sound and queues a 4096 event; repeated calls do nothing until resume.
    */
   public final void pause() {
      if (this.paused) {
         return;
      }

      this.paused = true;
      Audio.pauseAll();
      pendingKeys.addElement(new Integer(4096));
   }

   /**
    * During a race in session state 1 or 2 it opens the pause menu; on other screens, except
    * loading, splash, pause, restart and quit, it restarts sound 13.
    */
   public final void resume() {
      if (!this.paused) {
         return;
      }

      this.paused = false;
      Audio.resumeAll();
      if (screenState == 2) {
         if (Viewport.session.getState() == 1 || Viewport.session.getState() == 2) {
            Audio.stopAll();
            Audio.silence();
            Audio.silenceEffects();
            mainMenu.setCursor(0);
            setScreen(4);
         }
      } else if (screenState != 6 && screenState != 42 && screenState != 4 && screenState != 26 && screenState != 13) {
         Audio.play(13, true);
         Audio.queue(13, true);
      }

   }

   static {
      popupLines = new Vector();
      // Seven course rows; the last reuses row 0 apart from its name text.
      levelTable = new int[][]{{349, 328, -2048, 171520, 403, 334}, {350, 329, 1024, 203776, 404, 335}, {351, 330, -1024, 325120, 405, 336}, {352, 331, -2048, 265216, 406, 337}, {353, 332, -2048, 170496, 407, 338}, {354, 333, -2048, 180224, 408, 339}, {349, 328, -2048, 171520, 409, 334}};
      // Championship 2 race 1, for example, unlocks cars 9, 10 and 11.
      trackPieces = new int[][][]{{{3, 4, 5}}, {{6}, {7}}, {{8}, {9, 10, 11}}, {{12, 15}, {16}}, {{17, 13}, {14}}};
      // Entries may be empty where a race unlocks no course.
      bonusPieces = new int[][][]{{{6}}, {{1}, {2}}, {{3}, new int[0]}, {new int[0], {4}}, {new int[0], {5}}};
      // Five championships: one race in the first, two in each of the others.
      courseTable = new int[][]{{0}, {1, 2}, {3, 1}, {3, 4}, {2, 5}};
      courseOffsets = new int[][]{{-25}, {-25, -25}, {-25, -25}, {-20, -20}, {-20, -20}};
      courseLevels = new int[]{3, 2, 2, 1, 1};
      // One {best value, car} pair per course, filled by loadSave.
      bestScores = new int[levelTable.length][2];
      statCounters = new int[7];
      rewardQueue = new Vector();
      popupQueue = new Vector();
      nameInput = null;
      pendingChoice = -1;
      rotation = 0;
      cheatFlags = new boolean[3];
      cheatIndex = 0;
      // Three sequences of four digit-key codes; keyPressed matches them in this order.
      cheatCodes = new int[][]{{49, 49, 57, 55}, {55, 51, 49, 57}, {57, 57, 55, 49}};
      showFps = false;
      keyCodeMap = new int[]{-5, 5, -6, 6, -7, 7, -8, 8, -10, 10, 48, 11, 49, 12, 50, 13, 51, 14, 52, 15, 53, 16, 54, 17, 55, 18, 56, 19, 57, 20, 42, 21, 35, 22};
      gameActionMap = new int[]{2, 1, 5, 2, 1, 3, 6, 4, 8, 5};
      fallbackActionMap = new int[]{2, 128, 5, 129, 1, 130, 6, 131, 8, 132};
   }
}
