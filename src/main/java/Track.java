/*
 * Holds the track segments as shared static state, turns each segment's pieces into shared image
 * and shape entries, and renders them. addTrack creates the shared vectors and sums segment
 * lengths. addPiece registers resource entries without duplicates, and loadAllImages later fills
 * those entries with pixels or point lists. draw walks a segment's piece commands and paints shape
 * pieces as triangle strips scaled between a near size and a far size. buildMapImage samples the
 * whole loop every 512 length units to draw a minimap, keeping the samples and bounds that
 * getPathPoint maps to map pixels, while wrapDistance compares positions around the loop.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one segment with a fixed length, curve and slope. Draw commands and components
 * build up on it, while every instance shares the static entry vectors.
 */
public final class Track implements Renderable, Renderable2 {
   // Loads the pixels of all referenced images and the point data of all referenced shapes.
   public static void loadAllImages() {
      // Both phases walk their lists from the end, and each has its own catch. An exception
      // silently ends the rest of that phase, but the shape phase still runs. Image entries that
      // are not reached keep zero size and null pixels.
      try {
         Resources.flush();
         // Image resources are passed to Resources.load with mode 1 and each track's own image
         // with mode 2. The blobs are read only after the following flush.
         int size = pendingImages.size();
         while (size-- > 0) {
            int[][] data = (int[][])pendingImages.elementAt(size);
            Resources.load(data[0][0], 1);
         }
         // Track images stay loaded here, and clearAll releases them with the matching mode 2.
         size = tracks.size();
         while (size-- > 0) {
            Track t = (Track)tracks.elementAt(size);
            if (t.imageId != -1) {
               Resources.load(t.imageId, 2);
            }
         }
         Resources.flush();
         size = pendingImages.size();
         while (size-- > 0) {
            int[][] data = (int[][])pendingImages.elementAt(size);
            // Decodes the blob into an Image, stores its width and height in slots 1 and 2 of the
            // header row and its ARGB pixels in row 1 with row stride w, then releases the
            // resource with mode 3.
            Image img = Image.createImage(Resources.readBlob(data[0][0]), 0, Resources.readBlob(data[0][0]).length);
            int w = img.getWidth();
            int h = img.getHeight();
            data[0][1] = w;
            data[0][2] = h;
            data[1] = new int[w * h];
            img.getRGB(data[1], 0, w, 0, 0, w, h);
            Resources.unload(data[0][0], 3);
         }
      } catch (Exception e) {
         // ignore
      }

      try {
         Resources.flush();
         int size = pendingBitmaps.size();
         while (size-- > 0) {
            int[][] data = (int[][])pendingBitmaps.elementAt(size);
            Resources.load(data[0][0], 1);
         }
         Resources.flush();
         size = pendingBitmaps.size();
         while (size-- > 0) {
            int[][] data = (int[][])pendingBitmaps.elementAt(size);
            // Blob layout is a list count, then for each list a record count n followed by 4n
            // ints. With count 2 and n 3, data[0][1] becomes 2 and data[1] gets 12 ints. addPiece
            // sized each entry for one header and two lists.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Resources.readBlob(data[0][0])));
            data[0][1] = dis.readInt();
            for (int i = 0; i < data[0][1]; i++) {
               data[i + 1] = new int[dis.readInt() << 2];
               for (int j = 0; j < data[i + 1].length; j++) {
                  data[i + 1][j] = dis.readInt();
               }
            }
            Resources.unload(data[0][0], 3);
            dis.close();
         }
      } catch (Exception e) {
         // ignore
      }
   }

   /**
    * Both colours start equal at a fixed default, and flagged starts false until addPiece sees
    * piece type 0 or 4.
    */
   public Track(int length, int curve, int slope) {
      this.trackLength = length;
      this.trackCurve = curve;
      this.trackSlope = slope;
      this.components = new Vector();
      this.drawCommands = new Vector();
      this.flagged = false;
      this.fillColor = this.strokeColor = -12421888;
   }

