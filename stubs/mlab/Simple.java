// Stands in for the controller runtime: BRAMs kept in memory, exchange files read from the working
// directory. Only the members that scanlinnew calls.
package mlab;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Simple {

	static final Map<String, Integer> ids = new HashMap<String, Integer>();
	static final Map<Integer, Integer> brams = new HashMap<Integer, Integer>();

	public static synchronized int bramID(String name) {
		Integer id = ids.get(name);
		if (id == null) {
			id = ids.size();
			ids.put(name, id);
		}
		return id;
	}

	public static synchronized int bramRead(int id) {
		Integer value = brams.get(id);
		return value == null ? 0 : value;
	}

	public static synchronized void bramWrite(int id, int value) {
		brams.put(id, value);
	}

	// the words of the exchange file the PC uploaded under that name, 32-bit little-endian
	public static int[] xchgGet(String name) {
		try {
			ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(name))).order(ByteOrder.LITTLE_ENDIAN);
			int[] words = new int[bytes.remaining() / 4];
			bytes.asIntBuffer().get(words);
			return words;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
