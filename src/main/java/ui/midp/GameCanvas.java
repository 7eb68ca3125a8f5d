package ui.midp;

import app.asset.Panel;
import app.asset.Platform;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends Canvas
	implements Platform, Runnable {

	app.asset.Canvas canvas;
	
	Hashtable players = new Hashtable();
	
	int lastX;
	
	int lastY;
	
	int width;
	
	int height;
		
	boolean running;
	
	boolean sizeDirty = true;
	
	boolean painted;
	
	boolean isNokia;
	
	boolean needsClear;
	
	String platformName;
	
	MIDlet midlet;
	
	/** Play the named WAV resource, creating its player on first use. */
	public final boolean playSound(String name, boolean v) {
		try {
			Player player = (Player) players.get(name);
			if (player == null || player.getState() == Player.CLOSED) {
				InputStream is = openResource("/" + name + ".wav");
				player = Manager.createPlayer(is, "audio/x-wav");
				players.put(name, player);
			}
			if (player.getState() != Player.STARTED)
				player.start();
			return true;
		} catch (Throwable exc) {
			return true;
		}
	}

	private final void stopPlayers() {
		Enumeration enm = players.elements();
		while (enm.hasMoreElements()) {
			Player player = (Player) enm.nextElement();
			try {
				player.stop();
			} catch (Throwable exc) {
			}
		}
	}

	/** Stop the game and close the MIDlet. */
	public final void exit() {
		pauseGame();
		midlet.notifyDestroyed();
	}

	public final boolean decodeImage(byte[] data, int offset, int length,
									 int width, int height,
									 int[] pixels, int off) {
		try {
			Image image = Image.createImage(data, offset, length);
			image.getRGB(pixels, off, width, 0, 0, width, height);
			return true;
		} catch (Throwable exc) {
			return false;
		}
	}

	protected final void hideNotify() {
		setPaused(true);
	}

	/** Map a key code to the game's control character. */
	private final char keyToChar(int keyCode) {
		int action = keyCode;
		if (keyCode < 0) {
			try {
				action = getGameAction(keyCode);
			} catch (Exception exc) {
			}
			if (action <= 0 && keyCode != -10) {
				return 0x0006;
			}
		}					
		switch (action) {
			case UP: return 0x0003;
			case LEFT: return 0x0001;
			case DOWN: return 0x0004;
			case RIGHT: return 0x0002;
			case FIRE: case 13: return 0x0005;
		}
		return (char)(action);
	}

	protected final void keyPressed(int keyCode) {
		char ch = keyToChar(keyCode);
		if (ch != 0)
			canvas.addChar(ch);
	}

	protected final void keyReleased(int keyCode) {
		char ch = keyToChar(keyCode);
		canvas.removeChar(ch);
	}
	
	public final InputStream openResource(String path) {
		return getClass().getResourceAsStream(path);
	}
	
	public final void paint(Graphics g) {
		if (canvas == null)
			return;
		int[] pixels = canvas.pixels;
		if (app.asset.Canvas.fullRepaint && pixels != null) {
			g.drawRGB(pixels, 0, canvas.width, 0, 0, canvas.width, canvas.height, false);
			painted = true;
			return;
		}
		int offX = g.getClipX();
		int offY = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		if (this.needsClear || pixels == null)
			g.fillRect(offX, offY, w, h);
		if (pixels == null)
			return;
		boolean splitLastRow = false;
		int fullWidth = canvas.getStride();
		
		// A clip touching the bottom row draws that row separately
		int hRest = (offY + h);
		if (hRest == canvas.getBufferHeight() && w < fullWidth)
			splitLastRow = true;
		if (splitLastRow) {
			h--;
			hRest--;
		}
		int off = offY * fullWidth + offX;
		g.drawRGB(pixels, off, fullWidth, offX, offY, w, h, false);
		if (splitLastRow) {
			off = hRest * fullWidth + offX;
			g.drawRGB(pixels, off, 0, offX, hRest, w, 1, false);
		}
		painted = true;
	}

	final void setPaused(boolean flag) {
		if (canvas != null)
			canvas.paused = flag;
		if (flag)
			stopPlayers();
	}

	protected final void pointerDragged(int x, int y) {
		canvas.pointerX = x;
		canvas.pointerY = y;
		canvas.dragX += x - lastX;
		canvas.dragY += y - lastY;
		lastX = x;
		lastY = y;
	}
	
	protected final void pointerPressed(int x, int y) {
		canvas.dragX = 0;
		canvas.dragY = 0;
		lastX = x;
		lastY = y;
		canvas.pointerX = x;
		canvas.pointerY = y;
		canvas.addChar('\u0005');
	}
	
	protected final void pointerReleased(int x, int y) {
		canvas.pointerX = 0;
		canvas.pointerY = 0;
		canvas.removeChar('\u0005');
	}
	
	/** Read the first record of the named store into data. */
	public final boolean loadRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			int n;
			store = RecordStore.openRecordStore(name, false);
			n = store.getRecord(1, data, 0);
			store.closeRecordStore();
			return (n == data.length);
		} catch (RecordStoreException exc) {
			closeStore(store);
			return false;
		}
	}
	
	/** Write data as the first record of the named store. */
	public final boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (RecordStoreException exc) {
			closeStore(store);
			return false;
		}
	}

	/** Closes a store that a failed read or write left open. */
	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException exc) {
			}
		}
	}

	/** Repaint the union of the dirty rectangles and wait for the paint. */
	public final void present() {
		if (sizeDirty) {
			if (width != canvas.width ||
				height != canvas.height) {
				canvas.setSize(width, height);
				return;
			}
			sizeDirty = false;
		}			
		int rectCount = canvas.rectCount;
		int[] rects = canvas.rects;
		int sX = rects[0];
		int sY = rects[1];
		int eX = rects[2];
		int eY = rects[3];
		for (int n = 4; n < rectCount; n += 4) {
			int val;
			if ((val = rects[n]) < sX)
				sX = val;
			if ((val = rects[n + 1]) < sY)
				sY = val;
			if ((val = rects[n + 2]) > eX)
				eX = val;
			if ((val = rects[n + 3]) > eY)
				eY = val;
		}
		painted = false;
		repaint(sX, sY, eX - sX, eY - sY);
		int n = 0;
		while (n < 100 && !painted) {
			sleep(10);
			++n;
		}
	}
	
	public final void run() {
		if (canvas.platform == null) {
			canvas.setPlatform(this);
			canvas.setSize(width, height);
		}
		canvas.mainLoop();
		canvas.stopped = false;
		running = false;
		players.clear();
	}

	protected final void showNotify() {
		startThread();
	}

	protected final void sizeChanged(int w, int h) {
		if (w != width || h != height) {
			width = w;
			height = h;
			sizeDirty = true;
		}
	}
	
	private final void startThread() {
		setPaused(false);
		if (running)
			return;
		running = true;
		new Thread(this).start();
	}

	final void pauseGame() {
		if (running) {
			canvas.stopped = true;
			canvas.paused = false;
		}
	}

	/** Current time in milliseconds, truncated to int. */
	public final int currentTimeMillis() {
		return (int) System.currentTimeMillis();
	}
	
	/** Sleep for the given milliseconds, then apply a pending resize. */
	public final void sleep(int millis) {
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException exc) {
			}
		}						
		if (sizeDirty)
			canvas.setSize(width, height);
	}

	GameCanvas(Vmidlet midlet, app.asset.Canvas canvas) {
		platformName = System.getProperty("microedition.platform");
		if (platformName == null)
			platformName = "";
		if (platformName.equals("") ||
			platformName.equals("j2me")) {
			String model = System.getProperty("device.model");
			if (model != null)
				platformName = model;
			else if (System.getProperty("com.samsung.imei") != null) {
				platformName = "samsung";
			}
		}
		isNokia = platformName.startsWith("Nokia");
		needsClear = (platformName.indexOf("LG") != -1 ||
					  platformName.equals("j2me"));
		this.midlet = midlet;
		if (!platformName.startsWith("SonyEricssonP9"))
			setFullScreenMode(true);
		this.width = getWidth();
		this.height = getHeight();
		this.canvas = canvas;
		app.asset.Canvas.fullRepaint = 
			platformName.startsWith("SonyEric");
		if (hasPointerEvents()) {
			Panel.touchScreen = true;
		}
	}

	
}
