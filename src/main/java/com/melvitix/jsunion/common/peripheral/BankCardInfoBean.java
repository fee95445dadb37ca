/*
 * Holds one bank card read and moves it between Android components as a Parcelable. Reader code
 * fills the public fields directly; for example Vi218 sets the card number and two track fields
 * after an encrypted-track read. The Parcel constructor and writeToParcel must list the fields in
 * the same order, because a Parcel is read back strictly in sequence.
 */
package com.melvitix.jsunion.common.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the data read from a bank card. Field meanings follow the inline comments.
 */
public class BankCardInfoBean implements Parcelable {
    /**
     * cardType is the only primitive; every other field is a String that stays null when a read
     * does not supply it.
     */
    public int cardType;            //卡类型
    public String cardNo;            //卡号
    public String ICChipData;            //IC卡55域数据
    public String oneMagneticTrack;            //一磁道
    public String twoMagneticTrack;            //二磁道
    public String threeMagneticTrack;            //三磁道
    public String ICSerialNumber;            //卡序列号
    public String UID;            //非接卡UID
    public String balance;            //电子现金余额
    public String balanceUpperLimit;            //电子现金余额上限
    public String singleTransactionLimit;            //单笔交易限额

    public BankCardInfoBean() {

    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both methods, or every later field shifts.
     */
    public BankCardInfoBean(Parcel in) {
        cardType = in.readInt();
        cardNo = in.readString();
        ICChipData = in.readString();
        oneMagneticTrack = in.readString();
        twoMagneticTrack = in.readString();
        threeMagneticTrack = in.readString();
        ICSerialNumber = in.readString();
        UID = in.readString();
        balance = in.readString();
        balanceUpperLimit = in.readString();
        singleTransactionLimit = in.readString();
    }

    /**
     * Used by Android to rebuild instances, and arrays of them, when unparcelling.
     */
    public static final Creator<BankCardInfoBean> CREATOR = new Creator<BankCardInfoBean>() {
        @Override
        public BankCardInfoBean createFromParcel(Parcel in) {
            return new BankCardInfoBean(in);
        }

        @Override
        public BankCardInfoBean[] newArray(int size) {
            return new BankCardInfoBean[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the wire order the Parcel constructor depends on.
        dest.writeInt(cardType);
        dest.writeString(cardNo);
        dest.writeString(ICChipData);
        dest.writeString(oneMagneticTrack);
        dest.writeString(twoMagneticTrack);
        dest.writeString(threeMagneticTrack);
        dest.writeString(ICSerialNumber);
        dest.writeString(UID);
        dest.writeString(balance);
        dest.writeString(balanceUpperLimit);
        dest.writeString(singleTransactionLimit);
    }
}
