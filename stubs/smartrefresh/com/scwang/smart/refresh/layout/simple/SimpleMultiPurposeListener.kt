// Stand-in for SmartRefreshLayout's SimpleMultiPurposeListener: an OnMultiPurposeListener to
// subclass, overriding only what is needed.
package com.scwang.smart.refresh.layout.simple

import com.scwang.smart.refresh.layout.listener.OnMultiPurposeListener

open class SimpleMultiPurposeListener : OnMultiPurposeListener
