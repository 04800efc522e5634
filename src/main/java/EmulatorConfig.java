/*
 * Keeps the settings and key bindings in static fields, stores them, ROMs and save states as
 * one-record stores, lists ROM names from the stores and from the bundled /roms.txt, and as a
 * thread runs the emulation. canvas must be set before readConfig, writeConfig or run, and
 * applySettings must fill rgb, which run uses for every pixel. The UI thread sets the volatile
 * request flags and calls keyPressed and keyReleased; the loop reads the flags between frames,
 * puts held and latched buttons into Cpu.pad before each frame, scales Ppu.pix into the canvas's
 * frame buffer and sleeps to hold 60 frames a second.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The settings, the keys, the storage and the catalog; as a thread, the emulation loop.
public class EmulatorConfig extends Thread {

	static MainCanvas canvas;

	/**
	 * keyNames and keyCodes line up by index: 0-9 are pad buttons, 10 the switch, 11 quick save,
	 * 12 quick load, 13 full screen; keyPressed here handles indices 0-12.
	 */
	public static final String[] keyNames = { "上", "下", "左", "右", "A", "B", "AA",
			"BB", "开始", "选择", "开关", "快存", "快读", "全屏" };
	public static int[] keyCodes = { '2', '8', '4', '6', '1', '3', '7', '9', '5',
			'0', '#', 0, 0, '*' };
	// the pad bits of the first ten keys; AA and BB above the pad's eight, for turbo
	private static final int[] BUTTONS = { 16, 32, 64, 128, 1, 2, 0x100, 0x200, 8, 4 };

	public static int scale = 100;
	public static boolean keepAspectRatio = true;
	public static boolean rotateScreen = false;
	public static int speed = 1;
	public static boolean optimizeOutput = true;
	public static int colorAdjust = 0;
	public static int brightness = 0;

	/**
	 * Set by the UI thread and read by the emulation thread, hence volatile; the reset, save and
	 * load flags act only once actionPending is also set.
	 */
	public static volatile boolean paused, actionPending, saveRequested, loadRequested, resetRequested;
	public static int slotIndex;
	/**
	 * Milliseconds spent emulating and spent scaling and repainting, summed over the run.
	 */
	public static long emulationTime, renderTime;
	public static String lastError = "";

	private static final int SLOTS = 5;
	// the 64 NES colours, RGB
	private static final String PALETTE = "6161612425cf520ecd7803a28d065b8b160b7430004c4c001f6200006d00006a15005a660040aa000000000000000000"
			+ "a8a8a86061ff9646ffc438f7de3ca2dc4f41bf6e008f8f0059aa002bb80012b44e14a0ae3082ff383838000000000000"
			+ "ffffffa5a5ffdb8affff7dffff81e7ff9486ffb334d4d4079eef0a70fc3e57f99359e5f375c7ff6b6b6b000000000000"
			+ "ffffffdbdbfff3cfffffc9ffffcbf8ffd4cdffe1a9f0f095d8fc96c3ffadb8ffd3b9f7fec6eaffa3a3a3000000000000";
	static int[] rgb = new int[64];
	private static volatile boolean running;
	private static EmulatorConfig thread;
	private static String romName = "";
	/**
	 * held is the buttons down now, latched those toggled on under the switch, both as BUTTONS
	 * bits; lastKey is the index of the last bound key pressed, -1 before any.
	 */
	private static int held, latched, lastKey = -1;
	private static boolean switchHeld;

	/**
	 * Returns record 1, the one writeRecord adds to a fresh store; a missing store throws.
	 */
	public static byte[] readRecord(String name) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	public static void writeRecord(String name, byte[] data) throws RecordStoreException {
		try {
			// Deleting first leaves a store holding just the new record, so it gets id 1; a failed
			// delete, as when no store exists yet, is ignored.
			deleteRecord(name);
		} catch (RecordStoreException e) {
		}
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			rs.addRecord(data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	public static void deleteRecord(String name) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	// every store but the config and the save states
	public static String[] getRomNames() {
		String[] stores = RecordStore.listRecordStores();
		Vector names = new Vector();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (!stores[i].equals("config") && !stores[i].startsWith("#")) {
				names.addElement(stores[i]);
			}
		}
		return toArray(names);
	}

	public static String[] getSaveSlotNames(boolean locked) {
		String[] names = new String[SLOTS];
		for (int i = 0; i < SLOTS; i++) {
			// When locked, every slot shows unavailable without a read; otherwise a slot counts as
			// saved when its record, named "#", slot and ROM name such as "#0Pad Test", reads
			// without error.
			String state = " (不可用)";
			if (!locked) {
				try {
					readRecord("#" + i + romName);
					state = " (已存)";
				} catch (Exception e) {
					state = " (空)";
				}
			}
			names[i] = "存盘点" + (i + 1) + state;
		}
		return names;
	}

	public static String[] getRomNamesByLetter(int i) {
		return catalog(i, null);
	}

	public static String[] searchRomNames(String keyword) {
		return catalog(0, keyword.toLowerCase());
	}

	// the names in /roms.txt that start with the letter (0: a digit, 1-26: A-Z), or contain the keyword
	private static String[] catalog(int letter, String keyword) {
		Vector names = new Vector();
		try {
			InputStream in = EmulatorConfig.class.getResourceAsStream("/roms.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1;) {
				out.write(c);
			}
			in.close();
			// The appended newline lets the last line end like the others.
			String text = new String(out.toByteArray(), "UTF-8") + "\n";
			for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
				String name = text.substring(start, end).trim();
				// An empty line gets a blank first character, which matches no letter, but an
				// empty keyword matches every line. Example: letter 16 compares with 'a' + 15 =
				// 'p'.
				char first = Character.toLowerCase(name.length() > 0 ? name.charAt(0) : ' ');
				if (keyword != null ? name.toLowerCase().indexOf(keyword) >= 0
						: letter == 0 ? first >= '0' && first <= '9' : first == 'a' + letter - 1) {
					names.addElement(name);
				}
			}
		} catch (IOException e) {
		}
		return toArray(names);
	}

	private static String[] toArray(Vector v) {
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	public static void writeConfig(OutputStream os) throws IOException {
		// The field order here and in readConfig must match exactly; a field added to one needs
		// the same place in the other.
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(scale);
		out.writeBoolean(keepAspectRatio);
		out.writeBoolean(rotateScreen);
		out.writeInt(speed);
		out.writeBoolean(optimizeOutput);
		out.writeInt(colorAdjust);
		out.writeInt(brightness);
		for (int i = 0; i < keyCodes.length; i++) {
			out.writeInt(keyCodes[i]);
		}
		out.writeBoolean(MainCanvas.fullScreen);
		out.writeBoolean(MainCanvas.showFps);
		out.writeUTF(canvas.IMEI);
		out.writeBoolean(canvas.Progress);
		out.writeInt(canvas.downloadCount);
		out.flush();
	}

	public static void readConfig(InputStream is) throws IOException {
		// A short stream throws partway through, leaving the fields already read in place.
		DataInputStream in = new DataInputStream(is);
		scale = in.readInt();
		keepAspectRatio = in.readBoolean();
		rotateScreen = in.readBoolean();
		speed = in.readInt();
		optimizeOutput = in.readBoolean();
		colorAdjust = in.readInt();
		brightness = in.readInt();
		for (int i = 0; i < keyCodes.length; i++) {
			keyCodes[i] = in.readInt();
		}
		MainCanvas.fullScreen = in.readBoolean();
		MainCanvas.showFps = in.readBoolean();
		canvas.IMEI = in.readUTF();
		canvas.Progress = in.readBoolean();
		canvas.downloadCount = in.readInt();
		canvas.setFullScreenMode(MainCanvas.fullScreen);
	}

	// the 64 NES colours with colorAdjust (saturation, percent more) and brightness (added)
	public static void applySettings() {
		for (int i = 0; i < 64; i++) {
			int c = Integer.parseInt(PALETTE.substring(i * 6, i * 6 + 6), 16), rgbAdjusted = 0;
			int grey = ((c >> 16) + (c >> 8 & 255) + (c & 255)) / 3;
			for (int shift = 16; shift >= 0; shift -= 8) {
				// Each channel moves away from the colour's grey by colorAdjust percent, then
				// brightness is added and the result clamped to 0-255. Example: (200, 100, 0) has
				// grey 100; with colorAdjust 50 red becomes 100 + 100 * 150 / 100 = 250, green
				// stays 100 and blue -50 clamps to 0.
				int v = grey + ((c >> shift & 255) - grey) * (100 + colorAdjust) / 100 + brightness;
				rgbAdjusted = rgbAdjusted << 8 | (v < 0 ? 0 : v > 255 ? 255 : v);
			}
			rgb[i] = rgbAdjusted;
		}
	}

	public static boolean loadRom(String name) {
		try {
			// Cpu.load returns null on success, else the message kept in lastError; a failed read
			// keeps the exception's text instead.
			lastError = Cpu.load(readRecord(name));
		} catch (Exception e) {
			lastError = "读不到记录: " + e;
		}
		if (lastError != null) {
			return false;
		}
		romName = name;
		// Buttons from the last game are dropped before the reset.
		held = latched = 0;
		Cpu.reset();
		return true;
	}

	public void start() {
		// running is set before the thread starts, so the loop cannot see it false and end at
		// once.
		running = true;
		thread = this;
		super.start();
	}

	public static void stopEmulation() {
		running = false;
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
		}
		thread = null;
	}

	public void run() {
		long start = System.currentTimeMillis(), frames = 0;
		while (running) {
			if (actionPending) {
				actionPending = false;
				// Reset, then save, then load run in that order between frames; a failed save or
				// load is dropped without notice, and all three flags are cleared either way.
				if (resetRequested) {
					Cpu.reset();
				}
				try {
					if (saveRequested) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						state(null, new DataOutputStream(out));
						writeRecord("#" + slotIndex + romName, out.toByteArray());
					}
					if (loadRequested) {
						state(new DataInputStream(new ByteArrayInputStream(readRecord("#" + slotIndex + romName))), null);
					}
				} catch (Exception e) {
				}
				resetRequested = saveRequested = loadRequested = false;
			}
			if (paused) {
				// The pacing clock restarts after each pause, so resuming does not rush frames to
				// catch up.
				pause(100);
				start = System.currentTimeMillis();
				frames = 0;
				continue;
			}
			long t0 = System.currentTimeMillis();
			for (int i = 0; i < speed; i++) {
				int buttons = held | latched;
				// Turbo: bits 8 and 9 (AA, BB) are shifted onto A and B only on even frames, so
				// those buttons read pressed and released on alternate frames.
				Cpu.pad = buttons & 0xFF | ((MainCanvas.elapsedTime & 1) == 0 ? buttons >> 8 : 0);
				// With optimizeOutput only the last of the speed frames is drawn.
				Ppu.frame(!optimizeOutput || i == speed - 1);
				MainCanvas.elapsedTime++;
			}
			long t1 = System.currentTimeMillis();
			emulationTime += t1 - t0;
			updateScreenSize();
			int w = canvas.frameWidth, h = canvas.frameHeight;
			int[] fb = canvas.frameBuffer;
			// Nothing is copied when the buffer's length differs from w * h.
			for (int y = 0, i = 0; y < h && fb.length == w * h; y++) {
				for (int x = 0; x < w; x++) {
					// Nearest-pixel scaling: with w = 128, screen column x reads source column x *
					// 2. Rotated, screen column x takes source row 239 - x * 240 / w and screen
					// row y a source column, a quarter turn.
					fb[i++] = rgb[Ppu.pix[rotateScreen ? (239 - x * 240 / w) * 256 + y * 256 / h : y * 240 / h * 256 + x * 256 / w]];
				}
			}
			canvas.repaint();
			renderTime += System.currentTimeMillis() - t1;
			// 60 emulated frames a second
			frames += speed;
			// Frame n is due n * 1000 / 60 ms after start; at 60 frames that is 1000 ms.
			long wait = start + frames * 1000 / 60 - System.currentTimeMillis();
			if (wait > 0) {
				pause(wait);
			} else if (wait < -500) {
				start = System.currentTimeMillis();
				frames = 0;
			}
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// writes the machine's state to out, or reads it from in
	private static void state(DataInputStream in, DataOutputStream out) throws IOException {
		// One routine does both directions, so the 16 ints and six arrays keep the same order on
		// save and load. Arrays are read into the live memories at their current sizes; the ints
		// are applied only after every read finishes.
		int[] r = { Cpu.a, Cpu.x, Cpu.y, Cpu.s, Cpu.p, Cpu.pc, Cpu.cycles, Ppu.ctrl, Ppu.mask,
				Ppu.status, Ppu.oamAddr, Ppu.v, Ppu.t, Ppu.fineX, Ppu.w, Ppu.buffer };
		byte[][] memory = { Cpu.ram, Cpu.prgRam, Ppu.vram, Ppu.pal, Ppu.oam, Ppu.chr };
		for (int i = 0; i < r.length; i++) {
			if (out != null) {
				out.writeInt(r[i]);
			} else {
				r[i] = in.readInt();
			}
		}
		for (int i = 0; i < memory.length; i++) {
			if (out != null) {
				out.write(memory[i]);
			} else {
				in.readFully(memory[i]);
			}
		}
		if (in != null) {
			Cpu.a = r[0];
			Cpu.x = r[1];
			Cpu.y = r[2];
			Cpu.s = r[3];
			Cpu.p = r[4];
			Cpu.pc = r[5];
			Cpu.cycles = r[6];
			Ppu.ctrl = r[7];
			Ppu.mask = r[8];
			Ppu.status = r[9];
			Ppu.oamAddr = r[10];
			Ppu.v = r[11];
			Ppu.t = r[12];
			Ppu.fineX = r[13];
			Ppu.w = r[14];
			Ppu.buffer = r[15];
		}
	}

	public static void keyPressed(int code) {
		// Every index whose code matches acts, so a code bound twice triggers both.
		for (int i = 0; i < 13; i++) {
			if (keyCodes[i] != code) {
				continue;
			}
			if (i < 10) {
				if (switchHeld) {
					// Under the switch a button toggles in latched and stays after its key is
					// released.
					latched ^= BUTTONS[i];
				} else {
					held |= BUTTONS[i];
				}
			} else if (i == 10) {
				// Two presses of the switch with no other bound key between clear every latched
				// button.
				if (lastKey == 10) {
					latched = 0;
				}
				switchHeld = true;
			} else if (i == 11 || canvas.Progress) {
				slotIndex = 0;
				saveRequested = i == 11;
				loadRequested = i == 12;
				actionPending = true;
			}
			lastKey = i;
		}
	}

	public static void keyReleased(int code) {
		for (int i = 0; i < 10; i++) {
			if (keyCodes[i] == code) {
				// Only held is cleared; latched buttons stay until toggled or cleared by the
				// switch.
				held &= ~BUTTONS[i];
			}
		}
		if (keyCodes[10] == code) {
			switchHeld = false;
		}
	}

	// fits the picture (turned when rotateScreen) to the canvas, then scales it
	public static void updateScreenSize() {
		// pw and ph are the picture's width and height as shown: 256 by 240, or 240 by 256 when
		// rotated.
		int w = canvas.getWidth(), h = canvas.getHeight(), pw = rotateScreen ? 240 : 256, ph = 496 - pw;
		if (keepAspectRatio) {
			// Example: a 240 x 320 canvas, not rotated: 240 * 240 < 320 * 256, so h = 240 * 240 /
			// 256 = 225 and w stays 240.
			if (w * ph < h * pw) {
				h = w * ph / pw;
			} else {
				w = h * pw / ph;
			}
		}
		w = Math.max(1, w * scale / 100);
		h = Math.max(1, h * scale / 100);
		// A new buffer is made only when the size changes, so frames reuse it.
		if (canvas.frameBuffer.length != w * h) {
			canvas.frameBuffer = new int[w * h];
		}
		canvas.frameWidth = w;
		canvas.frameHeight = h;
	}
}
