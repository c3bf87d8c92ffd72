// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.adapter

import com.tencent.kuikly.core.render.android.IKuiklyRenderContext

/** Rewrites the text of a text view whose page set a text post processor (e.g. "input"). */
interface IKRTextPostProcessorAdapter {
    fun onTextPostProcess(context: IKuiklyRenderContext?, inputParams: TextPostProcessorInput): TextPostProcessorOutput
}

class TextPostProcessorInput(val processor: String, val sourceText: CharSequence)

class TextPostProcessorOutput(val text: CharSequence)
