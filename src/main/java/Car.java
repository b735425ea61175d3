/*
 * Moves one car each frame and draws it. applyState puts the car back on its grid slot and
 * switches driving on or off. Each frame the caller sets frameTime and calls drive, which changes
 * velocity through braking, throttle by gear, or coasting. drive then moves centerX for steering
 * and curve push, holds the car at walls and the outer limit, and advances distance, carrying the
 * remainder below one unit. paint picks a sprite tier from frameWidth.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One car of a race, the player's or an opponent's. Along the track it counts track units (about
 * 1/60 m) from the start line, negative on the grid; across it centerX runs from -1024 to 1024
 * between the road's edges, and centerY is the position on the lap, so updateBounds gives the
 * boxes that collisions test. velocity is in km/h << 9, the scale of unit (config[0] / 2).
 */
public final class Car extends SpriteBase {
   /**
    * distance, gridDistance and gridX are the grid slot and line that applyState restores.
    */
   public int distance, gridDistance, gridX;
   // Steering -1, 0 or 1; the opponent's preferred line across the road; target speed of the AI.
   public int steer, line, target;
   // ms of the frame being driven, the paint colour, the lap times, and the race time at the line.
   public int frameTime, color, finishTime;
   public int[] laps = new int[3];
   /**
    * boost adds scaledTable[3] to the cap in drive; player selects sprite group 5 and a 64-pixel
    * band in paint.
    */
   public boolean offRoad, boost, player;

   public Car(int[] record, int paint) {
      this.applyConfig(record);
      // The paint colour is a fixed base colour blended with the three values of this palette
      // entry.
      this.color = TrigTable.blend(0xD01010, Viewport.palette[paint][0], Viewport.palette[paint][1], Viewport.palette[paint][2]);
   }

   /**
    * restore puts the car back on its grid place with the race's counters cleared; drive lets it
    * drive (the countdown is over).
    */
   public void applyState(boolean drive, boolean restore) {
      if (restore) {
         this.distance = this.gridDistance;
         this.centerX = this.line = this.gridX;
         // All motion and race counters go back to zero, so a restarted race begins from a
         // standstill.
         this.velocity = this.sub = this.counter = this.extra = this.stage = this.steer = 0;
         this.finishTime = -1;
         this.offRoad = false;
      }
      this.active = drive;
   }

