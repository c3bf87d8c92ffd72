/*
 * Keeps feature-flag strings in the mmkv store. Reads of missing keys return null, and writes
 * overwrite the old value.
 */
package com.miravik.config

import com.miravik.kuikly.shared.featureflag.FeatureFlagStorage
import com.obvodor.ext.util.mmkv

class AndroidFeatureFlagStorage : FeatureFlagStorage {
    override fun getString(key: String): String? {
        return mmkv.decodeString(key, null)
    }

    override fun putString(key: String, value: String) {
        mmkv.encode(key, value)
    }

    override fun remove(key: String) {
        mmkv.remove(key)
    }
}
