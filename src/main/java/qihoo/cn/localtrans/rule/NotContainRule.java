/*
 * Marks a successful TransResult as failed when its url contains a given text. The text is matched
 * literally or, with a second argument "e", as a regular expression found anywhere in the url. An
 * empty text or a wrong argument count leaves the rule disabled.
 */
package qihoo.cn.localtrans.rule;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qihoo.cn.localtrans.TransResult;

public class NotContainRule implements Rule {
    boolean enabled = false;
    boolean useRegex;
    String text;
    Pattern pattern;

    public NotContainRule(List<String> args) {
        int size = args.size();
        if (size == 1 || size == 2) {
            text = args.get(0);
            if (TextUtils.isEmpty(text)) {
                return;
            }
            useRegex = false;
            if (size == 2 && !TextUtils.isEmpty(args.get(1)) && args.get(1).equals("e")) {
                useRegex = true;
                // An invalid expression throws from Pattern.compile, out of the constructor.
                pattern = Pattern.compile(text);
            }
            enabled = true;
        }
    }

    @Override
    public String getName() {
        return "NotContain";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public TransResult apply(TransResult result) {
        // The url is never changed; only success can move from true to false.
        if (isEnabled() && result != null && result.success && !TextUtils.isEmpty(result.url)) {
            if (useRegex) {
                Matcher m = pattern.matcher(result.url);
                if (m.find()) {
                    result.success = false;
                }
            }
            else if (result.url.indexOf(text) >= 0) {
                result.success = false;
            }
        }
        return result;
    }
}
