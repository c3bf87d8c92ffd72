/*
 * Shows a full-screen preview of a user's avatar or background image and lets the user pick a
 * replacement. created() reads the page parameters into observable fields and sizes the bottom
 * offset, and body() lays out the image, a top bar, an optional bottom button and an action sheet
 * from those fields. The button opens the sheet, and any sheet choice other than the first is
 * handed to the bridge's image picker. A non-blank pick opens the "avatar_editor" page. A
 * "miravik_profile_info_updated" notification closes this page; it is registered in created() and
 * removed in pageWillDestroy().
 */
package com.miravik.kuikly.shared.pages.my

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.AvatarPreviewPageData
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text

/**
 * This value is shared at file level: created() overwrites it, and both the preview's bottom
 * padding and the action button's bottom offset read it, so the two stay aligned. For example, an
 * iPhoneX-style screen with a 34 bottom inset gives 42; other screens get 16.
 */
private var AVATAR_PREVIEW_ACTION_BOTTOM = 16f

class AvaterPreviewPage: BasePager() {


	/**
	 * Holds the handle returned by addNotify. While it is non-null, registration is skipped, and
	 * the same handle is needed to remove the listener.
	 */
	private var profileInfoNotifyRef: String? = null
	/**
	 * Unknown keys in the page parameters are ignored, so extra fields do not make decoding fail
	 * and fall back to defaults.
	 */
	private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
	private val bridge: BridgeModule by lazy { acquireModule("HRBridgeModule") }
	private val router: RouterModule by lazy { acquireModule(RouterModule.MODULE_NAME) }
	private val notify: NotifyModule by lazy { acquireModule(NotifyModule.MODULE_NAME) }
	private var avatarUrl by observable("")
	private var userId by observable("")
	private var nickName by observable("")
	private var previewMode by observable("avatar")
	/**
	 * Taken from the shouldChange parameter; when false, the change button is not built, so the
	 * sheet cannot be opened.
	 */
	private var shouldShowActionButton by observable(true)
	/**
	 * Bound to the ActionSheet's visibility; only the open and close helpers below change it.
	 */
	private var isChangeAvatarActionSheetVisible by observable(false)

	override fun created() {
		super.created()
		AVATAR_PREVIEW_ACTION_BOTTOM = if (pager.pageData.isIphoneX) pager.pageData.safeAreaInsets.bottom + 8f else 16f
		initFromPageData()
		registerProfileInfoNotify()
	}

	override fun pageWillDestroy() {
		super.pageWillDestroy()
		unregisterProfileInfoNotify()
	}
	
	private fun initFromPageData() {
		// Missing params, or params that fail to decode, both produce a default
		// AvatarPreviewPageData, so the page still renders instead of throwing.
		val pageData = try {
			pager.pageData.params?.let { json.decodeFromString(AvatarPreviewPageData.serializer(), it.toString()) } ?: AvatarPreviewPageData()
		} catch (e: Throwable) { AvatarPreviewPageData() }
		
		// 🎯 设置基本属性（头像预览页面）
		userId = pageData.userId.trim()
		avatarUrl = pageData.avatarUrl.trim()
		nickName = pageData.nickName.trim()
		// Any value other than exactly "background" becomes "avatar", so the other mode checks
		// only need to test for "background".
		previewMode = normalizePreviewMode(pageData.previewMode)
		shouldShowActionButton = pageData.shouldChange
	}

	private fun avatarSize(): Float {
		// Leaves 16 on each side but never goes below 160. For example, a width of 375 gives 343,
		// while a width of 150 gives 118, which is raised to 160.
		return (pager.pageData.pageViewWidth - 32f).coerceAtLeast(160f)
	}

	private fun normalizePreviewMode(mode: String): String {
		return if (mode == "background") "background" else "avatar"
	}

	private fun isBackgroundPreviewMode(): Boolean {
		return previewMode == "background"
	}

	private fun previewTitle(): String {
		return if (isBackgroundPreviewMode()) "预览背景" else "预览头像"
	}

