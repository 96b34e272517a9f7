package org.fensatra.sdk

import android.os.Parcel
import android.os.Parcelable
import org.fensatra.sdk.internal.VeryConfigCreator

/**
 * Configuration for the VERY SDK
 */
class VeryConfig(
    val sdkKey: String,
    val userId: String?,
    var language: String?,
    var themeMode: String,
    var debugLogging: Boolean,
    val clientReferenceId: String? = null
) : Parcelable {

    /**
     * Runs for every constructor and for createFromParcel, so any other themeMode, including a
     * different case such as "Dark", throws IllegalArgumentException.
     */
    init {
        require(themeMode == "light" || themeMode == "dark") {
            "themeMode must be either 'light' or 'dark'"
        }
    }

    /**
     * Creates a configuration with debug logging disabled.
     *
     * @param sdkKey SDK key
     * @param userId Optional user identifier
     * @param language Optional language
     * @param themeMode Either "light" or "dark"
     */
    constructor(sdkKey: String, userId: String?, language: String?, themeMode: String) : this(
        sdkKey = sdkKey,
        userId = userId,
        language = language,
        themeMode = themeMode,
        debugLogging = false
    )

    /**
     * Creates a configuration with the dark theme.
     *
     * @param sdkKey SDK key
     * @param userId Optional user identifier
     * @param language Optional language
     */
    constructor(sdkKey: String, userId: String?, language: String?) : this(
        sdkKey = sdkKey,
        userId = userId,
        language = language,
        themeMode = "dark",
        debugLogging = false
    )

    /**
     * Creates a default configuration.
     *
     * @param sdkKey SDK key
     * @param userId Optional user identifier; null if not provided.
     */
    constructor(sdkKey: String, userId: String?) : this(
        sdkKey = sdkKey,
        userId = userId,
        language = null,
        themeMode = "dark",
        debugLogging = false
    )

    /**
     * Creates a default configuration.
     *
     * @param sdkKey SDK key
     */
    constructor(sdkKey: String) : this(
        sdkKey = sdkKey,
        userId = null,
        language = null,
        themeMode = "dark",
        debugLogging = false
    )

    /**
     * Default constructor for creating empty config
     */
    constructor() : this(
        sdkKey = "",
        userId = null,
        language = null,
        themeMode = "dark",
        debugLogging = false
    )

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int = 0

    /**
     * Field order here must match the read order in createFromParcel, since Parcel values are read
     * back by position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sdkKey)
        dest.writeString(userId)
        dest.writeString(language)
        dest.writeString(themeMode)
        // Parcel has no boolean write here, so the flag travels as 1 or 0 and is read back as !=
        // 0.
        dest.writeInt(if (debugLogging) 1 else 0)
        dest.writeString(clientReferenceId)
    }

    companion object {
        /**
         * Exposed as a static field because the Android Parcelable mechanism looks up CREATOR as a
         * static field.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VeryConfig> = VeryConfigCreator()
    }
}
