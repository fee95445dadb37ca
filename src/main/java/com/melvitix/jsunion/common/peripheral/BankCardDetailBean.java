package com.melvitix.jsunion.common.peripheral;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The lint suppression applies to this whole class.
 */
@SuppressLint("NewApi")
public class BankCardDetailBean implements Parcelable {
    public String[] cardDetailArr;

    public BankCardDetailBean() {

    }

    /**
     * Reads what writeToParcel writes: the count, then the string array, null when none was
     * written.
     */
    public BankCardDetailBean(Parcel in) {
        in.readInt();
        cardDetailArr = in.createStringArray();
    }

    public static final Creator<BankCardDetailBean> CREATOR = new Creator<BankCardDetailBean>() {
        @Override
        public BankCardDetailBean createFromParcel(Parcel in) {
            return new BankCardDetailBean(in);
        }

        @Override
        public BankCardDetailBean[] newArray(int size) {
            return new BankCardDetailBean[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null array writes a count of 0.
        if (cardDetailArr == null){
            dest.writeInt(0);
        }
        else {
            dest.writeInt(cardDetailArr.length);
        }
        // The string array follows the count; a null array is written as null.
        dest.writeStringArray(cardDetailArr);
    }
 }
