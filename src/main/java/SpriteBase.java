/*
 * Keeps a game object's centre, its box and the tables that applyConfig derives from a
 * configuration record, plus static sprite images for the whole class and helpers that draw them.
 * loadAllImages must run before any draw helper, because the image and offset arrays stay null
 * until it fills them. It pins and loads resource records, reads anchor offsets from data blobs,
 * builds three smaller tiers with scaleImage, then calls the group, banner and flip loaders, and
 * each of these frees the handle pinned for it. Each draw helper wraps its index with %, subtracts
 * the stored anchor from (x, y) and draws with anchor 20, which is Graphics.TOP | Graphics.LEFT.
 * mirrorImage, mirrorImageKeyed and scaleImage all overwrite the shared GameState.framePixels
 * buffer on every call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Abstract base class for game objects: bounding box, per-object
// configuration and the shared sprite images with their draw helpers.
public abstract class SpriteBase implements Renderable2 {

    // Position and frame size
    public int centerY;
    public int frameWidth, frameHeight;
    /**
     * Together with centerY, this is the point updateBounds measures the box from.
     */
    public int centerX;

    protected int state;
    protected int frame;

    // Bounding box edges, recomputed by updateBounds().
    private int top, bottom;
    /**
     * The horizontal edges are public, while top and bottom are private and are read or written
     * only in updateBounds.
     */
    public int left, right;

    // Edge values from before the last updateBounds() call.
    public int prevTop, prevBottom, prevLeft, prevRight;

    /**
     * Of these, only unitSize is set in this class, by applyConfig as scaledTable[0] / 24.
     */
    protected int velocity, unitSize, phase, mode, counter, timer, stage, cycle;
    protected int step, delay, limit, count;

    // Selects the wider bounding box in updateBounds().
    protected boolean large;

    // Set by applyConfig(): half of config[0], and a scale picked by config[6].
    public int unit, scale;

    protected int sub, extra, extraStep, index, segment;

    // Configuration record passed to applyConfig().
    protected int[] config;

    // baseTable scaled by unit (fixed point, 1024 = 1.0).
    protected int[] scaledTable;
    protected boolean active = false;
    /**
     * Filled by applyConfig with config[3] entries each; the last index holds the largest
     * distance.
     */
    protected int[] distances;
    protected int[] speeds;
    protected int auxX, auxY, auxWidth, auxHeight, auxState;
    protected int auxCounter = 0;

    // Fixed-point factors (1024 = 1.0) applied to unit in applyConfig().
    private static int[] baseTable = { 1024, 896, 640, 384, 1, 0 };

    /**
     * Column 0 is the record id that getGrade passes to loadFrameData, and the row is picked by
     * the car number, so valid cars are 0 to 17.
     */
    public static final int[][] frameTableA = {
        {192, 458994, 0,0, 131283, 384, 314,  7},
        {193, 459002, 0,0, 131283, 385, 315,  2},
        {194, 459010, 1,1, 131283, 383, 316,  3},
        {198, 458994, 0,0, 131283, 384, 314,  4},
        {199, 459002, 0,0, 131283, 385, 315,  5},
        {200, 459010, 1,1, 131283, 383, 316,  6},
        {198, 459018, 0,0, 131283, 386, 317, 10},
        {199, 459026, 0,0, 131283, 388, 319,  1},
        {200, 459034, 1,2, 131283, 387, 318,  9},
        {204, 458994, 0,0, 131283, 384, 314,  8},
        {205, 459002, 0,0, 131283, 385, 315,  9},
        {206, 459010, 1,1, 131283, 383, 316,  7},
        {204, 459018, 0,0, 131283, 386, 317,  1},
        {205, 459026, 0,0, 131283, 388, 319,  2},
        {206, 459034, 1,2, 131283, 387, 318,  3},
        {205, 459042, 0,0, 131283, 389, 320,  4},
        {204, 459050, 0,0, 131283, 390, 321,  5},
        {206, 459058, 1,1, 131283, 391, 322,  6}
    };

    /**
     * Same layout and row count as frameTableA.
     */
    public static final int[][] frameTableB = {
        {195, 458994, 0,0, 131283, 384, 314,  7},
        {196, 459002, 0,0, 131283, 385, 315,  2},
        {197, 459010, 1,1, 131283, 383, 316,  3},
        {201, 458994, 0,0, 131283, 384, 314,  4},
        {202, 459002, 0,0, 131283, 385, 315,  5},
        {203, 459010, 1,1, 131283, 383, 316,  6},
        {201, 459018, 0,0, 131283, 386, 317, 10},
        {202, 459026, 0,0, 131283, 388, 319,  1},
        {203, 459034, 1,2, 131283, 387, 318,  9},
        {207, 458994, 0,0, 131283, 384, 314,  8},
        {208, 459002, 0,0, 131283, 385, 315,  0},
        {209, 459010, 1,1, 131283, 383, 316,  7},
        {207, 459018, 0,0, 131283, 386, 317,  1},
        {208, 459026, 0,0, 131283, 388, 319,  2},
        {209, 459034, 1,2, 131283, 387, 318,  3},
        {208, 459042, 0,0, 131283, 389, 320,  4},
        {207, 459050, 0,0, 131283, 390, 321,  5},
        {209, 459058, 1,1, 131283, 391, 322,  6}
    };

    /**
     * The trailing groups are empty arrays rather than null, so their lengths can be read without
     * null checks.
     */
    public static int[][][][] partIndex = {
        {
            {
                {0,1}, {2}, {3,4,5}, {6}, {7,8,9}
            },
            {
                {0,1}, {2}, {3,4,5}, {6}, {7,8,9}
            },
            {
                {10}, {11}
            },
            { new int[0] }, { new int[0] }, { new int[0] }
        },
        {
            {
                {12,13}, {14}, {15,16,17}, {18}, {19,20,21}
            },
            {
                {0,1}, {2}, {3,4,5}, {6}, {7,8,9}
            },
            {
                {10}, {11}
            },
            { new int[0] }, { new int[0] }, { new int[0] }
        },
    };

    /**
     * Three rows of six entries each; in every row, entries 2 to 5 are empty arrays.
     */
    public static int[][][] partMap = {
        { {0,1,2}, {0,1,2},       new int[0], new int[0], new int[0], new int[0] },
        { {3,4,5}, {0,1,2},       new int[0], new int[0], new int[0], new int[0] },
        { {3,4,5}, {3,4,5},       new int[0], new int[0], new int[0], new int[0] }
    };

    // Group images (6 loaded sets plus their mirrored copies) and their
    // anchor offsets, stored as x/y pairs.
    private static int[][] imageOffsets;
    /**
     * Indexed by category in drawGroup; loadGroupImages fills all eleven slots, 0 to 10.
     */
    private static Image[][] images;

    // Images in four scale tiers, with per-image anchor offsets.
    private static Image[][] scaledImages;
    /**
     * Indexed as [tier][image][0 = x, 1 = y]; tier 0 holds the loaded images and tiers 1 to 3 hold
     * the scaled copies.
     */
    private static int[][][] scaledOffsets;
    /**
     * Same layout as scaledImages, but with three images per tier instead of two.
     */
    private static Image[][] altImages;
    private static int[][][] altOffsets;

    /**
     * Three images, with bannerOffsets holding their x/y pairs at 2*i and 2*i+1.
     */
    private static Image[] bannerImages;
    private static int[] bannerOffsets;

    // First half: original images; second half: mirrored copies.
    private static Image[] flipImages;
    /**
     * One x/y pair per entry of flipImages, so eight pairs for the four loaded images and their
     * mirrors.
     */
    private static int[] flipOffsets;

    /**
     * Maps a value to a size class: 3 below 3, 1 above 8, otherwise 2.
     */
    public static int sizeClass(int partValue) {
        // Examples: 2 gives 3, 3 and 8 both give 2, and 9 gives 1.
        if (partValue < 3)
            return 3;
        if (partValue > 8)
            return 1;
        return 2;
    }

    // Recomputes the bounding box around (centerX, centerY), keeping the
    // previous edge values in the prev* fields.
    protected void updateBounds() {
        // Each prev* field is saved before its edge is overwritten. The box is 298 wide normally
        // or 384 when large, and 256 high; for example, centerX 1000 with large false gives left
        // 851 and right 1149.
        prevLeft = left;
        left = centerX - (large ? 192 : 149);
        prevRight = right;
        right = centerX + (large ? 192 : 149);
        prevTop = top;
        // top is centerY + 128 and bottom is centerY - 128, so top is numerically larger than
        // bottom.
        top = centerY + 128;
        prevBottom = bottom;
        bottom = centerY - 128;
    }

    public abstract void applyState(boolean drive, boolean restore);

    public abstract void handleInput(boolean brake, boolean throttle);

    public abstract void paint(Graphics g, int x, int y);

    // Reads eight ints from the given resource; returns null on any failure.
    public static int[] loadFrameData(int recordId) {
        // Any exception yields null, including a blob shorter than 32 bytes (EOFException from
        // readInt). The record is loaded before readBlob and unloaded only after all eight ints
        // are read.
        try {
            int[] result = new int[8];
            Resources.flush();
            Resources.load(recordId, 1);
            Resources.flush();
            byte[] data = Resources.readBlob(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // readInt reads big-endian ints, four bytes each, and any bytes past the first 32 are
            // ignored.
            for (int i = 0; i < 8; i++) {
                result[i] = in.readInt();
            }
            in.close();
            Resources.unload(recordId, 3);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // The car's class, 1 to 3: field 7 of its record.
    public static int getGrade(int car) {
        // If the record cannot be read, loadFrameData returns null and this indexing throws
        // NullPointerException.
        return loadFrameData(frameTableA[car][0])[7];
    }

    /**
     * config keeps a reference to the caller's array, so later changes by the caller show through.
     * config[3] must be at least 1, or indexing the last slot throws. Worked example: config[0]
     * 2100, config[1] 100, config[3] 3 gives unit 1050 and step 350, distances {500, 850, 1200}
     * and speeds {239, 141, 100}.
     */
    protected final void applyConfig(int[] configData) {
        config = configData;
        unit = configData[0] / 2;
        distances = new int[configData[3]];
        speeds = new int[configData[3]];

        // Any selector other than 1 or 2 falls back to the same value as 0.
        switch (configData[6]) {
            case 0:  scale = 1536; break;
            case 1:  scale = 1843; break;
            case 2:  scale = 1228; break;
            default: scale = 1536; break;
        }

        index = distances.length - 1;
        // The largest distance is unit * 24 / 21, computed by multiplying first so the integer
        // division loses less; for unit 1050 it is 25200 / 21 = 1200.
        distances[index] = unit * 24 / 21;
        speeds[index] = configData[1];

        // The body runs for index n-2 down to 0, and the field index is left at -1 afterwards.
        // Each speed is the next speed scaled by the distance ratio, so speed times distance stays
        // about constant: 100 * 1200 / 850 = 141, then 141 * 850 / 500 = 239. A distance of zero,
        // for example when unit is 0 and n > 1, throws ArithmeticException.
        while (index-- > 0)
        {
            distances[index] = distances[index + 1] - unit / configData[3];
            speeds[index] = speeds[index + 1] * distances[index + 1]
                          / distances[index];
        }

        scaledTable = new int[baseTable.length];
        // With unit 1050 the table becomes {1050, 918, 656, 393, 1, 0}, and unitSize is 1050 / 24
        // = 43.
        int i = scaledTable.length;
        while (i-- > 0)
            scaledTable[i] = baseTable[i] * unit >> 10;
        unitSize = scaledTable[0] / 24;
    }

    public static void drawScaled(Graphics g, int x, int y, int index) {
        // index must be non-negative, because Java's % keeps the sign and a negative remainder
        // would index out of bounds. This helper always draws from tier 0.
        int idx = index % scaledImages[0].length;
        g.drawImage(scaledImages[0][idx],
            x - scaledOffsets[0][idx][0],
            y - scaledOffsets[0][idx][1],
            20);
    }

    public static void drawScaledSet(
        Graphics g, int x, int y, int index, int set)
    {
        // set selects the scale tier, 0 to 3.
        int idx = index % scaledImages[set].length;
        g.drawImage(scaledImages[set][idx],
            x - scaledOffsets[set][idx][0],
            y - scaledOffsets[set][idx][1],
            20);
    }

    public static void drawAltScaled(
        Graphics g, int x, int y, int index)
    {
        // Draws from tier 0 of altImages; drawAltScaledSet takes the tier as a parameter.
        int idx = index % altImages[0].length;
        g.drawImage(altImages[0][idx],
            x - altOffsets[0][idx][0],
            y - altOffsets[0][idx][1],
            20);
    }

    public static void drawAltScaledSet(
        Graphics g, int x, int y, int index, int set)
    {
        int idx = index % altImages[set].length;
        g.drawImage(altImages[set][idx],
            x - altOffsets[set][idx][0],
            y - altOffsets[set][idx][1],
            20);
    }

    /**
     * Loads six image groups with their offsets. Group i also gets a
     * horizontally mirrored copy stored at index 10 - i, with the
     * x offset measured from the other side.
     */
    private static void loadGroupImages() {
        // Blob 177 supplies x/y anchor pairs in group order, 13 images in all, so 26 ints are
        // read.
        try {
            int[][] imageIds;
            int mirrorSlot;
            imageIds = new int[][] {
                {174, 175, 176},
                {174, 175, 176},
                {173},
                {172},
                {170, 171},
                {167, 168, 169},
            };

            images = new Image[11][];
            imageOffsets = new int[11][];

            DataInputStream offsetData =
                new DataInputStream(new ByteArrayInputStream(
                    Resources.readBlob(177)));
            for (int i = 0; i < 6; i++) {
                // Group i mirrors into slot 10 - i, so groups 0 to 4 fill slots 10 down to 6.
                // Group 5 maps to itself and gets no mirror.
                mirrorSlot = 10 - i;
                images[i] = new Image[imageIds[i].length];
                imageOffsets[i] = new int[images[i].length << 1];
                if (mirrorSlot != i) {
                    imageOffsets[mirrorSlot] =
                        new int[imageOffsets[i].length];
                    images[mirrorSlot] = new Image[imageIds[i].length];
                }
                for (int j = 0; j < images[i].length; j++) {
                    imageOffsets[i][j << 1] = offsetData.readInt();
                    imageOffsets[i][(j << 1) + 1] = offsetData.readInt();
                    images[i][j] = Resources.getImage(imageIds[i][j]);
                    if (mirrorSlot != i) {
                        images[mirrorSlot][j] =
                            mirrorImage(images[i][j]);
                        // The mirrored x anchor is measured from the opposite edge; for example,
                        // width 40 and x offset 10 give 30. The y offset stays the same.
                        imageOffsets[mirrorSlot][j << 1] =
                            images[i][j].getWidth()
                            - imageOffsets[i][j << 1];
                        imageOffsets[mirrorSlot][(j << 1) + 1] =
                            imageOffsets[i][(j << 1) + 1];
                    }
                }
            }
            offsetData.close();
            // Releases the handle pinned in loadAllImages just before record 177 was loaded.
            Resources.free(655527, 3);
            Resources.flush();
        } catch (Throwable thrown) {
            // rethrow throws the caught Throwable itself, unwrapped, so a checked IOException
            // reaches the catch in loadAllImages unchanged.
            throw rethrow(thrown);
        }
    }

    public static void drawGroup(
        Graphics g, int x, int y, int category, int index)
    {
        // category ranges from 0 to 10, mirrored groups included.
        int idx = index % images[category].length;
        g.drawImage(images[category][idx],
            x - imageOffsets[category][idx << 1],
            y - imageOffsets[category][(idx << 1) + 1],
            20);
    }

    /**
     * The IOException propagates to the catch in loadAllImages; banner and flip images are then
     * left unloaded.
     */
    private static void loadBannerImages() throws IOException {
        DataInputStream offsetData;
        int[] imageIds;
        offsetData =
          new DataInputStream(new ByteArrayInputStream(Resources
                  .readBlob(181)));
        imageIds = new int[] {
                178, 179, 180
        };
        bannerImages = new Image[imageIds.length];
        bannerOffsets = new int[bannerImages.length << 1];
        for (int i = 0; i < bannerImages.length; i++) {
            bannerImages[i] = Resources.getImage(imageIds[i]);
            bannerOffsets[i << 1] = offsetData.readInt();
            bannerOffsets[(i << 1) + 1] = offsetData.readInt();
        }

        offsetData.close();
        // Matches the handle pinned before record 181 was loaded.
        Resources.free(196786, 3);
        Resources.flush();
    }

    public static void drawBanner(
        Graphics g, int x, int y, int index)
    {
      int idx = index % bannerImages.length;
      g.drawImage(bannerImages[idx],
          x - bannerOffsets[idx << 1],
          y - bannerOffsets[(idx << 1) + 1],
          20);
    }

    // Originals are anchored at their right edge, mirrored copies at
    // their left edge, both vertically centred.
    private static void loadFlipImages() {
        int[] imageIds;

        imageIds = new int[] {
            182, 183, 184, 185
        };

        // The first four slots hold the originals and the next four their mirrors.
        flipImages = new Image[imageIds.length << 1];
        flipOffsets = new int[flipImages.length << 1];

        for (int i = 0; i < imageIds.length; i++) {
            flipImages[i] = Resources.getImage(imageIds[i]);
            // Originals are anchored at their right edge and mirrors at their left edge, both at
            // half the height.
            flipOffsets[i << 1] = flipImages[i].getWidth();
            flipOffsets[(i << 1) + 1] =
                flipImages[i].getHeight() / 2;
            flipImages[imageIds.length + i] =
                mirrorImage(flipImages[i]);
            // + binds tighter than <<, so the slot is (4 + i) * 2; for example, i = 1 writes
            // offsets 10 and 11.
            flipOffsets[imageIds.length + i << 1] = 0;
            flipOffsets[(imageIds.length + i << 1) + 1] =
                flipImages[i].getHeight() / 2;
        }

        // Matches the handle pinned before record 210 was loaded. This loader reads no offset
        // blob.
        Resources.free(196790, 3);
        Resources.flush();
    }

    public static void drawFlip(
        Graphics g, int x, int y, int index, boolean mirrored)
    {
        // With four originals, index 6 wraps to 2, and mirrored shifts it to 6.
        int idx = index % (flipImages.length / 2);
        if (mirrored)
            idx += flipImages.length / 2;
        g.drawImage(flipImages[idx],
            x - flipOffsets[idx << 1],
            y - flipOffsets[(idx << 1) + 1],
            20);
    }

    /**
     * Loads all sprite images and builds the scaled tiers
     * (1024, 682, 512 and 256 out of 1024). Must be called before
     * any drawing operations. Failures are silently ignored.
     */
    public static void loadAllImages() {
        try {
            // Each pin here is later released by a free call with the same number: two in this
            // method's own block and one in each of the group, banner and flip loaders.
            Resources.pin(327841, 2);
            Resources.load(166, 1);
            Resources.pin(655527, 2);
            Resources.load(177, 1);
            Resources.pin(196786, 2);
            Resources.load(181, 1);
            Resources.pin(196790, 2);
            Resources.load(210, 2);
            Resources.flush();
            scaledImages = new Image[4][2];
            scaledOffsets = new int[4][2][];
            altImages = new Image[4][3];
            altOffsets = new int[4][3][];

            DataInputStream in =
              new DataInputStream(
                      new ByteArrayInputStream(
                              Resources.readBlob(166)));
            // Blob 166 supplies five x/y pairs in this order: the two scaled images, then the
            // three alt images.
            scaledImages[0][0] = Resources.getImage(164);
            scaledOffsets[0][0] =
               new int[] {
                in.readInt(), in.readInt()
            };
            scaledImages[0][1] = Resources.getImage(165);
            scaledOffsets[0][1] =
              new int[] {
                in.readInt(), in.readInt()
            };
            altImages[0][0] = Resources.getImage(161);
            altOffsets[0][0] =
                new int[] {
                in.readInt(), in.readInt()
            };
            altImages[0][1] = Resources.getImage(162);
            altOffsets[0][1] =
               new int[] {
                in.readInt(), in.readInt()
            };

            altImages[0][2] = Resources.getImage(163);
            altOffsets[0][2] =
               new int[] {
                in.readInt(), in.readInt()
            };

            in.close();
            Resources.free(327841, 3);
            Resources.flush();

            final int[] scales = {
                    1024, 682, 512, 256
            };
            // Tier 0 keeps the loaded images; tiers 1 to 3 use the later factors. Offsets scale by
            // the same factor, rounded down; for example, (30, 12) becomes (15, 6) at 512 and (7,
            // 3) at 256.
            for (int tier = 1; tier < 4; tier++) {

                int idx2 = scaledImages[tier].length;
                while (idx2-- > 0) {
                    scaledImages[tier][idx2] =
                           scaleImage(scaledImages[0][idx2], scales[tier]);
                    scaledOffsets[tier][idx2] =
                        new int[] {
                        scaledOffsets[0][idx2][0] * scales[tier] >> 10,
                        scaledOffsets[0][idx2][1] * scales[tier] >> 10
                    };
                }

                idx2 = altImages[tier].length;
                while (idx2-- > 0) {
                    altImages[tier][idx2] =
                           scaleImage(altImages[0][idx2], scales[tier]);
                    altOffsets[tier][idx2] =
                       new int[] {
                           altOffsets[0][idx2][0] * scales[tier] >> 10,
                           altOffsets[0][idx2][1] * scales[tier] >> 10
                    };
                }
            }

            // If one of these loaders throws, the arrays it and the later loaders would fill stay
            // null, and their draw helpers would then throw NullPointerException.
            loadGroupImages();
            loadBannerImages();
            loadFlipImages();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static Image mirrorImage(Image image) {
        final int[] pixels = GameState.framePixels;
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The shared buffer must hold at least width * height ints. Rows are packed with
        // scanlength equal to width.
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        int indexA = 0;
        int idx = height;
        // Each row is reversed in place by swapping outward pairs; with width 5, half is 2, pixels
        // 0 and 4 and then 1 and 3 swap, and pixel 2 stays put.
        while (idx-- > 0) {
            int left = indexA;
            int right = indexA + width - 1;
            int half = width / 2;
            while (half-- > 0) {
                int temp = pixels[left];
                pixels[left++] = pixels[right];
                pixels[right--] = temp;
            }
            indexA += width;
        }

        // processAlpha true keeps the alpha channel read by getRGB.
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static Image mirrorImageKeyed(Image image) {
        final int[] pixels = GameState.framePixels;
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Differs from mirrorImage only in reading the pixels through TrigTable.readPixels with a
        // key colour; the row reversal that follows is the same.
        TrigTable.readPixels(image, pixels, 0, width, width, height, 0xFFFF00FF);

        int indexA = 0;
        int idx = height;
        while (idx-- > 0) {
            int left = indexA;
            int right = indexA + width - 1;
            int half = width / 2;
            while (half-- > 0) {
                int temp = pixels[left];
                pixels[left++] = pixels[right];
                pixels[right--] = temp;
            }
            indexA += width;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    // Nearest-neighbour scaling by a fixed-point factor (1024 = 1.0).
    // The source pixels are placed after the destination area of the
    // shared buffer.
    private static Image scaleImage(Image image, int scale) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = GameState.framePixels;
        final int destWidth = width * scale >> 10;
        final int destHeight = height * scale >> 10;

        // The destination ends exactly at sourceStart, so writes never overwrite source pixels
        // still to be read. The buffer must hold destWidth * destHeight + width * height ints.
        int sourceStart = destWidth * destHeight;
        TrigTable.readPixels(image, pixels, sourceStart, width, width, height, -12566464);

        for (int idx = 0; idx < destHeight; idx++) {
            // Rows are picked with the same width ratio as columns, evaluated left to right; for
            // example, width 40 at scale 512 gives destWidth 20, and destination row 3 reads
            // source row 3 * 40 / 20 = 6. If destWidth is 0, this division throws
            // ArithmeticException.
            int srcRow = sourceStart + idx * width / destWidth * width;
            int destIndex = idx * destWidth;

            for (int i = 0; i < destWidth; i++) {
                // Nearest-neighbour pick: in the same example, destination column 7 reads source
                // column 14.
                pixels[destIndex++] = pixels[srcRow + i * width / destWidth];

            }

        }

        return Image.createRGBImage(pixels, destWidth, destHeight, true);
    }

    public static Image loadImage(int resourceId, int variant) {
        final byte[] data = Resources.readBlob(resourceId);
        // The encoded bytes are recoloured before decoding, so each variant decodes to its own
        // Image. variant indexes Viewport.palette.
        TrigTable.recolor(data, Viewport.palette[variant][0],
                Viewport.palette[variant][1],
                Viewport.palette[variant][2]);
        // createImage decodes the recoloured array and throws IllegalArgumentException if the
        // bytes are not a decodable image.
        return Image.createImage(data, 0, data.length);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is.
        // Declaring RuntimeException as the return type lets callers write "throw rethrow(t)" to
        // end a block.
        throw (T) thrown;
    }
}
