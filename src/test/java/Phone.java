/*
 * Starts the vNES MIDlet in headless MicroEmulator and stands in for a user: screens are matched
 * by title, list items chosen and commands pressed. Every action is sent to the MainCanvas kept in
 * canvas, which serves as the command listener for each screen. Every wait goes through waitFor's
 * polling. start must run first, and attach again after any relaunch, so that canvas and display
 * belong to the running MIDlet.
 */
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the vNES MIDlet in headless MicroEmulator and drives its screens as a user does.
public class Phone {
	static MainCanvas canvas;
	static Display display;

	static void start() {
		// The record store lives in memory, so stored ROMs and settings last only as long as this
		// JVM.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "vNES" });
		attach();
	}

	// the MIDlet just started, once its main menu shows
	static void attach() {
		// Comparing with the previous canvas makes a relaunch wait for the new instance; on the
		// first start canvas is null.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof vNES && EmulatorConfig.canvas != canvas);
		canvas = EmulatorConfig.canvas;
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		show("vNes主菜单");
	}

	static Displayable current() {
		return display.getCurrent();
	}

	static String title() {
		return current().getTitle();
	}

	static void show(String title) {
		waitFor(() -> current() != null && title.equals(title()));
	}

	// the texts of the form shown
	static String text() {
		Form form = (Form) current();
		String text = "";
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				text += ((StringItem) form.get(i)).getText();
			}
		}
		return text;
	}

	static java.util.List<String> items() {
		List list = (List) current();
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getString(i);
		}
		return java.util.Arrays.asList(items);
	}

	static void type(String text) {
		((TextBox) current()).setString(text);
		// Entered text takes effect only once the screen's OK command is pressed.
		command("确定");
	}

	static void select(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		// Sends SELECT_COMMAND as an implicit List does on its own when an item is picked.
		canvas.commandAction(List.SELECT_COMMAND, list);
	}

	static void select(String item) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				select(i);
				return;
			}
		}
		throw new AssertionError(item + " not in " + list.getTitle());
	}

	static void command(String label) {
		Displayable screen = current();
		try {
			// The lcdui API has no public way to list a screen's commands, so the non-public
			// getCommands is called by reflection.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			Vector<?> commands = (Vector<?>) m.invoke(screen);
			for (Object c : commands) {
				if (((Command) c).getLabel().equals(label)) {
					// The first command with a matching label wins.
					canvas.commandAction((Command) c, screen);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError(label + " not on " + screen.getTitle());
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms for up to 20 seconds; the failure names the screen then shown, to tell
		// which step stuck.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + (current() == null ? null : current().getTitle()));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
