/*
 * Drives the phone's screens through the Phone helpers against a stub ROM server run as its own
 * process and set as the HTTP proxy, so requests for any host reach it. Tests browse the catalog
 * by letter and by keyword, download, save and play a ROM, and check failed downloads, the
 * download limit and a typed address. Each test starts at the letter menu.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Downloads from the catalog and from a typed URL, served by stubs/RomServer.java.
public class DownloadTest extends Phone {
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server choose; the first line it prints is taken as that port.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RomServer.java", "0");
		// The server process decodes its text as UTF-8.
		builder.environment().put("LC_ALL", "C.UTF-8");
		server = builder.start();
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void startPhone() {
		start();
		select("下载游戏");
		show("请选择首字母");
	}

	// the name field of the finished download
	static TextField nameField() {
		// Waits until the form holds just the name field.
		show("下载完毕");
		waitFor(() -> ((Form) current()).size() == 1 && ((Form) current()).get(0) instanceof TextField);
		return (TextField) ((Form) current()).get(0);
	}

	@Test
	public void aCatalogRomDownloadsSavesAndPlays() throws Exception {
		int downloads = canvas.downloadCount;
		select("0-9");
		show("请选择rom下载");
		assertEquals(Arrays.asList("1 Mapper Test"), items());
		command("后退");
		show("请选择首字母");
		select("P");
		show("请选择rom下载");
		select("Pad Test");
		show("下载");
		command("下载");
		assertEquals("Pad Test", nameField().getString());
		command("保存");
		show("请选择rom下载");
		// 24592 bytes: a 16-byte header, one 16 KiB program bank and one 8 KiB CHR bank.
		assertEquals(24592, EmulatorConfig.readRecord("Pad Test").length);
		assertEquals(downloads + 1, canvas.downloadCount);
		command("后退");
		show("请选择首字母");
		select("推荐");
		show("请选择rom下载");
		assertEquals(Arrays.asList("Pad Test"), items());
		command("后退");
		show("请选择首字母");
		command("后退");
		show("vNes主菜单");
		GameTest.play("Pad Test");
		GameTest.frames(5);
		// 0x28 is the colour spriteX looks for.
		assertTrue(GameTest.shows(0x28));
		EmulatorConfig.stopEmulation();
	}

	@Test
	public void searchFindsTheKeywordAndAnEmptyOneReturns() {
		select("搜索");
		show("请输入文字开始搜索");
		type("mapper");
		show("请选择rom下载");
		assertEquals(Arrays.asList("1 Mapper Test"), items());
		command("后退");
		show("请选择首字母");
		select("搜索");
		show("请输入文字开始搜索");
		type("");
		show("请选择首字母");
		select("搜索");
		show("请输入文字开始搜索");
		type("手柄");
		show("请选择rom下载");
		select("手柄测试");
		show("下载");
		command("下载");
		assertEquals("E6898BE69F84E6B58BE8AF", nameField().getString());
	}

	@Test
	public void failuresAndTheUnregisteredLimit() throws Exception {
		command("后退");
		show("vNes主菜单");
		select("网址下载");
		show("请输入网址");
		type("http://emulator.example/roms/none.nes");
		show("下载失败");
		waitFor(() -> text().contains("404"));
		command("后退");
		show("vNes主菜单");
		// A one-shot server that promises 16 bytes but sends four, then closes, so the download
		// ends short.
		ServerSocket cutShort = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = cutShort.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads the request headers up to the blank line before answering.
				while (!request.readLine().isEmpty()) {
				}
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 16\r\n\r\nNES\u001a".getBytes());
			} catch (IOException e) {
			}
		}).start();
		select("网址下载");
		show("请输入网址");
		type("http://localhost:" + cutShort.getLocalPort() + "/Short.nes");
		show("下载失败");
		cutShort.close();
		command("后退");
		show("vNes主菜单");
		// At the limit the next catalog pick shows the unregistered notice instead of downloading.
		canvas.downloadCount = MainCanvas.MAX_ROM_DOWNLOAD_LIMIT;
		select("下载游戏");
		show("请选择首字母");
		select("P");
		show("请选择rom下载");
		select("Pad Test");
		show("未注册版本");
		// the next start restores the count from the config that this MIDlet writes when it ends
		canvas.downloadCount = 0;
	}

	@Test
	public void aTypedUrlDownloadsAndTheBareHttpReturns() throws Exception {
		command("后退");
		show("vNes主菜单");
		select("网址下载");
		show("请输入网址");
		assertEquals("http://", ((TextBox) current()).getString());
		type("http://emulator.example/roms/Pad%20Test.nes");
		nameField().setString("Typed");
		command("保存");
		show("vNes主菜单");
		assertEquals(24592, EmulatorConfig.readRecord("Typed").length);
		select("网址下载");
		show("请输入网址");
		// Submitting just the prefix returns to the main menu without a download.
		type("http://");
		show("vNes主菜单");
	}
}
