package garveren;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes an image as a baseline JFIF file. JpegEncoder gives the Y, Cb and Cr planes and the frame
 * layout, QuantTables the quantization tables; this class owns both and writes the markers, the
 * standard Huffman tables and the entropy-coded 8x8 blocks.
 */
final class ImageHost {
  /**
   * The natural (row-major) index of each coefficient in zigzag order.
   */
  private static final int[] ZIGZAG = {
    0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
    12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
    35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
    58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
  };

  /*
   * The standard Huffman tables of the JPEG specification (Annex K.3): for each, the number of
   * codes of each length 1 to 16, then the symbols in code order. Index 0 is luma, 1 chroma.
   */
  private static final int[][] DC_BITS = {
    {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
    {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0}
  };
  private static final int[][] DC_VALUES = {
    {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
    {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}
  };
  private static final int[][] AC_BITS = {
    {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d},
    {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77}
  };
  private static final int[][] AC_VALUES = {
    {
      0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
      0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
      0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
      0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
      0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
      0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
      0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
      0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
      0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
      0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
      0xf9, 0xfa
    },
    {
      0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
      0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
      0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
      0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
      0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
      0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
      0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
      0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
      0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
      0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
      0xf9, 0xfa
    }
  };

  private final JpegEncoder encoder;
  private final QuantTables tables;

  /*
   * Huffman code and length for each symbol, indexed [table][symbol].
   */
  private final int[][] dcCodes = new int[2][256];
  private final int[][] dcLengths = new int[2][256];
  private final int[][] acCodes = new int[2][256];
  private final int[][] acLengths = new int[2][256];

  private OutputStream out;
  /**
   * Holds bitCount pending bits, always fewer than 8 between calls.
   */
  private int bitBuffer;
  private int bitCount;

  ImageHost(Image image, int quality) {
    encoder = new JpegEncoder(this, image);
    tables = new QuantTables(this, quality);
    for (int t = 0; t < 2; t++) {
      buildCodes(DC_BITS[t], DC_VALUES[t], dcCodes[t], dcLengths[t]);
      buildCodes(AC_BITS[t], AC_VALUES[t], acCodes[t], acLengths[t]);
    }
  }

  /**
   * Canonical Huffman codes: codes of each length count up from the previous length's next code,
   * shifted left by one.
   */
  private static void buildCodes(int[] bits, int[] values, int[] codes, int[] lengths) {
    // Example with the luma DC counts: symbol 0 is 00, then the five length-3 codes are 010 to
    // 110.
    int code = 0;
    int k = 0;
    for (int length = 1; length <= 16; length++) {
      for (int i = 0; i < bits[length - 1]; i++) {
        codes[values[k]] = code++;
        lengths[values[k]] = length;
        k++;
      }
      // After the shift, the next length's codes start one bit longer.
      code <<= 1;
    }
  }

  void write(OutputStream stream) throws IOException {
    out = stream;
    marker(0xD8);
    writeHeaders();
    // Each component's DC prediction starts at 0 at the start of the scan.
    int[] lastDc = new int[encoder.componentCount];
    int[] block = new int[64];
    // Every sampling is 1, so an MCU is one block of each component in turn.
    for (int row = 0; row < encoder.blocksPerColumn[0]; row++) {
      // Block counts come from component 0 and serve every component, which holds only while all
      // components share one size.
      for (int col = 0; col < encoder.blocksPerLine[0]; col++) {
        for (int c = 0; c < encoder.componentCount; c++) {
          quantizeBlock((float[][]) encoder.components[c], row * 8, col * 8, (double[]) tables.divisorTables[encoder.quantTableIds[c]], block);
          int dc = block[0];
          // DC is coded as the change from the previous block of the same component.
          encodeBlock(block, dc - lastDc[c], encoder.dcTableIds[c], encoder.acTableIds[c]);
          lastDc[c] = dc;
        }
      }
    }
    // The last byte is filled with one bits.
    if (bitCount > 0) {
      // Seven one bits always complete the pending byte, whatever its fill. Any surplus bits stay
      // in the buffer and are never written.
      writeBits(0x7F, 7);
    }
    marker(0xD9);
    out.flush();
  }

  private void writeHeaders() throws IOException {
    // APP0: JFIF 1.01, no units, 1:1 pixel aspect, no thumbnail.
    segment(0xE0, 14);
    out.write(new byte[] {'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});

    // The length counts the encoded bytes, not the characters.
    byte[] comment = encoder.getCopyright().getBytes();
    segment(0xFE, comment.length);
    out.write(comment);

    // Each table is one id byte (precision 0, table id t) plus 64 one-byte entries. Each entry
    // must therefore fit in 1 to 255.
    segment(0xDB, 2 * 65);
    for (int t = 0; t < 2; t++) {
      int[] quant = (int[]) tables.quantTables[t];
      out.write(t);
      for (int k = 0; k < 64; k++) {
        // The tables are held in row-major order, but the file wants them in zigzag order.
        out.write(quant[ZIGZAG[k]]);
      }
    }

    // The payload is precision 1 byte, height 2, width 2 and count 1, which makes 6, then 3 bytes
    // per component. Height comes before width.
    segment(0xC0, 6 + 3 * encoder.componentCount);
    out.write(8);
    writeShort(encoder.imageHeight);
    writeShort(encoder.imageWidth);
    out.write(encoder.componentCount);
    for (int c = 0; c < encoder.componentCount; c++) {
      out.write(encoder.componentIds[c]);
      out.write((encoder.horizontalSampling[c] << 4) | encoder.verticalSampling[c]);
      out.write(encoder.quantTableIds[c]);
    }

    int length = 0;
    for (int t = 0; t < 2; t++) {
      // Each table is a class/id byte, 16 counts and its symbols. For example, a DC table is 17 +
      // 12 bytes.
      length += 17 + DC_VALUES[t].length + 17 + AC_VALUES[t].length;
    }
    segment(0xC4, length);
    for (int t = 0; t < 2; t++) {
      writeTable(t, DC_BITS[t], DC_VALUES[t]);
      // The high nibble 1 marks an AC table and 0 a DC table.
      writeTable(0x10 | t, AC_BITS[t], AC_VALUES[t]);
    }

    // The payload is the count byte, 2 bytes per component and the three spectral/approximation
    // bytes.
    segment(0xDA, 4 + 2 * encoder.componentCount);
    out.write(encoder.componentCount);
    for (int c = 0; c < encoder.componentCount; c++) {
      out.write(encoder.componentIds[c]);
      out.write((encoder.dcTableIds[c] << 4) | encoder.acTableIds[c]);
    }
    out.write(encoder.zigzagStart);
    out.write(encoder.zigzagEnd);
    out.write((encoder.successiveHigh << 4) | encoder.successiveLow);
  }

  private void writeTable(int classAndId, int[] bits, int[] values) throws IOException {
    out.write(classAndId);
    for (int i = 0; i < 16; i++) {
      out.write(bits[i]);
    }
    for (int i = 0; i < values.length; i++) {
      out.write(values[i]);
    }
  }

  private void marker(int code) throws IOException {
    out.write(0xFF);
    out.write(code);
  }

  /**
   * A marker and its length field, which counts itself and the payload.
   */
  private void segment(int code, int payload) throws IOException {
    marker(code);
    writeShort(payload + 2);
  }

  private void writeShort(int value) throws IOException {
    // Big-endian; values above 0xFFFF do not fit.
    out.write(value >> 8);
    out.write(value & 0xFF);
  }

  /**
   * Level-shifts an 8x8 block, transforms it with the AAN forward DCT and quantizes it. Samples
   * past the image's right and bottom edges repeat the edge, so padding adds no false detail.
   */
  private void quantizeBlock(float[][] plane, int top, int left, double[] divisors, int[] result) {
    double[] data = new double[64];
    for (int y = 0; y < 8; y++) {
      float[] line = plane[Math.min(top + y, encoder.imageHeight - 1)];
      for (int x = 0; x < 8; x++) {
        // Subtracting 128 centres 0 to 255 samples on zero before the DCT.
        data[y * 8 + x] = line[Math.min(left + x, encoder.imageWidth - 1)] - 128.0;
      }
    }
    // Rows first (step 1), then columns (step 8); both passes are needed for the 2-D transform.
    for (int i = 0; i < 8; i++) {
      dct(data, i * 8, 1);
    }
    for (int i = 0; i < 8; i++) {
      dct(data, i, 8);
    }
    for (int i = 0; i < 64; i++) {
      // The divisors are multipliers. floor(x + 0.5) rounds halves upward, so 2.5 gives 3 and -2.5
      // gives -2.
      result[i] = (int) Math.floor(data[i] * divisors[i] + 0.5);
    }
  }

  /**
   * One-dimensional AAN forward DCT of the 8 values at start, start + step, ... in place. The
   * outputs are scaled by the AAN factors that QuantTables folds into its divisors.
   */
  private static void dct(double[] d, int start, int step) {
    double d0 = d[start], d1 = d[start + step], d2 = d[start + 2 * step], d3 = d[start + 3 * step];
    double d4 = d[start + 4 * step], d5 = d[start + 5 * step], d6 = d[start + 6 * step], d7 = d[start + 7 * step];
    double tmp0 = d0 + d7, tmp7 = d0 - d7, tmp1 = d1 + d6, tmp6 = d1 - d6;
    double tmp2 = d2 + d5, tmp5 = d2 - d5, tmp3 = d3 + d4, tmp4 = d3 - d4;

    double tmp10 = tmp0 + tmp3, tmp13 = tmp0 - tmp3, tmp11 = tmp1 + tmp2, tmp12 = tmp1 - tmp2;
    d[start] = tmp10 + tmp11;
    d[start + 4 * step] = tmp10 - tmp11;
    double z1 = (tmp12 + tmp13) * 0.707106781;
    d[start + 2 * step] = tmp13 + z1;
    d[start + 6 * step] = tmp13 - z1;

    tmp10 = tmp4 + tmp5;
    tmp11 = tmp5 + tmp6;
    tmp12 = tmp6 + tmp7;
    double z5 = (tmp10 - tmp12) * 0.382683433;
    double z2 = 0.541196100 * tmp10 + z5;
    double z4 = 1.306562965 * tmp12 + z5;
    double z3 = tmp11 * 0.707106781;
    double z11 = tmp7 + z3, z13 = tmp7 - z3;
    d[start + 5 * step] = z13 + z2;
    d[start + 3 * step] = z13 - z2;
    d[start + step] = z11 + z4;
    d[start + 7 * step] = z11 - z4;
  }

  /**
   * Huffman-codes one quantized block: the DC difference, then the AC coefficients in zigzag order
   * as runs of zeros and values, with ZRL for 16 zeros and EOB after the last non-zero one.
   */
  private void encodeBlock(int[] block, int dcDiff, int dcTable, int acTable) throws IOException {
    int size = bitSize(dcDiff);
    writeBits(dcCodes[dcTable][size], dcLengths[dcTable][size]);
    writeValue(dcDiff, size);

    int run = 0;
    for (int k = 1; k < 64; k++) {
      int value = block[ZIGZAG[k]];
      if (value == 0) {
        run++;
        continue;
      }
      // The run nibble holds at most 15, so longer runs before a non-zero value go out as ZRLs of
      // 16. For example, 20 zeros then a 5 give one ZRL, then symbol 0x43. Trailing zeros never
      // produce a ZRL.
      while (run > 15) {
        writeBits(acCodes[acTable][0xF0], acLengths[acTable][0xF0]);
        run -= 16;
      }
      size = bitSize(value);
      int symbol = (run << 4) | size;
      writeBits(acCodes[acTable][symbol], acLengths[acTable][symbol]);
      writeValue(value, size);
      run = 0;
    }
    // EOB is written only when zeros remain; a block whose coefficient 63 is non-zero ends without
    // it.
    if (run > 0) {
      writeBits(acCodes[acTable][0], acLengths[acTable][0]);
    }
  }

  /**
   * The number of bits of the magnitude: 0 for 0, 1 for -1 and 1, 2 for -3 to -2 and 2 to 3, ...
   */
  private static int bitSize(int value) {
    int magnitude = value < 0 ? -value : value;
    int size = 0;
    while (magnitude > 0) {
      size++;
      magnitude >>= 1;
    }
    return size;
  }

  /**
   * A negative value is written as its ones' complement in size bits.
   */
  private void writeValue(int value, int size) throws IOException {
    if (size > 0) {
      // Subtracting 1 gives the complement in the low bits: -3 in 2 bits is 00, and -1 in 1 bit is
      // 0.
      writeBits(value < 0 ? value - 1 : value, size);
    }
  }

  /**
   * Appends the low count bits of bits, most significant first; each whole byte goes out, with a
   * 0x00 stuffed after every 0xFF so that no marker appears in the data.
   */
  private void writeBits(int bits, int count) throws IOException {
    // count plus the up to 7 pending bits must fit in the int. Codes of at most 16 bits stay
    // within 23.
    bitBuffer = (bitBuffer << count) | (bits & ((1 << count) - 1));
    bitCount += count;
    while (bitCount >= 8) {
      int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
      out.write(b);
      if (b == 0xFF) {
        out.write(0);
      }
      bitCount -= 8;
    }
    // Dropping the bits already sent keeps later shifts from overflowing.
    bitBuffer &= (1 << bitCount) - 1;
  }
}
