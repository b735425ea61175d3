/*
 * Holds one roadside picture's place and kind, and draws it at the size tier its depth picks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A roadside picture on a Track segment: offset units into the segment, x across the road (1024 is
 * the road's edge), kind the picture of SpriteBase's scaled set (0 or 1).
 */
public final class TrackComponent {
   public final int offset, x, kind;

   public TrackComponent(int offset, int x, int kind) {
      this.offset = offset;
      this.x = x;
      this.kind = kind;
   }

   // Draws it standing at (sx, sy) at depth z: full size up to 500 units, then the tier nearest
   // 400 / z, none beyond 2200.
   public void paint(Graphics g, int sx, int sy, int z) {
      if (z < 2200) {
         // For example z 800 falls in the third band and draws tier 2.
         SpriteBase.drawScaledSet(g, sx, sy, this.kind, z < 500 ? 0 : z < 700 ? 1 : z < 1100 ? 2 : 3);
      }
   }
}
