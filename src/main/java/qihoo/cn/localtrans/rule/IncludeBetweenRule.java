/*
 * Keeps only the text between each start marker and the next end marker in a successful
 * TransResult's url, joins these pieces and drops everything else, markers included. Arguments are
 * the start marker, the end marker, a limit ("n" or "N" for none) and an optional "e" that makes
 * the markers regular expressions. A url without any complete pair ends up empty and unsuccessful.
 */
package qihoo.cn.localtrans.rule;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.TransResult;

public class IncludeBetweenRule implements Rule {
    String startMarker;
    String endMarker;
    /**
     * Maximum number of pieces to keep; -1 means no limit.
     */
    int limit;
    boolean enabled = false;
    boolean useRegex;
    Pattern startPattern;
    Pattern endPattern;

    public IncludeBetweenRule(List<String> args) {
        int size = args.size();
        if (size == 3 || size == 4) {
            startMarker = args.get(0);
            endMarker = args.get(1);
            String msg = args.get(2);
            if (TextUtils.isEmpty(startMarker) || TextUtils.isEmpty(endMarker) || TextUtils.isEmpty(msg)) {
                return;
            }
            if (msg.equals("n") || msg.equals("N")) {
                limit = -1;
            }
            else {
                try {
                    limit = Integer.parseInt(msg);
                } catch (Exception localException) {
                    return;
                }
            }
            useRegex = false;
            if (size == 4 && !TextUtils.isEmpty(args.get(3)) && args.get(3).equals("e")) {
                useRegex = true;
                // An invalid expression throws from Pattern.compile, out of the constructor.
                startPattern = Pattern.compile(startMarker);
                endPattern = Pattern.compile(endMarker);
            }
            enabled = true;
        }
    }

    @Override
    public String getName() {
        return "IncludeBetween";
    }

    @Override
    public TransResult apply(TransResult result) {
        if (!isEnabled() || result == null || !result.success || TextUtils.isEmpty(result.url)) {
            return result;
        }
        StringBuilder newLink = new StringBuilder();
        boolean hasKeep = false;
        int k = 0;    // search position
        int j = 0;    // total count
        // The body runs at least once, so a limit of 0 still keeps the first piece. The loop ends
        // at the end of the url or once j reaches the limit.
        do {
            int l;    // end of the start marker, relative to k
            if (!useRegex) {
                int i = result.url.indexOf(startMarker, k);
                if (i < 0) {
                    break;
                }
                // l is measured from k in both modes, so begin is absolute. For example, with k 0
                // and "[" at index 1, l is 2.
                l = i + startMarker.length() - k;
            }
            else {
                String subUrl = result.url.substring(k);
                Matcher m = startPattern.matcher(subUrl);
                if ( m.find() ) {
                    l = m.end();
                }
                else {
                    break;
                }
            }
            int begin = k + l;
            int end;
            if (!useRegex) {
                int i = result.url.indexOf(endMarker, begin);
                if (i < 0) {
                    break;
                }
                k = i + endMarker.length();
                end = i;
            }
            else {
                String subUrl = result.url.substring(begin);
                Matcher m = endPattern.matcher(subUrl);
                if ( m.find() ) {
                    // end and k are shifted by begin because the matcher ran on the suffix
                    // starting there.
                    end = m.start() + begin;
                    k = begin + m.end();
                }
                else {
                    break;
                }
            }
            // Example: url "a[x]b[y]c" with "[" and "]" keeps "x" and then "y", giving "xy".
            newLink.append(result.url.substring(begin, end));
            hasKeep = true;
            ++j;
        }
        while ((k < result.url.length()) && ((this.limit < 0) || (j < this.limit)));

        if (!hasKeep) {
            Logger.error("IncludeBetween", "trans fail:" + result.url);
        }

        // success records whether any piece was kept, and the url becomes the kept text, which is
        // empty if nothing was kept.
        result.success = hasKeep;
        result.url = newLink.toString();

        return result;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
