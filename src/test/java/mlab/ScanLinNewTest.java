package mlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// Plays the PC software against scanlinnew.main over the stand-in's channels (4 x 3 points).
public class ScanLinNewTest {

	static final int[] STEPS = {-1, -1, -2, -1, -1, -1, -1, 0}; // X steps, Y steps, spare word
	static final int[] XS = {1, 2, 4, 5};
	static final int[] YS = {1, 2, 3};

	Thread program;
	JVIO stop, drawdone, dataOut, params, steps;
	int[] one = new int[1];

	void start(int horizontal, int numchannels, int linemode) throws Exception {
		int[] conf = {0, 0, 0, 0, 4, 3, horizontal, numchannels, linemode, 400, 800, 0, 0, 0, 0};
		ByteBuffer bytes = ByteBuffer.allocate(conf.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asIntBuffer().put(conf);
		Files.write(Paths.get("algoritmparams.bin"), bytes.array());
		program = new Thread(new Runnable() {
			public void run() {
				scanlinnew.main(new String[0]);
			}
		});
		program.start();
		stop = new JVIO(0, 1, 1, 1, 1, 0);
		drawdone = new JVIO(1, 1, 1, 1, 1, 0);
		dataOut = new JVIO(2, numchannels, 12, 0, 1, 0);
		params = new JVIO(3, 2, 1, 1, 1, 0);
		steps = new JVIO(4, STEPS.length, 1, 0, 1, 0);
		assertEquals(1, params.Read(new int[2], 1, 5000, true));
	}

	// sends the table, waits for done, and reads the rows
	int[][] draw(int rows, int rowSize, int numchannels) {
		steps.Write(STEPS, 1, 1000);
		do {
			assertEquals(1, drawdone.Read(one, 1, 5000, false));
		} while (one[0] != scanlinnew.done);
		int[][] got = new int[rows][rowSize * numchannels];
		for (int[] row : got)
			assertEquals(rowSize, dataOut.Read(row, rowSize, 1000, false));
		assertEquals(0, dataOut.Read(new int[numchannels], 1, 0, false));
		return got;
	}

	void send(int value) {
		one[0] = value;
		stop.Write(one, 1, 1000);
	}

	void end() throws Exception {
		send(scanlinnew.stop);
		program.join(5000);
		assertFalse(program.isAlive());
	}

	// the rows of a raster: one row a slow position, both channels of a point alike
	static int[][] raster(int signal, int channels, int[] slow, int[] fast, boolean yFast) {
		int[][] rows = new int[slow.length][fast.length * channels];
		for (int r = 0; r < slow.length; r++)
			for (int i = 0; i < rows[r].length; i++) {
				int f = fast[i / channels];
				rows[r][i] = signal << 24 | (yFast ? f << 12 | slow[r] : slow[r] << 12 | f);
			}
		return rows;
	}

	@Test(timeout = 20000)
	public void xFastRasterRunsUntilStopValue() throws Exception {
		start(0, 2, scanlinnew.Topography);
		assertArrayEquals(raster(5, 2, new int[] {0, 1, 2}, XS, false), draw(3, 4, 2));
		send(5);
		Thread.sleep(1500);
		assertTrue(program.isAlive());
		end();
	}

	@Test(timeout = 20000)
	public void yFastRaster() throws Exception {
		start(1, 2, scanlinnew.Phase);
		assertArrayEquals(raster(0, 2, new int[] {0, 1, 2, 4}, YS, true), draw(4, 3, 2));
		end();
	}

	@Test(timeout = 20000)
	public void oneLineRepeatsTheFirstRow() throws Exception {
		start(0, 1, scanlinnew.OneLine);
		assertArrayEquals(raster(2, 1, new int[] {0, 0, 0}, XS, false), draw(3, 4, 1));
		end();
	}

	@Test(timeout = 30000)
	public void lineModeSelectsTheSignal() throws Exception {
		start(0, 2, scanlinnew.UAM);
		assertEquals(1, draw(3, 4, 2)[0][0] >>> 24);
		end();
		start(0, 2, scanlinnew.I);
		assertEquals(4, draw(3, 4, 2)[0][0] >>> 24);
		end();
	}

	@Test(timeout = 20000)
	public void speedPairTakesEffectOnTheNextRow() throws Exception {
		start(0, 2, scanlinnew.Topography);
		params.Write(new int[] {200, 400}, 1, 1000);
		draw(3, 4, 2);
		assertEquals(10731520, Simple.bramRead(Simple.bramID("m_ustep")));
		end();
	}

	@Test(timeout = 20000)
	public void stopFlagEndsTheScanButNotTheProgram() throws Exception {
		start(0, 2, scanlinnew.Topography);
		send(scanlinnew.MakeSTOP);
		draw(0, 4, 2);
		Thread.sleep(1500);
		assertTrue(program.isAlive());
		end();
	}
}
