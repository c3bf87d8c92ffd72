/*
 * Renders a row of digit boxes for a numeric verification code. A nearly invisible Input is
 * stretched over the whole row; it takes the keyboard focus and the typed text. Each text change
 * is filtered down to at most codeLength digits and passed to onInputChanged. The caller keeps
 * that text and hands it back through codeDigits, which every box reads to choose its border,
 * background, digit and cursor. When the filtered text reaches codeLength and isVerifying() is
 * false, onComplete fires, and blinking follows whatever cursorVisible returns.
 */
package com.miravik.kuikly.shared.components

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.LengthLimitType
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 验证码输入框组件
 *
 * 功能：
 *  - N 位数字输入框，PIN Code 风格
 *  - 可见 Input 驱动键盘，每个框正中闪烁光标
 *  - 输入完整后触发自动提交
 */
fun ViewContainer<*, *>.VerificationCodeInput(
    /**
     * 当前已输入的验证码 List<Char>。
     * 长度 = 位数，未输入的位置填充为空字符 ' '。
     */
    codeDigits: () -> List<Char>,
    /**
     * 是否正在校验中。true 时隐藏光标，且不再触发 onComplete。
     */
    isVerifying: () -> Boolean,
    /**
     * 可定制配置。
     */
    config: VciConfig,
    /**
     * 输入变化回调 - 传出过滤后的纯数字文本
     */
    onInputChanged: (String) -> Unit,
    /**
     * 确认回调 - 输入完整且未在校验中时触发
     */
    onComplete: ((String) -> Unit)?,
    /**
     * 输入框创建后将引用传递出去，供外部 focus() 使用。
     */
    onInputReady: ((InputView) -> Unit)?,
    /**
     * 闪烁状态。
     * 返回 true 时光标 opacity=1（显示），返回 false 时 opacity=0（隐藏）。
     */
    cursorVisible: () -> Boolean,
) {
    val codeLength = config.codeLength

    // Set inside Input's builder and read later by the click handler and by the onInputReady
    // hand-off, so it is null until that builder has run.
    var inputView: InputView? = null

    View {
        attr {
            // 不设固定尺寸，内容撑开（相当于 Modifier.width(intrinsicSize)）
        }
        event {
            click {
                // Refocuses the input through the captured reference. The safe call makes a tap do
                // nothing while the reference is still null.
                inputView?.focus()
            }
        }

        // 外层 Row：居中包裹所有输入框
        View {
            attr {
                flexDirectionRow()
                justifyContentCenter()
            }

            // ── 每个输入框（包含闪烁光标） ──
            for (index in 0 until codeLength) {
                DigitBox(codeDigits, isVerifying, index, codeLength, config, cursorVisible)
            }
        }

        // 可见 Input - 透明但占满容器，作为键盘焦点控制
        Input {
            inputView = this
            attr {
                positionAbsolute()
                top(0f)
                left(0f)
                right(0f)
                bottom(0f)
                // An opacity of 0.01 plus transparent text keeps the input unseen while it still
                // covers every box, so its text never draws over the digits.
                opacity(0.01f)
                color(Color(0x00000000))
                keyboardTypeNumber()
                // This caps the length, but the filter below still strips non-digits: pasted
                // "12a34" becomes "1234".
                maxTextLength(codeLength, LengthLimitType.CHARACTER)
                autofocus(true)
            }
            event {
                textDidChange(true) { params ->
                    val newText = params.text ?: ""
                    // With codeLength 6, the text "12 3456 7" keeps only digits, giving "1234567",
                    // and take trims it to "123456".
                    val digitsOnly = newText.filter { it.isDigit() }.take(codeLength)
                    onInputChanged(digitsOnly)
                    // This runs on every change event that leaves a full-length code while not
                    // verifying, so the caller's isVerifying flag is what blocks repeat
                    // submissions.
                    if (digitsOnly.length == codeLength && !isVerifying() && onComplete != null) {
                        onComplete(digitsOnly)
                    }
                }
            }
        }

        // 将 inputView 传递出去供外部 focus() 使用
        inputView?.let { input ->
            onInputReady?.invoke(input)
        }
    }
}

/**
 * 单个输入框：边框/背景、数字文字和闪烁光标
 */
private fun ViewContainer<*, *>.DigitBox(
    codeDigits: () -> List<Char>,
    isVerifying: () -> Boolean,
    index: Int,
    codeLength: Int,
    config: VciConfig,
    cursorVisible: () -> Boolean,
) {
    View {
        attr {
            val digits = codeDigits()
            val isVerifying = isVerifying()
            val filledCount = digits.count { it != ' ' }
            // filledCount counts every non-space char, so filled digits are expected as a prefix.
            // For example, with codeLength 4 and ['1','2',' ',' '], only box 2 gets the cursor.
            // With all four filled, no box does.
            val isCursorPosition = (index == filledCount) && filledCount < codeLength && !isVerifying
            val isFilled = index < filledCount
            // Filled boxes and the cursor box share the focused border width, colour and
            // background.
            val isActive = isCursorPosition || isFilled

            width(config.boxSize)
            height(config.boxSize)
            borderRadius(8f)
            border(
                Border(
                    if (isActive) config.activeBorderWidth else config.normalBorderWidth,
                    BorderStyle.SOLID,
                    Color(if (isActive) config.focusedBorderColor else config.normalBorderColor)
                )
            )
            alignItemsCenter()
            justifyContentCenter()
            backgroundColor(Color(if (isActive) config.focusedBgColor else config.bgColor))

            // Only inner edges get a margin, so neighbours sit 2×boxMargin apart: boxMargin 4
            // gives 8 between boxes and 0 at both ends.
            if (config.boxMargin > 0) {
                marginLeft(if (index > 0) config.boxMargin else 0f)
                marginRight(if (index < codeLength - 1) config.boxMargin else 0f)
            }
        }

        // 数字文字
        Text {
            attr {
                val digits = codeDigits()
                val filledCount = digits.count { it != ' ' }
                // Boxes past the filled prefix show an empty string rather than the space
                // placeholder.
                text(if (index < filledCount) codeDigits()[index].toString() else "")
                fontSize(config.textSize)
                color(Color(config.textColor))
                textAlignCenter()
                // 用 lineHeight 使文字垂直居中
                lineHeight(config.boxSize)
            }
        }

        // 闪烁光标 - 绝对定位 children of the box
        View {
            attr {
                val digits = codeDigits()
                val isVerifying = isVerifying()
                val filledCount = digits.count { it != ' ' }
                val isCursorPosition = (index == filledCount) && filledCount < codeLength && !isVerifying

                positionAbsolute()
                width(config.cursorWidth)
                // For example, boxSize 48, cursorWidth 2 and ratio 0.5 give a 24-high bar at left
                // 23, top 12, centred in the box.
                height(config.boxSize * config.cursorHeightRatio)
                backgroundColor(Color(config.cursorColor))
                borderRadius(config.cursorWidth / 2f)
                // 水平居中
                left((config.boxSize - config.cursorWidth) / 2f)
                // 垂直居中
                top((config.boxSize - config.boxSize * config.cursorHeightRatio) / 2f)
                // 由 cursorVisible 控制闪烁
                opacity(if (isCursorPosition && cursorVisible()) 1f else 0f)
            }
        }
    }
}
