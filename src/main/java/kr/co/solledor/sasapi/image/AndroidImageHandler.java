/*
 * Loads an image into an Android Bitmap from a URL stream or a Base64 string and reports its
 * width, height and pixel colours as strings. Each load replaces the held bitmap. While no bitmap
 * is held, every query returns an empty string. Colours are formatted as "$r$g$b" with decimal
 * channels, e.g. "$255$0$10".
 */
package kr.co.solledor.sasapi.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kr.co.solledor.sasapi.util.Base64;

public class AndroidImageHandler implements SASImageInterface {
	/**
	 * Replaced by each load that reaches the decode call; stays null until then.
	 */
	private Bitmap bitmap = null;

	public AndroidImageHandler() { }

	public String getWidth() {
		if(this.bitmap == null) return "";
		return String.valueOf(this.bitmap.getWidth());
	}

	public String getHeight() {
		if(this.bitmap == null) return "";
		return String.valueOf(this.bitmap.getHeight());
	}

	public String getPixel(int x, int y) {
		if(this.bitmap == null) return "";
		
		// Bitmap.getPixel throws for coordinates outside the image; the catch turns that into an
		// empty string.
		try {
            int pixel = this.bitmap.getPixel(x,y);
            int red = Color.red(pixel);
            int green = Color.green(pixel);
            int blue = Color.blue(pixel);
            
			return "$"+red+"$"+green+"$"+blue;
		}
		catch(Exception ex) {
            ex.printStackTrace();
			return "";
		}
	}

	public String getPixelWithAlpha(int x, int y) {
		if(this.bitmap == null) return "";
		
		try {
            this.bitmap.setHasAlpha(false);
			
			int pixel = this.bitmap.getPixel(x,y);
            float alpha = Color.alpha(pixel);
            
            // A fully transparent pixel has no recoverable colour, so the literal nan markers are
            // returned instead of dividing by zero.
            if(alpha == 0) {
                return "$nan$nan$nan";
            }
            
            // Divides each channel by the alpha fraction: red 64 at alpha 128 gives 255*64/128 =
            // 127.5, then Math.round gives 128.
            int red = Math.round(roundSixDecimals((255 * Color.red(pixel))/alpha));
            int green = Math.round(roundSixDecimals((255 * Color.green(pixel))/alpha));
            int blue = Math.round(roundSixDecimals((255 * Color.blue(pixel))/alpha));

            return "$"+red+"$"+green+"$"+blue;
		}
		catch(Exception ex) {
            ex.printStackTrace();
			return "";
		}
	}

    /**
     * Rounds to six decimals before the integer rounding, so a quotient computed as 2.4999998
     * becomes 2.5 and then rounds to 3.
     */
    private static float roundSixDecimals(float d) {
        return (float)Math.round(d * 1000000) / 1000000;
    }

	public boolean setImageFromURL(String url) throws IOException {
		boolean result = true;
		
		try {
			URL imageURL = new URL(url);
			InputStream is = imageURL.openStream();
            
			// decodeStream returns null for data it cannot decode; the method then still reports
			// true and later queries return empty strings.
			this.bitmap = BitmapFactory.decodeStream(is);
            is.close();
		}
		catch(Exception ex) {
			result = false;
            ex.printStackTrace();
		}
		
		return result;
	}

	public boolean setImageFromBase64(String imageBase64Str) {
		boolean result = true;
		try {
			byte[] item = Base64.decode(imageBase64Str);
            this.bitmap = BitmapFactory.decodeByteArray(item, 0, item.length);
		}
		catch(Exception ex) {
            result = false;
			ex.printStackTrace();
		}

        return result;
	}
}