   public final void setColors(int fill, int stroke) {
      this.fillColor = fill;
      this.strokeColor = stroke;
   }

   public final void setLayer(int idx) {
      this.layer = idx;
   }

   // Clears all static track data and images.
   public static void clearAll() {
      // tracks must be non-null here because its size is read below. After this call, addPiece
      // needs addTrack to run again to recreate the vectors.
      pathCoords = null;
      pendingImages = null;
      pendingBitmaps = null;
      int size = tracks.size();
      while (size-- > 0) {
         Track t = (Track)tracks.elementAt(size);
         if (t.imageId != -1) {
            Resources.unload(t.imageId, 2);
         }
      }
      tracks = null;
      totalLength = 0;
   }

   // Adds a track to the global list and increments total length.
   public static void addTrack(Track t) {
      // Counts each added track on GameState.frameCounter. All three shared vectors are created
      // together on the first call, so addPiece and the count accessors need at least one addTrack
      // first.
      GameState.frameCounter++;
      if (tracks == null) {
         tracks = new Vector();
         pendingImages = new Vector();
         pendingBitmaps = new Vector();
      }
      totalLength += t.trackLength;
      tracks.addElement(t);
   }

   // Returns the total length of all tracks.
   public static int getTotalLength() {
      return totalLength;
   }

   // Returns the number of tracks.
   public static int getTrackCount() {
      return tracks.size();
   }

   // Returns the track at the given index.
   public static Track getTrack(int idx) {
      return (Track)tracks.elementAt(idx);
   }

   // Adds a component to this track.
   public final void addComponent(TrackComponent c) {
      this.components.addElement(c);
   }

   /**
    * Records a draw command {pieceType, param, entry index}. Column 0 of pieceTable chooses the
    * vector: 0 selects an image entry {resId, width, height} plus pixels, and any other value a
    * shape entry {resId, list count} plus up to two point lists. Entries are shared by resource
    * id, so two pieces with the same id point at one index.
    */
   public final void addPiece(int pieceType, int param) {
      int[] cmd = new int[]{pieceType, param, 0};
      int idx;
      if (pieceTable[pieceType][0] == 0) {
         // image piece: look up or add to pendingImages
         int resId = pieceTable[pieceType][1];
         idx = pendingImages.size();
         // Scans from the end, and if no entry matches, the loop leaves idx at -1.
         while (idx-- > 0) {
            if (((int[][])pendingImages.elementAt(idx))[0][0] == resId) {
               break;
            }
         }
         if (idx < 0) {
            // not found, add new entry
            int[][] entry = new int[2][];
            entry[0] = new int[]{resId, 0, 0};
            pendingImages.addElement(entry);
            idx = pendingImages.size() - 1;
         }
      } else {
         // shape piece: look up or add to pendingBitmaps
         int resId = pieceTable[pieceType][1];
         idx = pendingBitmaps.size();
         while (idx-- > 0) {
            if (((int[][])pendingBitmaps.elementAt(idx))[0][0] == resId) {
               break;
            }
         }
         if (idx < 0) {
            // not found, add new entry
            int[][] entry = new int[3][];
            entry[0] = new int[]{resId, 0};
            pendingBitmaps.addElement(entry);
            idx = pendingBitmaps.size() - 1;
         }
      }
      cmd[2] = idx;
      this.drawCommands.addElement(cmd);
      if (pieceType == 4 || pieceType == 0) {
         this.flagged = true;
      }
   }

   /**
    * Stores a two-row array in components: the model index found for id, the position and the id,
    * then the renderer's array form. components therefore mixes these arrays with the
    * TrackComponent objects added by addComponent.
    */
   public final void addSegment(int id, Renderer3D r, int x, int y) {
      int modelIdx = Renderer3D.findModelIndex(id);
      int[][] segment = new int[][]{
         {modelIdx, x, y, id},
         r.toArray()
      };
      this.components.addElement(segment);
   }

