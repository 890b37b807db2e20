// Stand-in for the 360 account SDK's com.qihoo360.accounts.QihooAccount (SDK not served by any
// registry): one signed-in account as passed through IAccountManagerService. The callers read only
// getPlatform() (removeAccount accepts "default_360" alone); the other fields are what the local
// account store keeps: the account name, the user id (qid) and the Q/T sign-in cookies.
package com.qihoo360.accounts;

import android.os.Parcel;
import android.os.Parcelable;

public class QihooAccount implements Parcelable {
    private final String account;
    private final String qid;
    private final String q;
    private final String t;
    private final String platform;

    public QihooAccount(String account, String qid, String q, String t, String platform) {
        this.account = account;
        this.qid = qid;
        this.q = q;
        this.t = t;
        this.platform = platform;
    }

    protected QihooAccount(Parcel in) {
        account = in.readString();
        qid = in.readString();
        q = in.readString();
        t = in.readString();
        platform = in.readString();
    }

    public String getAccount() {
        return account;
    }

    public String getQid() {
        return qid;
    }

    public String getQ() {
        return q;
    }

    public String getT() {
        return t;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(account);
        dest.writeString(qid);
        dest.writeString(q);
        dest.writeString(t);
        dest.writeString(platform);
    }

    public static final Creator<QihooAccount> CREATOR = new Creator<QihooAccount>() {
        @Override
        public QihooAccount createFromParcel(Parcel in) {
            return new QihooAccount(in);
        }

        @Override
        public QihooAccount[] newArray(int size) {
            return new QihooAccount[size];
        }
    };
}
