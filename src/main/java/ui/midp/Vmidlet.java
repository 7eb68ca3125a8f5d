/*
 * Bridges MIDlet lifecycle calls to one GameCanvas wrapping a PoolGame: start unpauses and shows
 * it, pause pauses it, destroy stops the game loop.
 */
package ui.midp;

import app.pool.PoolGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vmidlet extends MIDlet {
	
	GameCanvas canvas = 
		new GameCanvas(this, new PoolGame());
	

	protected final void destroyApp(boolean unconditional) {
		canvas.pauseGame();
	}

	protected final void pauseApp() {
		canvas.setPaused(true);
	}

	protected final void startApp() {
		canvas.setPaused(false);
		// Making the canvas current leads to its showNotify, which starts the game thread.
		Display.getDisplay(this).setCurrent(canvas);
	}
	
}
