/*
 * Static helpers that read redraw results out of loosely typed JSON. Two look up an int under
 * several alternative key names, and two turn a raw bridge response into an image-info or upload
 * result. The parsers first go through parseBridgeJson, and when that yields null they return a
 * failed result with a fixed message. Otherwise they read fields from a nested "data" object when
 * present, falling back to the top level, so an unusable response still produces a result object.
 */
package com.miravik.kuikly.shared.pages.redraw;

import com.miravik.kuikly.shared.utils.JsonObjectExtKt;
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject;

import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RedrawPageViewModelKt {
   // Returns the first positive int found under any of the keys, or 0.
   static final int redrawOptPositiveIntByKeys(@Nullable JSONObject json, @NotNull String... keys) {
      if (json == null) {
         return 0;
      } else {
         Integer result = null;

         for(int index = 0; index < keys.length; ++index) {
            Integer value = json.optInt(keys[index]);
            // A zero or negative value counts as absent; with keys ("w", "width") and
            // {"w":0,"width":5} the loop skips "w" and returns 5.
            if (value <= 0) {
               value = null;
            }

            if (value != null) {
               result = value;
               break;
            }
         }

         return result != null ? result : 0;
      }
   }

   // Returns the int under the first key that is present, or the default value.
   static final int redrawOptIntByKeys(@Nullable JSONObject json, int defaultValue, @NotNull String... keys) {
      if (json == null) {
         return defaultValue;
      } else {
         Integer result = null;

         for(int index = 0; index < keys.length; ++index) {
            String key = keys[index];
            // The first key whose opt is non-null wins even when its value is zero or negative,
            // unlike the positive-only lookup; {"a":0,"b":7} with keys ("a","b") gives 0.
            Integer value = json.opt(key) != null ? json.optInt(key, defaultValue) : null;
            if (value != null) {
               result = value;
               break;
            }
         }

         return result != null ? result : defaultValue;
      }
   }

   @NotNull
   static final RedrawImageInfoResult parseRedrawImageInfoResult(@Nullable Object raw) {
      JSONObject response = JsonObjectExtKt.parseBridgeJson(raw);
      if (response == null) {
         // No parsable response, so the result reports failure with zero size and a fixed message.
         return new RedrawImageInfoResult(false, 0, 0, "\u8bfb\u53d6\u56fe\u7247\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
      } else {
         JSONObject data = response.optJSONObject("data");
         // Size is read only from "data" when that object exists, with no top-level fallback; the
         // int cast truncates toward zero, so 12.9 becomes 12.
         int width = (int)(data != null ? data.optDouble("width", 0.0) : response.optDouble("width", 0.0));
         int height = (int)(data != null ? data.optDouble("height", 0.0) : response.optDouble("height", 0.0));
         // An explicit "success" flag wins; without one, success needs both sizes positive, so
         // width 800 with height 0 gives false.
         boolean success = response.optBoolean("success", width > 0 && height > 0);
         return new RedrawImageInfoResult(success, width, height, response.optString("message"));
      }
   }

   @NotNull
   static final RedrawUploadImageResult parseRedrawUploadImageResult(@Nullable Object raw) {
      JSONObject response = JsonObjectExtKt.parseBridgeJson(raw);
      if (response == null) {
         return new RedrawUploadImageResult(false, "", "", "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
      } else {
         // Values inside "data" take precedence over top-level ones.
         JSONObject data = response.optJSONObject("data");
         String assetId = data != null ? JsonObjectExtKt.optStringByKeys(data, new String[]{"assetId", "asset_id", "id"}) : null;
         if (assetId == null) {
            assetId = "";
         }

         // A blank id from "data" also triggers the top-level lookup, not only a missing one.
         if (StringsKt.isBlank(assetId)) {
            assetId = JsonObjectExtKt.optStringByKeys(response, new String[]{"assetId", "asset_id", "id"});
         }

         String imageUrl = data != null ? JsonObjectExtKt.optStringByKeys(data, new String[]{"imageUrl", "cdnUrl", "cdn_url"}) : null;
         if (imageUrl == null) {
            imageUrl = "";
         }

         if (StringsKt.isBlank(imageUrl)) {
            imageUrl = JsonObjectExtKt.optStringByKeys(response, new String[]{"imageUrl", "cdnUrl", "cdn_url"});
         }

         // The image URL plays no part in success; only the asset id does.
         boolean success = response.optBoolean("success", !StringsKt.isBlank(assetId));
         // Even an explicit "success": true becomes false when the asset id is blank, so a
         // successful result carries a non-blank asset id.
         success = success && !StringsKt.isBlank(assetId);
         return new RedrawUploadImageResult(success, assetId, imageUrl, response.optString("message"));
      }
   }
}
