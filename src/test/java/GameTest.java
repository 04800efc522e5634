/*
 * Plays ROMs copied from stubs/roms into the record store through the game menu and checks the
 * picture by finding exact EmulatorConfig.rgb colours in canvas.frameBuffer, counting frames by
 * MainCanvas.elapsedTime. play, frames, shows and spriteX are static so DownloadTest reuses them.
 * The emulation loop is stopped after every test so the next one starts with no thread running.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// A stored ROM played on the canvas, and the in-game commands and keys.
public class GameTest extends Phone {

	@Before
	public void startPhone() {
		start();
	}

	@After
	public void stopEmulation() {
		EmulatorConfig.stopEmulation();
	}

	/**
	 * Stores the file under its own name so the list shows it, then picks it; returns without
	 * waiting for the game.
	 */
	static void play(String rom) throws Exception {
		EmulatorConfig.writeRecord(rom, Files.readAllBytes(Paths.get("stubs/roms/" + rom + ".nes")));
		select("玩游戏");
		show("请选择rom开始游戏");
		select(rom);
	}

	static void play() throws Exception {
		play("Pad Test");
		waitFor(() -> current() == canvas);
		frames(5);
	}

	static void frames(int n) {
		// Counted from the value at the call, so it waits n more frames.
		long end = MainCanvas.elapsedTime + n;
		waitFor(() -> MainCanvas.elapsedTime >= end);
	}

	static boolean shows(int nesColour) {
		for (int pixel : canvas.frameBuffer) {
			if (pixel == EmulatorConfig.rgb[nesColour]) {
				return true;
			}
		}
		return false;
	}

	// the column of the sprite's yellow in frameBuffer
	static int spriteX() {
		// The average column of the 0x28 pixels in the scaled buffer; fails if none show.
		int sum = 0, n = 0;
		for (int i = 0; i < canvas.frameBuffer.length; i++) {
			if (canvas.frameBuffer[i] == EmulatorConfig.rgb[0x28]) {
				sum += i % canvas.frameWidth;
				n++;
			}
		}
		assertTrue(n > 0);
		return sum / n;
	}

	static int moveRight() {
		int x = spriteX();
		// '6' is right by default, and '1' A.
		canvas.keyPressed('6');
		frames(10);
		canvas.keyReleased('6');
		frames(5);
		assertTrue(spriteX() > x);
		return spriteX();
	}

	@Test
	public void theRomPlaysAndThePadDrivesIt() throws Exception {
		play();
		moveRight();
		assertFalse(shows(0x1A));
		canvas.keyPressed('1');
		frames(3);
		assertTrue(shows(0x1A));
		canvas.keyReleased('1');
		frames(3);
		assertFalse(shows(0x1A));
	}

	@Test
	public void aFileThatIsNoRomOrOfAnotherMapperShowsTheError() throws Exception {
		EmulatorConfig.writeRecord("Notes", "no rom".getBytes());
		select("玩游戏");
		show("请选择rom开始游戏");
		select("Notes");
		show("读入rom失败");
		assertTrue(text().contains("不是NES文件"));
		command("后退");
		show("vNes主菜单");
		play("1 Mapper Test");
		show("读入rom失败");
		assertTrue(text().contains("mapper: 1"));
	}

	@Test
	public void pauseStopsTheGameAndContinueResumesIt() throws Exception {
		play();
		command("暂停");
		// The sleep lets a frame already running finish before counting.
		Thread.sleep(100);
		long frames = MainCanvas.elapsedTime;
		Thread.sleep(300);
		assertEquals(frames, MainCanvas.elapsedTime);
		command("继续");
		frames(5);
	}

	@Test
	public void saveWritesTheSlotAndLoadIsRefused() throws Exception {
		play();
		command("存盘");
		show("选择存盘点");
		select("存盘点1 (空)");
		// Saving happens on the emulation thread, so the test waits for the slot's record.
		waitFor(() -> EmulatorConfig.getSaveSlotNames(false)[0].equals("存盘点1 (已存)"));
		int x = moveRight();
		command("读盘");
		show("选择读盘点");
		// The load list is locked, so the sprite must stay where it moved to.
		select("存盘点1 (不可用)");
		frames(5);
		assertEquals(x, spriteX());
	}

	@Test
	public void resetStartsTheRomAgain() throws Exception {
		play();
		int x = spriteX();
		moveRight();
		command("重置");
		frames(5);
		assertEquals(x, spriteX());
	}

	@Test
	public void returnStopsTheGameAndAnotherCanBePlayed() throws Exception {
		play();
		command("返回");
		show("vNes主菜单");
		long frames = MainCanvas.elapsedTime;
		Thread.sleep(200);
		assertEquals(frames, MainCanvas.elapsedTime);
		play();
		moveRight();
	}

	@Test
	public void aKeyBoundInTheKeyListDrivesItsButton() throws Exception {
		play();
		command("键盘");
		show("键盘");
		// Row 11 is quick save; 'q' is code 113.
		select(11);
		waitFor(() -> current() instanceof KeyBindingTask);
		((KeyBindingTask) current()).keyPressed('q');
		show("键盘");
		assertEquals("快存  代码(113)", ((javax.microedition.lcdui.List) current()).getString(11));
		command("后退");
		waitFor(() -> current() == canvas);
		canvas.keyPressed('q');
		waitFor(() -> EmulatorConfig.getSaveSlotNames(false)[0].endsWith("(已存)"));
		// quick load is refused unregistered
		int x = moveRight();
		// Bound directly to check that quick load does nothing.
		EmulatorConfig.keyCodes[12] = 'l';
		canvas.keyPressed('l');
		frames(5);
		assertEquals(x, spriteX());
		command("键盘");
		show("键盘");
		((javax.microedition.lcdui.List) current()).setSelectedIndex(11, true);
		// Deleting a binding sets its code to 0.
		command("删除");
		assertEquals("快存  无", ((javax.microedition.lcdui.List) current()).getString(11));
		assertEquals(0, EmulatorConfig.keyCodes[11]);
		command("后退");
	}

	@Test
	public void hotKeys() throws Exception {
		play();
		int height = canvas.getHeight();
		// '*' is bound to full screen; the test expects a tap to leave it.
		canvas.keyPressed('*');
		waitFor(() -> canvas.getHeight() > height);
		canvas.pointerPressed(1, 1);
		waitFor(() -> canvas.getHeight() == height);
		assertFalse(MainCanvas.fullScreen);

		// turbo: A pressed and released on alternate frames
		canvas.keyPressed('7');
		// Passes once some frame shows A's colour and some frame lacks it.
		boolean on = false, off = false;
		for (int i = 0; i < 100 && !(on && off); i++) {
			frames(1);
			on |= shows(0x1A);
			off |= !shows(0x1A);
		}
		canvas.keyReleased('7');
		assertTrue(on && off);

		// latch: right held by the switch, freed by two presses of it
		canvas.keyPressed('#');
		canvas.keyPressed('6');
		canvas.keyReleased('6');
		canvas.keyReleased('#');
		int x = spriteX();
		frames(5);
		assertTrue(spriteX() > x);
		// Two switch presses in a row clear the latch, so the sprite stops.
		canvas.keyPressed('#');
		canvas.keyReleased('#');
		canvas.keyPressed('#');
		canvas.keyReleased('#');
		frames(5);
		x = spriteX();
		frames(5);
		assertEquals(x, spriteX());
	}

	@Test
	public void theTrialNoticeShowsAfter5000Frames() throws Exception {
		play();
		int[] centre = new int[1];
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		image.getRGB(centre, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
		assertNotEquals(0, centre[0] & 0xFFFFFF);
		// Jumping elapsedTime to 5000 should leave the centre black at the next paint.
		MainCanvas.elapsedTime = 5000;
		frames(2);
		canvas.paint(image.getGraphics());
		image.getRGB(centre, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
		assertEquals(0, centre[0] & 0xFFFFFF);
	}
}
