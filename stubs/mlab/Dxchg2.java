// Stands in for the controller runtime's scan engine: walks the X/Y DAC targets of a line and
// measures each point as a word naming the signal and the DAC codes.
package mlab;

public class Dxchg2 {

	// images holds 4 words a step: two speed words, then the Y and the X DAC target
	public static void ExecuteScan(int[] images, int[] data, int[] template, int n) {
		int points = images.length / 4 - 2;
		int channels = data.length / points;
		int signal = template[template.length - 1];
		for (int p = 0; p < points; p++) {
			int word = signal << 24 | ((images[4 * p + 2] >> 16) & 0xfff) << 12 | ((images[4 * p + 3] >> 16) & 0xfff);
			for (int c = 0; c < channels; c++)
				data[p * channels + c] = word;
		}
		int last = images.length - 4;
		Simple.bramWrite(Simple.bramID("dxchg_X"), images[last + 3]);
		Simple.bramWrite(Simple.bramID("dxchg_Y"), images[last + 2]);
	}
}
