/*
 * Plays a game through GameTest, then changes every field of the in-game settings form and checks
 * the effects on the canvas and its frame buffer. paint renders the canvas offscreen so two
 * renderings can be compared pixel by pixel, and stripesRunDown reads the frame buffer's
 * orientation. A first pass blanks the scale field and expects the old scale to stay.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

// In game, 设置: every setting changes the picture or the pace, and the FPS line.
public class SettingsTest extends Phone {

	static int[] paint() {
		int w = canvas.getWidth(), h = canvas.getHeight();
		int[] pixels = new int[w * h];
		Image image = Image.createImage(w, h);
		canvas.paint(image.getGraphics());
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	// colour changes along the first row and the first column: the stripes run down the picture
	static boolean stripesRunDown() {
		// More colour changes across the first row than down the first column mean stripes running
		// top to bottom.
		int across = 0, down = 0, w = canvas.frameWidth;
		for (int x = 1; x < w; x++) {
			across += canvas.frameBuffer[x] != canvas.frameBuffer[x - 1] ? 1 : 0;
		}
		for (int y = 1; y < canvas.frameHeight; y++) {
			down += canvas.frameBuffer[y * w] != canvas.frameBuffer[y * w - w] ? 1 : 0;
		}
		return across > down;
	}

	@Test
	public void settingsChangeThePicture() throws Exception {
		start();
		GameTest.play();
		int height = canvas.getHeight(), stripe = EmulatorConfig.rgb[0x21];
		assertTrue(stripesRunDown());
		// With the aspect kept, the height is width × 240 / 256; a 240-pixel width gives 225.
		assertEquals(canvas.getWidth() * 240 / 256, canvas.frameHeight);
		int scale = EmulatorConfig.scale;
		command("设置");
		show("设置");
		((TextField) ((Form) current()).get(2)).setString("");
		command("确定");
		waitFor(() -> current() == canvas);
		assertEquals(scale, EmulatorConfig.scale);
		command("设置");
		show("设置");
		Form form = (Form) current();
		// Nine form items in order: a value of 0 or more selects that index in a ChoiceGroup, and
		// -1 fills the TextField from values.
		int[] choices = { 1, 1, -1, 0, -1, 1, -1, -1, 0 };
		String[] values = { null, null, "50", null, "3", null, "50", "20", null };
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] >= 0) {
				((ChoiceGroup) form.get(i)).setSelectedIndex(choices[i], true);
			} else {
				((TextField) form.get(i)).setString(values[i]);
			}
		}
		command("确定");
		waitFor(() -> current() == canvas);
		GameTest.frames(12);
		assertTrue(MainCanvas.fullScreen);
		assertTrue(canvas.getHeight() > height);
		// After these settings the frame is half the canvas each way, no longer at 256:240.
		assertEquals(canvas.getWidth() / 2, canvas.frameWidth);
		assertEquals(canvas.getHeight() / 2, canvas.frameHeight);
		assertFalse(stripesRunDown());
		assertNotEquals(stripe, EmulatorConfig.rgb[0x21]);
		assertTrue(GameTest.shows(0x21));

		// With emulation paused the frame stays fixed, so the two renderings compared below differ
		// only by what showFps draws.
		EmulatorConfig.paused = true;
		Thread.sleep(100);
		paint();
		int[] withFps = paint();
		MainCanvas.showFps = false;
		assertFalse(java.util.Arrays.equals(withFps, paint()));
	}
}
