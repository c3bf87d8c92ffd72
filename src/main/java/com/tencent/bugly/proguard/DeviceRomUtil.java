/*
 * Decides whether the device is OPPO, Huawei or Samsung and caches each answer in its own static
 * field. The OPPO and Samsung checks match on Build.BRAND, while the Huawei check uses the
 * hardware name from DeviceInfo. Once an answer is stored, later calls return it without looking
 * up the device again.
 */
package com.tencent.bugly.proguard;

import android.os.Build;
import android.text.TextUtils;

/**
 * 设备识别工具（华为 / OPPO / Samsung 判定）。
 */
public abstract class DeviceRomUtil {

    // 缓存状态：3 = 未判定，1 = 是，2 = 否
    private static int oppoCache = 3;
    private static int huaweiCache = 3;
    private static int samsungCache = 3;

    /** 判断是否为 OPPO 手机（brand 包含 "oppo"，不区分大小写）。 */
    public static boolean isOppoDevice() {
        if (oppoCache != 3) {
            return oppoCache == 1;
        }
        String brand = Build.BRAND;
        // A null or empty brand gives false, and that false is cached just like a real result.
        boolean isOppo = !TextUtils.isEmpty(brand) && brand.toLowerCase().contains("oppo");
        // Storing 1 or 2 here is what lets the early return above skip the lookup on later calls.
        oppoCache = isOppo ? 1 : 2;
        return oppoCache == 1;
    }

    /** 判断是否为华为手机（硬件名含 "hi" 或 "kirin"，不区分大小写）。 */
    public static boolean isHuaweiDevice() {
        if (huaweiCache != 3) {
            return huaweiCache == 1;
        }
        String brand = DeviceInfo.getInstance().getHardwareName();
        // This is a lowercase substring test, so a hardware name such as "Kirin970" matches
        // through "kirin", and any name containing "hi" also matches.
        boolean isHuawei = !TextUtils.isEmpty(brand)
                && (brand.toLowerCase().contains("hi") || brand.toLowerCase().contains("kirin"));
        huaweiCache = isHuawei ? 1 : 2;
        return huaweiCache == 1;
    }

    /** 判断是否为三星手机（brand 包含 "samsung"，不区分大小写）。 */
    public static boolean isSamsungDevice() {
        if (samsungCache != 3) {
            return samsungCache == 1;
        }
        String brand = Build.BRAND;
        boolean isSamsung = !TextUtils.isEmpty(brand) && brand.toLowerCase().contains("samsung");
        samsungCache = isSamsung ? 1 : 2;
        return samsungCache == 1;
    }
}
