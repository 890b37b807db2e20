/*
 * One named, switchable step that transforms a TransResult.
 */
package qihoo.cn.localtrans.rule;

import qihoo.cn.localtrans.TransResult;

public interface Rule {
    public String getName();
    public TransResult apply(TransResult result);
    public boolean isEnabled();
}
