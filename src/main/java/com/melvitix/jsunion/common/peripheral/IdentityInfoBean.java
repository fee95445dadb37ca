package com.melvitix.jsunion.common.peripheral;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the data read from a resident identity card. Field meanings follow the inline comments.
 */
public class IdentityInfoBean implements Parcelable {
    public String fullName;            //姓名
    /**
     * 1 when the card's sex character is '1', otherwise 0.
     */
    public int sex;                //性别
    /**
     * Ethnic group name looked up by IdCardUtils.getEthnic from the card's two-character code.
     */
    public String nation;            //民族
    public String birthday;            //出生日期
    public String idAddr;            //住址
    public String idNo;            //身份证号码
    public String idOrg;            //签发机关
    public String beginDate;            //有效期开始日期
    public String endDate;            //有效期结束日期
    /**
     * Begin and end dates joined with "-".
     */
    public String strValidity;            //有效期
    public Bitmap icon;        //头像照片
    /**
     * Set only when the task asked for the photo to be saved to storage; otherwise null.
     */
    public String iconPath;        //头像照片路径
    public String photodata;            //照片解码数据
    /**
     * Present only for reads whose reply had bytes after the photo, such as the combined ID and
     * fingerprint command.
     */
    public String fingerInfo;            //指纹信息

    public IdentityInfoBean() {

    }

    /**
     * Order must match writeToParcel exactly; inserting a field in one method only shifts every
     * later field.
     */
    public IdentityInfoBean(Parcel in) {
        fullName = in.readString();
        sex = in.readInt();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        nation = in.readString();
        birthday = in.readString();
        idAddr = in.readString();
        idNo = in.readString();
        idOrg = in.readString();
        beginDate = in.readString();
        endDate = in.readString();
        strValidity = in.readString();
        iconPath = in.readString();
        photodata = in.readString();
        fingerInfo = in.readString();
    }

    /**
     * Used by Android to rebuild instances, and arrays of them, when unparcelling.
     */
    public static final Creator<IdentityInfoBean> CREATOR = new Creator<IdentityInfoBean>() {
        @Override
        public IdentityInfoBean createFromParcel(Parcel in) {
            return new IdentityInfoBean(in);
        }

        @Override
        public IdentityInfoBean[] newArray(int size) {
            return new IdentityInfoBean[size];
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
        // The icon is written as a nested Parcelable, between sex and nation.
        dest.writeParcelable(icon, flags);
        dest.writeString(nation);
        dest.writeString(birthday);
        dest.writeString(idAddr);
        dest.writeString(idNo);
        dest.writeString(idOrg);
        dest.writeString(beginDate);
        dest.writeString(endDate);
        dest.writeString(strValidity);
        dest.writeString(iconPath);
        dest.writeString(photodata);
        dest.writeString(fingerInfo);
    }
}
