/*
 * Runs scanlinnew.main through ScanHost on a 4 x 3 grid and compares the rows it returns with
 * rasters built here. Each test calls end() so the program thread is joined before the next one
 * starts. The timeouts stop a test whose draw waits without limit for the done value.
 */
package mlab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Plays the PC software through ScanHost against scanlinnew.main (4 x 3 points, delays 400 and 800).
public class ScanLinNewTest {

	static final int[] STEPS = {-1, -1, -2, -1, -1, -1, -1, 0}; // X steps, Y steps, spare word
	static final int[] XS = {1, 2, 4, 5};
	static final int[] YS = {1, 2, 3};

	static ScanHost start(int horizontal, int numchannels, int linemode) throws Exception {
		// With horizontal set to 1 the host takes the 3 Y points as the row size, otherwise the 4
		// X points.
		return new ScanHost(new int[] {4, 3, horizontal, numchannels, linemode, 400, 800, 0, 0, 0, 0});
	}

	static int[][] draw(ScanHost host) {
		return host.draw(STEPS).toArray(new int[0][]);
	}

	// the rows of a raster: one row a slow position, all channels of a point alike
	static int[][] raster(int signal, int channels, int[] slow, int[] fast, boolean yFast) {
		int[][] rows = new int[slow.length][fast.length * channels];
		for (int r = 0; r < slow.length; r++)
			for (int i = 0; i < rows[r].length; i++) {
				int f = fast[i / channels];
				// The signal goes in the top byte, Y in bits 12 to 23 and X in the low 12 bits;
				// when yFast is set, f is the Y value.
				rows[r][i] = signal << 24 | (yFast ? f << 12 | slow[r] : slow[r] << 12 | f);
			}
		return rows;
	}

	@Test(timeout = 20000)
	public void xFastRasterRunsUntilStopValue() throws Exception {
		ScanHost host = start(0, 2, scanlinnew.Topography);
		// X steps -1, -1, -2, -1 give the fast positions 1, 2, 4, 5, while each row's Y is the sum
		// before its step, so 0, 1, 2.
		assertArrayEquals(raster(5, 2, new int[] {0, 1, 2}, XS, false), draw(host));
		host.send(5);
		Thread.sleep(1500);
		// The program must still be running 1.5 s after the value 5 arrives.
		assertTrue(host.program.isAlive());
		host.end();
	}

	@Test(timeout = 20000)
	public void yFastRaster() throws Exception {
		ScanHost host = start(1, 2, scanlinnew.Phase);
		assertArrayEquals(raster(0, 2, new int[] {0, 1, 2, 4}, YS, true), draw(host));
		host.end();
	}

	@Test(timeout = 20000)
	public void oneLineRepeatsTheFirstRow() throws Exception {
		ScanHost host = start(0, 1, scanlinnew.OneLine);
		// In one-line mode all three rows stay at Y 0.
		assertArrayEquals(raster(2, 1, new int[] {0, 0, 0}, XS, false), draw(host));
		host.end();
	}

	@Test(timeout = 30000)
	public void lineModeSelectsTheSignal() throws Exception {
		ScanHost host = start(0, 2, scanlinnew.UAM);
		// The unsigned shift leaves only the signal byte.
		assertEquals(1, draw(host)[0][0] >>> 24);
		host.end();
		host = start(0, 2, scanlinnew.I);
		assertEquals(4, draw(host)[0][0] >>> 24);
		host.end();
	}

	@Test(timeout = 20000)
	public void speedPairTakesEffectOnTheNextRow() throws Exception {
		ScanHost host = start(0, 2, scanlinnew.Topography);
		host.params.Write(new int[] {200, 400}, 1, 1000);
		draw(host);
		assertEquals(10731520, Simple.bramRead(Simple.bramID("m_ustep")));
		host.end();
	}

	@Test(timeout = 20000)
	public void stopFlagEndsTheScanButNotTheProgram() throws Exception {
		ScanHost host = start(0, 2, scanlinnew.Topography);
		host.send(scanlinnew.MakeSTOP);
		// A stop flag sent before the table still yields done, but with no rows.
		assertEquals(0, draw(host).length);
		Thread.sleep(1500);
		assertTrue(host.program.isAlive());
		host.end();
	}
}
