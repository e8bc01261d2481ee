/*
 * Loads a sprite sheet image plus a binary layout resource that describes, for each frame, the
 * cells cut from the sheet and where each one sits inside a frame box. Helpers then draw an image
 * region once, or repeat it across an area. Loading reads four header bytes, then six values per
 * cell for every frame, and grows frameW and frameH to reach the furthest cell edge seen.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// manages tilesheets for sprite maps
class TileSheet
{
	//===============================================================================
	// VARIABLES
	//===============================================================================
	
	Image sheet, images[];
	int version, rows, cellsPerFrame, frameCount;
	int[][] srcX, srcY, cellW, cellH, offsetY, offsetX;
	// the frame box that the cells sit and turn in: the cells' bounding box
	int frameW, frameH;
	
	
	//===============================================================================
	// CONSTRUCTORS
	//===============================================================================
	
	TileSheet(int image, int data)
	{
		loadData(Game.loadImage(image), data);
	}

	TileSheet(int image, int data, int[] colors)
	{
		loadData(Game.loadImage(image, colors), data);
	}
	
	private void loadData(Image image, int data)
	{
		images = null;
		sheet = image;

		InputStream is = null;
		try
		{
			is = Spore.app.midlet.getClass().getResourceAsStream("/" + data + ".bin");
			DataInputStream dis = new DataInputStream(is);
			version = dis.readUnsignedByte();
			rows = dis.readUnsignedByte();
			cellsPerFrame = dis.readUnsignedByte();
			frameCount = dis.readUnsignedByte();
			srcX = new int[frameCount][];
			srcY = new int[frameCount][];
			cellW = new int[frameCount][];
			cellH = new int[frameCount][];
			offsetY = new int[frameCount][];
			offsetX = new int[frameCount][];
			
			for (int i = 0; i < frameCount; i++)
			{
				srcX[i] = new int[cellsPerFrame];
				srcY[i] = new int[cellsPerFrame];
				cellW[i] = new int[cellsPerFrame];
				cellH[i] = new int[cellsPerFrame];
				offsetY[i] = new int[cellsPerFrame];
				offsetX[i] = new int[cellsPerFrame];
				for (int j=0; j<cellsPerFrame; j++)
				{
					srcX[i][j] = dis.readUnsignedShort(); // (X in tile sheet)
					srcY[i][j] = dis.readUnsignedShort(); // (Y in tile sheet)
					cellW[i][j] = dis.readUnsignedByte(); // (W on screen)
					cellH[i][j] = dis.readUnsignedByte(); // (H on screen)
					offsetY[i][j] = dis.readUnsignedByte(); // (Y in the frame box)
					offsetX[i][j] = dis.readUnsignedByte(); // (X in the frame box)
					// frameW and frameH only grow, keeping the furthest right and bottom edges: a
					// cell at x offset 5 with width 12 makes frameW at least 17.
					frameW = Math.max(frameW, offsetX[i][j] + cellW[i][j]);
					frameH = Math.max(frameH, offsetY[i][j] + cellH[i][j]);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
		finally
		{
			try { is.close(); } catch (Exception ex) { }
		}
	}
	
	
	//===============================================================================
	// METHODS
	//===============================================================================
	
	// draws the w x h region at (sx, sy) of an image that is already turned
	final void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
	{
		// Draws with transform 0 whatever transform is passed in.
		g.drawRegion(image, sx, sy, w, h, 0, x, y, anchor);
	}

	final public void drawTiled(Graphics g, Image image, int x, int y, int width, int height, int transform, int initX, int initY, int initCount)
    {
		int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

		if (0 != transform)
            System.out.println("trans = " + transform);
        // A width or height of 0 means one image's size in that direction.
        if (0 == width)
            width = imgWidth;
        if (0 == height)
            height = imgHeight;
		
		// Tiles row by row from (initX, initY), stepping by the image size and trimming the last
		// column and row to what remains, while every tile reads from the same source corner (x,
		// y). A width of 50 over a 20-wide image draws widths 20, 20 and 10. Both loops are
		// do-while, so at least one tile is always drawn.
		int heightRemain = height, widthRemain, destX, destY;
        destY = initY;
        do
        {
            widthRemain = width;
            destX = initX;
            do
            {
                // Anchor 20 is TOP | LEFT, so each tile's top-left corner sits at (destX, destY).
                g.drawRegion(image, x, y, Math.min(widthRemain, imgWidth), Math.min(heightRemain, imgHeight), transform, destX, destY, 20);
                widthRemain -= imgWidth;
                destX += imgWidth;
            }
            while (widthRemain > 0);
            heightRemain -= imgHeight;
            destY += imgHeight;
        }
        while (heightRemain > 0);
    }
}
