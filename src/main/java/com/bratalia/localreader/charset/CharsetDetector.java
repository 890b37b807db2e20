package com.bratalia.localreader.charset;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;
import org.mozilla.intl.chardet.nsPSMDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Guesses the charset of a byte stream: a byte order mark first, else jchardet, which reads until
 * it is sure or MAX_READ bytes have gone by.
 */
public class CharsetDetector {
    private static final int MAX_READ = 512 * 1024;
    private String found = null;

    /**
     * Candidate charset names, best first, each one that Charset.forName accepts. Text that is
     * plain ASCII gives UTF-8, and GB2312 is widened to its superset GB18030. UTF-16 without a
     * byte order mark is not offered. Empty when nothing matched.
     */
    public String[] detect(InputStream in) throws IOException {
        found = null;
        byte[] bom = new byte[3];
        int bomLength = readFully(in, bom);
        if (bomLength >= 3 && (bom[0] & 0xff) == 0xef && (bom[1] & 0xff) == 0xbb && (bom[2] & 0xff) == 0xbf) {
            return new String[] {"UTF-8"};
        }
        if (bomLength >= 2 && (bom[0] & 0xff) == 0xff && (bom[1] & 0xff) == 0xfe) {
            return new String[] {"UTF-16LE"};
        }
        if (bomLength >= 2 && (bom[0] & 0xff) == 0xfe && (bom[1] & 0xff) == 0xff) {
            return new String[] {"UTF-16BE"};
        }
        nsDetector detector = new nsDetector(nsPSMDetector.CHINESE);
        detector.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
                found = charset;
            }
        });

        byte[] buf = new byte[4096];
        int len;
        int total = 0;
        boolean ascii = true;
        boolean done = false;
        if (bomLength > 0) {
            total = bomLength;
            ascii = detector.isAscii(bom, bomLength);
            if (!ascii) {
                done = detector.DoIt(bom, bomLength, false);
            }
        }
        while (!done && total < MAX_READ && (len = in.read(buf, 0, buf.length)) != -1) {
            total += len;
            if (ascii) {
                ascii = detector.isAscii(buf, len);
            }
            if (!ascii) {
                done = detector.DoIt(buf, len, false);
            }
        }
        detector.DataEnd();

        List<String> result = new ArrayList<String>();
        if (ascii) {
            result.add("UTF-8");
        } else if (found != null) {
            addSupported(result, found);
        } else {
            String[] probable = detector.getProbableCharsets();
            if (probable != null) {
                for (String name : probable) {
                    addSupported(result, name);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int length = 0;
        int n;
        while (length < buf.length && (n = in.read(buf, length, buf.length - length)) != -1) {
            length += n;
        }
        return length;
    }

    private static void addSupported(List<String> result, String name) {
        if ("GB2312".equals(name)) {
            name = "GB18030";
        }
        try {
            if (name != null && !name.startsWith("UTF-16") && Charset.isSupported(name) && !result.contains(name)) {
                result.add(name);
            }
        } catch (IllegalArgumentException e) {
            // "nomatch" and other names Java does not know
        }
    }
}
