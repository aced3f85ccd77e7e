/*
 * Reads the EXIF orientation of an in-memory encoded image as a rotation in degrees, and returns 0
 * if reading fails with an exception.
 */
package exif

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream

object ExifRotationReader {

    private fun readRotation(bytes: ByteArray): Int {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        return exif.rotationDegrees
    }

    fun getRotation(bytes: ByteArray): Int {
        return try {
            readRotation(bytes)
        } catch (error: Exception) {
            0
        }
    }
}
