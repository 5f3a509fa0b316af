/* Stand-in for deegree 2, which Maven Central does not serve: only the members this project calls. */
package org.deegree.framework.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageUtils {

	public static BufferedImage loadImage(URL url) throws IOException {
		BufferedImage img = ImageIO.read(url);
		if (img == null)
			throw new IOException("no image at " + url);
		return img;
	}

	/** The format follows the file's extension; quality is not used by lossless formats. */
	public static void saveImage(BufferedImage img, String fileName, float quality) throws IOException {
		String format = fileName.substring(fileName.lastIndexOf('.') + 1);
		if (!ImageIO.write(img, format, new File(fileName)))
			throw new IOException("no writer for " + format);
	}
}
