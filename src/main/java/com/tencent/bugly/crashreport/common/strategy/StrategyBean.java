/*
 * Holds the crash-reporting strategy and carries it between components as a Parcelable. It covers
 * switches for which crash kinds are reported, interval and retry settings, primary and backup
 * upload addresses, expiry and a free-form settings map. Both constructors start from the same
 * defaults: the no-argument one stamps the creation time, and the Parcel one overwrites the
 * defaults in the exact order writeToParcel emits them, so the two methods must change together.
 * Every constructor call also rewrites the static sharedMark, which all instances share.
 */
package com.tencent.bugly.crashreport.common.strategy;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.bugly.proguard.ParcelMapUtils;

import java.util.Map;

public class StrategyBean implements Parcelable {
    /**
     * Both defaults are static and mutable, and each constructor copies them into url and
     * backupUrl at construction time, so reassigning them affects only beans created afterwards.
     */
    public static String defaultUrl = "https://android.bugly.qq.com/rqd/async";
    public static String defaultBackupUrl = "https://android.bugly.qq.com/rqd/async";
    /**
     * Static, so it is rewritten by every construction, whether direct or from a Parcel.
     */
    public static String sharedMark;
    /**
     * Android's Parcelable contract looks up this public static CREATOR; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<StrategyBean> CREATOR = new Creator<StrategyBean>() {
        public final StrategyBean[] newArray(int i) {
            return new StrategyBean[i];
        }

        public final StrategyBean createFromParcel(Parcel parcel) {
            return new StrategyBean(parcel);
        }
    };
    /**
     * id is not part of the parcel layout, so a bean rebuilt from a Parcel keeps -1 here.
     */
    public long id = -1L;
    public long createTime = -1L;
    public boolean crashReportEnabled;
    public boolean nativeReportEnabled;
    public boolean anrReportEnabled;
    public boolean frHenviroment;
    public boolean rushAnrForce;
    public boolean userInfoEnabled;
    public boolean sessionEnabled;
    public boolean rushCrashForce;
    public boolean uxcrashLimit;
    public long reportInterval;
    public String url;
    public String backupUrl;
    public int maxRetryCount;
    public long queryInterval;
    public long expireTime;
    public String mark;
    public Map settings;
    public long lastModifiedTime;

    /**
     * Defaults are assigned in the body rather than at the declarations, and the Parcel
     * constructor repeats the same values, so a changed default must be edited in both places.
     */
    public StrategyBean() {
        this.crashReportEnabled = true;
        this.nativeReportEnabled = true;
        this.anrReportEnabled = true;
        this.frHenviroment = true;
        this.rushAnrForce = false;
        this.userInfoEnabled = true;
        this.sessionEnabled = true;
        this.rushCrashForce = true;
        this.uxcrashLimit = true;
        this.reportInterval = 30000L;
        this.url = defaultUrl;
        this.backupUrl = defaultBackupUrl;
        this.maxRetryCount = 10;
        this.queryInterval = 300000L;
        this.expireTime = -1L;
        this.createTime = System.currentTimeMillis();
        // The builder is cleared before reuse so mark receives only its own literal; without
        // setLength(0) mark would begin with the sharedMark text.
        StringBuilder builder = new StringBuilder();
        builder.append("S(@L@L@)");
        sharedMark = builder.toString();
        builder.setLength(0);
        this.mark = builder.append("*^@K#K@!").toString();
    }

    /**
     * Defaults are set before reading, so if a read fails partway the fields read so far keep
     * parsed values and the rest keep these defaults; mark and settings have no default here and
     * stay null in that case.
     */
    public StrategyBean(Parcel parcel) {
        this.crashReportEnabled = true;
        this.nativeReportEnabled = true;
        this.anrReportEnabled = true;
        this.frHenviroment = true;
        this.rushAnrForce = false;
        this.userInfoEnabled = true;
        this.sessionEnabled = true;
        this.rushCrashForce = true;
        this.uxcrashLimit = true;
        this.reportInterval = 30000L;
        this.url = defaultUrl;
        this.backupUrl = defaultBackupUrl;
        this.maxRetryCount = 10;
        this.queryInterval = 300000L;
        this.expireTime = -1L;
        // Any exception is printed and swallowed, so the caller always gets a bean, possibly only
        // partly filled.
        try {
            sharedMark = new StringBuilder().append("S(@L@L@)").toString();
            // The read order must match writeToParcel field for field, because Parcel values carry
            // no names.
            this.createTime = parcel.readLong();
            // Booleans travel as one byte each, and only the byte 1 reads back as true.
            this.crashReportEnabled = parcel.readByte() == 1;
            this.nativeReportEnabled = parcel.readByte() == 1;
            this.anrReportEnabled = parcel.readByte() == 1;
            this.url = parcel.readString();
            this.backupUrl = parcel.readString();
            this.mark = parcel.readString();
            // The settings map sits between mark and frHenviroment in the layout, mirroring
            // writeStringMap in writeToParcel.
            this.settings = ParcelMapUtils.readStringMap(parcel);
            this.frHenviroment = parcel.readByte() == 1;
            this.rushAnrForce = parcel.readByte() == 1;
            this.rushCrashForce = parcel.readByte() == 1;
            this.uxcrashLimit = parcel.readByte() == 1;
            this.reportInterval = parcel.readLong();
            this.userInfoEnabled = parcel.readByte() == 1;
            this.sessionEnabled = parcel.readByte() == 1;
            this.lastModifiedTime = parcel.readLong();
            this.maxRetryCount = parcel.readInt();
            this.queryInterval = parcel.readLong();
            this.expireTime = parcel.readLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 means the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This sequence is the wire format; a new field has to be written here and read at the
        // same position in the Parcel constructor.
        parcel.writeLong(this.createTime);
        parcel.writeByte((byte) (this.crashReportEnabled ? 1 : 0));
        parcel.writeByte((byte) (this.nativeReportEnabled ? 1 : 0));
        parcel.writeByte((byte) (this.anrReportEnabled ? 1 : 0));
        parcel.writeString(this.url);
        parcel.writeString(this.backupUrl);
        parcel.writeString(this.mark);
        ParcelMapUtils.writeStringMap(parcel, this.settings);
        parcel.writeByte((byte) (this.frHenviroment ? 1 : 0));
        parcel.writeByte((byte) (this.rushAnrForce ? 1 : 0));
        parcel.writeByte((byte) (this.rushCrashForce ? 1 : 0));
        parcel.writeByte((byte) (this.uxcrashLimit ? 1 : 0));
        parcel.writeLong(this.reportInterval);
        parcel.writeByte((byte) (this.userInfoEnabled ? 1 : 0));
        parcel.writeByte((byte) (this.sessionEnabled ? 1 : 0));
        parcel.writeLong(this.lastModifiedTime);
        parcel.writeInt(this.maxRetryCount);
        parcel.writeLong(this.queryInterval);
        parcel.writeLong(this.expireTime);
    }
}
