/*
 * Deletes every match of the regular expression given as first argument from a successful,
 * non-empty url. Extra arguments are ignored, and an empty list leaves the rule disabled.
 */
package qihoo.cn.localtrans.rule;

import android.text.TextUtils;

import java.util.List;

import qihoo.cn.localtrans.TransResult;

public class ExcludeMatchRule implements Rule {
    private String pattern;
    boolean enabled = false;

    public ExcludeMatchRule(List<String> args) {
        if (args.size() >= 1) {
            pattern = args.get(0);
            enabled = true;
        }
    }

    @Override
    public String getName() {
        return "ExcludeMatch";
    }

    @Override
    public TransResult apply(TransResult result) {
        if (isEnabled() && result != null && result.success && !TextUtils.isEmpty(result.url)) {
            // replaceAll compiles the pattern on each call, so an invalid pattern throws here
            // rather than at construction.
            result.url = result.url.replaceAll(pattern, "");
        }
        return result;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