   /**
    * frameTag keeps the frame offset by 200, so frame 3 is stored as 203; it stays -1 until this
    * is called.
    */
   public final void setImageRef(int imgId, int frame) {
      this.imageId = imgId;
      this.frameTag = frame + 200;
   }

   // Returns the image associated with this track.
   public final Image getImage() {
      return this.imageId != -1 ? Resources.getImage(this.imageId) : null;
   }

   // Returns the components vector for this track.
   public final Vector getComponents() {
      return this.components;
   }

   /**
    * Only shape pieces are painted; image pieces take part only in the start-line check. List
    * coordinates are in 1/1024 units of pieceSize for near points around (x, y) and of thickness
    * for far points around (farBaseX, farY).
    */
   public final void draw(Graphics g, int x, int y, int farBaseX, int farY, int pieceSize, int thickness, boolean invertSides, boolean fillAbove, boolean startLine) {
      int baseX = x;
      for (int cmdIdx = 0; cmdIdx < this.drawCommands.size(); cmdIdx++) {
         int[] cmd = (int[])this.drawCommands.elementAt(cmdIdx);
         // The low two bits of param choose the sideways shift: 1 moves left and mirrors the
         // shape, 2 moves right, and 0 or 3 stay centred.
         int curve = (cmd[1] & 3);
         int[] pieceDef = pieceTable[cmd[0]];
         if (pieceDef[0] != 0) {
            int[][] bitmap = (int[][])pendingBitmaps.elementAt(cmd[2]);
            int offset = 0;
            if (curve == 1) {
               offset = -1280;
            } else if (curve == 2) {
               offset = 1280;
            }
            // The shift is 1.25 sizes, so with pieceSize 40, 1280*40>>10 gives 50 pixels. x keeps
            // this shifted value after the piece, and the start-line check below uses it.
            x = baseX + (offset * pieceSize >> 10);
            int farX = farBaseX + (offset * thickness >> 10);
            int curX = 0, curY = 0, prevX = 0, prevY = 0, curNear = 0, prevNear = 0;
            // A shape with one list uses it on both sides. With two lists, invertSides picks the
            // first and otherwise the second.
            int[] slices = bitmap[0][1] == 1 ? bitmap[1] : (invertSides ? bitmap[1] : bitmap[2]);
            boolean mirrored = curve == 1;
            // Each record is four ints: colour, side flag (0 for near), x and y. The last three
            // points form a triangle strip.
            for (int i = 0; i < slices.length; ) {
               int prev2X = prevX;
               prevX = curX;
               int prev2Y = prevY;
               prevY = curY;
               int prev2Near = prevNear;
               prevNear = curNear;
               int color = slices[i++];
               if (slices[i++] == 0) {
                  if (mirrored) {
                     curX = x - (slices[i++] * pieceSize >> 10);
                  } else {
                     curX = x + (slices[i++] * pieceSize >> 10);
                  }
                  curY = y + (slices[i++] * pieceSize >> 10);
                  curNear = 1;
               } else {
                  if (mirrored) {
                     curX = farX - (slices[i++] * thickness >> 10);
                  } else {
                     curX = farX + (slices[i++] * thickness >> 10);
                  }
                  curY = farY + (slices[i++] * thickness >> 10);
                  curNear = 0;
               }
               // No triangle is drawn until i reaches 12, the end of the third record, or when the
               // newest or the previous edge has zero length.
               if ((curX == prevX && curY == prevY) ||
                   (prev2X == prevX && prev2Y == prevY) ||
                   i < 12) {
                  continue;
               }
               // Fill the triangle formed by the last three points
               Renderer3D.drawTriangle(g, curX, curY, prevX, prevY, prev2X, prev2Y, color);
               // With fillAbove, a horizontal edge between near points is extended by a rectangle
               // from the top of the screen down to it, in whatever colour the Graphics holds at
               // that moment.
               if (fillAbove && curNear != 0) {
                  if (prevNear != 0 && prevY == curY) {
                     if (curX < prevX) {
                        g.fillRect(curX, 0, prevX - curX, curY);
                     } else {
                        g.fillRect(prevX, 0, curX - prevX, curY);
                     }
                  }
                  if (prev2Near != 0 && prev2Y == curY) {
                     if (curX < prev2X) {
                        g.fillRect(curX, 0, prev2X - curX, curY);
                     } else {
                        g.fillRect(prev2X, 0, curX - prev2X, curY);
                     }
                  }
               }
               g.setClip(0, 0, 240, 320);
            }
         }
         // With pieceSize 40, thick is 50: the posts cover x-100..x-50 and x+50..x+100 over
         // pieceSize rows, and the bar covers x-100..x+100 over the top 20 rows.
         if (cmd[0] == 0 && startLine) {
            int thick = pieceSize * 5 / 4;
            g.setColor(0x808080);
            g.fillRect(x - (thick << 1), y - pieceSize, thick, pieceSize);
            g.fillRect(x + thick, y - pieceSize, thick, pieceSize);
            g.fillRect(x - (thick << 1), y - pieceSize, thick << 2, pieceSize / 2);
         }
      }
   }

