package net.pelmevia.iot.app.libraries;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF (GIF89a) that loops forever: start the stream, set the delay, add the
 * frames, finish. Each frame is one image with its own 256-colour table, made from its most used
 * colours (15-bit), every other colour taking the nearest of them; the pixels are LZW-compressed.
 * The first frame sets the picture's size; larger later frames are cut to it.
 */
public class GifEncoder {
    private OutputStream out;
    private int delay;
    private int width;
    private int height;
    private boolean firstFrame;

    public void start(OutputStream out) throws IOException {
        this.out = out;
        firstFrame = true;
        out.write("GIF89a".getBytes("US-ASCII"));
    }

    /** The time each frame stays, in milliseconds (GIF keeps hundredths of a second). */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    public void addFrame(Bitmap frame) throws IOException {
        if (firstFrame) {
            width = frame.getWidth();
            height = frame.getHeight();
            // logical screen: no global colour table, 8 bits of colour resolution
            writeShort(width);
            writeShort(height);
            out.write(new byte[]{0x70, 0, 0});
            // NETSCAPE2.0 application extension: loop count 0 = forever
            out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{0x03, 0x01, 0, 0, 0});
            firstFrame = false;
        }
        int w = Math.min(width, frame.getWidth());
        int h = Math.min(height, frame.getHeight());
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);

        // graphic control: leave the frame in place, no transparency, the delay
        out.write(new byte[]{0x21, (byte) 0xF9, 0x04, 0x04});
        writeShort(delay);
        out.write(new byte[]{0, 0});
        // image descriptor at (0,0) with a local table of 256 colours
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        out.write(0x87);

        byte[] indexes = new byte[argb.length];
        out.write(quantise(argb, indexes));
        out.write(8);
        new Lzw(out).encode(indexes);
        out.write(0);
    }

    public void finish() throws IOException {
        out.write(0x3B);
        out.flush();
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /** Fills indexes with each pixel's palette entry and returns the palette (768 bytes). */
    private static byte[] quantise(int[] argb, byte[] indexes) {
        int[] count = new int[1 << 15];
        for (int pixel : argb)
            count[rgb15(pixel)]++;
        Integer[] used = new Integer[1 << 15];
        int n = 0;
        for (int c = 0; c < count.length; c++)
            if (count[c] > 0)
                used[n++] = c;
        Arrays.sort(used, 0, n, (a, b) -> count[b] - count[a]);
        int size = Math.min(n, 256);

        byte[] palette = new byte[256 * 3];
        int[][] entries = new int[size][3];
        for (int i = 0; i < size; i++) {
            for (int k = 0; k < 3; k++) {
                int five = (used[i] >> (10 - 5 * k)) & 0x1F;
                entries[i][k] = (five << 3) | (five >> 2);
                palette[i * 3 + k] = (byte) entries[i][k];
            }
        }
        // every colour present gets its nearest palette entry
        int[] map = new int[1 << 15];
        for (int u = 0; u < n; u++) {
            int c = used[u];
            if (u < size) {
                map[c] = u;
                continue;
            }
            int r = (c >> 10) << 3, g = ((c >> 5) & 0x1F) << 3, b = (c & 0x1F) << 3;
            int best = 0, bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                int dr = entries[i][0] - r, dg = entries[i][1] - g, db = entries[i][2] - b;
                int distance = dr * dr + dg * dg + db * db;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            map[c] = best;
        }
        for (int i = 0; i < argb.length; i++)
            indexes[i] = (byte) map[rgb15(argb[i])];
        return palette;
    }

    private static int rgb15(int argb) {
        return ((argb >> 9) & 0x7C00) | ((argb >> 6) & 0x3E0) | ((argb >> 3) & 0x1F);
    }

    /** GIF's variable-length LZW over 8-bit pixels, written in data sub-blocks of up to 255 bytes. */
    private static class Lzw {
        private static final int CLEAR = 256;
        private static final int END = 257;
        private static final int MAX_CODES = 4096;

        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int blockLength;
        private int bits;
        private int bitCount;
        private int codeSize;
        private int maxCode;
        private int next;
        private boolean clearing;
        // code of (prefix code, pixel) = table[prefix * 256 + pixel]; 0 = none
        private final short[] table = new short[MAX_CODES * 256];
        private final int[] keys = new int[MAX_CODES];

        Lzw(OutputStream out) {
            this.out = out;
        }

        void encode(byte[] pixels) throws IOException {
            codeSize = 9;
            maxCode = (1 << codeSize) - 1;
            next = END + 1;
            write(CLEAR);
            if (pixels.length > 0) {
                int prefix = pixels[0] & 0xFF;
                for (int i = 1; i < pixels.length; i++) {
                    int pixel = pixels[i] & 0xFF;
                    int key = prefix * 256 + pixel;
                    if (table[key] != 0) {
                        prefix = table[key];
                        continue;
                    }
                    write(prefix);
                    prefix = pixel;
                    if (next < MAX_CODES) {
                        keys[next] = key;
                        table[key] = (short) next++;
                    } else {
                        for (int code = END + 1; code < MAX_CODES; code++)
                            table[keys[code]] = 0;
                        next = END + 1;
                        clearing = true;
                        write(CLEAR);
                    }
                }
                write(prefix);
            }
            write(END);
            if (bitCount > 0)
                put(bits);
            if (blockLength > 0)
                flushBlock();
        }

        /** Writes a code at the current width, then widens the codes as the table fills. */
        private void write(int code) throws IOException {
            bits |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                put(bits);
                bits >>>= 8;
                bitCount -= 8;
            }
            if (clearing) {
                codeSize = 9;
                maxCode = (1 << codeSize) - 1;
                clearing = false;
            } else if (next > maxCode && codeSize < 12) {
                codeSize++;
                maxCode = codeSize == 12 ? MAX_CODES : (1 << codeSize) - 1;
            }
        }

        private void put(int b) throws IOException {
            block[blockLength++] = (byte) b;
            if (blockLength == 255)
                flushBlock();
        }

        private void flushBlock() throws IOException {
            out.write(blockLength);
            out.write(block, 0, blockLength);
            blockLength = 0;
        }
    }
}
