/*
 * Holds ten ID-card fields, sex as text, and writes them to a Parcel in declaration order, with
 * the photo as a nested Parcelable.
 */
package com.melvitix.base;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the host app's ID-card bean, with the setters WelberaDeviceManagers fills.
 */
public class IDInfoBeans implements Parcelable {
    private String idNo;
    private String fullName;
    private String birthday;
    private String nation;
    private Bitmap icon;
    private String idAddr;
    private String sex;
    private String idOrg;
    private String beginDate;
    private String endDate;

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIdAddr(String idAddr) {
        this.idAddr = idAddr;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setIdOrg(String idOrg) {
        this.idOrg = idOrg;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idNo);
        dest.writeString(fullName);
        dest.writeString(birthday);
        dest.writeString(nation);
        dest.writeParcelable(icon, flags);
        dest.writeString(idAddr);
        dest.writeString(sex);
        dest.writeString(idOrg);
        dest.writeString(beginDate);
        dest.writeString(endDate);
    }
}
