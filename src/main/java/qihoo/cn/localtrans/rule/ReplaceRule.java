/*
 * Rewrites a successful, non-empty url by replacing every match of a regular expression with a
 * replacement, both taken from the first two arguments; further arguments are ignored.
 */
package qihoo.cn.localtrans.rule;

import android.text.TextUtils;

import java.util.List;

import qihoo.cn.localtrans.TransResult;

public class ReplaceRule implements Rule {
    private String pattern;
    private String replacement;
    boolean enabled = false;

    public ReplaceRule(List<String> args) {
        if (args.size() >= 2) {
            pattern = args.get(0);
            replacement = args.get(1);
            enabled = true;
        }
    }

    @Override
    public String getName() {
        return "Replace";
    }

    @Override
    public TransResult apply(TransResult result) {
        if (isEnabled() && result != null && result.success && !TextUtils.isEmpty(result.url)) {
            // String.replaceAll gives the replacement special syntax: $1 inserts group 1, and a
            // backslash escapes.
            result.url = result.url.replaceAll(pattern, replacement);
        }
        return result;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
