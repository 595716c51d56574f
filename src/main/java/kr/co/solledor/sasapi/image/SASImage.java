/*
 * Picks the Android or the desktop image handler once, at construction, by
 * SASEnvironment.isAndroid, and forwards every call to it unchanged, so callers use one type on
 * both platforms.
 */
package kr.co.solledor.sasapi.image;

import java.io.IOException;

import kr.co.solledor.sasapi.common.SASEnvironment;

public class SASImage implements SASImageInterface {
	/**
	 * Fixed for the object's life; all loaded image state lives in this handler.
	 */
	private SASImageInterface handler = null;
	
	public SASImage() {
		if(SASEnvironment.isAndroid() == true) {
			this.handler = new AndroidImageHandler();
		}
		else {
			this.handler = new NativeImageHandler();
		}
	}
	
	public String getWidth() {
		return this.handler.getWidth();
	}

	public String getHeight() {
		return this.handler.getHeight();
	}

	public String getPixel(int x, int y) {
		return this.handler.getPixel(x,y);
	}

	public String getPixelWithAlpha(int x, int y) {
		return this.handler.getPixelWithAlpha(x,y);
	}

	public boolean setImageFromURL(String url) throws IOException {
		return this.handler.setImageFromURL(url);
	}

	public boolean setImageFromBase64(String imageBase64Str) {
		return this.handler.setImageFromBase64(imageBase64Str);
	}
}
