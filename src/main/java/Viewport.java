/*
 * Runs one race. start reads the course layout into Track segments and static arrays, builds the
 * field of cars and calls restart. Then, once per frame, draw turns the clock into a capped step
 * for update, which moves and collides the cars and counts laps; render draws the road and hud the
 * overlays. render fills the per-boundary arrays that project and the later drawing read, and
 * project leaves its result in px, py and pz. reset must have set paintIndices and nearZ before
 * start, and session.state (1, 2, 3) drives both update and hud.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race. Along the track everything counts track units (about 1/60 m: units per ms * 60 is
 * km/h); the road is drawn in slices of 512 units, the step of the map too. The camera looks along
 * the road from CAM_Z units behind the player's car with Renderer3D's projection (centre 120, 200,
 * factor 80), so models, road and sprites share one perspective.
 */
public final class Viewport {
   /**
    * Replaced by every start; update and finish set its state to 3.
    */
   public static RaceState session = new RaceState();
   /**
    * Set when the player finishes: points his total time, mode his place, stage and bonus copied
    * from his car; countdown is the ms left on the finish screen.
    */
   public static int countdown, points, mode, stage, bonus, nearZ;
   /**
    * The player's three lap times, copied at his finish.
    */
   public static int[] thresholds;
   // Paints as TrigTable reads them: hue turn in degrees, saturation and brightness (256 = as is).
   public static int[][] palette;
   /**
    * One per player car, handed to Car and to SpriteBase.loadImage for that car; reset makes all
    * 18 zero.
    */
   public static int[] paintIndices;

   /**
    * 40 slices of 512 units, so the road is drawn 20480 units ahead of the camera.
    */
   private static final int LAPS = 3, SLICE = 512, SLICES = 40;
   // Half the road's width; the camera's distance behind the car and its height above the road.
   private static final int ROAD = 300, CAM_Z = 140, CAM_H = 160;
   private static Car[] cars;
   private static Car player;
   private static Track[] segments;
   /**
    * segStart[i] is where segment i begins along the lap and segStart[count] the lap's length;
    * backdrop[i] is the segment whose backdrop segment i shows.
    */
   private static int[] segStart, segHeading, backdrop;
   /**
    * raceTime counts ms since the start light; startDelay is the countdown's ms left; camX and
    * camH are the camera's world x and height for the current frame.
    */
   private static int length, sky, raceTime, lapStart, startDelay, camX, camH;
   /**
    * 0 means the next frame moves nothing.
    */
   private static long lastTick;
   /**
    * True once a start has filled Track, so the next start clears it first.
    */
   private static boolean left, right, up, down, loaded;
   private static Image map, picture;
   // Per slice boundary: depth, world x and height, screen x and y, pixels per 1024 across.
   private static int[] wz = new int[SLICES + 1], wx = new int[SLICES + 1], wh = new int[SLICES + 1];
   private static int[] sx = new int[SLICES + 1], sy = new int[SLICES + 1], ps = new int[SLICES + 1];
   private static int[] sliceSeg = new int[SLICES + 1];
   // Where project() put the last point.
   private static int px, py, pz;

   public static void reset() {
      paintIndices = new int[18];
      palette = new int[][]{{0, 256, 256}, {28, 256, 270}, {55, 256, 280}, {120, 230, 230}, {175, 256, 240}, {220, 256, 256}, {265, 230, 256}, {310, 240, 256}, {0, 0, 320}, {0, 0, 80}, {0, 220, 150}, {200, 120, 180}};
      // Points nearer than 64 units are not projected, which keeps the division in the projection
      // away from zero.
      nearZ = 64;
   }

