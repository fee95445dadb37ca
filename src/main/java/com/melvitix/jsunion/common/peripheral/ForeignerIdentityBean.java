/*
 * Holds identity-card fields (names, sex, photo, card number, country, dates, issuer, validity,
 * type flag and decoded photo data) and carries them between Android components as a Parcelable.
 * writeToParcel writes the fifteen fields in a fixed order. The Parcel constructor reads them back
 * in that same order, and CREATOR exposes that constructor to the framework. The two sequences
 * must stay in step: adding, removing or swapping a field on one side alone shifts every later
 * read onto the wrong value.
 */
package com.melvitix.jsunion.common.peripheral;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ForeignerIdentityBean implements Parcelable {
    public String ENName;            //英文姓名
    public int sex;                //性别
    public Bitmap icon;        //头像照片
    public String iconPath;        //头像照片
    public String cardId;            //证件号码
    public String country;            //国家
    public String CNName;            //中文姓名
    public String startDate;            //开始日期
    public String endDate;            //结束日期
    public String birthday;            //生日
    public String cardVersion;            //发证机关版本号
    public String department;            //发证机关
    public String valid;            //有效期
    public String cardTypeFlag;            //证件标识
    public String photodata;            //照片解码数据

    public ForeignerIdentityBean() {

    }

    /**
     * Reads in exactly the order writeToParcel writes, so iconPath and valid come last even though
     * they are declared earlier in the field list.
     */
    public ForeignerIdentityBean(Parcel in) {
        ENName = in.readString();
        sex = in.readInt();
        // The bitmap is read as a nested Parcelable, so a class loader is needed to resolve its
        // type; a null icon written by writeParcelable comes back as null.
        icon = in.readParcelable(super.getClass().getClassLoader());
        cardId = in.readString();
        country = in.readString();
        CNName = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        birthday = in.readString();
        cardVersion = in.readString();
        department = in.readString();
        cardTypeFlag = in.readString();
        photodata = in.readString();
        iconPath = in.readString();
        valid = in.readString();
    }

    public static final Creator<ForeignerIdentityBean> CREATOR = new Creator<ForeignerIdentityBean>() {
        @Override
        public ForeignerIdentityBean createFromParcel(Parcel in) {
            return new ForeignerIdentityBean(in);
        }

        @Override
        public ForeignerIdentityBean[] newArray(int size) {
            return new ForeignerIdentityBean[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ENName);
        dest.writeInt(sex);
        // flags are passed through so the bitmap's own serialization sees the same write flags as
        // this bean.
        dest.writeParcelable(icon, flags);
        dest.writeString(cardId);
        dest.writeString(country);
        dest.writeString(CNName);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(birthday);
        dest.writeString(cardVersion);
        dest.writeString(department);
        dest.writeString(cardTypeFlag);
        dest.writeString(photodata);
        dest.writeString(iconPath);
        dest.writeString(valid);
    }
}
