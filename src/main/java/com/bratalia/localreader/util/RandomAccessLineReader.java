package com.bratalia.localreader.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads lines of a file through a buffer, from any byte position. Lines come back as
 * RandomAccessFile.readLine gives them: one char per byte, without the terminator (\n, \r or
 * \r\n). getFilePointer() is the position of the next byte to be read, so after a line it is the
 * start of the following one.
 */
public class RandomAccessLineReader implements Closeable {
    private static final int BUFFER_SIZE = 8192;
    private final RandomAccessFile file;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    // File position of buffer[0], bytes held and the next byte to hand out
    private long bufferStart = 0;
    private int bufferLength = 0;
    private int bufferPos = 0;

    public RandomAccessLineReader(File f, String mode) throws FileNotFoundException {
        file = new RandomAccessFile(f, mode);
    }

    public long getFilePointer() {
        return bufferStart + bufferPos;
    }

    public void seek(long pos) throws IOException {
        if (pos >= bufferStart && pos <= bufferStart + bufferLength) {
            bufferPos = (int) (pos - bufferStart);
            return;
        }
        file.seek(pos);
        bufferStart = pos;
        bufferLength = 0;
        bufferPos = 0;
    }

    /**
     * The next byte, or -1 at the end of the file.
     */
    private int read() throws IOException {
        if (bufferPos >= bufferLength) {
            bufferStart += bufferLength;
            file.seek(bufferStart);
            bufferLength = Math.max(file.read(buffer, 0, BUFFER_SIZE), 0);
            bufferPos = 0;
            if (bufferLength == 0) {
                return -1;
            }
        }
        return buffer[bufferPos++] & 0xff;
    }

    /**
     * The next line, or null at the end of the file.
     */
    public String readBufferedLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c = read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c == '\r') {
                long mark = getFilePointer();
                if (read() != '\n') {
                    seek(mark);
                }
                break;
            }
            line.append((char) c);
            c = read();
        }
        return line.toString();
    }

    public void close() throws IOException {
        file.close();
    }
}
