package app.calroren.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.calroren.core.link.LogoChunks
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The two logos kept in the app's private files: the owner's own logo, sent to its counters, and
 * the logo a counter received from its owner phone.
 */
class LogoStore(context: Context) {

    private val ownerFile = File(context.applicationContext.filesDir, OWNER_FILE)
    private val counterFile = File(context.applicationContext.filesDir, COUNTER_FILE)

    /** The owner's logo as prepared by [prepare], or null when none is set. */
    fun ownerLogo(): ByteArray? = ownerFile.takeIf { it.exists() }?.readBytes()

    fun saveOwnerLogo(bytes: ByteArray) = write(ownerFile, bytes)

    fun removeOwnerLogo() {
        ownerFile.delete()
    }

    /** The logo received from the owner phone, decoded; null when none is stored. */
    fun counterLogo(): Bitmap? =
        counterFile.takeIf { it.exists() }?.readBytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** Stores a received logo. False, and nothing stored, when it is over 48 KB or not an image. */
    fun saveCounterLogo(bytes: ByteArray): Boolean {
        if (bytes.isEmpty() || bytes.size > LogoChunks.MAX_BYTES) return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        write(counterFile, bytes)
        return true
    }

    fun removeCounterLogo() {
        counterFile.delete()
    }

    /** Writes a temp file and renames it, so a failed write leaves the old logo in place. */
    private fun write(file: File, bytes: ByteArray) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            file.writeBytes(bytes)
            tmp.delete()
        }
    }

    companion object {
        private const val OWNER_FILE = "owner_logo.img"
        private const val COUNTER_FILE = "counter_logo.img"
        /** Longest side of a prepared logo before any further shrinking. */
        private const val MAX_SIDE = 512
        private const val MIN_SIDE = 48

        /**
         * Reads a picked image and makes it small enough to send: at most [MAX_SIDE] pixels on its
         * longest side and at most LogoChunks.MAX_BYTES encoded (PNG, else lossy WebP, shrinking
         * until one fits). Throws with a message fit to show when the image can't be used.
         */
        fun prepare(context: Context, uri: Uri): ByteArray {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val input = resolver.openInputStream(uri) ?: throw IllegalArgumentException("Couldn't open that image")
            // Decoding only the bounds returns null; the size lands in bounds.
            input.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalArgumentException("That file isn't an image")
            }
            // Subsampling on decode keeps a large photo from filling memory.
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            val decoded = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: throw IllegalArgumentException("That file isn't an image")

            var side = minOf(MAX_SIDE, max(decoded.width, decoded.height))
            while (side >= MIN_SIDE) {
                val scaled = scaleToFit(decoded, side)
                encode(scaled, Bitmap.CompressFormat.PNG, 100)?.let { return it }
                @Suppress("DEPRECATION")
                encode(scaled, Bitmap.CompressFormat.WEBP, 80)?.let { return it }
                side = (side * 0.75f).roundToInt()
            }
            throw IllegalArgumentException("Couldn't make that image small enough for a logo")
        }

        private fun scaleToFit(bitmap: Bitmap, side: Int): Bitmap {
            val longest = max(bitmap.width, bitmap.height)
            if (longest <= side) return bitmap
            val ratio = side.toFloat() / longest
            return Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
                (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
                true,
            )
        }

        /** The encoded bytes, or null when they exceed LogoChunks.MAX_BYTES. */
        private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            bitmap.compress(format, quality, out)
            return out.toByteArray().takeIf { it.isNotEmpty() && it.size <= LogoChunks.MAX_BYTES }
        }
    }
}
