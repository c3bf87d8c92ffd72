/*
 * Installs the app cold-start monitor when the system creates this provider, by passing the
 * provider's context to LaunchMonitorSetup.install in onCreate. The provider serves no data:
 * query, getType and insert return null, and delete and update return zero.
 */
package com.tencent.rmonitor.launch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.bugly.proguard.LaunchMonitorSetup;

//APP冷启动时间监控模块安装器，通过ContentProvider自动安装
public class AppLaunchMonitorInstaller extends ContentProvider
{

    public AppLaunchMonitorInstaller()
    {
    }

    @Override
    public boolean onCreate()
    {
        Context context = getContext();
        try
        {
            // Any Throwable from installation is swallowed, so a failed monitor setup does not
            // make provider creation fail.
            LaunchMonitorSetup.install(context);
        } catch (Throwable t)
        {
        }
        // Reports the provider as loaded whether or not installation succeeded.
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }
}
