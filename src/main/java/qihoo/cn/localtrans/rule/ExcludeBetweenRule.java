/*
 * Removes from a successful TransResult's url each span that runs from a start marker through the
 * next end marker, markers included, and keeps the text around the spans. The constructor reads
 * the start marker, the end marker, a count limit and an optional fourth argument. apply scans the
 * url left to right and copies the kept text into a builder.
 */
package qihoo.cn.localtrans.rule;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qihoo.cn.localtrans.TransResult;

public class ExcludeBetweenRule implements Rule {
    /**
     * Maximum number of spans to remove; -1, set from "n" or "N", means no limit.
     */
    int limit;
    boolean enabled = false;
    boolean useRegex;
    String startMarker;
    String endMarker;
    Pattern startPattern;
    Pattern endPattern;

    public ExcludeBetweenRule(List<String> args) {
        int size = args.size();
        if (size == 3 || size == 4) {
            startMarker = args.get(0);
            endMarker = args.get(1);
            String limitStr = args.get(2);
            if (TextUtils.isEmpty(startMarker) || TextUtils.isEmpty(endMarker) || TextUtils.isEmpty(limitStr)) {
                return;
            }
            if (limitStr.equals("n") || limitStr.equals("N")) {
                limit = -1;
            }
            else {
                try {
                    limit = Integer.parseInt(limitStr);
                } catch (Exception ee) {
                    return;
                }
            }
            useRegex = false;
            // Only an exact "e" in fourth place makes the markers regular expressions.
            // Pattern.compile is not caught, so an invalid expression throws out of the
            // constructor.
            if (size == 4 && !TextUtils.isEmpty(args.get(3)) && args.get(3).equals("e")) {
                useRegex = true;
                startPattern = Pattern.compile(startMarker);
                endPattern = Pattern.compile(endMarker);
            }
            enabled = true;
        }
    }

    @Override
    public String getName() {
        return "ExcludeBetween";
    }

    @Override
    public TransResult apply(TransResult result) {
        if (!isEnabled() || result == null || !result.success || TextUtils.isEmpty(result.url)) {
            return result;
        }
        StringBuilder newLink = new StringBuilder();
        int lastEnd = 0;    // end of the last excluded part
        int j = 0;          // search position
        int count = 0;      // number of excluded parts
        while (true) {
            int i;          // start of the excluded part
            int afterStart; // position right after the start marker
            if (!useRegex) {
                i = result.url.indexOf(startMarker, j);
                if (i < 0) {
                    break;
                }
                afterStart = startMarker.length() + i;
            }
            else {
                // The matcher runs on the suffix starting at j, so an anchor such as ^ matches at
                // the search position, and m's offsets are shifted back by j.
                String subUrl = result.url.substring(j);
                Matcher m = startPattern.matcher(subUrl);
                if (!m.find()) {
                    break;
                }
                afterStart = j + m.end();
                i = j + m.start();
            }
            if (!useRegex) {
                // The end marker is searched only after the start marker, so the two never
                // overlap.
                int k = result.url.indexOf(endMarker, afterStart);
                if (k < 0) {
                    break;
                }
                j = k + endMarker.length();
            }
            else {
                String subUrl = result.url.substring(afterStart);
                Matcher m = endPattern.matcher(subUrl);
                if (!m.find()) {
                    break;
                }
                j = afterStart + m.end();
            }
            if (j < 0) {
                break;
            }
            // Example: url "a[x]b[y]c" with markers "[" and "]" and no limit. The first pass
            // appends "a" and sets lastEnd to 4, and the second appends "b" and sets it to 8. The
            // third finds no "[", and the tail "c" gives "abc".
            newLink.append(result.url.substring(lastEnd, i));
            count++;
            // The loop stops when a span reaches the end of the url or the limit is reached. With
            // limit 2, spans after the second are kept by the tail append.
            if (j >= result.url.length() || limit >= 0 && count >= limit) {
                lastEnd = j;
                break;
            }
            lastEnd = j;
        }
        // Keeps whatever follows the last removed span, or the whole url if no complete pair was
        // found.
        newLink.append(result.url.substring(lastEnd));
        result.success = true;
        result.url = newLink.toString();
        return result;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
