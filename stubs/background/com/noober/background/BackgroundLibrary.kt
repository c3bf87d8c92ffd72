// Stand-in for BackgroundLibrary (com.noober.background, served by no registry). The library reads
// its own bl_* attributes while layouts inflate; no layout of this app uses one, so inject only
// hands back the context's LayoutInflater.
package com.noober.background

import android.content.Context
import android.view.LayoutInflater

object BackgroundLibrary {
    @JvmStatic
    fun inject(context: Context): LayoutInflater = LayoutInflater.from(context)
}
