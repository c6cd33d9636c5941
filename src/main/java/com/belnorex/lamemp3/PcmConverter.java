package com.belnorex.lamemp3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's LAME encoder (native code, not available here): converts a raw
 * mono 16-bit PCM recording into a playable file. Without the MP3 encoder the output is a WAV
 * container holding the same samples; players recognise it by its header.
 */
public class PcmConverter {
    /**
     * @param sampleRate the recording's sample rate, e.g. 16000
     * @param bitRate    the MP3 bit rate in kbps the encoder would use (not used by the WAV form)
     * @param quality    the encoder's quality setting (not used by the WAV form)
     */
    public static void convert(File pcmFile, File outFile, int sampleRate, int bitRate, int quality) throws IOException {
        // The length is read before copying, because the header that carries it comes first in the
        // file.
        long dataLength = pcmFile.length();
        InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        try {
            // The output is mono, 16-bit: the converter assumes the input is raw samples with no
            // header of its own.
            writeWavHeader(out, dataLength, sampleRate, 1, 16);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Writes the 44-byte canonical WAV header, little-endian throughout.
     */
    private static void writeWavHeader(OutputStream out, long dataLength, int sampleRate, int channels, int bits) throws IOException {
        // Bytes per second, e.g. 16000 Hz × 1 channel × 16 bits / 8 = 32000.
        int byteRate = sampleRate * channels * bits / 8;
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        // RIFF size is the file length minus the 8 bytes of "RIFF" and this field: 36 header bytes
        // plus the data.
        writeInt(out, (int) (36 + dataLength));
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        // The fmt chunk's size, 16, is the plain PCM form, and format tag 1 below means
        // uncompressed PCM.
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, channels);
        writeInt(out, sampleRate);
        writeInt(out, byteRate);
        // Block align is the bytes in one sample frame: 1 × 16 / 8 = 2.
        writeShort(out, channels * bits / 8);
        writeShort(out, bits);
        out.write(new byte[]{'d', 'a', 't', 'a'});
        writeInt(out, (int) dataLength);
    }

    /**
     * Least significant byte first, as WAV requires.
     */
    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}
