// Stands in for the image hosts the app loads (book covers, reader heads, the splash resource):
// the stand-in server (server.ReaderServer) draws a small PNG whose colours come from the name
// asked for.
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class Images {
	public static byte[] png(String name) {
		int h = name.hashCode();
		BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((h & 0xff) / 255f, 0.45f, 0.85f)));
		g.fillRect(0, 0, 90, 120);
		g.setColor(new Color(Color.HSBtoRGB(((h >> 8) & 0xff) / 255f, 0.6f, 0.5f)));
		g.fillRect(10, 80, 70, 10 + ((h >>> 16) % 20));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
