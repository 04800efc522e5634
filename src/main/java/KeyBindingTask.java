/*
 * A canvas that paints title and message in white on black and serves two uses. As the start
 * screen its run blocks on vNES's startup lock, then shows returnList; as a binding screen each
 * key press stores its code, relabels that row of returnList and shows the list again. The
 * constructor makes it current at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

// keyIndex -1: the start screen; otherwise binds the next key pressed to EmulatorConfig.keyCodes[keyIndex]
public class KeyBindingTask extends Canvas implements Runnable {

	public String title = "vNES";
	public String message = "载入中...";
	public List returnList;

	private vNES emulator;
	private int keyIndex;

	public KeyBindingTask(vNES emulator, List returnList, int keyIndex) {
		this.emulator = emulator;
		this.returnList = returnList;
		this.keyIndex = keyIndex;
		Display.getDisplay(emulator).setCurrent(this);
	}

	public void run() {
		synchronized (vNES.class) {
			if (EmulatorConfig.canvas.Progress) {
				returnList.set(1, "帮助", null);
			}
		}
		Display.getDisplay(emulator).setCurrent(returnList);
	}

	protected void keyPressed(int code) {
		if (keyIndex >= 0) {
			EmulatorConfig.keyCodes[keyIndex] = code;
			returnList.set(keyIndex, EmulatorConfig.keyNames[keyIndex] + "  代码("
					+ code + ")", null);
			Display.getDisplay(emulator).setCurrent(returnList);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString(title, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawString(message, 0, g.getFont().getHeight(), Graphics.LEFT
				| Graphics.TOP);
	}
}