   /**
    * One frame of driving: the gears of applyConfig set the pull (speeds[g] below distances[g]), the
    * road or the grass caps the speed (scaledTable 0 or 2), and steering and the curve's outward
    * push move the car across. curve is the segment's trackCurve, wall its layer (1 left, 2 right).
    */
   public void drive(boolean brake, boolean throttle, int curve, int wall) {
      // An inactive car neither moves nor changes speed, which holds it on the grid during the
      // countdown.
      if (!this.active) {
         return;
      }
      int dt = this.frameTime;
      int v = this.velocity;
      // Off the road the cap is scaledTable[2] instead of scaledTable[0].
      int cap = this.offRoad ? this.scaledTable[2] : this.scaledTable[0];
      if (this.boost) {
         cap += this.scaledTable[3];
      }
      if (brake) {
         // Braking removes unitSize * dt / 64 each frame, more than coasting does below.
         v -= this.unitSize * dt >> 6;
      } else if (throttle && v < cap) {
         int g = 0;
         // Picks the first gear whose threshold distances[g] is still above v, ending at the last
         // entry, so the slowest cars pull with speeds[0].
         while (g < this.distances.length - 1 && v >= this.distances[g]) {
            g++;
         }
         // Acceleration is speeds[g] * dt / 16 and never goes past the cap.
         v = Math.min(cap, v + (this.speeds[g] * dt >> 4));
      } else {
         // Coasting loses unitSize * dt / 1024; above the cap, after leaving the road or losing
         // boost, the car loses eight times that (/128).
         v -= this.unitSize * dt >> (v > cap ? 7 : 10);
      }
      this.velocity = v < 0 ? 0 : v;
      this.handleInput(brake, throttle);
      // velocity >> 9 is km/h; a velocity of 51200 is 100 km/h.
      int kmh = this.velocity >> 9;
      // Steering moves the car by dt * (kmh + 60) * 3 / 512; at 100 km/h and 40 ms that is 40 *
      // 160 * 3 >> 9 = 37 units a frame.
      this.centerX += this.steer * dt * (kmh + 60) * 3 >> 9;
      // A positive curve turns left, so it pushes to the right. The push grows with the square of
      // the speed; scale (from the drive, config[6]) sets how far the car slides.
      this.centerX += (((curve * kmh >> 8) * kmh >> 8) * dt >> 2) * this.scale * 5 >> 21;
      // Beyond ±1160 the car is on the grass, which lowers its cap on the next frame.
      this.offRoad = this.centerX < -1160 || this.centerX > 1160;
      // Walls stop the car at ±1130, inside the grass line at ±1160, so on a walled side the car
      // never reaches the grass; bit 1 guards the left and bit 2 the right.
      int edge = (wall & 1) != 0 && this.centerX < -1130 ? -1130 : (wall & 2) != 0 && this.centerX > 1130 ? 1130 : 0;
      if (edge != 0) {
         // Scraping a wall slows the car, and the race is no longer clean.
         this.centerX = edge;
         this.velocity -= (this.velocity >> 11) * dt;
         this.stage = 1;
      }
      // Without a wall the car may run onto the grass, but never past ±1900.
      this.centerX = Math.max(-1900, Math.min(1900, this.centerX));
      // 30720 is 512 * 60: km/h times ms is 1/3600 m, or 1/60 of a unit. At 100 km/h for 40 ms,
      // 51200 * 40 / 30720 = 66 units, and the remainder goes to sub for the next frame.
      int move = this.velocity * dt + this.sub;
      this.distance += move / 30720;
      this.sub = move % 30720;
      // extra counts only distance covered at or above unit - unit / 64, about 98% of unit.
      if (this.velocity >= this.unit - (this.unit >> 6)) {
         this.extra += move / 30720;
      }
   }

   // The frame follows the steering: 0 left, 1 straight, 2 right.
   public void handleInput(boolean brake, boolean throttle) {
      // steer -1, 0 and 1 map to frames 0, 1 and 2; brake and throttle do not change the frame.
      this.frame = this.steer + 1;
   }

   /**
    * Draws the car with its bottom centre at (x, y), frameWidth pixels wide: the rear view in the
    * scale tier nearest that width (the player's in the larger group 5) and a band of its paint;
    * far away a dot of the paint.
    */
   public void paint(Graphics g, int x, int y) {
      // Below 10 pixels the car is only a small rectangle of its paint colour.
      int w = this.frameWidth;
      if (w < 10) {
         g.setColor(this.color);
         g.fillRect(x - w / 2, y - w / 2, w + 1, w / 2 + 1);
         return;
      }
      // Width 48 and up is tier 0, 33–47 tier 1, 21–32 tier 2 and 10–20 tier 3; size is the sprite
      // width the paint band is scaled to.
      int tier = w >= 48 ? 0 : w >= 33 ? 1 : w >= 21 ? 2 : 3;
      int size = tier == 0 ? 56 : tier == 1 ? 37 : tier == 2 ? 28 : 14;
      if (this.player) {
         SpriteBase.drawGroup(g, x, y, 5, this.frame);
         size = 64;
      } else {
         SpriteBase.drawAltScaledSet(g, x, y, this.frame, tier);
      }
      g.setColor(this.color);
      // The band is three quarters of size wide and centred on x, starting size / 2 above the
      // bottom; size 56 gives 42 by 15 pixels at y - 28.
      g.fillRect(x - size * 3 / 8, y - size / 2, size * 3 / 4, size / 4 + 1);
   }
}
