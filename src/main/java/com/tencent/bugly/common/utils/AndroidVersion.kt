/*
 * Checks whether the Android API level reported by PrivacyInformation.getInstance().getSdkInt() is
 * at or above a given release. Each companion property reads that level again on every access and
 * compares it with one threshold, usually a Build.VERSION_CODES constant. Nothing is cached, and
 * the properties can be read in any order.
 */
package com.tencent.bugly.common.utils

import android.os.Build
import com.tencent.bugly.proguard.PrivacyInformation

//
// Current device is over the specific version.
//
abstract class AndroidVersion {

    companion object {
        @JvmStatic
        val isOverIceScreamSandwich: Boolean
            get() {
                // The comparison is >=, so a device reporting exactly the named level counts as
                // over it.
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
            }


        @JvmStatic
        val isOverJellyBean: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN
            }


        @JvmStatic
        val isOverJellyBeanMr1: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR1
            }


        @JvmStatic
        val isOverJellyBeanMr2: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2
            }


        @JvmStatic
        val isOverKitKat: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.KITKAT
            }


        @JvmStatic
        val isOverL: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.LOLLIPOP
            }


        @JvmStatic
        val isOverM: Boolean
            get() {
                // Example: a reported level of 23 makes isOverM true and isOverN false, since M is
                // 23 and N is 24.
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.M
            }


        @JvmStatic
        val isOverN: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.N
            }


        @JvmStatic
        val isOverO: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.O
            }


        @JvmStatic
        val isOverP: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.P
            }


        @JvmStatic
        val isOverR: Boolean
            get() {
                return PrivacyInformation.getInstance().getSdkInt() >= Build.VERSION_CODES.R
            }


        @JvmStatic
        val isOver34: Boolean
            get() {
                // Compares against a plain integer instead of a named constant; the same >= rule
                // applies.
                return PrivacyInformation.getInstance().getSdkInt() >= 34
            }

    }

}