	private fun changeActionText(): String {
		return if (isBackgroundPreviewMode()) "更换背景" else "更换头像"
	}

	/**
	 * 🎯 打开更换头像操作表
	 */
	private fun openChangeAvatarActionSheet() {
		isChangeAvatarActionSheetVisible = true
	}

	/**
	 * 🎯 关闭更换头像操作表
	 */
	private fun closeChangeAvatarActionSheet() {
		isChangeAvatarActionSheetVisible = false
	}

	private fun registerProfileInfoNotify() {
		// Guards against adding a second listener if this runs again before
		// unregisterProfileInfoNotify clears the handle.
		if (profileInfoNotifyRef != null) return
		// 资料更新后关闭预览页面
		profileInfoNotifyRef = notify.addNotify(
			"miravik_profile_info_updated"
		) {
			router.closePage()
		}
	}

	private fun unregisterProfileInfoNotify() {
		// Clearing the handle afterwards lets a later registerProfileInfoNotify call add the
		// listener again.
		profileInfoNotifyRef?.let { notify.removeNotify("miravik_profile_info_updated", it) }
		profileInfoNotifyRef = null
	}

	/**
	 * 🎯 处理更换头像操作
	 */
	private fun handleChangeAvatarAction(index: Int) {
		closeChangeAvatarActionSheet()
		// Index 0 is the first listed button ("取消"), so it only closes the sheet. Indexes 1 and 2
		// are passed as-is to the picker.
		if (index == 0) return
		bridge.imagePicker(index) { result ->
			// 🎯 使用回调接收选择的图像
			val selectedImageSource = extractImagePickerSource(result)
			// A blank result from the picker means nothing is opened, and the page stays as it
			// was.
			if (selectedImageSource.isNotBlank()) {
				// 🎯 跳转到头像编辑页面
				router.openPage(
					"avatar_editor",
					JSONObject().apply {
						put("avatarUrl", selectedImageSource)
						// The current mode is sent both as previewMode and as editorMode, and the
						// picked source both as avatarUrl and as imageSource.
						put("previewMode", previewMode)
						put("userId", userId)
						if (nickName.isNotBlank()) {
							put("nickName", nickName)
						}
						put("imageSource", selectedImageSource)
						put("editorMode", previewMode)
					}
				)
			}
		}
	}

	override fun body(): ViewBuilder {
		return {
			attr {
				backgroundColor(Color(0xFF111111))
			}
			
			View {
				attr {
					flex(1f)
					backgroundColor(Color(0xFF111111))
				}
				
				View {
					attr {
						flex(1f)
						padding(
							top = pager.pageData.statusBarHeight + 48f,
							left = 16f,
							right = 16f,
							bottom = AVATAR_PREVIEW_ACTION_BOTTOM + 44f + 24f
						)
						alignItemsCenter()
						justifyContentCenter()
					}
					
					// 🎨 设计说明：头像预览页面支持头像和背景两种预览模式
					// 头像模式：圆形头像显示，使用 cover 模式确保图片填充容器
					// 背景模式：矩形背景显示，使用 contain 模式避免拉伸变形
					View {
						attr {
							width(avatarSize())
							if (isBackgroundPreviewMode()) {
								// Background mode uses a 4:3 box. For example, a width of 343
								// gives a height of 257.25.
								height(avatarSize() / 4f * 3f)
							} else {
								height(avatarSize())
								borderRadius(avatarSize() / 2f)
								// The circular radius only clips the image because overflow is
								// enabled here.
								overflow(true)
							}
							alignItemsCenter()
							justifyContentCenter()
							backgroundColor(Color(0x14FFFFFF))
						}
						
						Image {
							attr {
								width(avatarSize())
								if (isBackgroundPreviewMode()) {
									height(avatarSize() / 4f * 3f)
									resizeContain()
									// Only background mode has a bundled fallback image; avatar
									// mode loads avatarUrl even when it is blank.
									if (avatarUrl.isBlank()) {
										src(ImageUri.commonAssets("asset_home_background.png"))
									} else {
										src(avatarUrl)
									}
								} else {
									src(avatarUrl)
									height(avatarSize())
									resizeCover()
								}
							}
						}
					}
				}
				
				// Declared after the image container, and its absolute position and zIndex keep it
				// layered above the preview.
				AvatarPreviewTopBar(
					statusBarHeight = this@AvaterPreviewPage.pager.pageData.statusBarHeight,
					title = previewTitle(),
					onBackClick = {
						router.closePage()
					},
				)
				
				// The page passes isBottomSafeArea = true, so the button is shown at full opacity
				// and accepts clicks.
				if (shouldShowActionButton) {
					AvatarPreviewActionButton(
						text = changeActionText(),
						isBottomSafeArea = true,
						onClick = {
							openChangeAvatarActionSheet()
						}
					)
				}
				
				ActionSheet {
					attr {
						// Each open or close helper flips this observable, and that change drives
						// whether the sheet is shown.
						showActionSheet(isChangeAvatarActionSheetVisible)
						actionButtons("取消", "从相册选择", "拍照")
						inWindow(true)
					}
					event {
						clickActionButton {
							// The sheet reports the index of the tapped button in the order given
							// to actionButtons.
							handleChangeAvatarAction(it)
						}
						clickBackgroundMask {
							closeChangeAvatarActionSheet()
						}
					}
				}
			}
		}
	}
}

