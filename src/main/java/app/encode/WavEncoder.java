/*
 * Wraps a raw PCM file in a 44-byte RIFF/WAVE header and copies the samples after it. encode
 * passes the source path and the format given at construction to writeWav, which sizes the header
 * from the source file's length before copying.
 */
package app.encode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import log.Logger;
import app.media.AudioFormatInfo;

public class WavEncoder extends AudioEncoder {
    private AudioFormatInfo format;

    /**
     * The format is stored as given and used only when encode runs.
     */
    WavEncoder(String file, AudioFormatInfo formatInfo) {
        super(file);
        this.format = formatInfo;
    }

    /**
     * Fields are little-endian. Channel count, block align and bits per sample fill only their low
     * byte, so values above 255 wrap, and dataSize keeps only its low 32 bits.
     */
    public static byte[] createWavHeader(long dataSize, int sampleRate, int channelCount, int bitsPerSample) {

        // The RIFF size counts everything after its own tag and size field: the 36 remaining
        // header bytes plus the data.
        long totalDataLen = dataSize + 36;
        // For 44100 Hz stereo 16-bit: 16 * 2 * 44100 / 8 = 176400 bytes per second, with a block
        // align of 2 * 16 / 8 = 4.
        long byteRate = bitsPerSample * channelCount * sampleRate / 8;
        byte[] wavHeader = new byte[]{
                // RIFF/WAVE header
                'R', 'I', 'F', 'F',
                (byte) (totalDataLen & 0xff),
                (byte) ((totalDataLen >> 8) & 0xff),
                (byte) ((totalDataLen >> 16) & 0xff),
                (byte) ((totalDataLen >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                // 'fmt ' chunk
                'f', 'm', 't', ' ',
                16, 0, 0, 0,
                // format = 1
                1, 0,
                (byte) channelCount,
                0,
                // sampleRate, int
                (byte) (sampleRate & 0xff),
                (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff),
                (byte) ((sampleRate >> 24) & 0xff),
                // byteRate
                (byte) (byteRate & 0xff),
                (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff),
                (byte) ((byteRate >> 24) & 0xff),
                // block align
                (byte) (channelCount * bitsPerSample / 8),
                0,
                // bitsPerSample
                (byte) bitsPerSample, 0,
                // data
                'd', 'a', 't', 'a',
                (byte) (dataSize & 0xff),
                (byte) ((dataSize >> 8) & 0xff),
                (byte) ((dataSize >> 16) & 0xff),
                (byte) ((dataSize >> 24) & 0xff)
        };
        return wavHeader;
    }

    private static void writeWavHeader(FileOutputStream out, long rawDataSize, int sampleRate, int channelCount, int bitsPerSample) throws IOException {
        // 44 is the full length of the array createWavHeader builds.
        out.write(createWavHeader(rawDataSize, sampleRate, channelCount, bitsPerSample), 0, 44);
    }

    public void writeWav(String rawFilePath, String wavFilePath, AudioFormatInfo formatInfo) {
        Logger.debug("XmgWavEncoder", "Wav " + formatInfo);
        byte[] data = new byte[1024];
        FileInputStream in = null;// 音频源文件
        FileOutputStream out = null;// 创建输出文件
        try {
            in = new FileInputStream(rawFilePath);
            out = new FileOutputStream(wavFilePath);
            // The data size is the source length at this moment, so the header matches the copy
            // only while the file stays unchanged.
            writeWavHeader(out, in.getChannel().size(), formatInfo.sampleRate, formatInfo.channelCount, formatInfo.bitWidth);
            int read;
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while ((read = in.read(data)) > 0) {
                out.write(data, 0, read);
            }
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so a failed copy can leave a partial file.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void encode(String destPath) {
        writeWav(filePath, destPath, format);
    }
}
