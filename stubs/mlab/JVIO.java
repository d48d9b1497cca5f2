// Stands in for the controller runtime's JVIO channels: every JVIO opened on one channel number
// shares one queue of elements in memory, the program holding one end and the PC the other.
package mlab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JVIO {

	static final Map<Integer, List<int[]>> channels = new HashMap<Integer, List<int[]>>();

	final int channel;
	final int wordsPerElement;
	final List<int[]> queue;

	public JVIO(int channel, int wordsPerElement, int capacity, int mode, int block, int flags) {
		this.channel = channel;
		this.wordsPerElement = wordsPerElement;
		synchronized (channels) {
			List<int[]> shared = channels.get(channel);
			if (shared == null) {
				shared = new ArrayList<int[]>();
				channels.put(channel, shared);
			}
			queue = shared;
		}
	}

	public int Write(int[] buf, int n, int timeout) {
		return WriteEx(buf, 0, n, timeout);
	}

	public int WriteEx(int[] buf, int first, int n, int timeout) {
		synchronized (queue) {
			for (int i = first; i < first + n; i++) {
				int[] element = new int[wordsPerElement];
				System.arraycopy(buf, i * wordsPerElement, element, 0, wordsPerElement);
				queue.add(element);
			}
			queue.notifyAll();
		}
		return n;
	}

	// waits up to timeout ms (-1: no limit) for n elements; keep leaves the newest n in place
	public int Read(int[] buf, int n, int timeout, boolean keep) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (queue) {
			while (queue.size() < n) {
				long left = end - System.currentTimeMillis();
				if (timeout >= 0 && left <= 0)
					return 0;
				try {
					queue.wait(timeout < 0 ? 0 : left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
			}
			if (keep)
				queue.subList(0, queue.size() - n).clear();
			for (int i = 0; i < n; i++)
				System.arraycopy(keep ? queue.get(i) : queue.remove(0), 0, buf, i * wordsPerElement, wordsPerElement);
		}
		return n;
	}

	public void Invalidate() {
		// nothing to flush: both ends share the same memory
	}

	public void Close() {
		synchronized (channels) {
			channels.remove(channel);
		}
	}
}
