package com.miravik.kuikly.adapters

import android.content.Context
import com.tencent.kuikly.core.render.android.adapter.IPAGView
import org.libpag.PAGView

/**
 * The libpag view that KRPAGViewAdapter hands to Kuikly for PAG animations.
 */
class MiravikKRPagView(context: Context) : PAGView(context), IPAGView
