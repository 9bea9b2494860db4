package net.pelmevia.iot.app.libraries;

import java.util.zip.Checksum;

/**
 * CRC-32 over 32-bit words, as the sensors' microcontroller CRC unit computes it over a firmware
 * image: polynomial 0x04C11DB7, initial value 0xFFFFFFFF, each 4-byte word taken little-endian as
 * a 32-bit value and shifted in MSB first, no reflection and no final xor. Bytes are gathered into
 * words in the order they come; a word is shifted in once its fourth byte arrives.
 */
public class Crc32Checksum implements Checksum {
    private static final int POLYNOMIAL = 0x04C11DB7;

    private int crc = 0xFFFFFFFF;
    private int word;
    private int wordBytes;

    @Override
    public void update(int b) {
        word |= (b & 0xFF) << (8 * wordBytes);
        if (++wordBytes == 4) {
            crc ^= word;
            for (int bit = 0; bit < 32; bit++)
                crc = crc < 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            word = 0;
            wordBytes = 0;
        }
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++)
            update(b[i]);
    }

    @Override
    public long getValue() {
        return crc & 0xFFFFFFFFL;
    }

    @Override
    public void reset() {
        crc = 0xFFFFFFFF;
        word = 0;
        wordBytes = 0;
    }
}
