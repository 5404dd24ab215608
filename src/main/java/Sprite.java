import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image plus optional per-frame records. Each frame takes stride bytes, in the order x offset, y
 * offset, width, height.
 */
public class Sprite {
	
	// the sprite image
	public Image image;
	
	/**
	 *  specifies an array of bytes that provides animation "frame" info
	 *	such as x, y, w, h info via 'drawFrame'.
	 *
	 *	Data is stored in the following order:
	 *		byte 0 - x offset 
	 *		byte 1 - y offset
	 *		byte 2 - width
	 *		byte 3 - height
	 */
	public byte[]   data	= null;
	public int stride	= 0;
	public int numframes	= 0;
	
	public int width	= 0;
	public int height	= 0;
		
	public Sprite()
	{
		
	}
	
	public Sprite(String imagePath)
	{
		loadImage(imagePath);
	}
	
	public Sprite(String imagePath, String dataPath)
	{	
	 	// On any failure the exception is swallowed: data stays null or unfilled, the image may be
	 	// missing, and drawing later fails.
	 	InputStream rs	  = null;
	 	DataInputStream dis	  = null;
	 	
		try {
		 	rs		  = getClass().getResourceAsStream(dataPath); 
		 	dis		  = new DataInputStream(rs);

		 	// skip the file header
		 	dis.readByte();
		 	// The header is one byte plus one short, 3 bytes in all, and its content is ignored.
		 	dis.readShort();
		 	
		 	// Bytes are signed, so stride and frame counts above 127 read as negative.
		 	stride = dis.readByte();
		 	numframes = dis.readByte();
		 	
		 	data = new byte[stride * numframes];
		 	
		 	dis.readFully( data );
		 	
		 	loadImage(imagePath);
		}
		catch (Exception e) {
			
		}
		finally {
			try {
				if (rs != null) rs.close();
			}
			catch (Exception e) {
				
			}
		}
	}
	
	public void loadImage(String imagePath)
	{
		try {
			image = Image.createImage(imagePath);
			
			width = image.getWidth();
			height = image.getHeight();
		}
		catch (Exception e) {
			
		}
	}
	
	public int getTile(int frame, int position)
	{	
		// For example, stride 4, frame 2, position 1 reads data[9].
		int frameBase = frame * stride;
		
		// return the tile value contained within the array
		return this.data[frameBase + position];
	}

	/**
	 * setClip replaces the current clip rather than narrowing it, and the clip stays set after the
	 * call.
	 */
	public void draw(Graphics g, int x, int y)
	{
		// set clip to the size of the whole image
		g.setClip(x, y, width, height);
			
		// draw the image
		g.drawImage(image, x, y, 0);
	}
	
	/**
	 * For example, an x offset of 16 drawn at x 40 places the image at 24, so image column 16
	 * lands on screen column 40.
	 */
	public void drawFrame(Graphics g, int x, int y, int frame)
	{
		int frameBase = (frame * stride);
		
		// get x_offset
		int x_offset = data[frameBase++];
		
		// get y_offset
		int y_offset = data[frameBase++];
		
		// set clip to prevent bleeding of the region specified by frame info
		g.setClip(x, y, data[frameBase++], data[frameBase]);
		
		// draw the image shifted so the frame lands in the clip
		g.drawImage(image, x-x_offset, y-y_offset, 0);
	}
	
	public void drawRegion(Graphics g, int x, int y, int region_x, int region_y, int region_width, int region_height)
	{
	
		// set clip to prevent bleeding of the region specified by the parameters
		g.setClip(x, y, region_width, region_height);
			
		// draw the image shifted so the region lands in the clip
		g.drawImage(image, x-region_x, y-region_y, 0);
	}
}
