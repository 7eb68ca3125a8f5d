/*
 * Host services the game calls: the clock, frame presentation, sleep, exit, sound, stored byte
 * records, resource streams and image decoding into int pixels.
 */
package app.asset;

import java.io.InputStream;

public interface Platform {

	int currentTimeMillis();

	void present();

	void sleep(int millis);

	void exit();

	boolean playSound(String name, boolean b);

	boolean loadRecord(String name, byte[] b);

	boolean saveRecord(final String name, byte[] b);

	InputStream openResource(String name);

	boolean decodeImage(byte[] b, int offset, int len, int width, int height, int[] data, int stride);

}
