package app.library.list.model

import android.net.Uri

/**
 * One music file as MediaStore lists it; the fields are read directly by the Java comparator.
 */
data class Audio(
    @JvmField val uri: Uri,
    @JvmField val title: String?,
    @JvmField val albumId: Long,
    @JvmField val size: Long,
    @JvmField val year: String?,
    @JvmField val dateMod: String?
)
