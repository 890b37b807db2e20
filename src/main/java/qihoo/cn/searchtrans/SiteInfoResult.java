/*
 * Holds one parsed search result (title, description, host and jump URL) and can be passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must use the same
 * field order. isHostBlocked asks the RuleManager singleton about host.
 */
package qihoo.cn.searchtrans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import qihoo.cn.localtrans.RuleManager;

public class SiteInfoResult implements Parcelable {
    public String title;
    public String desc;
    public String host;
    public String jumpUrl;

    public SiteInfoResult() {
    }

    /**
     * 判断此域名是否有对应规则
     */
    public boolean isHostBlocked() {
        // Returns whatever RuleManager reports for host, which may be null if parsing did not fill
        // it.
        return RuleManager.getInstance().hasRules(host);
    }

    /**
     * 判断信息是否完整
     */
    public boolean isComplete() {
        // This is the check parseHtml applies: all four fields must be non-empty, or the item is
        // dropped.
        return !TextUtils.isEmpty(title)
                && !TextUtils.isEmpty(desc)
                && !TextUtils.isEmpty(host)
                && !TextUtils.isEmpty(jumpUrl);
    }

    /**
     * 返回node信息的字符串
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("node:{\n");
        buf.append("title:" + title
                + "\ndesc:" + desc
                + "\nhost:" + host
                + "\njumpUrl:" + jumpUrl
                + "\n");
        buf.append("}");
        return buf.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order title, desc, host, jumpUrl must match the read order in the Parcel
        // constructor, or the fields are swapped on the receiving side.
        parcel.writeString(title);
        parcel.writeString(desc);
        parcel.writeString(host);
        parcel.writeString(jumpUrl);
    }

    protected SiteInfoResult(Parcel in) {
        title = in.readString();
        desc = in.readString();
        host = in.readString();
        jumpUrl = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SiteInfoResult> CREATOR = new Parcelable.Creator<SiteInfoResult>() {
        @Override
        public SiteInfoResult createFromParcel(Parcel in) {
            return new SiteInfoResult(in);
        }

        @Override
        public SiteInfoResult[] newArray(int size) {
            return new SiteInfoResult[size];
        }
    };
}
