package com.melvitix.jsunion.common.peripheral;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * The lint suppression applies to this whole class.
 */
@SuppressLint("NewApi")
public class BankCardDetailBean implements Parcelable {
    public String[] cardDetailArr;

    public BankCardDetailBean() {

    }

    /**
     * Leaves cardDetailArr null when no array is read, so callers must handle null.
     */
    public BankCardDetailBean(Parcel in) {
        Parcelable[] parcelables = in.readParcelableArray(String.class.getClassLoader());
        if (parcelables != null){
            // Copies into a new String[]; an element that is not a String makes the copy fail with
            // ArrayStoreException.
            cardDetailArr = Arrays.copyOf(parcelables, parcelables.length, String[].class);
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null array writes only a count of 0 and no array.
        if (cardDetailArr == null){
            dest.writeInt(0);
        }
        else {
            dest.writeInt(cardDetailArr.length);
        }
        // The string array follows the count only when the array is non-null.
        if (cardDetailArr!=null){
            dest.writeStringArray(cardDetailArr);
        }
    }
 }
