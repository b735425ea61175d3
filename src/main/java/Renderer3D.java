/*
 * Keeps a registry of triangle meshes loaded from resource records and draws them on a 240x320
 * Graphics, using fixed point where 1024 means 1.0. Callers register record IDs with
 * findModelIndex, then call flushModels to parse each registered record into its slot. drawModel
 * takes a pair of arrays: the first holds that slot index and the second a 12-int matrix in the
 * toArray layout. It transforms and projects the vertices, then hands each face to drawTriangle,
 * which fills the face directly or, near the screen edges, row by row with edges from rasterLine.
 * Every drawModel call reuses the shared instance and scratchBuffer, so calls must not overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Renderer3D implements Renderable2
{
	/**
	 * Rows of a 3x4 transform in 1024-based fixed point, defaulting to identity with zero
	 * translation.
	 */
	private int m00 = 1024, m01, m02, offsetX;
	private int m10, m11 = 1024, m12, offsetY;
	private int m20, m21, m22 = 1024, offsetZ;
	/**
	 * Each entry is int[4][]: vertex coordinates, face vertex indices, face colors, and a
	 * one-element array with the record ID; the first three stay null until flushModels.
	 */
	private static Vector models = new Vector();
	private static Renderer3D instance = new Renderer3D();

	/**
	 * drawModel packs eight ints per face here, so at most 256 faces fit.
	 */
	private static int[] scratchBuffer = new int[2048];

	/**
	 * Reads twelve ints row by row, the order toArray writes and drawModel reads.
	 */
	public final void readFrom(DataInputStream dis) throws IOException
	{
		m00 = dis.readInt();
		m01 = dis.readInt();
		m02 = dis.readInt();
		offsetX = dis.readInt();

		m10 = dis.readInt();
		m11 = dis.readInt();
		m12 = dis.readInt();
		offsetY = dis.readInt();

		m20 = dis.readInt();
		m21 = dis.readInt();
		m22 = dis.readInt();
		offsetZ = dis.readInt();
	}

	public final int[] toArray()
	{
		return new int[] {
			m00, m01, m02, offsetX,
			m10, m11, m12, offsetY,
			m20, m21, m22, offsetZ
		};
	}

	/**
	 * Scans from the newest entry, so with duplicate IDs the last match wins; an unknown ID gets a
	 * placeholder appended, and its index stays valid until clearModels.
	 */
	public static int findModelIndex(int recordID)
	{
		for (int i = models.size(); i-- > 0;)
		{
			int[][] model = (int[][]) models.elementAt(i);
			if (model[3][0] ==  recordID)
				return i;
		}

		int[][] model = new int[4][];
		model[3] = new int[] {  recordID  };
		models.addElement(model);

		return models.size() - 1;
	}

	/**
	 * Queues every registered record for loading and flushes, then parses each blob and releases
	 * it; any exception silently ends the pass and leaves entries not yet reached without
	 * geometry.
	 */
	public static void flushModels()
	{
		try
		{
			Resources.flush();
			for (int i = models.size(); i-- > 0;)
			{
				int[][] model = (int[][]) models.elementAt(i);
				Resources.load(model[3][0], 1);
			}

			Resources.flush();
			for (int i = models.size(); i-- > 0;)
			{
				int[][] model = (int[][]) models.elementAt(i);
				int[][] model2 = parseModel(Resources.readBlob(model[3][0]), 1024);
				// Fills the existing entry so indices already returned by findModelIndex stay
				// valid.
				model[0] = model2[0];
				model[1] = model2[1];
				model[2] = model2[2];
				Resources.unload(model[3][0], 3);
			}

		}
		catch (Exception exception)
		{
		}
	}

	public static void clearModels()
	{
		models.removeAllElements();
	}

	/**
	 * Reads a short vertex count, three shorts per vertex, a short face count, then three unsigned
	 * byte indices and an int color per face; a short stream leaves the remaining slots zero.
	 */
	private static int[][] parseModel(byte[] data, int scale)
	{
		int[][] model = new int[3][];

		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			short vertexCount = dis.readShort();
			model[0] = new int[vertexCount * 3];
			int[] vertices = model[0];
			int length = vertices.length;
			for (int v = 0; v < length; v += 3)
			{
				// Maps the short range onto ±1024, e.g. 16384 gives 16777216 / 32767 = 512.
				vertices[v] = (dis.readShort() << 10) / 32767;
				// The second stored value becomes z and the negated third becomes y.
				vertices[v + 2] = (dis.readShort() << 10) / 32767;
				vertices[v + 1] = (-dis.readShort() << 10) / 32767;
			}

			short tFaceCount = dis.readShort();
			model[1] = new int[3 * tFaceCount];
			int[] faces = model[1];
			int faceIndex = 0;
			model[2] = new int[tFaceCount];

			for (int face = 0; face < tFaceCount; face++)
			{
				faces[faceIndex++] = dis.readByte() & 0xFF;
				faces[faceIndex++] = dis.readByte() & 0xFF;
				faces[faceIndex++] = dis.readByte() & 0xFF;
				model[2][face] = dis.readInt();
			}
			dis.close();

		}
		catch (IOException ioexception)
		{
		}
		return model;
	}

	public static void drawModel(Graphics g, int[][] model, int posX, int posY, int posZ)
	{
		Renderer3D mMatrix = Renderer3D.instance;
		int[] mData = model[1];
		mMatrix.m00 = mData[0];
		mMatrix.m01 = mData[1];
		mMatrix.m02 = mData[2];
		mMatrix.offsetX = mData[3];

		mMatrix.m10 = mData[4];
		mMatrix.m11 = mData[5];
		mMatrix.m12 = mData[6];
		mMatrix.offsetY = mData[7];

		mMatrix.m20 = mData[8];
		mMatrix.m21 = mData[9];
		mMatrix.m22 = mData[10];
		mMatrix.offsetZ = mData[11];

		mMatrix.offsetX += posX;
		mMatrix.offsetY += posY;
		mMatrix.offsetZ += posZ;

		// model[0][0] is the index returned by findModelIndex.
		int[][] model2 = (int[][]) models.elementAt(model[0][0]);

		int[] xyz = model2[0];
		int[] result = new int[xyz.length];
		int i = 0;

		for (int j = xyz.length / 3; j-- > 0;)
		{
			// Shifting both operands right by 5 keeps products on the 1024 scale, e.g. x 512 with
			// m00 1024 gives 16 * 32 = 512.
			int x = xyz[i++] >> 5;
			int y = xyz[i++] >> 5;
			int z = xyz[i] >> 5;
			// i sits on the z slot, so z, y and x are written backwards and i += 3 reaches the
			// next vertex.
			result[i--] = (mMatrix.m20 >> 5) * x + (mMatrix.m21 >> 5) * y + (mMatrix.m22 >> 5) * z + mMatrix.offsetZ;
			result[i--] = (mMatrix.m10 >> 5) * x + (mMatrix.m11 >> 5) * y + (mMatrix.m12 >> 5) * z + mMatrix.offsetY;
			result[i] = (mMatrix.m00 >> 5) * x + (mMatrix.m01 >> 5) * y + (mMatrix.m02 >> 5) * z + mMatrix.offsetX;
			i += 3;
		}

		// perspective projection, walking the vertices backwards; depth is clamped to the near plane
		for (int j = result.length; j-- > 0; )
		{
			// k is the depth slot, raised to Viewport.nearZ when smaller.
			int k = result[j--];
		
			if (k < Viewport.nearZ) 
				k = Viewport.nearZ;
			
			// Slot 1 becomes screen y around 200 and slot 0 screen x around 120, e.g. y 512 at
			// depth 1024 gives 200 + 40 = 240.
			result[j] = 200 + result[j] * 80 / k;
			j--;
			result[j] = 120 + result[j] * 80 / k;
		}

		xyz = result;
		int[] f = model2[1];
		int[] c = model2[2];
		int nFaces = 0;

		i = 0;
		while (i < f.length)
		{
			int x0 = f[i++];
			// Each vertex is stored y then x, followed by color and summed depth, eight ints per
			// face.
			scratchBuffer[nFaces++] = xyz[(x0 * 3) + 1];
			scratchBuffer[nFaces++] = xyz[(x0 * 3)];
			int depth = xyz[(x0 * 3) + 2];

			x0 = f[i++];
			scratchBuffer[nFaces++] = xyz[(x0 * 3) + 1];
			scratchBuffer[nFaces++] = xyz[(x0 * 3)];
			depth += xyz[(x0 * 3) + 2];

			x0 = f[i];
			scratchBuffer[nFaces++] = xyz[(x0 * 3) + 1];
			scratchBuffer[nFaces++] = xyz[(x0 * 3)];
			depth += xyz[(x0 * 3) + 2];
			// i sits on the face's third index, so i / 3 is the face number, e.g. 5 / 3 = 1.
			scratchBuffer[nFaces++] = c[(i++) / 3];
			scratchBuffer[nFaces++] = depth;
		}

		int[] wire = scratchBuffer;

		// Unpacks faces from the last back; the decrement in the condition steps over each depth
		// slot.
		while (--nFaces > 0)
		{
			int color = wire[--nFaces];
			int x2 = wire[--nFaces];
			int y2 = wire[--nFaces];
			int x1 = wire[--nFaces];
			int y1 = wire[--nFaces];
			int x0 = wire[--nFaces];
			int y0 = wire[--nFaces];

			Renderer3D.drawTriangle(g, x2, y2, x1, y1, x0, y0, color);
		}
	}

	/**
	 * Bresenham walk storing one x per row from y0 down, so callers need y1 >= y0 and buf of
	 * length y1 - y0 + 1; on flat lines a row keeps its last x, e.g. (0,0) to (4,2) gives 0, 2, 4.
	 */
	private static void rasterLine(int[] buf, int x0, int y0, int x1, int y1)
	{
		int i = 0;
		int stepX = x1 - x0 >= 0 ? 1 : -1;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int max = Math.max(dx, dy);

		if (dy <= dx)
		{
			int d = -dx;
			while (max-- >= 0)
			{
				buf[i] = x0;
				d += (dy << 1);

				if (d >= 0)
				{
					d -= (dx << 1);
					i++;
				}

				x0 += stepX;
			}

			return;
		}

		int d = -dy;
		while (max-- >= 0)
		{
			buf[i++] = x0;
			d += (dx << 1);

			if (d >= 0)
			{
				d -= (dy << 1);
				x0 += stepX;
			}
		}
	}

	static void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int color)
	{
		// Drops triangles lying wholly beyond one screen edge.
		boolean visible
			= !((x0 < 1 && x1 < 1 && x2 < 1) || (x0 > 239 && x1 > 239 && x2 > 239) || (y0 < 1 && y1 < 1 && y2 < 1) || (y0 > 319 && y1 > 319 && y2 > 319));

		if (!visible) return;

		g.setColor(color);

		// Fully on screen, the platform fill is used; otherwise rows are drawn singly and drawLine
		// clips them.
		if (x0 >= 1 && x1 >= 1 && x2 >= 1 && x0 <= 239 && x1 <= 239 && x2 <= 239 && y0 >= 1 && y1 >= 1 && y2 >= 1 && y0 <= 319 && y1 <= 319 && y2 <= 319)
		{
			g.fillTriangle(x0, y0, x1, y1, x2, y2);
			return;
		}

		int i = 0;
		int j = 0;
		int k = 0;

		int corners[] = {  x0, x1, x2, y0, y1, y2 };

		// sort the vertices by y
		for (i = 0; i < 3; i++)
		{
			// Selection sort on y in corners[3..5] that swaps the matching x in corners[0..2]; i =
			// j hands the outer loop the next slot.
			k = corners[3 + i];
			j = i;

			for (i++; i < 3; i++)
				if (corners[3 + i] < k)
				{
					k = corners[3 + i];
					corners[3 + i] = corners[3 + j];
					corners[3 + j] = k;
					k = corners[i];
					corners[i] = corners[j];
					corners[j] = k;
					k = corners[3 + j];
				}

			i = j;
		}

		// Long edge top to bottom, short edges top to middle and middle to bottom, one entry per
		// row.
		int wideLine[] = new int[Math.abs(corners[5] - corners[3]) + 1];
		int topLine[] = new int[Math.abs(corners[4] - corners[3]) + 1];
		int lowLine[] = new int[Math.abs(corners[5] - corners[4]) + 1];

		Renderer3D.rasterLine(wideLine, corners[0], corners[3], corners[2], corners[5]);
		Renderer3D.rasterLine(topLine, corners[0], corners[3], corners[1], corners[4]);
		Renderer3D.rasterLine(lowLine, corners[1], corners[4], corners[2], corners[5]);

		int wideLen = 0;
		int topLen = 0;
		int lowLen = 0;

		int wLeft = wideLine[wideLen];
		int tRight = topLine[topLen];

		// Rows above the middle vertex span from the long edge to the top edge.
		for (i = corners[3]; i < corners[4]; i++)
		{
			g.drawLine(wLeft, i, tRight, i);

			wideLen++;
			wLeft = wideLine[wideLen];
			topLen++;
			tRight = topLine[topLen];
		}

		int lRight = lowLine[0];

		// Remaining rows span the long edge and the lower edge, each loop advancing one entry per
		// row.
		for (i = corners[4]; i < corners[5]; i++)
		{
			g.drawLine(wLeft, i, lRight, i);

			wideLen++;
			wLeft = wideLine[wideLen];
			lowLen++;
			lRight = lowLine[lowLen];
		}
	}
}
