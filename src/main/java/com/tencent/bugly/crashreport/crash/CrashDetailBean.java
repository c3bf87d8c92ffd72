/*
 * Carries one crash record through a Parcel: identity, device and app details, exception text and
 * stack, memory and storage figures, logs, scene tags, raw attachments and a custom key-value map.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, and that
 * shared order is the only thing tying each value to its field. compareTo orders records by
 * crashTime, so sorting a list puts the earliest crash first. putCustomData and getCustomData
 * manage a lazily created string map, which is parcelled last.
 */
package com.tencent.bugly.crashreport.crash;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.bugly.proguard.BuglyConstants;
import com.tencent.bugly.proguard.ParcelMapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Comparable is used raw, so compareTo takes Object and casts it; comparing against any other type
 * throws ClassCastException.
 */
public class CrashDetailBean implements Parcelable, Comparable {
    public static final Creator<CrashDetailBean> CREATOR = new Creator<CrashDetailBean>() {
        public final CrashDetailBean[] newArray(int i) {
            return new CrashDetailBean[i];
        }

        public final CrashDetailBean createFromParcel(Parcel parcel) {
            return new CrashDetailBean(parcel);
        }
    };
    /**
     * id is not written by writeToParcel, so an unparcelled record keeps -1.
     */
    public long id = -1L;
    public int type = 0;
    /**
     * Each new instance gets a fresh random identifier; when built from a Parcel, the initializer
     * still runs first and the parcel value then replaces it.
     */
    public String crashId = UUID.randomUUID().toString();
    public String sdkVersion = BuglyConstants.SDK_VERSION;
    /**
     * Boxed, and writeToParcel unboxes it with booleanValue(), so it must not be set to null
     * before parcelling.
     */
    public Boolean isMerged = Boolean.FALSE;
    public boolean isUploaded = false;
    public boolean isNativeCrash = false;
    public String deviceId = "";
    public String deviceModel = "";
    public String osVersion = "";
    public String appVersion = "";
    public String appBuild = "";
    public String appChannel = "";
    public String cpuAbi = "";
    /**
     * Written with writeStringList and read with createStringArrayList, so elements must be
     * strings and the list comes back as an ArrayList.
     */
    public List libInfoList = null;
    /**
     * Unlike the other maps, these two go through the object-map helpers in both directions.
     */
    public Map pluginMap = null;
    public Map sdkPluginMap = null;
    public boolean isRoot = false;
    public boolean isForeground = false;
    public int retryCount = 0;
    public String userId = "";
    public String exceptionType = "";
    public String exceptionMessage = "";
    public String exceptionAddress = "";
    public String exceptionStack = "";
    /**
     * The only field compareTo looks at.
     */
    public long crashTime = -1L;
    public String stackSignature = null;
    public int crashCount = 0;
    public String extraMessage = "";
    public String reportTag = "";
    public String nativeRecord = null;
    public String crashPage = null;
    public byte[] attachmentData = null;
    public Map threadStacks = null;
    public String processName = "";
    public String threadName = "";
    /**
     * -1 marks a size or amount that was not collected; this sentinel applies to every memory and
     * storage field below.
     */
    public long totalMemory = -1L;
    public long freeMemory = -1L;
    public long totalStorage = -1L;
    public long freeStorage = -1L;
    public long totalSdCard = -1L;
    public long freeSdCard = -1L;
    public long processMemory = -1L;
    public long javaHeapSize = -1L;
    public long javaHeapFree = -1L;
    public long nativeHeapSize = -1L;
    public long nativeHeapFree = -1L;
    public String launchInfo = "";
    public String countryName = "";
    public String networkType = "";
    public String romId = "";
    public String systemLog = "";
    public long launchTime = -1L;
    public boolean isHotPatch = false;
    public Map userKeyValues = null;
    public Map extraMap = null;
    /**
     * -1 stands for no scene tag, for both the user and parent tag.
     */
    public int userSceneTag = -1;
    public int parentSceneTag = -1;
    public Map userSceneMap = null;
    public Map parentSceneMap = null;
    public byte[] userLogData = null;
    public String crashFilePath = null;
    public String logFilePath = null;
    public String hotPatchNum = null;
    public String patchVersion = null;
    public boolean isUploadLimited = false;
    /**
     * Stays null until the first putCustomData call creates it.
     */
    public Map customDataMap = null;
    public String hash = "";