   // Builds the minimap image of the whole track, starting in the given direction.
   public static Image buildMapImage(int startAngle) {
      int distance = 0;
      // Holds one x,y pair per 512 track units. Coordinates start at 1024 and are later divided by
      // 1024 or 2048 for pixels.
      pathCoords = new int[totalLength / 512 << 1];
      int curX = 1024, curY = 1024;
      maxX = Integer.MIN_VALUE;
      minX = Integer.MAX_VALUE;
      maxY = Integer.MIN_VALUE;
      minY = Integer.MAX_VALUE;
      int nextIdx = 0;
      Track currentTrack = (Track)tracks.firstElement();
      int segmentLength = currentTrack.trackLength;
      int segmentStart = 0;
      int trackIdx = 0;
      // The heading starts at startAngle minus 2048. Within a segment it bends in proportion to
      // trackCurve times the distance already covered in that segment.
      int curveDir = startAngle - 2048;
      // Collect points along the track
      while (distance < totalLength) {
         pathCoords[nextIdx++] = curX;
         pathCoords[nextIdx++] = curY;
         int dir = curveDir + ((currentTrack.trackCurve << 11 >> 10) * (distance - segmentStart) >> 3) / 8192;
         // Java takes the shift count 1027 modulo 32, so each step adds sine times 64 to x and
         // cosine times 64 to y.
         curX += TrigTable.sin(dir) << 9 >> 1027;
         curY += TrigTable.cos(dir) << 9 >> 1027;
         if (curX < minX) minX = curX;
         if (curX > maxX) maxX = curX;
         if (curY < minY) minY = curY;
         if (curY > maxY) maxY = curY;
         distance += 512;
         // Advance to next track segment
         for (; distance > segmentLength; segmentLength = segmentStart + currentTrack.trackLength) {
            if (currentTrack.trackCurve != 0) {
               curveDir += ((currentTrack.trackCurve << 11 >> 10) * currentTrack.trackLength >> 3) / 8192;
            }
            segmentStart += currentTrack.trackLength;
            currentTrack = getTrack(trackIdx = (trackIdx + 1) % tracks.size());
         }
      }
      maxX += 1024;
      minX -= 1024;
      maxY += 1024;
      minY -= 1024;
      // Calculate scale to fit the map into 84 pixels
      int mapWidth = maxX - minX >> 11;
      int mapHeight = maxY - minY >> 11;
      if (mapWidth > mapHeight) {
         scaleX = 84;
         scaleY = 84 * mapHeight / mapWidth;
      } else {
         scaleY = 84;
         scaleX = 84 * mapWidth / mapHeight;
      }
      int imgWidth = scaleX + 12, imgHeight = scaleY + 12;
      // Works in GameState.framePixels at twice the final width and height, so
      // imgWidth*imgHeight*4 ints are cleared and rows are imgWidth*2 apart.
      int[] buffer = GameState.framePixels;
      // Clear the double-resolution work area
      for (int i = imgWidth * imgHeight << 2; i-- > 0; ) {
         buffer[i] = 0;
      }
      // Generate 5x5 glow brush
      int[] glowBrush = new int[25];
      for (int bx = 0; bx < 3; bx++) {
         for (int by = 0; by < 3; by++) {
            int idx = by * 5 + bx;
            int alpha = 255 - ((2 - bx) * (2 - bx) + (2 - by) * (2 - by)) * 255 / 8;
            if (alpha > 255) {
               alpha = 255;
            }
            if (alpha > 192) {
               alpha = 255;
            }
            int color = alpha << 24 | 0xFFFFFF;
            glowBrush[idx] = color;
            // Mirror into the other three quadrants
            glowBrush[idx + (2 - bx << 1)] = color;
            glowBrush[idx + (4 - (by << 1)) * 5] = color;
            glowBrush[idx + (4 - (by << 1)) * 5 + (2 - bx << 1)] = color;
         }
      }
      // Draw the track path with the brush
      int prevY = (pathCoords[--nextIdx] - minY >> 10) * scaleY / mapHeight + 12;
      int prevX = (pathCoords[--nextIdx] - minX >> 10) * scaleX / mapWidth + 12;
      while (nextIdx > 0) {
         curY = (pathCoords[--nextIdx] - minY >> 10) * scaleY / mapHeight + 12;
         curX = (pathCoords[--nextIdx] - minX >> 10) * scaleX / mapWidth + 12;
         // Steps one pixel at a time, diagonally when |dx| equals |dy| and otherwise along the
         // larger axis. At each new pixel it ORs the brush into the buffer, centred on that pixel.
         while (prevY != curY || prevX != curX) {
            int dx = curX - prevX, dy = curY - prevY;
            int absX = dx < 0 ? -dx : dx;
            int absY = dy < 0 ? -dy : dy;
            if (absX == absY) {
               if (dx < 0) prevX--;
               else if (dx > 0) prevX++;
               if (dy < 0) prevY--;
               else if (dy > 0) prevY++;
            } else if (absX > absY) {
               if (dx < 0) prevX--;
               else prevX++;
            } else if (dy < 0) {
               prevY--;
            } else {
               prevY++;
            }
            // Paint glow brush
            for (int row = 0; row < 5; row++) {
               int idx = (prevY + row - 2) * (imgWidth << 1) + (prevX - 2);
               for (int col = 0; col < 5; col++) buffer[idx++] |= glowBrush[row * 5 + col];
            }
         }
      }
      // Mark the start line across the track
      int startY = (pathCoords[1] - minY >> 10) * scaleY / mapHeight + 12;
      int startX = (pathCoords[0] - minX >> 10) * scaleX / mapWidth + 12;
      // The offsets follow (cos, -sin) of the start heading, which is perpendicular to the step
      // direction (sin, cos). The five stamps on each side therefore cross the track at the first
      // sample.
      int angle = startAngle - 2048;
      int rowStep = TrigTable.sin(angle) * 10 >> 13;
      int colStep = TrigTable.cos(angle) * 10 >> 13;
      for (int step = 1; step < 6; step++) {
         int dy = rowStep * step >> 3;
         int dx = colStep * step >> 3;
         for (int row = 0; row < 5; row++) {
            int idx = ((startY + dy + row - 2) * imgWidth << 1) + (startX - dx - 2);
            for (int col = 0; col < 5; col++) buffer[idx++] |= glowBrush[row * 5 + col];
         }
         for (int row = 0; row < 5; row++) {
            int idx = ((startY - dy + row - 2) * imgWidth << 1) + (startX + dx - 2);
            for (int col = 0; col < 5; col++) buffer[idx++] |= glowBrush[row * 5 + col];
         }
      }
      // Downsample 2x2 and threshold the alpha
      for (int row = 0; row < imgHeight; row++) {
         for (int col = 0; col < imgWidth; col++) {
            int dst = row * imgWidth + col;
            int src = ((row << 1) * imgWidth << 1) + (col << 1);
            buffer[dst] = ((buffer[src] >>> 24) + (buffer[src + 1] >>> 24) + (buffer[src + (imgWidth << 1)] >>> 24)
                  + (buffer[src + 1 + (imgWidth << 1)] >>> 24) >> 2 < 64 ? 0 : 255) << 24 | 0xFFFFFF;
         }
      }
      // Blend a darkened copy offset by one pixel
      int pixel = imgWidth * imgHeight;
      while (pixel-- > 0) {
         buffer[pixel + (imgWidth + 1)] = TrigTable.blend(buffer[pixel + (imgWidth + 1)], buffer[pixel] & ~0xbfbfbf);
      }
      return Image.createRGBImage(buffer, imgWidth, imgHeight, true);
   }

