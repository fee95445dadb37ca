/*
 * Holds the fields parsed from a permit-type ID card reply and passes them across components as a
 * Parcelable. Vi218.idCard fills it when the card type character is J, including the decoded photo
 * Bitmap and its Base64 source. In the parcel the Bitmap is written third, right after sex, so the
 * parcel order is not the declaration order.
 */
package com.melvitix.jsunion.common.peripheral;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the data read from a Hong Kong, Macao or Taiwan residence permit. Field meanings follow
 * the inline comments.
 */
public class HMTIdentityBean implements Parcelable {
    public String fullName;            //姓名
    /**
     * Set to 1 when the card's sex character is '1', otherwise 0.
     */
    public int sex;                //性别
    public String birthday;            //出生日期
    public String idAddr;            //住址
    public String idNo;            //公民身份号码
    public String idOrg;            //签发机关
    public String beginDate;            //有效期开始日期
    public String endDate;            //有效期结束日期
    public String passNo;            //通行证号码
    public String issueCount;            //签发次数
    public Bitmap icon;        //头像照片
    /**
     * Base64 of the raw photo bytes the icon was decoded from.
     */
    public String photodata;            //照片解码数据

    public HMTIdentityBean() {

    }

    /**
     * Must mirror writeToParcel: fullName, sex, icon, then the strings in order; a mismatch shifts
     * every later field.
     */
    public HMTIdentityBean(Parcel in) {
        fullName = in.readString();
        sex = in.readInt();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        birthday = in.readString();
        idAddr = in.readString();
        idNo = in.readString();
        idOrg = in.readString();
        beginDate = in.readString();
        endDate = in.readString();
        passNo = in.readString();
        issueCount = in.readString();
        photodata = in.readString();
    }

    /**
     * Used by Android to rebuild instances, and arrays of them, when unparcelling.
     */
    public static final Creator<HMTIdentityBean> CREATOR = new Creator<HMTIdentityBean>() {
        @Override
        public HMTIdentityBean createFromParcel(Parcel in) {
            return new HMTIdentityBean(in);
        }

        @Override
        public HMTIdentityBean[] newArray(int size) {
            return new HMTIdentityBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeInt(sex);
        // The Bitmap goes in as a nested Parcelable and is read back with Bitmap's class loader.
        dest.writeParcelable(icon, flags);
        dest.writeString(birthday);
        dest.writeString(idAddr);
        dest.writeString(idNo);
        dest.writeString(idOrg);
        dest.writeString(beginDate);
        dest.writeString(endDate);
        dest.writeString(passNo);
        dest.writeString(issueCount);
        dest.writeString(photodata);
    }
}
