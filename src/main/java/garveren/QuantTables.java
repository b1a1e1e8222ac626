/*
 * Builds two 8×8 quantization tables for a given quality and, for each, a matching table of
 * reciprocal divisors that also folds in the DCT scale factors. The constructor allocates the
 * arrays from blockSize and setQuality fills them. The results are published through quantTables
 * and divisorTables, with index 0 holding the first table pair and index 1 the second.
 */
package garveren;

final class QuantTables {
	public Object quantTables[];
	public Object divisorTables[];
	/**
	 * The loops below use 8 and 64 directly, so the tables stay consistent only while blockSize is
	 * 8.
	 */
	public int blockSize;
	private int _lumaQuant[];
	private double _lumaDivisors[];
	private int _chroma1Quant[];
	private double _chroma1Divisors[];

	public QuantTables(ImageHost host, int quality) {
		blockSize = 8;
		quantTables = new Object[2];
		divisorTables = new Object[2];
		_lumaQuant = new int[blockSize * blockSize];
		_lumaDivisors = new double[blockSize * blockSize];
		_chroma1Quant = new int[blockSize * blockSize];
		_chroma1Divisors = new double[blockSize * blockSize];
		setQuality(quality);
	}

	private void setQuality(int quality) {
		// per-row/column scale factors of the AAN DCT
		double d[] = { 1.0, 1.387039845, 1.306562965, 1.175875602, 1.0,
				0.785694958, 0.5411961, 0.275899379 };
		// Quality is clamped to 1..100 before it is turned into a percentage factor.
		if (quality <= 0)
			quality = 1;
		if (quality > 100)
			quality = 100;
		int factor;
		// Below 50 the factor grows as 5000/quality, so quality 25 gives 200 and doubles each
		// value; from 50 up it falls as 200 - 2*quality, so 50 gives 100 (unchanged), 75 gives 50
		// (halved) and 100 gives 0.
		if (quality < 50)
			factor = 5000 / quality;
		else
			factor = 200 - (quality << 1);
		// Base values in row-major order, scaled by the factor in the loop below.
		_lumaQuant[0] = 16;
		_lumaQuant[1] = 11;
		_lumaQuant[2] = 10;
		_lumaQuant[3] = 16;
		_lumaQuant[4] = 24;
		_lumaQuant[5] = 40;
		_lumaQuant[6] = 51;
		_lumaQuant[7] = 61;
		_lumaQuant[8] = 12;
		_lumaQuant[9] = 12;
		_lumaQuant[10] = 14;
		_lumaQuant[11] = 19;
		_lumaQuant[12] = 26;
		_lumaQuant[13] = 58;
		_lumaQuant[14] = 60;
		_lumaQuant[15] = 55;
		_lumaQuant[16] = 14;
		_lumaQuant[17] = 13;
		_lumaQuant[18] = 16;
		_lumaQuant[19] = 24;
		_lumaQuant[20] = 40;
		_lumaQuant[21] = 57;
		_lumaQuant[22] = 69;
		_lumaQuant[23] = 56;
		_lumaQuant[24] = 14;
		_lumaQuant[25] = 17;
		_lumaQuant[26] = 22;
		_lumaQuant[27] = 29;
		_lumaQuant[28] = 51;
		_lumaQuant[29] = 87;
		_lumaQuant[30] = 80;
		_lumaQuant[31] = 62;
		_lumaQuant[32] = 18;
		_lumaQuant[33] = 22;
		_lumaQuant[34] = 37;
		_lumaQuant[35] = 56;
		_lumaQuant[36] = 68;
		_lumaQuant[37] = 109;
		_lumaQuant[38] = 103;
		_lumaQuant[39] = 77;
		_lumaQuant[40] = 24;
		_lumaQuant[41] = 35;
		_lumaQuant[42] = 55;
		_lumaQuant[43] = 64;
		_lumaQuant[44] = 81;
		_lumaQuant[45] = 104;
		_lumaQuant[46] = 113;
		_lumaQuant[47] = 92;
		_lumaQuant[48] = 49;
		_lumaQuant[49] = 64;
		_lumaQuant[50] = 78;
		_lumaQuant[51] = 87;
		_lumaQuant[52] = 103;
		_lumaQuant[53] = 121;
		_lumaQuant[54] = 120;
		_lumaQuant[55] = 101;
		_lumaQuant[56] = 72;
		_lumaQuant[57] = 92;
		_lumaQuant[58] = 95;
		_lumaQuant[59] = 98;
		_lumaQuant[60] = 112;
		_lumaQuant[61] = 100;
		_lumaQuant[62] = 103;
		_lumaQuant[63] = 99;
		for (int i2 = 0; i2 < 64; i2++) {
			// Percent scaling rounded to nearest, then kept within 1..255: at quality 75 a base of
			// 16 becomes (800+50)/100 = 8, and at quality 100 every value falls to 0 and is raised
			// to 1.
			int val = (_lumaQuant[i2] * factor + 50) / 100;
			if (val <= 0)
				val = 1;
			if (val > 0xff)
				val = 0xff;
			_lumaQuant[i2] = val;
		}

		int i = 0;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				// Each divisor is 1 / (quant × row scale × column scale × 8); at quality 50 entry
				// 0 is 1/(16×1×1×8) = 1/128.
				_lumaDivisors[i] = 1.0 / (_lumaQuant[i] * d[row] * d[col] * 8D);
				i++;
			}

		}

		// Second base table, scaled and turned into divisors the same way as the first.
		_chroma1Quant[0] = 17;
		_chroma1Quant[1] = 18;
		_chroma1Quant[2] = 24;
		_chroma1Quant[3] = 47;
		_chroma1Quant[4] = 99;
		_chroma1Quant[5] = 99;
		_chroma1Quant[6] = 99;
		_chroma1Quant[7] = 99;
		_chroma1Quant[8] = 18;
		_chroma1Quant[9] = 21;
		_chroma1Quant[10] = 26;
		_chroma1Quant[11] = 66;
		_chroma1Quant[12] = 99;
		_chroma1Quant[13] = 99;
		_chroma1Quant[14] = 99;
		_chroma1Quant[15] = 99;
		_chroma1Quant[16] = 24;
		_chroma1Quant[17] = 26;
		_chroma1Quant[18] = 56;
		_chroma1Quant[19] = 99;
		_chroma1Quant[20] = 99;
		_chroma1Quant[21] = 99;
		_chroma1Quant[22] = 99;
		_chroma1Quant[23] = 99;
		_chroma1Quant[24] = 47;
		_chroma1Quant[25] = 66;
		_chroma1Quant[26] = 99;
		_chroma1Quant[27] = 99;
		_chroma1Quant[28] = 99;
		_chroma1Quant[29] = 99;
		_chroma1Quant[30] = 99;
		_chroma1Quant[31] = 99;
		_chroma1Quant[32] = 99;
		_chroma1Quant[33] = 99;
		_chroma1Quant[34] = 99;
		_chroma1Quant[35] = 99;
		_chroma1Quant[36] = 99;
		_chroma1Quant[37] = 99;
		_chroma1Quant[38] = 99;
		_chroma1Quant[39] = 99;
		_chroma1Quant[40] = 99;
		_chroma1Quant[41] = 99;
		_chroma1Quant[42] = 99;
		_chroma1Quant[43] = 99;
		_chroma1Quant[44] = 99;
		_chroma1Quant[45] = 99;
		_chroma1Quant[46] = 99;
		_chroma1Quant[47] = 99;
		_chroma1Quant[48] = 99;
		_chroma1Quant[49] = 99;
		_chroma1Quant[50] = 99;
		_chroma1Quant[51] = 99;
		_chroma1Quant[52] = 99;
		_chroma1Quant[53] = 99;
		_chroma1Quant[54] = 99;
		_chroma1Quant[55] = 99;
		_chroma1Quant[56] = 99;
		_chroma1Quant[57] = 99;
		_chroma1Quant[58] = 99;
		_chroma1Quant[59] = 99;
		_chroma1Quant[60] = 99;
		_chroma1Quant[61] = 99;
		_chroma1Quant[62] = 99;
		_chroma1Quant[63] = 99;
		for (int i2 = 0; i2 < 64; i2++) {
			int val = (_chroma1Quant[i2] * factor + 50) / 100;
			if (val <= 0)
				val = 1;
			if (val >= 0xff)
				val = 0xff;
			_chroma1Quant[i2] = val;
		}

		i = 0;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				_chroma1Divisors[i] = 1.0 / (_chroma1Quant[i] * d[row] * d[col] * 8D);
				i++;
			}

		}

		// Exposes the fields' own arrays, not copies.
		quantTables[0] = _lumaQuant;
		divisorTables[0] = _lumaDivisors;
		quantTables[1] = _chroma1Quant;
		divisorTables[1] = _chroma1Divisors;
	}
}