    @Override
    public int compareTo(Object obj) {
        // The argument is cast before the null check, so null reaches the check and ends in the
        // final return 1.
        CrashDetailBean bean = (CrashDetailBean) obj;
        if (bean != null) {
            // Example: crashTime 5000 against 3000 gives 2000 and returns 1, 3000 against 5000
            // gives -2000 and returns -1, and equal times return 0.
            long j = this.crashTime - bean.crashTime;
            if (j <= 0) {
                if (j < 0) {
                    return -1;
                }
                return 0;
            }
        }
        return 1;
    }

    /**
     * Relies entirely on the field initializers, so a new record has a random crashId, the SDK
     * version constant and the sentinel values above.
     */
    public CrashDetailBean() {
    }

    /**
     * The field initializers run before this body, then every parcelled field is overwritten in
     * the order writeToParcel used. There is no try/catch here, so any exception during reading
     * reaches the caller.
     */
    public CrashDetailBean(Parcel parcel) {
        this.type = parcel.readInt();
        this.crashId = parcel.readString();
        this.sdkVersion = parcel.readString();
        // The comparison result is autoboxed into the Boolean field.
        this.isMerged = parcel.readByte() == 1;
        this.isUploaded = parcel.readByte() == 1;
        this.isNativeCrash = parcel.readByte() == 1;
        this.deviceId = parcel.readString();
        this.deviceModel = parcel.readString();
        this.osVersion = parcel.readString();
        this.appVersion = parcel.readString();
        this.appBuild = parcel.readString();
        this.appChannel = parcel.readString();
        this.cpuAbi = parcel.readString();
        // The object-map and string-map helpers below must be used in the same positions as their
        // write counterparts, or every later read shifts.
        this.libInfoList = parcel.createStringArrayList();
        this.isRoot = parcel.readByte() == 1;
        this.isForeground = parcel.readByte() == 1;
        this.retryCount = parcel.readInt();
        this.userId = parcel.readString();
        this.exceptionType = parcel.readString();
        this.exceptionMessage = parcel.readString();
        this.exceptionAddress = parcel.readString();
        this.exceptionStack = parcel.readString();
        this.crashTime = parcel.readLong();
        this.stackSignature = parcel.readString();
        this.crashCount = parcel.readInt();
        this.extraMessage = parcel.readString();
        this.reportTag = parcel.readString();
        this.nativeRecord = parcel.readString();
        this.threadStacks = ParcelMapUtils.readStringMap(parcel);
        this.processName = parcel.readString();
        this.threadName = parcel.readString();
        this.totalMemory = parcel.readLong();
        this.freeMemory = parcel.readLong();
        this.totalStorage = parcel.readLong();
        this.freeStorage = parcel.readLong();
        this.totalSdCard = parcel.readLong();
        this.freeSdCard = parcel.readLong();
        this.launchInfo = parcel.readString();
        this.countryName = parcel.readString();
        this.networkType = parcel.readString();
        this.romId = parcel.readString();
        this.systemLog = parcel.readString();
        this.launchTime = parcel.readLong();
        this.isHotPatch = parcel.readByte() == 1;
        this.userKeyValues = ParcelMapUtils.readStringMap(parcel);
        this.pluginMap = ParcelMapUtils.readObjectMap(parcel);
        this.sdkPluginMap = ParcelMapUtils.readObjectMap(parcel);
        this.userSceneTag = parcel.readInt();
        this.parentSceneTag = parcel.readInt();
        this.userSceneMap = ParcelMapUtils.readStringMap(parcel);
        this.parentSceneMap = ParcelMapUtils.readStringMap(parcel);
        // Parcel byte arrays keep their null-ness, so a null array written out reads back as null.
        this.userLogData = parcel.createByteArray();
        this.attachmentData = parcel.createByteArray();
        this.crashFilePath = parcel.readString();
        this.logFilePath = parcel.readString();
        this.crashPage = parcel.readString();
        this.processMemory = parcel.readLong();
        this.javaHeapSize = parcel.readLong();
        this.javaHeapFree = parcel.readLong();
        this.nativeHeapSize = parcel.readLong();
        this.nativeHeapFree = parcel.readLong();
        this.hotPatchNum = parcel.readString();
        this.patchVersion = parcel.readString();
        this.isUploadLimited = parcel.readByte() == 1;
        // hash and customDataMap are the last two entries, so new fields are easiest to add after
        // them on both sides.
        this.hash = parcel.readString();
        this.customDataMap = ParcelMapUtils.readStringMap(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An empty or null key is ignored silently, a null value is stored as an empty string, and a
     * repeated key overwrites the earlier value. Example: putCustomData("k", null) followed by
     * getCustomData("k") returns "".
     */
    public final void putCustomData(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        if (str2 == null) {
            str2 = "";
        }
        if (this.customDataMap == null) {
            this.customDataMap = new HashMap();
        }
        this.customDataMap.put(str, str2);
    }

    /**
     * Returns null for an empty key, for a record with no custom data yet, and for a key never
     * stored; a stored value is never null because putCustomData replaces null with "".
     */
    public final String getCustomData(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        Map customDataMap = this.customDataMap;
        if (customDataMap != null) {
            return (String) customDataMap.get(str);
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Every write here has a matching read at the same position in the Parcel constructor;
        // reordering either side corrupts all fields after the change.
        parcel.writeInt(this.type);
        parcel.writeString(this.crashId);
        parcel.writeString(this.sdkVersion);
        // Booleans are written as a single byte, 1 for true and 0 for false, and the reader treats
        // only 1 as true.
        parcel.writeByte((byte) (this.isMerged.booleanValue() ? 1 : 0));
        parcel.writeByte((byte) (this.isUploaded ? 1 : 0));
        parcel.writeByte((byte) (this.isNativeCrash ? 1 : 0));
        parcel.writeString(this.deviceId);
        parcel.writeString(this.deviceModel);
        parcel.writeString(this.osVersion);
        parcel.writeString(this.appVersion);
        parcel.writeString(this.appBuild);
        parcel.writeString(this.appChannel);
        parcel.writeString(this.cpuAbi);
        // Elements of libInfoList must be strings for writeStringList.
        parcel.writeStringList(this.libInfoList);
        parcel.writeByte((byte) (this.isRoot ? 1 : 0));
        parcel.writeByte((byte) (this.isForeground ? 1 : 0));
        parcel.writeInt(this.retryCount);
        parcel.writeString(this.userId);
        parcel.writeString(this.exceptionType);
        parcel.writeString(this.exceptionMessage);
        parcel.writeString(this.exceptionAddress);
        parcel.writeString(this.exceptionStack);
        parcel.writeLong(this.crashTime);
        parcel.writeString(this.stackSignature);
        parcel.writeInt(this.crashCount);
        parcel.writeString(this.extraMessage);
        parcel.writeString(this.reportTag);
        parcel.writeString(this.nativeRecord);
        // threadStacks goes through the string-map helper, so its keys and values are expected to
        // be strings.
        ParcelMapUtils.writeStringMap(parcel, this.threadStacks);
        parcel.writeString(this.processName);
        parcel.writeString(this.threadName);
        parcel.writeLong(this.totalMemory);
        parcel.writeLong(this.freeMemory);
        parcel.writeLong(this.totalStorage);
        parcel.writeLong(this.freeStorage);
        parcel.writeLong(this.totalSdCard);
        parcel.writeLong(this.freeSdCard);
        parcel.writeString(this.launchInfo);
        parcel.writeString(this.countryName);
        parcel.writeString(this.networkType);
        parcel.writeString(this.romId);
        parcel.writeString(this.systemLog);
        parcel.writeLong(this.launchTime);
        parcel.writeByte((byte) (this.isHotPatch ? 1 : 0));
        ParcelMapUtils.writeStringMap(parcel, this.userKeyValues);
        // These two maps use the object-map helper, matching readObjectMap on the reading side.
        ParcelMapUtils.writeObjectMap(parcel, this.pluginMap);
        ParcelMapUtils.writeObjectMap(parcel, this.sdkPluginMap);
        parcel.writeInt(this.userSceneTag);
        parcel.writeInt(this.parentSceneTag);
        ParcelMapUtils.writeStringMap(parcel, this.userSceneMap);
        ParcelMapUtils.writeStringMap(parcel, this.parentSceneMap);
        // userLogData precedes attachmentData here and in the reader; swapping them would swap
        // their contents.
        parcel.writeByteArray(this.userLogData);
        parcel.writeByteArray(this.attachmentData);
        parcel.writeString(this.crashFilePath);
        parcel.writeString(this.logFilePath);
        parcel.writeString(this.crashPage);
        parcel.writeLong(this.processMemory);
        parcel.writeLong(this.javaHeapSize);
        parcel.writeLong(this.javaHeapFree);
        parcel.writeLong(this.nativeHeapSize);
        parcel.writeLong(this.nativeHeapFree);
        parcel.writeString(this.hotPatchNum);
        parcel.writeString(this.patchVersion);
        parcel.writeByte((byte) (this.isUploadLimited ? 1 : 0));
        parcel.writeString(this.hash);
        // Written last, matching the final readStringMap in the Parcel constructor.
        ParcelMapUtils.writeStringMap(parcel, this.customDataMap);
    }
}
