/*
 * Declares only a file-private tag string, visible within this file alone.
 */
package com.miravik.config

private const val TAG = "AndroidFeatureFlag"
