/*
 * Methods shared by both image handlers and SASImage: loaders reporting success as a boolean, and
 * string-valued size and pixel queries.
 */
package kr.co.solledor.sasapi.image;

import java.io.IOException;

public interface SASImageInterface {
	public String getWidth();
	public String getHeight();
	public String getPixel(int x, int y);
	public String getPixelWithAlpha(int x, int y);
	public boolean setImageFromURL(String url) throws IOException;
	public boolean setImageFromBase64(String imageBase64Str);
}
