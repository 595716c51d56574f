/*
 * Does the same job as the Android handler with java.awt and ImageIO: loads an image from a URL or
 * a Base64 string into a BufferedImage and reports its size and "$r$g$b" pixel strings, empty when
 * no image is held or a read fails. getPixelWithAlpha replaces the image with a premultiplied copy
 * once per load, tracked by colorModelConverted. Each load resets that flag, so the new image is
 * converted on its next alpha query.
 */
package kr.co.solledor.sasapi.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import kr.co.solledor.sasapi.util.Base64;

public class NativeImageHandler implements SASImageInterface {	
	private BufferedImage bufImage = null;
	/**
	 * Each handler's own: a load clears it, and the first getPixelWithAlpha after it sets it.
	 */
	private boolean colorModelConverted = false;

	public String getWidth() {
		if(this.bufImage == null) return "";
		return String.valueOf(this.bufImage.getWidth());
	}

	public String getHeight() {
		if(this.bufImage == null) return "";
		return String.valueOf(this.bufImage.getHeight());
	}

	public String getPixel(int x, int y) {
		if(this.bufImage == null) return "";
		
		try {
			// getRGB returns packed ARGB in the default sRGB model; this Color constructor ignores
			// the alpha byte. Coordinates outside the image throw, which yields an empty string.
			Color pixel = new Color(this.bufImage.getRGB(x,y));
    			
			return "$"+pixel.getRed()+"$"+pixel.getGreen()+"$"+pixel.getBlue();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	public String getPixelWithAlpha(int x, int y) {
		if(this.bufImage == null) return "";
		
		try {
			if(this.colorModelConverted == false) {
				// Marking the raster premultiplied makes getRGB treat the stored channels as
				// already scaled by alpha and divide them back out, so red stored as 64 at alpha
				// 128 comes back as roughly 128 (64*255/128).
				ColorModel cm = this.bufImage.getColorModel();
				// copyData(null) allocates a new raster with the same samples, so the rebuilt
				// image does not share pixels with the loaded one.
				WritableRaster wr = this.bufImage.copyData(null);
				// A palette (IndexColorModel) cannot be marked premultiplied: such an image is read as it is.
				if(!(cm instanceof IndexColorModel)) this.bufImage = new BufferedImage(cm,wr,true, null);
				this.colorModelConverted = true;
			}
			
			if(this.bufImage == null) return "";
			
			Color pixel = new Color(this.bufImage.getRGB(x,y), true);
			// Alpha is scaled to 0..1 but only tested against zero; the returned channels are
			// already divided by getRGB.
			float alpha = (float)pixel.getAlpha()/255;
    			
			if(alpha == 0) {
				return "$nan$nan$nan";
			}
			
			int red = pixel.getRed();
			int green = pixel.getGreen();
			int blue = pixel.getBlue();
			
			return "$"+red+"$"+green+"$"+blue;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	public boolean setImageFromURL(String url) throws IOException {
		boolean result = true;
		
		try {
			URL imageURL = new URL(url);
			
			// ImageIO.read returns null when no reader recognises the data; the call then still
			// reports true and later queries return empty strings.
			this.bufImage = ImageIO.read(imageURL);
			this.colorModelConverted = false;
		}
		catch(Exception ex) {
			result = false;
                        ex.printStackTrace();
		}
		
		return result;
	}

	public boolean setImageFromBase64(String imageBase64Str) {
		// Starts false and becomes true only after the read finishes, so a decode exception
		// reports false.
		boolean result = false;
		try {
			byte[] item = Base64.decode(imageBase64Str);
			ByteArrayInputStream bis = new ByteArrayInputStream(item);
		
			this.bufImage = ImageIO.read(bis);
			bis.close();
			
			this.colorModelConverted = false;
			result = true;
        }
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
}
