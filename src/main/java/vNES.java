/*
 * Drives the app's life. The first startApp creates the canvas, restores the saved config when it
 * reads, and builds the palette, all under the lock the start screen waits on; later calls only
 * restore the pause state pauseApp recorded. destroyApp stops the loop and writes the config back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.midlet.MIDlet;

public class vNES extends MIDlet {

	private boolean started, pausedBefore;

	protected void startApp() {
		// the start screen's thread waits on this lock until the config is restored
		synchronized (vNES.class) {
			if (started) {
				EmulatorConfig.paused = pausedBefore;
				return;
			}
			started = true;
			EmulatorConfig.canvas = new MainCanvas(this);
			try {
				EmulatorConfig.readConfig(new ByteArrayInputStream(EmulatorConfig
						.readRecord("config")));
			} catch (Exception e) {
			}
			EmulatorConfig.applySettings();
		}
	}

	protected void pauseApp() {
		pausedBefore = EmulatorConfig.paused;
		EmulatorConfig.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		EmulatorConfig.stopEmulation();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			EmulatorConfig.writeConfig(out);
			EmulatorConfig.writeRecord("config", out.toByteArray());
		} catch (Exception e) {
		}
	}
}
