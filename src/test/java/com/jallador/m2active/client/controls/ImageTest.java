/*
 * Checks ImageManager loading and caching and ImageView drawing against an AppServer that serves a
 * temp directory holding one generated PNG of three vertical colour stripes. The first @Before
 * builds the directory, starts the server and connects the script transport, and the static fields
 * keep all of it for every later test in the class. Each test drives scripts through
 * TestProgram.eval and polls with waitFor. Colours are checked by painting the screen and reading
 * ARGB pixels at fractions of the image view through sample, so the assertions compare hex
 * strings.
 */
package com.jallador.m2active.client.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jallador.m2active.client.TestProgram;
import com.jallador.m2active.client.network.SocketConnectionManager;
import com.jallador.server.AppServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** ImageManager and ImageView with images from the stand-in app server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {

	/**
	 * Static, so one server started by the first test serves every test method; the null check in
	 * start relies on this.
	 */
	static AppServer server;
	static File images;

	@Before
	public void start() throws Exception {
		TestProgram.start();
		// Only the first test creates the directory, server and connection, so later tests share
		// its files; the persistence test renames stripes.png and then restores it.
		if (server == null) {
			images = Files.createTempDirectory("images").toFile();
			// x / 10 gives stripe 0, 1 or 2, and the shift by 0, 8 or 16 bits turns 0xff0000 into
			// red, 0x00ff00 and 0x0000ff. Read back with alpha, the green middle shows as
			// ff00ff00.
			BufferedImage stripes = new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB); // red | green | blue
			for (int x = 0; x < 30; x++)
				for (int y = 0; y < 10; y++)
					stripes.setRGB(x, y, 0xff0000 >> (x / 10 * 8));
			ImageIO.write(stripes, "png", new File(images, "stripes.png"));
			// Port 0 leaves the choice of port to the server, and getPort reports the port it
			// took; the same directory is given for both directory arguments.
			server = new AppServer(0, images, images);
			server.start();
			// The Java socket connects first; the script then replaces connectionEstablished with
			// a hook that sets NT.up, and waitFor holds until both NT.up and
			// NetworkTransport.connected are true, for up to 10 s.
			SocketConnectionManager.getInstance().connect("localhost", server.getPort());
			TestProgram.eval("NT = {} NetworkTransport.connectionEstablished = function() NT.up = true end "
					+ "NetworkTransport.connectToServer()");
			assertTrue(TestProgram.waitFor("return NT.up == true and NetworkTransport.connected", 10000));
		}
	}

	@Test
	public void serverImageIsLoadedStoredAndToldOnce() throws Exception {
		// Loaded from the server and kept (persist); a listener added while it loads is told once.
		TestProgram.eval("L = {} ImageManager.dropImage('stripes.png') ImageManager.loadImage('script', 'stripes.png', true) "
				+ "ImageManager.loadImage(nil, 'stripes.png', nil, { imageLoaded = function(self, ref) L[#L + 1] = ref end })");
		// The first call, which persists, has no listener, and the second carries one, so L must
		// hold exactly one ref once the image is in memory.
		assertTrue(TestProgram.waitFor("return #L == 1 and L[1] == 'stripes.png' and ImageManager.imageLoaded('stripes.png')", 10000));
		// Dropped from memory and gone from the server, it comes back from storage.
		Files.move(new File(images, "stripes.png").toPath(), new File(images, "moved.png").toPath());
		// gone records false right after the drop; with the file renamed on the server, only a
		// stored copy can satisfy the reload.
		TestProgram.eval("ImageManager.dropImage('stripes.png') gone = ImageManager.imageLoaded('stripes.png') "
				+ "ImageManager.loadImage('script', 'stripes.png', nil, { imageLoaded = function(self, ref) L[#L + 1] = ref end })");
		assertTrue(TestProgram.waitFor("return #L == 2 and gone == false and ImageManager.imageLoaded('stripes.png')", 3000));
		// Restores the served name because the other tests load stripes.png from the same
		// directory.
		Files.move(new File(images, "moved.png").toPath(), new File(images, "stripes.png").toPath());
	}

	@Test
	public void imageViewScalesAndShowsPlaceholder() {
		TestProgram.eval("ImageManager.loadImage('script', 'stripes.png', nil, {imageLoaded = function() LOADED = true end}) "
				+ "root = View.rootView() root:removeAllSubViews() root.layoutManager = LayoutManagers.verticalBoxLayout "
				+ "iv = ImageView.new() iv.preferredHeight = root.width root:addSubView(iv)");
		// Either condition ends the wait: the listener fired, or the image was already in memory.
		assertTrue(TestProgram.waitFor("return LOADED == true or ImageManager.imageLoaded('stripes.png')", 10000));
		// Nothing yet: the placeholder shows.
		TestProgram.eval("iv.image = 'nothere.png'");
		// The centre colour with an unknown image and no placeholder serves as the baseline
		// background.
		String background = sample(0.5, 0.5);
		TestProgram.eval("iv.placeHolder = 'res://Clear-button.326.png'");
		// A placeholder set while the image is missing must change the centre pixel.
		assertTrue(!background.equals(sample(0.5, 0.5)));
		// CENTER: own size in the middle; SCALE_ASPECT_FIT: the whole width, a third as high; SCALE_ASPECT_FILL: the green middle covers.
		TestProgram.eval("iv.image = 'stripes.png' iv.scalingMode = ImageView.CENTER");
		// CENTER draws the image at its own size in the middle: the centre is green, while 1/6 of
		// the width and 10% of the height lie outside the small image and show the background.
		assertEquals("ff00ff00 " + background + " " + background, sample(0.5, 0.5) + " " + sample(1 / 6.0, 0.5) + " " + sample(0.5, 0.1));
		TestProgram.eval("iv.scalingMode = ImageView.SCALE_ASPECT_FIT");
		// The view is as high as it is wide, W. Aspect fit spans the width, so 1/6 W lands in the
		// red third, and the image is W/3 high, centred from W/3 to 2W/3, so 0.1 W shows the
		// background.
		assertEquals("ffff0000 ff00ff00 " + background, sample(1 / 6.0, 0.5) + " " + sample(0.5, 0.5) + " " + sample(0.5, 0.1));
		TestProgram.eval("iv.scalingMode = ImageView.SCALE_ASPECT_FILL");
		// Aspect fill makes the image W high and 3W wide, centred, so only the green middle third
		// is visible and both points are green.
		assertEquals("ff00ff00 ff00ff00", sample(1 / 6.0, 0.5) + " " + sample(0.5, 0.1));
	}

	@Test
	public void loadWithAListenerIsKeptAndLongNamesTileOnce() throws Exception {
		// 130 't' characters plus ".png" give a ref longer than the 128 characters the tiling
		// comment below speaks of.
		String kept = "kept.png", tiled = new String(new char[130]).replace('\0', 't') + ".png";
		Files.copy(new File(images, "stripes.png").toPath(), new File(images, kept).toPath());
		Files.copy(new File(images, "stripes.png").toPath(), new File(images, tiled).toPath());
		// persist true with a listener: the image is stored, and comes back from storage once gone from the server.
		TestProgram.eval("K = {} ImageManager.loadImage('script', '" + kept + "', true, { imageLoaded = function() K.n = 1 end }) "
				+ "ImageManager.loadImage('script', '" + tiled + "')");
		assertTrue(TestProgram.waitFor("return K.n == 1 and ImageManager.imageLoaded('" + tiled + "')", 10000));
		// Once the file is deleted from the server, the reload can come only from what the earlier
		// persist-and-listener load stored.
		new File(images, kept).delete();
		TestProgram.eval("ImageManager.dropImage('" + kept + "') ImageManager.loadImage('script', '" + kept + "')");
		assertTrue(TestProgram.waitFor("return ImageManager.imageLoaded('" + kept + "')", 3000));
		// A ref longer than 128 characters tiles once; the second ask finds the same bitmap.
		assertSame(ImageManager.getInstance().getScaledBitmap(tiled, 20, 10, 1), ImageManager.getInstance().getScaledBitmap(tiled, 20, 10, 1));
	}

	@Test
	public void imageViewTakesAnHttpImageAndKeepsAMediaImageOnResize() throws Exception {
		TestProgram.eval("ImageManager.loadImage('script', 'stripes.png', nil, {imageLoaded = function() LOADED = true end}) "
				+ "root = View.rootView() root:removeAllSubViews() root.layoutManager = LayoutManagers.verticalBoxLayout "
				+ "iv = ImageView.new() iv.preferredHeight = 20 root:addSubView(iv) iv.image = 'res://Clear-button.326.png'");
		assertTrue(TestProgram.waitFor("return LOADED == true or ImageManager.imageLoaded('stripes.png')", 10000));
		// Baseline: the button resource is not green at the centre.
		assertTrue(!"ff00ff00".equals(sample(0.5, 0.5)));
		// An HTTP operation for the loaded stripes replaces the shown button.
		TestProgram.eval("iv.image = HttpGetOperation.new('http://stripes.png')");
		assertEquals("ff00ff00", sample(0.5, 0.5));
		// A media bitmap over a stretchable image stays through a layout at another size.
		com.jallador.m2active.client.runtime.BaseOperation.vm.c().rawset("photo", new com.jallador.m2active.client.media.Media(1, 0,
				Files.readAllBytes(new File(images, "stripes.png").toPath())));
		TestProgram.eval("iv.image = 'res://Pop-up-button_single_nor.326.9.png'");
		// The result is discarded; the call idles and paints so the stretchable image is laid out
		// and drawn before photo replaces it.
		sample(0.5, 0.5);
		// The height change forces a layout at a new size, and the media bitmap must still be what
		// is shown afterwards.
		TestProgram.eval("iv.image = photo iv.preferredHeight = 30");
		assertEquals("ff00ff00", sample(0.5, 0.5));
	}

	/**
	 * Leading zeros are dropped, but opaque colours carry an ff alpha byte and so always print as
	 * 8 digits.
	 */
	static String hex(int color) {
		return Integer.toHexString(color);
	}

	/** The painted colour at a fraction of the image view's width and height. */
	static String sample(double fx, double fy) {
		// The idle lets pending script work and layout finish before painting. The script sums x
		// and y up the parent chain to get the view's absolute origin in layout units.
		TestProgram.idle(100);
		Bitmap shot = TestProgram.paint();
		String[] r = ((String) TestProgram.eval("local x, y, v = 0, 0, iv while v do x = x + v.x y = y + v.y v = v.parent end "
				+ "return x .. ',' .. y .. ',' .. iv.width .. ',' .. iv.height")).split(",");
		// Layout units are multiplied by 1 / inverseScale to get pixels: with origin (0, 40),
		// width 100, height 60, fractions 0.5 and 0.5 and an inverseScale of 0.5, the pixel read
		// is (100, 140).
		double scale = 1 / Screen.inverseScale;
		return hex(shot.getPixel((int) ((Double.parseDouble(r[0]) + fx * Double.parseDouble(r[2])) * scale),
				(int) ((Double.parseDouble(r[1]) + fy * Double.parseDouble(r[3])) * scale)));
	}
}