/** 预览页共享：仅用于该子树的 zIndex。 */
private const val AVATAR_PREVIEW_CHROME_Z_INDEX = 10

/** 顶栏。 */
internal fun ViewContainer<*, *>.AvatarPreviewTopBar(
    statusBarHeight: Float,
    title: String,
    onBackClick: () -> Unit,
) {
    View {
        attr {
            // Pinned across the top so that the preview underneath keeps its own centered layout.
            // The statusBarHeight padding pushes the 48-high row below the status bar.
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            padding(
                top = statusBarHeight,
                left = 16f,
                right = 16f,
            )
            // Shared with the action button so that both layers sit above the preview content.
            zIndex(AVATAR_PREVIEW_CHROME_Z_INDEX)
        }
        View {
            attr {
                height(48f)
                justifyContentCenter()
                alignItemsCenter()
            }
            Text {
                attr {
                    text(title)
                    fontSize(17f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color(255, 255, 255, 0.9f))
                    lines(1)
                }
            }
            // The absolute back button sits at the left without shifting the centered title. A top
            // offset of 8 centers its 32-high box in the 48-high row.
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(8f)
                    width(32f)
                    height(32f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click { onBackClick() }
                }
                Image {
                    attr {
                        width(24f)
                        height(24f)
                        src(ImageUri.commonAssets("asset_preview_back.png"))
                        resizeContain()
                    }
                }
            }
        }
    }
}

/** 底栏胶囊按钮：[isBottomSafeArea] 为 false 时仅透明度 0.5、不响应点击。 */
internal fun ViewContainer<*, *>.AvatarPreviewActionButton(
    text: String,
    isBottomSafeArea: Boolean,
    onClick: () -> Unit,
) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            // Reads the shared offset that created() computed, matching the bottom padding the
            // page reserves for this 44-high button.
            bottom(AVATAR_PREVIEW_ACTION_BOTTOM)
            zIndex(AVATAR_PREVIEW_CHROME_Z_INDEX)
            alignItemsCenter()
        }
        View {
            attr {
                width(175f)
                height(44f)
                borderRadius(12f)
                backgroundColor(Color.WHITE.opacity(0.12f))
                alignItemsCenter()
                justifyContentCenter()
                opacity(if (isBottomSafeArea) 1f else 0.5f)
            }
            event {
                click {
                    // Even when the button is dimmed, the tap is still received; it just returns
                    // without calling onClick.
                    if (!isBottomSafeArea) return@click
                    onClick()
                }
            }
            Text {
                attr {
                    text(text)
                    fontSize(15f)
                    lineHeight(22f)
                    fontWeightMedium()
                    color(Color.WHITE.opacity(0.8f))
                    textAlignCenter()
                    lines(1)
                }
            }
        }
    }
}
