// Stands in for the PC software: uploads algoritmparams.bin, runs scanlinnew.main as the controller
// does, and plays the PC's end of the five channels.
package mlab;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ScanHost {

	final Thread program;
	final JVIO stop, drawdone, dataOut, params, steps;
	final int rowSize;
	final int[] one = new int[1];

	// conf: the 11 words that follow the 4 header words of algoritmparams.bin
	ScanHost(int[] conf) throws IOException {
		ByteBuffer bytes = ByteBuffer.allocate((4 + conf.length) * 4).order(ByteOrder.LITTLE_ENDIAN);
		bytes.position(16);
		bytes.asIntBuffer().put(conf);
		Files.write(Paths.get("algoritmparams.bin"), bytes.array());
		program = new Thread(new Runnable() {
			public void run() {
				scanlinnew.main(new String[0]);
			}
		});
		program.start();
		rowSize = conf[2] == 1 ? conf[1] : conf[0];
		stop = new JVIO(scanlinnew.CH_STOP, 1, 1, 1, 1, 0);
		drawdone = new JVIO(scanlinnew.CH_DRAWDONE, 1, 1, 1, 1, 0);
		dataOut = new JVIO(scanlinnew.CH_DATA_OUT, conf[3], conf[0] * conf[1], 0, rowSize, 0);
		params = new JVIO(scanlinnew.CH_PARAMS, 2, 1, 1, 1, 0);
		steps = new JVIO(scanlinnew.CH_LINEARSTEPS_IN, conf[0] + conf[1] + 1, 1, 0, 1, 0);
		params.Read(new int[2], 1, -1, true);
	}

	void send(int value) {
		one[0] = value;
		stop.Write(one, 1, 1000);
	}

	// sends the steps table (with its spare word), waits until drawn and returns the rows received
	List<int[]> draw(int[] table) {
		steps.Write(table, 1, 1000);
		do {
			drawdone.Read(one, 1, -1, false);
		} while (one[0] != scanlinnew.done);
		List<int[]> rows = new ArrayList<int[]>();
		int[] row = new int[rowSize * dataOut.wordsPerElement];
		while (dataOut.Read(row, rowSize, 0, false) == rowSize) {
			rows.add(row);
			row = new int[row.length];
		}
		return rows;
	}

	void end() throws InterruptedException {
		send(scanlinnew.stop);
		program.join();
	}

	public static void main(String[] args) throws Exception {
		int[] conf = new int[11];
		for (int i = 0; i < conf.length; i++)
			conf[i] = Integer.parseInt(args[i]);
		int[] table = new int[conf[0] + conf[1] + 1];
		for (int i = 0; i < table.length - 1; i++)
			table[i] = Integer.parseInt(args[conf.length + i]);
		int next = conf.length + table.length - 1;
		ScanHost host = new ScanHost(conf);
		if (args.length > next && args[next].equals("stop"))
			host.send(scanlinnew.MakeSTOP);
		else if (args.length > next && args[next].equals("speed"))
			host.params.Write(new int[] {Integer.parseInt(args[next + 1]), Integer.parseInt(args[next + 2])}, 1, 1000);
		List<int[]> rows = host.draw(table);
		for (int n = 0; n < rows.size(); n++) {
			StringBuilder line = new StringBuilder("row " + (n + 1) + ":");
			for (int word : rows.get(n))
				line.append(String.format(" %08x", word));
			System.out.println(line);
		}
		System.out.println("done " + scanlinnew.done + ", m_ustep " + Simple.bramRead(Simple.bramID("m_ustep")));
		host.end();
		System.out.println("stopped");
	}
}
