/*
 * Holds a user's profile strings, with every field defaulting to "", and implements Parcelable by
 * hand. writeToParcel and createFromParcel must handle the fields in the same order. Adding,
 * removing or reordering a field means changing both methods, or values will land in the wrong
 * fields.
 */
package com.miravik.data.entity

import android.os.Parcel
import android.os.Parcelable

data class UserInfoResponse(
    var user_id: String = "",
    var phone: String = "",
    var nick_name: String = "",
    var avatar: String = "",
    var original_avatar: String = "",
    var background: String = "",
    var profile: String = "",
    var user_type: String = "",
) : Parcelable {
    /**
     * 0 because the object holds only strings and no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(user_id)
        dest.writeString(phone)
        dest.writeString(nick_name)
        dest.writeString(avatar)
        dest.writeString(original_avatar)
        dest.writeString(background)
        dest.writeString(profile)
        dest.writeString(user_type)
    }

    companion object CREATOR : Parcelable.Creator<UserInfoResponse> {
        /**
         * The !! relies on writeToParcel having written non-null strings, which the non-null field
         * types guarantee.
         */
        override fun createFromParcel(parcel: Parcel): UserInfoResponse = UserInfoResponse(
            user_id = parcel.readString()!!,
            phone = parcel.readString()!!,
            nick_name = parcel.readString()!!,
            avatar = parcel.readString()!!,
            original_avatar = parcel.readString()!!,
            background = parcel.readString()!!,
            profile = parcel.readString()!!,
            user_type = parcel.readString()!!,
        )

        /**
         * Creates empty slots for Parcelable arrays, to be filled by createFromParcel.
         */
        override fun newArray(size: Int): Array<UserInfoResponse?> = arrayOfNulls(size)
    }
}
