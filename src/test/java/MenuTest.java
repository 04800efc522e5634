/*
 * Drives the vNES menus through the Phone helpers, with a fresh headless MIDlet started before
 * each test and its record store held in memory. ROM records are written through EmulatorConfig
 * before the list is opened, then checked both on screen and in storage after delete and rename.
 * The exit test changes settings, exits, overwrites the in-memory values, relaunches from the
 * launcher and expects the stored values back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

// Start, the stored ROM list, activation and exit.
public class MenuTest extends Phone {

	@Before
	public void startPhone() {
		start();
	}

	@Test
	public void romListDeletesAndRenames() throws Exception {
		// Written before the menu item is chosen, so the list built on entry already holds both
		// names, in this order.
		EmulatorConfig.writeRecord("Alpha", new byte[] { 1 });
		EmulatorConfig.writeRecord("Beta", new byte[] { 2 });
		select("玩游戏");
		show("请选择rom开始游戏");
		assertEquals(Arrays.asList("Alpha", "Beta"), items());
		// Acts on the selected entry, by default the first, so Alpha goes.
		command("删除");
		assertEquals(Arrays.asList("Beta"), items());
		assertEquals(Arrays.asList("Beta"), Arrays.asList(EmulatorConfig.getRomNames()));
		command("改名");
		show("请起名");
		type("Gamma");
		show("请选择rom开始游戏");
		assertEquals(Arrays.asList("Gamma"), items());
		assertArrayEquals(new byte[] { 2 }, EmulatorConfig.readRecord("Gamma"));
		command("改名");
		show("请起名");
		// An empty name leaves the record under its old name, both in the list and in storage.
		type("");
		show("请选择rom开始游戏");
		assertEquals(Arrays.asList("Gamma"), items());
		assertEquals(Arrays.asList("Gamma"), Arrays.asList(EmulatorConfig.getRomNames()));
	}

	@Test
	public void activationRefusesAWrongKeyAndAnEmptyImei() {
		select("激活");
		show("激活");
		((TextField) ((Form) current()).get(1)).setString("123456789012345");
		((TextField) ((Form) current()).get(2)).setString("12345");
		command("激活");
		// The failure text arrives asynchronously, so it is polled; the progress flag must be off
		// once it shows.
		waitFor(() -> text().contains("激活失败\n请检查"));
		assertFalse(canvas.Progress);
		command("后退");
		show("vNes主菜单");
		select("激活");
		show("激活");
		command("激活");
		// Read at once without waiting: this refusal is decided before any background work.
		assertEquals("激活失败", text());
	}

	@Test
	public void exitWritesTheConfigThatTheNextStartRestores() throws Exception {
		EmulatorConfig.scale = 77;
		EmulatorConfig.keepAspectRatio = false;
		EmulatorConfig.keyCodes[0] = 'w';
		MainCanvas.showFps = true;
		canvas.downloadCount = 3;
		String imei = canvas.IMEI;
		select("退出");
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		// Overwriting the statics means the assertions below can only pass if the relaunch reads
		// the values back from storage.
		EmulatorConfig.scale = 100;
		EmulatorConfig.keepAspectRatio = true;
		EmulatorConfig.keyCodes[0] = '2';
		MainCanvas.showFps = false;

		Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
		Launcher.addMIDletEntry(new MIDletEntry("vNES", vNES.class));
		launcher.startApp();
		Display phone = Display.getDisplay(launcher);
		waitFor(() -> phone.getCurrent() instanceof List && ((List) phone.getCurrent()).getString(0).equals("vNES"));
		launcher.commandAction(List.SELECT_COMMAND, phone.getCurrent());
		// Waits for a canvas other than the one the previous run left, so the old instance is not
		// mistaken for the new one.
		attach();
		assertEquals(77, EmulatorConfig.scale);
		assertFalse(EmulatorConfig.keepAspectRatio);
		assertEquals('w', EmulatorConfig.keyCodes[0]);
		assertTrue(MainCanvas.showFps);
		assertEquals(3, canvas.downloadCount);
		assertEquals(imei, canvas.IMEI);
		assertFalse(canvas.Progress);
	}
}
