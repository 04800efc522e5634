/*
 * Drives the user interface of a phone NES emulator: a Canvas that draws the emulated frame and
 * forwards keys, plus every menu, form and text box reached from it. commandAction is the one
 * dispatcher; it branches on the command and then on which stored screen sent it, builds the next
 * screen, keeps it in a field so later events can be matched by identity, and drops the reference
 * on leaving. Emulator state lives in static fields of EmulatorConfig, which this class mostly
 * sets as requests (pause, save, load, reset) for the emulation loop to act on. run() is started
 * on a new thread for either the activation check or an HTTP ROM download, chosen by the static
 * activating flag. Its results come back through activationForm or downloadForm, and saveCommand
 * then stores the downloaded bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so the same instance can be handed to a new Thread; fields set just before
 * start() tell run() which job to do.
 */
public final class MainCanvas extends Canvas implements CommandListener,
		Runnable {

	/**
	 * Shared generator, used only for the random digit fallback in the constructor.
	 */
	private static Random random = new Random();

	/**
	 * Downloads allowed from the catalogue list while Progress is false; compared with
	 * downloadCount before the confirm screen is built.
	 */
	static final int MAX_ROM_DOWNLOAD_LIMIT = 5;

	// index of the full screen toggle key in EmulatorConfig.keyCodes
	private static final int BUTTON_CHANGE_SCALE_MODE = 13;

	/**
	 * Replaced by a new Command each time it is pressed, so its label names the opposite action;
	 * commandAction compares against whichever object the field holds now.
	 */
	private Command pauseCommand = new Command("暂停", Command.BACK, 1);
	private Command adjustCommand = new Command("设置", Command.OK, 1);
	private Command keysCommand = new Command("键盘", Command.OK, 1);
	private Command saveStateCommand = new Command("存盘", Command.OK, 1);
	private Command loadStateCommand = new Command("读盘", Command.OK, 1);
	private Command resetCommand = new Command("重置", Command.OK, 1);
	private Command returnCommand = new Command("返回", Command.OK, 1);
	private Command okCommand = new Command("确定", Command.OK, 1);
	private Command backCommand = new Command("后退", Command.BACK, 1);
	private Command cancelCommand = new Command("取消", Command.BACK, 1);
	private Command downloadCommand = new Command("下载", Command.OK, 1);
	private Command saveCommand = new Command("保存", Command.OK, 1);
	private Command deleteCommand = new Command("删除", Command.OK, 1);
	private Command renameCommand = new Command("改名", Command.OK, 1);
	private Command activateCommand = new Command("激活", Command.OK, 1);

	/**
	 * Item 1 is relabelled by run() after activation, but keeps its index, so the sel == 1 branch
	 * serves both the activation form and help.
	 */
	protected List mainMenu;
	private List firstLetterList;

	private List keyList;
	private List saveSlotList;
	private List loadSlotList;

	private Form helpForm;
	private Form errorForm;
	private Form downloadForm;
	private Form activationForm;
	private Form adjustForm;
	private Gauge progressGauge;

	/**
	 * Raised only when a download is saved by saveCommand, not when it starts.
	 */
	protected int downloadCount = 0;

	private List romList;

	private TextBox urlBox;

	private List romDownloadList;

	private String romName;

	private String downloadUrl;

	private TextBox renameBox;

	private TextBox searchBox;

	/**
	 * True after a successful activation; it picks help over activation in the menu, allows
	 * loading, lifts the download limit and suppresses the restriction screen in paint.
	 */
	protected boolean Progress = false;

	/**
	 * Holds the downloaded bytes between run() finishing and the user pressing save; set to null
	 * after the write.
	 */
	private byte[] romData;

	/**
	 * paint copies frameWidth by frameHeight pixels from frameBuffer, with a row stride of
	 * frameWidth, centered on the canvas.
	 */
	protected int frameWidth;
	protected int frameHeight;
	protected int[] frameBuffer = new int[0];
	/**
	 * Digits only; sent in catalogue download URLs and replaced by the activation ID on success.
	 */
	protected String IMEI = "";

	/**
	 * While true, the seven game commands are removed from the canvas and no listener is set on
	 * it.
	 */
	protected static boolean fullScreen = false;

	private vNES emulator;

	/**
	 * Set on every command so the next paint clears the background once before drawing.
	 */
	protected boolean needsRepaint = false;
	/**
	 * Pause state captured when a settings, key, save or load screen opens, restored when that
	 * screen closes.
	 */
	protected boolean prevPause;

	/**
	 * Read by paint for the over-5000 restriction cutoff and as the numerator of the FPS figure.
	 */
	protected static long elapsedTime = 0L;
	protected static boolean showFps = false;

	/**
	 * Set just before a thread starts and cleared at the top of run(), so each run() does one job.
	 */
	private static boolean activating = false;
	private static String activateID;
	private static String activationIn;

	public MainCanvas(vNES emulator) {
		this.emulator = emulator;
		addCommand(adjustCommand);
		addCommand(keysCommand);
		addCommand(saveStateCommand);
		addCommand(loadStateCommand);
		addCommand(resetCommand);
		addCommand(returnCommand);
		addCommand(pauseCommand);

		setCommandListener(this);

		// Properties are tried in order; the first whose digits number at least ten is kept.
		String REQ_IMEI[] = { "phone.imei", "device.imei", "imei", "CellID",
				"com.siemens.IMEI" };

		for (int j = 0; j < REQ_IMEI.length; j++) {
			String i = System.getProperty(REQ_IMEI[j]);
			if (i == null)
				i = "";
			// Reset for each property so digits from a rejected one don't pile up; for example
			// "35-1234-5678-90" leaves "351234567890", twelve digits, which is accepted.
			IMEI = "";
			for (int k = 0; k < i.length(); k++) {
				char p = i.charAt(k);
				if (p >= '0' && p <= '9') {
					IMEI += p;
				}
			}
			if (IMEI.length() >= 10)
				break;
		}

		// When no property gives ten digits, twenty random decimal digits are used instead.
		if (IMEI.length() < 10) {
			IMEI = "";
			for (int j = 0; j < 20; j++) {
				IMEI += (Math.abs(random.nextInt()) % 10);
			}
		}

		// commandAction branches on these positions 0 to 4, so the order must match it.
		mainMenu = new List("vNes主菜单", List.IMPLICIT, new String[] { "玩游戏",
				"激活", "下载游戏", "网址下载", "退出" }, null);
		mainMenu.setCommandListener(this);

		// Index 0 is the recommended list, 1 is search, and 2 onward are "0-9" then A to Z;
		// commandAction passes sel - 2, so "0-9" maps to 0 and "A" to 1.
		firstLetterList = new List("请选择首字母", List.IMPLICIT, new String[] { "推荐",
				"搜索", "0-9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
				"X", "Y", "Z" }, null);
		firstLetterList.addCommand(backCommand);
		firstLetterList.setCommandListener(this);

		new Thread(new KeyBindingTask(this.emulator, mainMenu, -1)).start();
	}

	/**
	 * needsRepaint is set first so any return to the canvas repaints its background; a screen
	 * field must still point at its displayed object when its event arrives, or no branch matches.
	 */
	public void commandAction(Command command, Displayable screen) {
		needsRepaint = true;
		// okCommand and the implicit select of a List both count as confirmation.
		if (command == okCommand || command == List.SELECT_COMMAND) {
			if (screen == mainMenu) {
				int sel = mainMenu.getSelectedIndex();
				if (sel == 0) {
					// Rebuilt each time from the stored ROM names, so deletions and renames show
					// on the next visit.
					romList = new List("请选择rom开始游戏", List.IMPLICIT, EmulatorConfig.getRomNames(), null);
					romList.addCommand(backCommand);
					romList.addCommand(deleteCommand);
					romList.addCommand(renameCommand);
					romList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(romList);
				} else if (sel == 1) {
					if (Progress) {
						helpForm = new Form("帮助");
						try {
							helpForm.append(Image.createImage("/a6.png"));
						} catch (IOException e) {
						}
						helpForm.append("\n" + "更多信息: http://emulator.example/\n"
								+ "联系我们: contact@emulator.example\n");
						helpForm.append("[注意]\n");
						helpForm
								.append("  '优化输出'选项默认是打开，但对于某些rom工作不正常。如果你发现屏幕输出有问题，请试着关掉该选项。\n");
						helpForm
								.append("[热键]\n"
										+ "  你可以在游戏任何时候重新定义按键。初始设置是：\n"
										+ "  <上> - '2'\n" + "  <下> - '8'\n"
										+ "  <左> - '4'\n" + "  <右> - '6'\n"
										+ "  <A> - '1'\n" + "  <B> - '3'\n"
										+ "  <AA> - '7'(turbo A)\n"
										+ "  <BB> - '9'(turbo B)\n"
										+ "  <开始> - '5'\n" + "  <选择> - '0'\n"
										+ "  <开关> - '#' (开关键的作用是：当你同时按下开关键和<A>然后松开之后，<A>将被永远按下。再一次松开。双击开关键可以重置)\n"
										+ "  <快存> - 无 (快存让你在游戏中一键存盘)\n"
										+ "  <快读> - 无 (快读让你在游戏中一键读盘)\n"
										+ "  <全屏> - '*' (全屏可以切换屏幕模式)\n");
						try {
							helpForm.append(Image.createImage("/2.png"));
						} catch (IOException e) {
						}
						helpForm.addCommand(backCommand);
						helpForm.setCommandListener(this);
						Display.getDisplay(emulator).setCurrent(helpForm);
					} else {
						// Items end up at indices 0 (intro text), 1 (ID field) and 2 (key field);
						// the activateCommand branch reads them by these indices.
						TextField id = new TextField("IMEI号", "", 30,
								TextField.ANY);

						TextField key = new TextField("激活号", "", 40,
								TextField.ANY);

						activationForm = new Form("激活");
						activationForm.append("请在http://emulator.example/购买，然后输入你的IMEI号和激活号。\n\n");
						activationForm.append(id);
						activationForm.append(key);
						activationForm.addCommand(activateCommand);
						activationForm.addCommand(backCommand);
						activationForm.setCommandListener(this);
						Display.getDisplay(emulator).setCurrent(activationForm);
					}
				} else if (sel == 2) {
					Display.getDisplay(emulator).setCurrent(firstLetterList);
				} else if (sel == 3) {
					urlBox = new TextBox("请输入网址", "http://", 200, TextField.URL);
					urlBox.addCommand(okCommand);
					urlBox.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(urlBox);
				} else if (sel == 4) {
					// The app is torn down by destroyApp and then notifyDestroyed.
					emulator.destroyApp(false);
					emulator.notifyDestroyed();
				}
			} else if (screen == romList) {
				int sel = romList.getSelectedIndex();
				// The canvas is made current before a new EmulatorConfig is started, so drawing
				// has a visible target.
				if (EmulatorConfig.loadRom(romList.getString(sel))) {
					Display.getDisplay(emulator).setCurrent(this);
					(new EmulatorConfig()).start();
				} else {
					helpForm = new Form("读入rom失败");
					helpForm.append(romList.getString(sel) + "\n");
					helpForm.append("不能读入.\n");
					helpForm.append("错误信息:\n" + EmulatorConfig.lastError + "\n");
					helpForm.append("可能在传输时损坏.\n");
					helpForm.append("请重新下载.\n");
					helpForm.addCommand(backCommand);
					helpForm.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(helpForm);
				}
				// Dropped in both outcomes; back from the failure form leads to the main menu.
				romList = null;
			} else if (screen == firstLetterList) {
				int sel = firstLetterList.getSelectedIndex();
				if (sel == 0) {
					romDownloadList = new List("请选择rom下载", List.IMPLICIT,
							EmulatorConfig.getRomNames(), null);
					romDownloadList.addCommand(backCommand);
					romDownloadList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(romDownloadList);
				} else if (sel == 1) {
					searchBox = new TextBox("请输入文字开始搜索", "", 200, TextField.ANY);
					searchBox.addCommand(okCommand);
					searchBox.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(searchBox);
				} else {
					// For example, choosing "A" at index 3 passes 1.
					romDownloadList = new List("请选择rom下载", List.IMPLICIT,
							EmulatorConfig.getRomNamesByLetter(sel - 2), null);
					romDownloadList.addCommand(backCommand);
					romDownloadList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(romDownloadList);
				}
			} else if (screen == romDownloadList) {
				// Unregistered and over the limit: the restrictions are shown instead, and
				// romDownloadList is cleared so cancel leads to the main menu.
				if (!Progress && downloadCount >= MAX_ROM_DOWNLOAD_LIMIT) {
					errorForm = new Form("未注册版本");
					errorForm.append("你有以下限制:\n");
					errorForm.append("1. 游戏时间限制\n");
					errorForm.append("2. 不能存盘/读盘\n");
					errorForm.append("3. 有限下载次数\n");
					errorForm.append("如有问题，请致信support@emulator.example\n");
					errorForm.append("http://emulator.example/\n");
					errorForm.addCommand(cancelCommand);
					errorForm.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(errorForm);
					romDownloadList = null;
				} else {
					int index = romDownloadList.getSelectedIndex();
					romName = romDownloadList.getString(index);
					// The URL carries a version, the digit string in IMEI and the percent-encoded
					// ROM name.
					downloadUrl = "http://emulator.example/a.php?v=1.2"
							+ "&i=" + IMEI + "&d=" + urlEncode(romName);
					// errorForm doubles as the confirm screen; the downloadCommand branch checks
					// screen == errorForm.
					errorForm = new Form("下载");
					errorForm.append(romName);
					errorForm.addCommand(downloadCommand);
					errorForm.addCommand(cancelCommand);
					errorForm.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(errorForm);
				}
			} else if (screen == searchBox) {
				String keyword = searchBox.getString();
				searchBox = null;
				// An empty search goes back to the letter list.
				if (keyword.length() == 0) {
					Display.getDisplay(emulator).setCurrent(firstLetterList);
				} else {
					romDownloadList = new List("请选择rom下载", List.IMPLICIT,
							EmulatorConfig.searchRomNames(keyword), null);
					romDownloadList.addCommand(backCommand);
					romDownloadList.setCommandListener(this);
					Display.getDisplay(emulator).setCurrent(romDownloadList);
				}
			} else if (screen == urlBox) {
				downloadUrl = urlBox.getString();
				// A short name made from the URL labels the progress form and becomes the default
				// save name.
				romName = encodeUrlTruncated(downloadUrl);
				urlBox = null;
				if (downloadUrl.length() <= 7) {
					Display.getDisplay(emulator).setCurrent(mainMenu);
				} else {
					progressGauge = new Gauge(null, false, 100, 0);
					downloadForm = new Form("下载中");
					downloadForm.append("正在下载" + romName);
					downloadForm.append(progressGauge);
					Display.getDisplay(emulator).setCurrent(downloadForm);
					// The first pass leaves only letters, digits, '_', '.', space and parentheses,
					// so this pass copies it unchanged except that it stops after 21 characters.
					romName = encodeUrlTruncated(romName);
					// activating is false here, so run() downloads downloadUrl.
					new Thread(this).start();
				}
			} else if (screen == renameBox) {
				// The entry was deleted from romList when renaming began; it is appended back here
				// under the new or the old name.
				String newName = renameBox.getString();
				renameBox.removeCommand(okCommand);
				if (newName.length() == 0 || newName.equals(romName)) {
					romList.append(romName, null);
				} else {
					try {
						// Copy, then delete: the old record goes only after the new one is
						// written, and on any exception the old name is put back in the list.
						byte[] data = EmulatorConfig.readRecord(romName);
						EmulatorConfig.writeRecord(newName, data);
						EmulatorConfig.deleteRecord(romName);
						romList.append(newName, null);
					} catch (Exception e) {
						romList.append(romName, null);
					}
				}
				Display.getDisplay(emulator).setCurrent(romList);
				renameBox = null;
			} else if (screen == keyList) {
				int sel = keyList.getSelectedIndex();
				// The task is given the chosen binding index; the title shows the key's name and
				// current code, and returnList is keyList.
				KeyBindingTask bindingTask = new KeyBindingTask(emulator, null, sel);
				bindingTask.title = EmulatorConfig.keyNames[sel] + ": "
						+ EmulatorConfig.keyCodes[sel];
				bindingTask.message = "请选择新键...";
				bindingTask.returnList = keyList;
			} else if (screen == saveSlotList) {
				// Saving is only requested through flags; actionPending marks work for the
				// emulation loop and slotIndex picks the slot.
				EmulatorConfig.saveRequested = true;
				EmulatorConfig.actionPending = true;
				EmulatorConfig.slotIndex = saveSlotList.getSelectedIndex();

				EmulatorConfig.paused = prevPause;
				Display.getDisplay(emulator).setCurrent(this);
				saveSlotList = null;
			} else if (screen == loadSlotList) {
				// Without activation, choosing a slot just closes the list; no load is requested.
				if (Progress) {
					EmulatorConfig.loadRequested = true;
					EmulatorConfig.actionPending = true;
					EmulatorConfig.slotIndex = loadSlotList.getSelectedIndex();
				}
				EmulatorConfig.paused = prevPause;
				Display.getDisplay(emulator).setCurrent(this);
				loadSlotList = null;
			} else if (screen == adjustForm) {
				// Same command handling as keyPressed: commands come off before the mode changes
				// and go back only when windowed.
				if (!fullScreen) {
					removeCommand(adjustCommand);
					removeCommand(keysCommand);
					removeCommand(saveStateCommand);
					removeCommand(loadStateCommand);
					removeCommand(resetCommand);
					removeCommand(returnCommand);
					removeCommand(pauseCommand);
					setCommandListener(null);
				}
				boolean prevRotateFlag = EmulatorConfig.rotateScreen;
				boolean prevFullScreenFlag = fullScreen;
				int prevScale = EmulatorConfig.scale;
				// Item indices follow the append order in the adjustCommand branch: 0 display, 1
				// aspect, 2 scale, 3 rotate, 4 speed, 5 optimize, 6 color, 7 brightness, 8 FPS.
				fullScreen = ((ChoiceGroup) adjustForm.get(0)).getSelectedIndex() == 1;				
				EmulatorConfig.keepAspectRatio = ((ChoiceGroup) adjustForm.get(1))
						.getSelectedIndex() == 0;
				EmulatorConfig.scale = parseField(adjustForm.get(2), EmulatorConfig.scale);
				EmulatorConfig.rotateScreen = ((ChoiceGroup) adjustForm.get(3))
						.getSelectedIndex() == 0;
				EmulatorConfig.speed = parseField(adjustForm.get(4), EmulatorConfig.speed);
				// Speed is kept at 1 or more; an entry of 0 becomes 1.
				if (EmulatorConfig.speed < 1) {
					EmulatorConfig.speed = 1;
				}
				EmulatorConfig.optimizeOutput = ((ChoiceGroup) adjustForm.get(5))
						.getSelectedIndex() == 0;
				EmulatorConfig.colorAdjust = parseField(adjustForm.get(6), EmulatorConfig.colorAdjust);
				EmulatorConfig.brightness = parseField(adjustForm.get(7), EmulatorConfig.brightness);
				showFps = ((ChoiceGroup) adjustForm.get(8)).getSelectedIndex() == 0;		
				EmulatorConfig.applySettings();
				setFullScreenMode(fullScreen);
				if (!fullScreen) {
					addCommand(adjustCommand);
					addCommand(keysCommand);
					addCommand(saveStateCommand);
					addCommand(loadStateCommand);
					addCommand(resetCommand);
					addCommand(returnCommand);
					addCommand(pauseCommand);
					setCommandListener(this);
				}
				// Screen size is recomputed only when scale or rotation changed and full screen
				// did not; for example scale 2 to 3 while staying windowed triggers it.
				if ((prevScale != EmulatorConfig.scale || prevRotateFlag != EmulatorConfig.rotateScreen)
						&& prevFullScreenFlag == fullScreen) {
					EmulatorConfig.updateScreenSize();
				}
				EmulatorConfig.paused = prevPause;
				Display.getDisplay(emulator).setCurrent(this);
				adjustForm = null;
			}
		} else if (command == backCommand || command == cancelCommand) {
			if (screen == romList) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
				romList = null;
			} else if (screen == firstLetterList) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
			} else if (screen == romDownloadList) {
				Display.getDisplay(emulator).setCurrent(firstLetterList);
				romDownloadList = null;
			} else if (screen == downloadForm) {
				// A null romDownloadList means the download began from the URL box, so back leads
				// to the main menu.
				if (romDownloadList == null) {
					Display.getDisplay(emulator).setCurrent(mainMenu);
				} else {
					Display.getDisplay(emulator).setCurrent(romDownloadList);
				}
				downloadForm = null;
			} else if (screen == errorForm) {
				if (romDownloadList == null) {
					Display.getDisplay(emulator).setCurrent(mainMenu);
				} else {
					Display.getDisplay(emulator).setCurrent(romDownloadList);
				}
				errorForm = null;
			} else if (screen == helpForm) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
				helpForm = null;
			} else if (screen == activationForm) {
				Display.getDisplay(emulator).setCurrent(mainMenu);
				activationForm = null;
			} else {
				EmulatorConfig.paused = prevPause;
				Display.getDisplay(emulator).setCurrent(this);
				if (screen == adjustForm) {
					adjustForm = null;
				} else if (screen == keyList) {
					keyList = null;
				} else if (screen == saveSlotList) {
					saveSlotList = null;
				} else if (screen == loadSlotList) {
					loadSlotList = null;
				}
			}
		} else if (command == downloadCommand) {
			if (screen == errorForm) {
				progressGauge = new Gauge(null, false, 100, 0);
				downloadForm = new Form("下载中");
				downloadForm.append("正在下载" + romName);
				downloadForm.append(progressGauge);
				Display.getDisplay(emulator).setCurrent(downloadForm);
				romName = encodeUrlTruncated(romName);
				new Thread(this).start();
			}
		} else if (command == deleteCommand) {
			if (screen == romList) {
				// The list entry goes first; a failing record delete is ignored, so the entry
				// stays gone from the list either way.
				int index = romList.getSelectedIndex();
				String name = romList.getString(index);
				romList.delete(index);
				try {
					EmulatorConfig.deleteRecord(name);
				} catch (Exception e) {
				}
			} else if (screen == keyList) {
				int index = keyList.getSelectedIndex();
				// A key code of 0 means unbound and is shown as "无".
				EmulatorConfig.keyCodes[index] = 0;
				keyList.set(index, EmulatorConfig.keyNames[index] + "  无", null);
			}
		} else if (command == renameCommand) {
			if (screen == romList) {
				int index = romList.getSelectedIndex();
				// The box allows at least 20 characters, or the name's length if longer, so the
				// current name always fits.
				int defaultLen = 20;
				String name = romList.getString(index);
				// Removed now; the renameBox branch appends it back when the box is confirmed.
				romList.delete(index);
				if (name.length() > defaultLen)
					defaultLen = name.length();
				renameBox = new TextBox("请起名", name, defaultLen, TextField.ANY);
				renameBox.addCommand(okCommand);
				renameBox.setCommandListener(this);
				Display.getDisplay(emulator).setCurrent(renameBox);
				romName = name;
			}
		} else if (command == saveCommand) {
			if (screen == downloadForm) {
				// Counted on every save attempt, including one whose write fails.
				downloadCount++;
				// Item 0 is the name field that run() appended after a successful download.
				romName = ((TextField) downloadForm.get(0)).getString();
				downloadForm.delete(0);
				downloadForm.append(romName);
				downloadForm.append("\n保存...");
				downloadForm.removeCommand(saveCommand);
				boolean err = false;
				try {
					EmulatorConfig.writeRecord(romName, romData);
				} catch (Exception e) {
					err = true;
				}
				// Released whatever the result, so a failed save needs a fresh download.
				romData = null;

				if (err) {
					errorForm = new Form("RecordStore错误");
					errorForm.append("你也许达到了手机存储限制。");
					errorForm.append("你可以试着删除其他应用程序和rom获得更多空间。");
					errorForm.append("在获得空间以后，请重新下载。");
					errorForm.addCommand(cancelCommand);
					errorForm.setCommandListener(this);

					Display.getDisplay(emulator).setCurrent(errorForm);
				} else {
					if (romDownloadList == null) {
						Display.getDisplay(emulator).setCurrent(mainMenu);
					} else {
						Display.getDisplay(emulator).setCurrent(
								romDownloadList);
					}
				}
				downloadForm = null;
			}
		} else if (command == activateCommand) {
			if (screen == activationForm) {
				String id = ((TextField) activationForm.get(1)).getString();
				String akey = ((TextField) activationForm.get(2)).getString();
				// Two deletes at index 0 remove the intro text and the ID field, leaving the key
				// field at 0; run() deletes that later.
				activationForm.delete(0);
				activationForm.delete(0);
				activationForm.removeCommand(activateCommand);
				if (id.length() > 0) {
					// Back is removed while checking and re-added by run(), so the form can't be
					// left mid-check.
					activationForm.removeCommand(backCommand);
					activationForm.append("激活中...");
					activating = true;
					activateID = id;
					activationIn = akey;
					new Thread(this).start();
				} else {
					activationForm.append("激活失败");
				}
			}
		} else if (command == pauseCommand) {
			// Toggles the pause state and swaps in a command whose label names the next action.
			EmulatorConfig.paused = !EmulatorConfig.paused;
			if (EmulatorConfig.paused) {
				pauseCommand = new Command("继续", Command.BACK, 1);
			} else {
				pauseCommand = new Command("暂停", Command.BACK, 1);
			}
			removeCommand(command);
			addCommand(pauseCommand);
		} else if (command == adjustCommand) {
			// The state is remembered so closing the form restores it; emulation stays paused
			// while the form is open.
			prevPause = EmulatorConfig.paused;
			EmulatorConfig.paused = true;
			adjustForm = new Form("设置");
			// Choices encode booleans by index, index 0 meaning yes except here, where 1 means
			// full screen; the okCommand branch reads them by the same indices.
			ChoiceGroup displayChoice = new ChoiceGroup("显示", Choice.POPUP, new String[] {
					"窗口", "全屏"}, null);
			if (fullScreen) {
				displayChoice.setSelectedIndex(1, true);
			} else {
				displayChoice.setSelectedIndex(0, true);
			}
			adjustForm.append(displayChoice);
			ChoiceGroup aspectChoice = new ChoiceGroup("约束长宽", Choice.POPUP,
					new String[] { "是", "欧" }, null);
			if (EmulatorConfig.keepAspectRatio) {
				aspectChoice.setSelectedIndex(0, true);
			} else {
				aspectChoice.setSelectedIndex(1, true);
			}
			adjustForm.append(aspectChoice);
			TextField scaleField = new TextField("尺寸", "" + EmulatorConfig.scale, 20,
					TextField.NUMERIC);
			adjustForm.append(scaleField);
			ChoiceGroup rotateChoice = new ChoiceGroup("旋转屏幕", Choice.POPUP,
					new String[] { "是", "否" }, null);
			if (EmulatorConfig.rotateScreen) {
				rotateChoice.setSelectedIndex(0, true);
			} else {
				rotateChoice.setSelectedIndex(1, true);
			}
			adjustForm.append(rotateChoice);
			TextField speedField = new TextField("速度 (1 最慢)", "" + EmulatorConfig.speed,
					20, TextField.NUMERIC);
			adjustForm.append(speedField);
			ChoiceGroup optimizeChoice = new ChoiceGroup("优化输出", Choice.POPUP,
					new String[] { "是", "否" }, null);
			if (EmulatorConfig.optimizeOutput) {
				optimizeChoice.setSelectedIndex(0, true);
			} else {
				optimizeChoice.setSelectedIndex(1, true);
			}
			adjustForm.append(optimizeChoice);
			TextField colorField = new TextField("屏幕色彩调节", ""
					+ EmulatorConfig.colorAdjust, 20, TextField.NUMERIC);
			adjustForm.append(colorField);
			TextField brightnessField = new TextField("屏幕亮度调节", ""
					+ EmulatorConfig.brightness, 20, TextField.NUMERIC);
			adjustForm.append(brightnessField);
			ChoiceGroup fpsChoice = new ChoiceGroup("显示FPS", Choice.POPUP,
					new String[] { "是", "否" }, null);
			if (showFps) {
				fpsChoice.setSelectedIndex(0, true);
			} else {
				fpsChoice.setSelectedIndex(1, true);
			}
			adjustForm.append(fpsChoice);
			adjustForm.addCommand(okCommand);
			adjustForm.addCommand(cancelCommand);
			adjustForm.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(adjustForm);
		} else if (command == keysCommand) {
			// Each binding is labelled with its code, or "无" when the code is 0.
			String[] keyNames = new String[EmulatorConfig.keyNames.length];
			for (int i = 0; i < keyNames.length; i++) {
				if (EmulatorConfig.keyCodes[i] == 0) {
					keyNames[i] = EmulatorConfig.keyNames[i] + "  无";
				} else {
					keyNames[i] = EmulatorConfig.keyNames[i] + "  代码("
							+ EmulatorConfig.keyCodes[i] + ")";
				}
			}

			prevPause = EmulatorConfig.paused;
			EmulatorConfig.paused = true;

			keyList = new List("键盘", List.IMPLICIT, keyNames, null);
			keyList.addCommand(backCommand);
			keyList.addCommand(deleteCommand);
			keyList.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(keyList);
		} else if (command == saveStateCommand) {
			prevPause = EmulatorConfig.paused;
			EmulatorConfig.paused = true;

			saveSlotList = new List("选择存盘点", List.IMPLICIT,
					EmulatorConfig.getSaveSlotNames(false), null);
			saveSlotList.addCommand(cancelCommand);
			saveSlotList.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(saveSlotList);
		} else if (command == loadStateCommand) {
			prevPause = EmulatorConfig.paused;
			EmulatorConfig.paused = true;

			loadSlotList = new List("选择读盘点", List.IMPLICIT,
					EmulatorConfig.getSaveSlotNames(!Progress), null);
			loadSlotList.addCommand(cancelCommand);
			loadSlotList.setCommandListener(this);
			Display.getDisplay(emulator).setCurrent(loadSlotList);
		} else if (command == resetCommand) {
			// Like saving, reset is only requested through flags.
			EmulatorConfig.resetRequested = true;
			EmulatorConfig.actionPending = true;
		} else if (command == returnCommand) {
			// Emulation is stopped before the main menu is shown.
			EmulatorConfig.stopEmulation();
			Display.getDisplay(emulator).setCurrent(mainMenu);
		}
	}

	/**
	 * Keeps only the characters '0' to '9' in order; "a1-b2" gives "12" and input with no digits
	 * gives an empty string.
	 */
	private final String extractDigits(String s) {
		String v = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
				v += s.charAt(i);
			}
		}
		return v;
	}

	protected void keyPressed(int key) {
		// Every key is forwarded first, so the toggle key also reaches the emulator.
		EmulatorConfig.keyPressed(key);
		// Index 13 of keyCodes is the full screen binding; a match flips full screen the same way
		// a tap does.
		if (key == EmulatorConfig.keyCodes[BUTTON_CHANGE_SCALE_MODE]) {
			if (!fullScreen) {
				removeCommand(this.adjustCommand);
				removeCommand(this.keysCommand);
				removeCommand(this.saveStateCommand);
				removeCommand(this.loadStateCommand);
				removeCommand(this.resetCommand);
				removeCommand(this.returnCommand);
				removeCommand(this.pauseCommand);
				setCommandListener(null);
			}
			fullScreen = !fullScreen;
			setFullScreenMode(fullScreen);
			if (!fullScreen) {
				addCommand(this.adjustCommand);
				addCommand(this.keysCommand);
				addCommand(this.saveStateCommand);
				addCommand(this.loadStateCommand);
				addCommand(this.resetCommand);
				addCommand(this.returnCommand);
				addCommand(this.pauseCommand);
				setCommandListener(this);
			}
		}
	}

	protected void keyReleased(int key) {
		EmulatorConfig.keyReleased(key);
	}

	protected void paint(Graphics graphics) {
		int graphicsWidth = getWidth();
		int graphicsHeight = getHeight();
		// The teal fill happens once per command event, clearing whatever the previous screen
		// left.
		if (needsRepaint) {
			graphics.setColor(0x336666);
			graphics.fillRect(0, 0, graphicsWidth, graphicsHeight);
			needsRepaint = false;
		}
		// Unregistered and past 5000 of elapsedTime: the whole canvas is blacked out and the
		// restrictions listed one font height apart, with no frame drawn.
		if (!Progress && elapsedTime > 5000L) {
			int h = graphics.getFont().getHeight();
			graphics.setColor(0);
			graphics.fillRect(0, 0, graphicsWidth,
					graphicsHeight);
			graphics.setColor(0xffffff);
			graphics.drawString("未注册版本!", 0, 0, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("你有以下限制:", 0, h, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("1. 游戏时间限制", 0, h * 2, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("2. 不能存盘/读盘", 0, h * 3, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("3. 有限下载次数", 0, h * 4, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("如有问题，请致信support@emulator.example", 0, h * 5, Graphics.LEFT | Graphics.TOP);
			graphics.drawString("http://emulator.example/", 0, h * 6, Graphics.LEFT | Graphics.TOP);
		} else {
			try {
				// Centered; for example a 240-wide canvas and a 256-wide frame give x = -8, so the
				// frame overhangs both sides by 8. Any exception from drawRGB is ignored.
				graphics.drawRGB(frameBuffer, 0, frameWidth,
						(graphicsWidth - frameWidth) / 2,
						(graphicsHeight - frameHeight) / 2, frameWidth,
						frameHeight, false);
			} catch (Exception e) {
			}

			// All three values must be positive, which keeps both divisors non-zero.
			if (showFps && elapsedTime > 0L && EmulatorConfig.emulationTime > 0L && EmulatorConfig.renderTime > 0L) {
				// Values are kept in tenths: elapsedTime 60, emulationTime 700 and renderTime 300
				// give 10000 * 60 / 1000 = 600, shown as "FPS:60.0", and 10 * 700 / 300 = 23,
				// shown as "R:2.3".
				long fps = 10000L * elapsedTime
						/ (EmulatorConfig.emulationTime + EmulatorConfig.renderTime);
				long ratio = 10L * EmulatorConfig.emulationTime / EmulatorConfig.renderTime;
				graphics.setColor(0xffffff);
				graphics.drawString("FPS:" + (fps / 10) + "." + (fps % 10)
						+ " R:" + (ratio / 10) + "." + (ratio % 10),
						(graphicsWidth - frameWidth) / 2,
						(graphicsHeight - frameHeight) / 2,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Any tap toggles full screen, with the same command handling as the toggle key.
	 */
	protected void pointerPressed(int x, int y) {
		if (!fullScreen) {
			removeCommand(this.adjustCommand);
			removeCommand(this.keysCommand);
			removeCommand(this.saveStateCommand);
			removeCommand(this.loadStateCommand);
			removeCommand(this.resetCommand);
			removeCommand(this.returnCommand);
			removeCommand(this.pauseCommand);
			setCommandListener(null);
		}
		fullScreen = !fullScreen;
		setFullScreenMode(fullScreen);
		if (!fullScreen) {
			addCommand(this.adjustCommand);
			addCommand(this.keysCommand);
			addCommand(this.saveStateCommand);
			addCommand(this.loadStateCommand);
			addCommand(this.resetCommand);
			addCommand(this.returnCommand);
			addCommand(this.pauseCommand);
			setCommandListener(this);
		}
	}

	/**
	 * Works on the UTF-8 bytes: letters, digits, '-', '_' and '.' pass through, and every other
	 * byte becomes %XX; for example "Mario 3" gives "Mario%203".
	 */
	private static final String urlEncode(final String s) {
		StringBuffer buffer = new StringBuffer();
		String HEX = "0123456789ABCDEF";
		byte[] bytes = utf8(s);
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF makes the byte 0 to 255, so ch / 16 and ch % 16 always index
			// within HEX.
			char ch = (char) (bytes[i] & 0xFF);
			if ((ch >= 0x41 && ch < 0x5b) || (ch > 0x60 && ch < 0x7b)
					|| ch == 0x2D || (ch >= 0x30 && ch < 0x3A) || ch == 0x5F
					|| ch == '.') {
				buffer.append(ch);
			} else {
				buffer.append('%');
				buffer.append(HEX.charAt(ch / 16));
				buffer.append(HEX.charAt(ch % 16));
			}
		}
		return new String(buffer);
	}

	/**
	 * Keeps letters, digits, '_', '.', space and parentheses, writes other bytes as two hex digits
	 * with no '%', and stops once the result passes 20 characters, so at most 22.
	 */
	private static final String encodeUrlTruncated(final String s) {
		StringBuffer buffer = new StringBuffer();
		String HEX = "0123456789ABCDEF";
		byte[] bytes = utf8(s);
		for (int i = 0; i < bytes.length; i++) {
			char c = (char) (bytes[i] & 0xFF);
			if ((c >= 0x41 && c <= 0x5a) || (c >= 0x61 && c <= 0x7a)
					|| (c >= 0x30 && c <= 0x39) || c == 0x5f || c == 0x2e
					|| c == 0x20 || c == 0x29 || c == 0x28) {
				buffer.append(c);
			} else {
				buffer.append(HEX.charAt(c / 0x10));
				buffer.append(HEX.charAt(c % 0x10));
			}
			if (buffer.length() > 20)
				break;
		}
		return new String(buffer);
	}

	// a wide character goes by its UTF-8 bytes, which every MIDP phone has
	private static byte[] utf8(final String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	// the number in a settings field; a cleared field keeps the old value
	private static int parseField(final Item field, final int old) {
		try {
			// Any text parseInt rejects, such as an empty string, letters, or a number too large
			// for an int, returns old.
			return Integer.parseInt(((TextField) field).getString());
		} catch (NumberFormatException e) {
			return old;
		}
	}

	public final void run() {
		HttpConnection c = null;
		InputStream is = null;
		// Activation needs no network in this branch; the digits are checked locally.
		if (activating) {
			activating = false;
			boolean success = false;
			// Spaces or dashes typed in either field are dropped before the lengths are checked.
			activateID = extractDigits(activateID);
			activationIn = extractDigits(activationIn);
			// every digit of the 30-digit key is derived from a digit of the 15-digit IMEI
			if (activateID.length() == 15 && activationIn.length() == 30) {
				success = true;
				for (int i = 0; i < 30; i++) {
					// success starts true and any mismatch makes it false for the rest of the
					// loop; because + binds tighter than ^, each IMEI digit has 7 added, then is
					// XORed with 1, then reduced mod 10.
					success = success
							&& (activationIn.charAt(i) - '0') == (((activateID
									.charAt(((i + 7) ^ 4)
											% activateID.length()) - '0')
									+ 7 ^ 1) % 10);
				}
			}
			// Removes the key field, leaving the "激活中..." text that the result is appended after.
			activationForm.delete(0);
			if (success) {
				activationForm.append("感谢您的注册!\n如有问题请致信support@emulator.example");
				// On success the flag is set, the entered ID replaces IMEI, menu item 1 becomes
				// help, and the config is written to the record "config", with write errors
				// ignored.
				Progress = true;
				IMEI = activateID;
				mainMenu.set(1, "帮助", null);
				ByteArrayOutputStream configbuffer = new ByteArrayOutputStream();
				try {
					EmulatorConfig.writeConfig(configbuffer);
					configbuffer.close();
					EmulatorConfig.writeRecord("config", configbuffer.toByteArray());
				} catch (Exception e) {
				}
			} else {
				activationForm
						.append("激活失败\n请检查您的网络设置.\n如需要帮助请致信support@emulator.example");
			}
			// Back comes back in both outcomes so the user can leave the form.
			activationForm.addCommand(backCommand);
		} else {
			try {
				c = (HttpConnection) Connector.open(downloadUrl);
				int rc = c.getResponseCode();
				// Any status other than 200 is thrown, which ends on the failure form.
				if (rc != HttpConnection.HTTP_OK) {
					throw new IOException("HTTP response code: " + rc);
				}
				int len = (int) c.getLength();
				int actual = 0;
				int bytesread = 0;
				is = c.openDataInputStream();
				byte[] data;
				// With no length known, bytes are read one by one until end of stream, with no
				// progress shown.
				if (len <= 0) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					int ch;
					while ((ch = is.read()) != -1) {
						bytesread++;
						output.write(ch);
					}
					output.close();
					data = output.toByteArray();
				} else {
					// With a known length, the gauge's maximum becomes that length, so its value
					// is the byte count read so far.
					progressGauge.setMaxValue(len);
					data = new byte[len];
					while ((bytesread != len) && (actual != -1)) {
						actual = is.read(data, bytesread, len - bytesread);
						// The stream ending before len bytes raises EOFException, which is handled
						// like any other failure.
						if (actual == -1) {
							throw new EOFException("read " + bytesread + " of " + len);
						}
						bytesread += actual;
						progressGauge.setValue(bytesread);
					}
				}
				romData = data;
				downloadForm.setTitle("下载完毕");
				// Two deletes remove the label and the gauge; the name field then becomes item 0,
				// which the saveCommand branch reads.
				downloadForm.delete(0);
				downloadForm.delete(0);
				int defaultLen = 20;
				if (romName.length() > defaultLen)
					defaultLen = romName.length();
				downloadForm.append(new TextField("请起名",
						romName, defaultLen, TextField.ANY));
				downloadForm.addCommand(saveCommand);
				downloadForm.setCommandListener(this);
				progressGauge = null;
			} catch (Exception e) {
				// The failure form shows the exception text and offers only back.
				downloadForm.setTitle("下载失败");
				downloadForm.delete(0);
				downloadForm.delete(0);
				downloadForm.append("ErrorCode: " + e.toString());
				downloadForm.addCommand(backCommand);
				downloadForm.setCommandListener(this);
				progressGauge = null;
			} finally {
				// Stream and connection are closed on both paths, and errors while closing are
				// ignored.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (c != null) {
					try {
						c.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
