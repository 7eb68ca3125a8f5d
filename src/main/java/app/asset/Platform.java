package app.asset;

import java.io.InputStream;

/**
 * Host services for input, sound, storage, resources and image decoding.
 */
public interface Platform {

	int readByte();

	void close();

	void setVolume(int volume);

	void flush();

	boolean setOption(String flags, boolean b);

	boolean storeBytes(String name, byte[] b);

	boolean checkBytes(final String name, byte[] b);

	InputStream openResource(String name);

	boolean decodeImage(byte[] b, int offset, int len, int width, int height, int[] data, int stride);

}
