// Stand-in for the 360 account SDK's com.qihoo360.accounts.base.common.ILocalAccountsCallback (SDK
// not served by any registry). The tree only declares a field of this type
// (SvcConfigHolder.callback) and calls nothing on it.
package com.qihoo360.accounts.base.common;

public interface ILocalAccountsCallback {
}
