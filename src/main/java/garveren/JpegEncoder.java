package garveren;

import javax.microedition.lcdui.Image;

/**
<code>JpegEncoder</code> holds the setup for encoding an image as JPEG
 * and converts the image into Y, Cb and Cr component arrays.
 *
 */
class JpegEncoder {

    public Image sourceImage;
    String copyright;

    /**
     * Width of the image.
     */
    public int imageWidth;
    /**
     * Height of the image.
     */
    public int imageHeight;
    /**
     * Size of a block.
     */
    public int blockSize = 8;
    /**
     * Number of color components.
     */
    public int componentCount = 3;
    /**
     * Array of components.
     */
    public Object[] components;
    /**
     * Array of component ids.
     */
    public int[] componentIds = {1, 2, 3};
    /**
     * Array of component horizontal samplings.
     */
    public int[] horizontalSampling = {1, 1, 1};
    /**
     * Array of component vertical samplings.
     */
    public int[] verticalSampling = {1, 1, 1};
    /**
     * Array of component quantization table ids.
     */
    public int[] quantTableIds = {0, 1, 1};
    /**
     * Array of component dc table ids.
     */
    public int[] dcTableIds = {0, 1, 1};
    /**
     * Array of component ac table ids.
     */
    public int[] acTableIds = {0, 1, 1};
    /**
     * Array stating if component has horizontal padding.
     */
    public boolean[] horizontalPadded = {false, false, false};
    /**
     * Array stating if component has vertical padding.
     */
    public boolean[] verticalPadded = {false, false, false};
    /**
     * Spectral selection 0..63 covers every coefficient of an 8x8 block. Zero
     * successive-approximation bits means single-pass coding.
     */
    public int zigzagStart = 0;
    public int zigzagEnd = 63;
    public int successiveHigh = 0;
    public int successiveLow = 0;

    /**
     * Array of padded component widths.
     */
    public int[] paddedWidths;
    /**
     * Array of padded component heights.
     */
    public int[] paddedHeights;
    /**
     * Array of component blocks per line.
     */
    public int[] blocksPerLine;
    /**
     * Array of component blocks per column.
     */
    public int[] blocksPerColumn;
    /**
     * Max horizontal sampling.
     */
    public int maxHorizontalSampling;
    /**
     * Max vertical sampling.
     */
    public int maxVerticalSampling;

    /**
     * All conversion happens here. The whole image is read into memory and three float planes of
     * the padded size are built.
     */
    public JpegEncoder(ImageHost imageHost, Image image) {
        components = new Object[componentCount];

        paddedWidths = new int[componentCount];
        paddedHeights = new int[componentCount];
        blocksPerLine = new int[componentCount];
        blocksPerColumn = new int[componentCount];

        sourceImage = image;
        imageWidth = sourceImage.getWidth();
        imageHeight = sourceImage.getHeight();
        copyright = "JPEG Encoder Copyright 1998, Jordan Sample and Example Labs.  ";

        convertColorSpace();
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * Converts the RGB color space to JPEG color space value arrays.
     */
    private void convertColorSpace() {

        // Holds one packed ARGB int per pixel, with a scan length equal to the width.
        final int[] pixels = new int[imageWidth * imageHeight];

        sourceImage.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        // Finding the maximum horizontal and vertical sampling values
        maxHorizontalSampling = 1;
        maxVerticalSampling = 1;
        for (int i = 0; i < componentCount; ++i) {
            maxHorizontalSampling = Math.max(maxHorizontalSampling, horizontalSampling[i]);
            maxVerticalSampling = Math.max(maxVerticalSampling, verticalSampling[i]);
        }

        // Computes the blocks for each component and subsamples and computes padding when necessary
        //
        for (int i = 0; i < componentCount; ++i) {
            // computing the padded width and height
            // padding only for the 64 point block
            // when samples less than 64 (8x8) multiply the width by the ratio of horizontal and maximum horizontal range
            paddedWidths[i] = (imageWidth % 8 != 0 ? (int) Math.ceil(imageWidth / 8.0) << 3 : imageWidth) / maxHorizontalSampling * horizontalSampling[i];
            // Flags padding when the rounded width differs from the unrounded scaled width. A
            // width of 100 gets flagged, while 96 does not.
            if (paddedWidths[i] != imageWidth / maxHorizontalSampling * horizontalSampling[i]) {
                horizontalPadded[i] = true;
            }
            blocksPerLine[i] = (int) Math.ceil(paddedWidths[i] / 8.0);
            // Same rounding for height. For example, height 75 becomes 80, giving 10 block rows.
            paddedHeights[i] = (imageHeight % 8 != 0 ? (int) Math.ceil(imageHeight / 8.0) << 3 : imageHeight) / maxVerticalSampling * verticalSampling[i];
            if (paddedHeights[i] != imageHeight / maxVerticalSampling * verticalSampling[i]) {
                verticalPadded[i] = true;
            }
            blocksPerColumn[i] = (int) Math.ceil(paddedHeights[i] / 8.0);
        }

        // All three planes use component 0's padded size. This is valid only while the samplings
        // stay 1, as set above. The padding cells beyond the image stay 0.
        final float[][] yPlane = new float[paddedHeights[0]][paddedWidths[0]];
        final float[][] crPlane = new float[paddedHeights[0]][paddedWidths[0]];
        final float[][] cbPlane = new float[paddedHeights[0]][paddedWidths[0]];

        int index = 0;
        for (int y = 0; y < imageHeight; y++) {

            for (int x = 0; x < imageWidth; x++) {

                // Pulls 8-bit channels from the packed ARGB int. Alpha is ignored.
                final int r = (pixels[index] >> 16) & 0xFF;
                final int g = (pixels[index] >> 8) & 0xFF;
                final int b = (pixels[index]) & 0xFF;

                // Converts the RGB values to YCbCr, chroma offset by 128
                yPlane[y][x] = (float) (0.299 * r + 0.587 * g + 0.114 * b);
                // The chroma planes are offset by 128, so a gray pixel gives Cb and Cr near 128.
                // For example, r=g=b=200 gives Y 200, Cb 128.
                cbPlane[y][x] = 128F + (float) (-0.16874 * r - 0.33126 * g + 0.5 * b);
                crPlane[y][x] = 128F + (float) (0.5 * r - 0.41869 * g - 0.08131 * b);
                ++index;
            }
        }

        // Places color component values in array
        components[0] = yPlane;
        // Order is Y, Cb, Cr, to match componentIds 1, 2, 3 and the table ids 0, 1, 1.
        components[1] = cbPlane;
        components[2] = crPlane;
    }

}