   // Returns (x, y) coordinates at the given position on the track map.
   public static int[] getPathPoint(int index) {
      // Needs buildMapImage to have run. The position wraps by the loop length and drops to a
      // 512-unit sample: with length 10240, index 11000 is sample 1, entries 2 and 3. Dividing by
      // span>>10 gives final-image pixels plus the 6-pixel border, and the same two-int array is
      // returned on every call.
      int spanX = maxX - minX >> 10;
      int spanY = maxY - minY >> 10;
      int idx = index % getTotalLength() / 512 << 1;
      resultCoords[0] = (pathCoords[idx] - minX >> 10) * scaleX / spanX + 6;
      resultCoords[1] = (pathCoords[++idx] - minY >> 10) * scaleY / spanY + 6;
      return resultCoords;
   }

   // Returns the signed distance from a to b around the track loop.
   public static int wrapDistance(int a, int b) {
      // Gives the shorter signed way from a to b, positive forward. With length 1000: a 900 and b
      // 100 give 200, a 300 and b 100 give -200, and a 100 and b 900 give -200.
      int sum;
      if ((sum = a % getTotalLength() - b % getTotalLength()) > 0) {
         return sum > getTotalLength() >> 1 ? getTotalLength() - sum : -sum;
      }
      return sum < -getTotalLength() >> 1 ? -sum - getTotalLength() : -sum;
   }

