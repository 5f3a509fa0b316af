/*
 * Command-line check that fetches a map image from a WMS URL, taken from the first argument or a
 * built-in default. It draws blue text on the image and saves it to the second argument or a
 * default path.
 */
package ca.gartatro.gsc.lcnp.wmsmediation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;

import org.deegree.framework.util.ImageUtils;

public class TestMediation {
	public static void main(String[] args) {

		String url = args.length > 0 ? args[0] : "http://openmaps.gov.bc.ca/mapserver/watermanagement?service=wms&REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1&LAYERS=GW_AQUIFERS&STYLES=default&FORMAT=image/png&BGCOLOR=0xFFFFFF&TRANSPARENT=TRUE&SRS=EPSG:4326&BBOX=-123.624599753581,49.2560359710376,-123.121129329879,49.6630291942591&WIDTH=788&HEIGHT=637";		
		try{
			URL wms = new URL(url);

			BufferedImage img = ImageUtils.loadImage(wms);
			Graphics g = img.getGraphics();
			g.setColor(Color.BLUE);
			g.drawString("GIN", 100, 100);
			g.dispose();
			// Any failure in fetching, drawing or saving prints only its message.
			ImageUtils.saveImage(img, args.length > 1 ? args[1] : "c:\\temp\\gin.png", 1.0F);

		}catch(Exception ex){
			System.out.print(ex.getMessage());
		}
	}

}