   /**
    * Loads course `course` (layout record levelTable[course][0]) with the player in car `car` and
    * three opponents of class `level`. The grid runs from the line back to `start` units (gridStart
    * gives -3276 for a free race, more in a championship), the player at its back.
    * The layout record holds big-endian ints: sky colour, segment count, then per segment length
    * (a multiple of 512), curve, slope (height per 1024 units), two ground colours, layer (walls:
    * 1 left, 2 right), backdrop image id (-1 none) and its offset below the horizon, then counted
    * lists of pieces (type, param), roadside pictures (offset, x, kind) and models (id, x,
    * offset, then the 12 ints of Renderer3D.readFrom).
    */
   public static void start(int course, int car, int start, int level) {
      // Before the first start there is nothing in Track to clear.
      if (loaded) {
         Track.clearAll();
      }
      Renderer3D.clearModels();
      GameState.buildOptionsMenu();
      session = new RaceState();
      int id = GameState.levelTable[course][0];
      try {
         // Queued and flushed so the bytes are cached before readBlob; unload below drops them
         // again.
         Resources.load(id, 1);
         Resources.flush();
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readBlob(id)));
         sky = in.readInt();
         int count = in.readInt();
         segments = new Track[count];
         segStart = new int[count + 1];
         segHeading = new int[count + 1];
         backdrop = new int[count];
         // One Renderer3D is reused: readFrom overwrites its 12 ints before each addSegment.
         Renderer3D r = new Renderer3D();
         for (int i = 0; i < count; i++) {
            Track t = segments[i] = new Track(in.readInt(), in.readInt(), in.readInt());
            Track.addTrack(t);
            t.setColors(in.readInt(), in.readInt());
            t.setLayer(in.readInt());
            int image = in.readInt();
            int frame = in.readInt();
            if (image >= 0) {
               t.setImageRef(image, frame);
            }
            for (int n = in.readInt(); n > 0; n--) {
               t.addPiece(in.readInt(), in.readInt());
            }
            for (int n = in.readInt(); n > 0; n--) {
               t.addComponent(new TrackComponent(in.readInt(), in.readInt(), in.readInt()));
            }
            for (int n = in.readInt(); n > 0; n--) {
               int model = in.readInt();
               int x = in.readInt();
               int y = in.readInt();
               r.readFrom(in);
               t.addSegment(model, r, x, y);
            }
            // Lengths 2048 then 1536 give segStart 0, 2048 and 3584.
            segStart[i + 1] = segStart[i] + t.trackLength;
            // The heading as Track.buildMapImage turns it (a full turn is 4096).
            segHeading[i + 1] = segHeading[i] + t.trackCurve * t.trackLength / 32768;
         }
         in.close();
         Resources.unload(id, 3);
         // The backdrop of a segment is that of the last segment before it that names one.
         int last = count;
         while (--last > 0 && segments[last].frameTag < 0) {
         }
         for (int i = 0; i < count; i++) {
            backdrop[i] = last = segments[i].frameTag < 0 ? last : i;
         }
      } catch (Exception e) {
      }
      length = Track.getTotalLength();
      Renderer3D.flushModels();
      GameState.frameCounter++;
      Track.loadAllImages();
      GameState.frameCounter++;
      map = Track.buildMapImage(GameState.levelTable[course][2]);
      GameState.frameCounter++;

      // Opponents: the cars of frameTableB whose record is of class `level`, a different few for
      // each course and car.
      Vector field = new Vector();
      // Rows are tried from (course * 5 + car) % 18 onward, e.g. course 1 with car 2 starts at row
      // 7. If fewer than three rows match the class, the field is smaller.
      for (int i = 0; i < 18 && field.size() < 3; i++) {
         int row = (i + course * 5 + car) % 18;
         int[] record = SpriteBase.loadFrameData(SpriteBase.frameTableB[row][0]);
         if (record != null && record[7] == level) {
            field.addElement(new Car(record, SpriteBase.frameTableB[row][7]));
         }
      }
      player = new Car(SpriteBase.loadFrameData(SpriteBase.frameTableA[car][0]), paintIndices[car]);
      player.player = true;
      // The player is added last, so his grid distance is start itself, the back of the grid.
      field.addElement(player);
      cars = new Car[field.size()];
      field.copyInto(cars);
      for (int i = 0; i < cars.length; i++) {
         Car c = cars[i];
         // With start -3276 and four cars the distances are 0, -1092, -2184 and -3276; even
         // indices start at -450 across, odd ones at 450.
         c.gridDistance = cars.length > 1 ? start * i / (cars.length - 1) : 0;
         c.gridX = (i & 1) == 0 ? -450 : 450;
         // Each opponent's pace, a little more the further back it starts.
         c.target = c.unit * (58 + i * 2) / 64;
         GameState.frameCounter++;
      }
      int pic = SpriteBase.frameTableA[car][6];
      try {
         Resources.load(pic, 1);
         Resources.flush();
         // The finish screen shows this image; unloading afterwards drops the cached bytes and
         // image stored under that id, while picture keeps the painted copy.
         picture = SpriteBase.loadImage(pic, paintIndices[car]);
         Resources.unload(pic, 3);
         Resources.flush();
      } catch (Exception e) {
      }
      loaded = true;
      restart();
   }

   // Back to the grid with the clock at zero and the countdown to run.
   public static void restart() {
      for (int i = 0; i < cars.length; i++) {
         cars[i].applyState(false, true);
      }
      session.state = 1;
      session.paused = false;
      // The countdown runs 3000 ms; lastTick 0 makes the first frame's step 0.
      startDelay = 3000;
      raceTime = lapStart = countdown = 0;
      thresholds = new int[LAPS];
      lastTick = 0;
      left = right = up = down = false;
   }

   public static void resume() {
      session.paused = false;
      lastTick = 0;
      // Every key counts as released until it is pressed again.
      left = right = up = down = false;
   }

   // The race is over and left: nothing moves any more.
   public static void finish() {
      session.state = 3;
      // The countdown can then never run out, so update does not call finishRace again.
      countdown = Integer.MAX_VALUE;
   }

   /**
    * Lets go of the race's cars, models and pictures. The Track segments stay until the next start
    * because the results still read Track.getTotalLength.
    */
   public static void prepare() {
      // cars null also makes draw return, and makes a second call do nothing.
      if (cars == null) {
         return;
      }
      cars = null;
      player = null;
      map = picture = null;
      Renderer3D.clearModels();
      Resources.free(327866, 3);
      Resources.flush();
   }

   // Keys arrive with 256 on press and 512 on release: arrows or 4, 6, 2 (or 5, fire), 8.
   public static void handleKey(int key) {
      // Only events carrying bit 256 or 512 count: 256 | 15 sets left, 512 | 15 clears it.
      if ((key & 768) == 0) {
         return;
      }
      boolean press = (key & 256) != 0;
      switch (key & 255) {
         case 128:
         case 15:
            left = press;
            break;
         case 129:
         case 17:
            right = press;
            break;
         case 130:
         case 132:
         case 13:
         case 16:
            up = press;
            break;
         case 131:
         case 19:
            down = press;
            break;
         default:
            break;
      }
   }

   /**
    * Minutes, seconds and hundredths as m'ss"cc, minutes unpadded: 83456 ms is 8345 cs, giving
    * 1'23"45.
    */
   public static StringBuffer formatValue(int ms) {
      if (ms < 0) {
         return new StringBuffer(GameState.placeholderText);
      }
      int cs = ms / 10;
      StringBuffer text = new StringBuffer().append(cs / 6000).append('\'');
      if (cs / 100 % 60 < 10) {
         text.append('0');
      }
      text.append(cs / 100 % 60).append('"');
      if (cs % 100 < 10) {
         text.append('0');
      }
      return text.append(cs % 100);
   }

   public static void draw(Graphics g) {
      long now = System.currentTimeMillis();
      // A pause, a hidden screen or a slow frame never moves the race more than 100 ms.
      int dt = lastTick == 0 || session.paused ? 0 : (int)Math.min(100L, now - lastTick);
      if (session.paused) {
         resume();
      }
      lastTick = now;
      // Nothing is drawn before start, after prepare, or on the frame that leaves the finished
      // race.
      if (cars == null || !update(dt)) {
         return;
      }
      render(g);
      hud(g);
   }

   /**
    * Java's % keeps the sign, hence the second + length: with length 10000, -3276 becomes 6724.
    */
   private static int wrap(int d) {
      return (d % length + length) % length;
   }

   /**
    * pos must already be wrapped into the lap; the scan is linear from segment 0.
    */
   private static int segmentAt(int pos) {
      int s = 0;
      while (segStart[s + 1] <= pos) {
         s++;
      }
      return s;
   }

   // One step of the race; false once the finished race has been left.
   private static boolean update(int dt) {
      if (session.state == 1) {
         startDelay -= dt;
         if (startDelay > 0) {
            return true;
         }
         session.state = 2;
         // Cars only move from the frame the light goes green; raceTime starts counting on the
         // next frame.
         for (int i = 0; i < cars.length; i++) {
            cars[i].applyState(true, false);
         }
         Audio.play(14, true);
      } else if (session.state == 2) {
         raceTime += dt;
      } else if ((countdown -= dt) <= 0) {
         countdown = Integer.MAX_VALUE;
         GameState.finishRace();
         return false;
      }
      player.boost = GameState.cheatFlags[0];
      for (int i = 0; i < cars.length; i++) {
         Car c = cars[i];
         Track t = segments[segmentAt(wrap(c.distance))];
         c.frameTime = dt;
         // The keys steer only while racing; once the player finishes, pilot drives his car.
         if (c == player && session.state == 2) {
            c.steer = (left ? -1 : 0) + (right ? 1 : 0);
            c.drive(down, up, t.trackCurve, t.layer);
         } else {
            pilot(c, t);
         }
         // centerY, the wrapped distance, is what pilot and collide measure gaps between.
         c.centerY = wrap(c.distance);
         c.updateBounds();
      }
      collide();
      for (int i = 0; i < cars.length; i++) {
         Car c = cars[i];
         // distance never wraps, so lap n ends at n * length; grid cars start below 0, so the
         // first lap also covers the run up to the line.
         if (c.counter < LAPS && c.distance >= (c.counter + 1) * length) {
            c.laps[c.counter++] = raceTime - lapStart;
            if (c == player) {
               lapStart = raceTime;
            }
            if (c.counter == LAPS) {
               c.finishTime = raceTime;
               if (c == player) {
                  points = raceTime;
                  System.arraycopy(c.laps, 0, thresholds, 0, LAPS);
                  mode = place();
                  stage = c.stage;
                  bonus = c.extra;
                  session.state = 3;
                  countdown = 8000;
                  // The finish screen lasts 8000 ms, after which update calls finishRace.
                  GameState.recordLapResult();
               }
            }
         }
      }
      return true;
   }

   /**
    * The opponents (and the player's car once finished) keep to their line, move out to pass a
    * slower car ahead, and lift where the curve ahead would push them further out than they can
    * steer. They close up a little when far behind the player and ease off when far ahead.
    */
   private static void pilot(Car c, Track t) {
      int ahead = wrap(c.distance);
      int s = segmentAt(ahead);
      int curve = t.trackCurve;
      // Within 1500 units of a segment's end, the sharper of this curve and the next one decides
      // the speed.
      if (segStart[s + 1] - ahead < 1500) {
         int next = segments[(s + 1) % segments.length].trackCurve;
         curve = Math.abs(next) > Math.abs(curve) ? next : curve;
      }
      for (int i = 0; i < cars.length; i++) {
         Car o = cars[i];
         int gap = Track.wrapDistance(c.centerY, o.centerY);
         // Only a slower car ahead within 900 units and 340 across draws a new line, 620 to the
         // side of it nearer the road's centre.
         if (o != c && gap > 0 && gap < 900 && Math.abs(o.centerX - c.centerX) < 340 && o.velocity < c.velocity) {
            c.line = o.centerX > 0 ? o.centerX - 620 : o.centerX + 620;
         }
      }
      // A dead band of 50 either way keeps the steering from flickering around the line.
      c.steer = c.line < c.centerX - 50 ? -1 : c.line > c.centerX + 50 ? 1 : 0;
      int target = c == player ? c.unit * 3 / 4 : c.target;
      if (c != player && player.finishTime < 0) {
         int gap = player.distance - c.distance;
         // More than 4000 units behind the player adds a 25th of the unit speed; more than 4000
         // ahead takes it away.
         target += gap > 4000 ? c.unit / 25 : gap < -4000 ? -c.unit / 25 : 0;
      }
      int kmh = c.velocity >> 9;
      int push = Math.abs((((curve * kmh >> 8) * kmh >> 8) * 64 >> 2) * c.scale * 5 >> 21);
      // reach grows with speed: at 100 km/h it is 64 * 160 * 3 >> 9 = 60. The car brakes when push
      // exceeds reach, and accelerates when below 3/4 of reach and under target, as with the
      // player's down and up keys.
      int reach = 64 * (kmh + 60) * 3 >> 9;
      c.drive(push > reach, push < reach * 3 / 4 && c.velocity < target, t.trackCurve, t.layer);
   }

   /**
    * Boxes from updateBounds that overlap: a car that was beside the other before is pushed aside,
    * one that ran into it from behind drops to its speed. Either way the race is no longer clean.
    */
   private static void collide() {
      for (int i = 0; i < cars.length; i++) {
         for (int j = i + 1; j < cars.length; j++) {
            Car a = cars[i];
            Car b = cars[j];
            int gap = Track.wrapDistance(a.centerY, b.centerY);
            // Cars touch only when under 256 units apart along the road and their boxes overlap
            // across it.
            if (gap <= -256 || gap >= 256 || a.left >= b.right || b.left >= a.right) {
               continue;
            }
            // Boxes that already overlapped across the road last frame mean a hit from behind. The
            // back car is set back so the gap becomes 256, e.g. 156 units at gap 100, and capped
            // at 15/16 of the front car's speed. Otherwise both move 60 apart and lose 1/32 of
            // their speed.
            if (a.prevLeft < b.prevRight && b.prevLeft < a.prevRight) {
               Car back = gap > 0 ? a : b;
               Car front = gap > 0 ? b : a;
               back.distance -= 256 - Math.abs(gap);
               back.velocity = Math.min(back.velocity, front.velocity - (front.velocity >> 4));
            } else {
               int push = a.centerX < b.centerX ? -60 : 60;
               a.centerX += push;
               b.centerX -= push;
               a.velocity -= a.velocity >> 5;
               b.velocity -= b.velocity >> 5;
            }
            if (a == player || b == player) {
               player.stage = 1;
            }
         }
      }
   }

   // The player's place: cars over the line before him, or further on while he has not finished.
   private static int place() {
      int place = 1;
      for (int i = 0; i < cars.length; i++) {
         Car o = cars[i];
         // A finished car ahead counts when it finished first or the player has not finished; an
         // unfinished car counts only while neither has finished and it is further on.
         if (o != player && (o.finishTime >= 0 ? player.finishTime < 0 || o.finishTime < player.finishTime : player.finishTime < 0 && o.distance > player.distance)) {
            place++;
         }
      }
      return place;
   }

   // Projects the point rel units past boundary k and lateral across the road (1024 = edge).
   private static boolean project(int k, int rel, int lateral) {
      pz = wz[k] + rel;
      if (pz < nearZ) {
         return false;
      }
      // Interpolated within the slice the same way render places the camera; lateral 1024 is 300
      // units from the centre.
      int x = wx[k] + (wx[k + 1] - wx[k]) * rel / SLICE + lateral * ROAD / 1024;
      int h = wh[k] + (wh[k + 1] - wh[k]) * rel / SLICE;
      px = 120 + (x - camX) * 80 / pz;
      py = 200 + (camH - h) * 80 / pz;
      return true;
   }

   /**
    * Walks SLICES slices ahead of the camera bending with each segment's curve and slope, then
    * draws them far to near: the ground band, the segment's pieces through Track.draw, and what
    * stands in the slice (roadside pictures, models, cars).
    */
   private static void render(Graphics g) {
      // The camera trails the car by CAM_Z; base is the slice boundary at or behind it, so wz[0]
      // is 0 or negative. With cam 1300, base is 1024 and wz runs -276, 236 and on.
      int cam = wrap(player.distance - CAM_Z);
      int base = cam - cam % SLICE;
      int s = segmentAt(base);
      int x = 0, h = 0, heading = 0;
      for (int k = 0; k <= SLICES; k++) {
         wz[k] = base - cam + k * SLICE;
         wx[k] = x;
         wh[k] = h;
         sliceSeg[k] = s;
         Track t = segments[s];
         heading += t.trackCurve >> 6;
         // sin is 8192 for 1.0, so the shift leaves x moving by up to 512 units per slice as the
         // heading turns.
         x -= TrigTable.sin(heading) * SLICE >> 13;
         h += t.trackSlope * SLICE >> 10;
         int pos = (base + (k + 1) * SLICE) % length;
         // Segment lengths are multiples of 512, so a segment always begins on a slice boundary
         // and each slice lies in one segment.
         if (pos == 0 || pos >= segStart[s + 1]) {
            s = (s + 1) % segments.length;
         }
      }
      // Centre the camera on the player's car.
      int rel = wrap(player.distance) - base;
      rel = rel < 0 ? rel + length : rel;
      // The car is at most 511 + 140 units past base, so k0 is 0 or 1.
      int k0 = rel / SLICE;
      rel %= SLICE;
      camX = wx[k0] + (wx[k0 + 1] - wx[k0]) * rel / SLICE + player.centerX * ROAD / 1024;
      camH = wh[k0] + (wh[k0 + 1] - wh[k0]) * rel / SLICE + CAM_H;
      for (int k = 0; k <= SLICES; k++) {
         // Boundaries behind the near plane are drawn as at nearZ; ps is the road's half width in
         // pixels, e.g. 40 at z 600.
         int z = Math.max(wz[k], nearZ);
         sx[k] = 120 + (wx[k] - camX) * 80 / z;
         sy[k] = 200 + (camH - wh[k]) * 80 / z;
         ps[k] = ROAD * 80 / z;
      }

      // Sky, the backdrop turning with the heading, and the ground under the horizon.
      Track here = segments[sliceSeg[k0]];
      g.setColor(sky);
      g.fillRect(0, 0, 240, 200);
      Track owner = segments[backdrop[sliceSeg[k0]]];
      Image back = owner.getImage();
      if (back != null) {
         int pos = wrap(player.distance) - segStart[sliceSeg[k0]];
         int turn = segHeading[sliceSeg[k0]] + here.trackCurve * pos / 32768;
         int w = back.getWidth();
         // Tiles start at a non-positive x and repeat across the 240 pixels: width 160 and turn
         // 100 give a shift of 23, so tiles at -137, 23 and 183.
         for (int bx = ((turn * 240 >> 10) % w + w) % w - w; bx < 240; bx += w) {
            g.drawImage(back, bx, owner.frameTag, Graphics.BOTTOM | Graphics.LEFT);
         }
      }
      // The ground under the horizon takes the colour of the farthest slice's segment.
      g.setColor(segments[sliceSeg[SLICES]].fillColor);
      g.fillRect(0, 200, 240, 120);

      Car[] order = new Car[cars.length];
      System.arraycopy(cars, 0, order, 0, cars.length);
      for (int i = 1; i < order.length; i++) {
         // Cars are sorted farthest ahead of the camera first; a car just behind the camera wraps
         // to nearly a lap ahead and sorts among the farthest.
         for (int j = i; j > 0 && wrap(order[j].distance - cam) > wrap(order[j - 1].distance - cam); j--) {
            Car c = order[j];
            order[j] = order[j - 1];
            order[j - 1] = c;
         }
      }
      // Slices go far to near so nearer road covers farther road; slices wholly in front of nearZ
      // are skipped.
      for (int k = SLICES - 1; k >= 0; k--) {
         if (wz[k + 1] <= nearZ) {
            continue;
         }
         Track t = segments[sliceSeg[k]];
         int from = (base + k * SLICE) % length;
         // Stripe parity follows the slice's index along the lap, so stripes stay fixed to the
         // road as the camera moves.
         boolean odd = ((base / SLICE + k) & 1) != 0;
         // A band whose near edge is not below its far edge is hidden behind a crest and not
         // filled.
         if (sy[k] > sy[k + 1]) {
            g.setColor(odd ? t.fillColor : t.strokeColor);
            g.fillRect(0, sy[k + 1], 240, sy[k] - sy[k + 1]);
            t.draw(g, sx[k], sy[k], sx[k + 1], sy[k + 1], ps[k], ps[k + 1], odd, false, from == 0);
         }
         Vector parts = t.getComponents();
         for (int i = parts.size(); i-- > 0; ) {
            Object o = parts.elementAt(i);
            if (o instanceof TrackComponent) {
               TrackComponent c = (TrackComponent)o;
               rel = segStart[sliceSeg[k]] + c.offset - from;
               if (rel >= 0 && rel < SLICE && project(k, rel, c.x)) {
                  c.paint(g, px, py, pz);
               }
            } else {
               int[][] model = (int[][])o;
               rel = segStart[sliceSeg[k]] + model[0][2] - from;
               // Models are drawn only farther than 500 units from the camera.
               if (rel >= 0 && rel < SLICE && project(k, rel, model[0][1]) && pz > 500) {
                  Renderer3D.drawModel(g, model, (wx[k] + (wx[k + 1] - wx[k]) * rel / SLICE + model[0][1] * ROAD / 1024) - camX, camH - wh[k] - (wh[k + 1] - wh[k]) * rel / SLICE, pz);
               }
            }
         }
         for (int i = 0; i < order.length; i++) {
            Car c = order[i];
            rel = wrap(c.distance) - from;
            if (rel >= 0 && rel < SLICE && project(k, rel, c.centerX)) {
               // 105 units wide in projection, e.g. 21 pixels at depth 400.
               c.frameWidth = 105 * 80 / pz;
               c.paint(g, px, py);
            }
         }
      }
   }

   // Lap, time, speed, place, the map with every car, the countdown and the finish.
   private static void hud(Graphics g) {
      TextRenderer small = TextRenderer.smallFont;
      TextRenderer large = TextRenderer.largeFont;
      g.drawImage(Resources.getImage(186), 0, 0, Graphics.TOP | Graphics.LEFT);
      // Grid distances below 0 count as lap 1, and the display never goes past lap 3.
      int lap = Math.min(LAPS, Math.max(0, player.distance) / length + 1);
      small.draw(Resources.getText(410) + " " + lap + "/" + LAPS, 4, 2, g);
      small.draw(formatValue(raceTime).toString(), 4, 2 + small.lineHeight, g);
      Image box = Resources.getImage(210);
      g.drawImage(box, 4, 316, Graphics.BOTTOM | Graphics.LEFT);
      small.draw((player.velocity >> 9) + Resources.getText(412), 4 + box.getWidth() / 2, 316 - box.getHeight() / 2 - small.lineHeight / 2, g, 17);
      Image badge = Resources.getImage(190);
      int by = 4 + 2 * small.lineHeight;
      g.drawImage(badge, 4, by, Graphics.TOP | Graphics.LEFT);
      large.draw(place() + "/" + cars.length, 4 + badge.getWidth() / 2, by + (badge.getHeight() - large.lineHeight) / 2, g, 17);

      Image panel = Resources.getImage(189);
      int mx = 238 - panel.getWidth();
      g.drawImage(panel, mx, 2, Graphics.TOP | Graphics.LEFT);
      mx += (panel.getWidth() - map.getWidth()) / 2;
      int my = 2 + (panel.getHeight() - map.getHeight()) / 2;
      g.drawImage(map, mx, my, Graphics.TOP | Graphics.LEFT);
      // Drawn backwards, so the player, last in cars, goes under the other markers; his inner
      // square is yellow in a black frame.
      for (int i = cars.length; i-- > 0; ) {
         Car c = cars[i];
         int[] p = Track.getPathPoint(wrap(c.distance));
         g.setColor(c == player ? 0 : c.color);
         g.fillRect(mx + p[0] - 2, my + p[1] - 2, 5, 5);
         g.setColor(c == player ? 0xFFFF00 : 0);
         g.fillRect(mx + p[0] - 1, my + p[1] - 1, 3, 3);
      }

      // A sharp curve coming up shows its arrow on the side it turns to.
      int pos = wrap(player.distance);
      int s = segmentAt(pos);
      int curve = segments[(s + 1) % segments.length].trackCurve;
      // Within 3000 units of a segment with curve 3000 or more, the arrow blinks on bit 256 of the
      // clock; curve 8000 draws size 2.
      if (segStart[s + 1] - pos < 3000 && Math.abs(curve) >= 3000 && (System.currentTimeMillis() & 256) != 0) {
         SpriteBase.drawFlip(g, curve > 0 ? 4 : 236, 120, Math.min(3, (Math.abs(curve) - 3000) / 2500), curve > 0);
      }

      if (session.state == 1) {
         // Whole seconds rounded up: 2500 ms shows 3 and 900 ms shows 1; banner 1 only in the last
         // second.
         int second = (startDelay + 999) / 1000;
         SpriteBase.drawBanner(g, 120, 94, second > 1 ? 0 : 1);
         g.drawImage(badge, 120, 96, Graphics.TOP | Graphics.HCENTER);
         large.draw(String.valueOf(second), 120, 96 + (badge.getHeight() - large.lineHeight) / 2, g, 17);
      } else if (session.state == 2 && raceTime < 1000) {
         SpriteBase.drawBanner(g, 120, 94, 2);
      } else if (session.state == 3) {
         g.drawImage(picture, 120, 144, Graphics.BOTTOM | Graphics.HCENTER);
         g.drawImage(badge, 120, 146, Graphics.TOP | Graphics.HCENTER);
         large.draw(mode + "/" + cars.length, 120, 146 + (badge.getHeight() - large.lineHeight) / 2, g, 17);
         small.draw(Resources.getText(411) + " " + formatValue(points), 120, 150 + badge.getHeight(), g, 17);
      }
   }
}
