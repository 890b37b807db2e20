/*
 * Rejects a successful TransResult whose url is empty or shorter than a length given as the single
 * integer argument. With any other argument count, or a non-integer value, the rule stays disabled
 * and passes results through unchanged.
 */
package qihoo.cn.localtrans.rule;

import android.text.TextUtils;

import java.util.List;

import qihoo.cn.localtrans.TransResult;

public class CheckLengthRule implements Rule {
    int maxLength;
    boolean enabled = false;

    public CheckLengthRule(List<String> args) {
        if (args.size() == 1) {
            try {
                maxLength = Integer.parseInt(args.get(0));
            } catch (Throwable ee) {
                return;
            }
            enabled = true;
        }
    }

    @Override
    public String getName() {
        return "CheckLength";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public TransResult apply(TransResult result) {
        if (isEnabled() && result != null && result.success) {
            // With maxLength 20, a 19-character url fails, while a url of 20 or more characters
            // keeps success.
            if (TextUtils.isEmpty(result.url) || result.url.length() < maxLength) {
                result.success = false;
            }
        }

        return result;
    }
}
