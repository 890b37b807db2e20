/*
 * Defines a phone-card value holding a slot index and a card number that can be sent through an
 * Android Parcel. writeToParcel writes the two fields, the Parcel constructor reads them back in
 * the same order, and CREATOR lets the framework rebuild single instances or typed arrays.
 */
package com.qihoo360.mobilesafe.dual.byIntent;

import android.os.Parcel;
import android.os.Parcelable;

import com.qihoo360.mobilesafe.dual.base.DualTelephonyBase;
import com.qihoo360.mobilesafe.dual.base.PhoneCardBase;

public class BaseDualTelephonyByIntentImp extends DualTelephonyBase {

    public static class PhoneCardImp extends PhoneCardBase implements Parcelable {

        /**
         * 卡槽编号
         */
        private final int slotIndex;
        /**
         * 卡号
         */
        private final String cardNumber;

        @Override
        public int describeContents() {
            // Returning 0 declares that the parcel holds no special objects such as file
            // descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the reads in the Parcel constructor, or the slot and
            // number are read from the wrong positions.
            dest.writeInt(slotIndex);
            dest.writeString(cardNumber);
        }

        /**
         * Android looks up this public static field by name to unparcel the type, so it must stay
         * named CREATOR.
         */
        public static final Creator<PhoneCardImp> CREATOR = new Creator<PhoneCardImp>() {
            @Override
            public PhoneCardImp createFromParcel(Parcel source) {
                return new PhoneCardImp(source);
            }

            @Override
            public PhoneCardImp[] newArray(int size) {
                return new PhoneCardImp[size];
            }
        };

        public PhoneCardImp(Parcel source) {
            this.slotIndex = source.readInt();
            this.cardNumber = source.readString();
        }

    }
}