   /**
    * -1 means no image, and loadAllImages, clearAll and getImage skip such tracks.
    */
   private int imageId = -1;
   public int frameTag = -1;
   // Static data
   private static Vector tracks;
   private static int totalLength = 0;
   /**
    * Indexed by piece type. Column 0 is 0 for image pieces and 1 for shape pieces, and column 1 is
    * the resource id by which addPiece shares entries.
    */
   private static int[][] pieceTable = new int[][]{
      {1, 93},
      {1, 94},
      {0, 95, 512, 128, 1},
      {0, 96, 128, 64, 1},
      {0, 98, 512, 0, 1},
      {0, 97, 256, 128, 2},
      {0, 100, 512, 0, 1},
      {0, 101, 512, 0, 2},
      {0, 102, 128, 0, 1},
      {1, 103},
      {0, 104, 512, 0, 1},
      {0, 99, 512, 128, 1},
      {0, 102, 42, 0, 1},
      {1, 105},
      {1, 106}};
   private Vector components, drawCommands;
   /**
    * Filled with entries by addPiece and with data by loadAllImages. draw reads shape entries by
    * the index stored in each command.
    */
   private static Vector pendingImages, pendingBitmaps;
   public int strokeColor, fillColor, layer;
   // Minimap scale and path bounds, shared with getPathPoint
   private static int scaleX, scaleY, minX, maxX, minY, maxY;
   /**
    * Interleaved x,y samples from buildMapImage, read back by getPathPoint.
    */
   private static int[] pathCoords;
   // Buffer reused by getPathPoint
   private static int[] resultCoords = new int[2];
   public final int trackLength; // length of this segment
   public final int trackCurve; // curvature of this segment
   public final int trackSlope;
   public boolean flagged;
}
