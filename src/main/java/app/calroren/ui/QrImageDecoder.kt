package app.calroren.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

import java.io.FileNotFoundException

import kotlin.math.max

/**
 * Decodes a QR code from an image on-device. Tries the image as-is and
 * colour-inverted, with ZXing's TRY_HARDER, and downsamples big images so
 * decoding stays fast.
 */
object QrImageDecoder {

    @Throws(FileNotFoundException::class)
    fun decode(context: Context, uri: Uri): String? {
        // Downsample: halve until the long edge is at most 1600 pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // First pass reads only the header for dimensions, allocating no pixels; an unreadable
        // header leaves sample at 1.
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, bounds)
        }
        var sample = 1
        val longEdge = max(bounds.outWidth, bounds.outHeight)
        // Power-of-two steps, e.g. a 4000-pixel edge gives sample 4, decoding at 1000 pixels.
        while (longEdge / sample > 1600) sample *= 2

        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(
                it, null, BitmapFactory.Options().apply { inSampleSize = sample },
            )
        } ?: return null

        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)

        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        )
        // The inverted variant catches light-on-dark codes that the normal pass misses.
        for (candidate in listOf<LuminanceSource>(source, source.invert())) {
            try {
                // A fresh reader per attempt; the first variant that decodes wins.
                return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(candidate)), hints).text
            } catch (_: ReaderException) {
                // Not found in this variant — try the next.
            }
        }
        // Reached when neither variant holds a readable QR code.
        return null
    }
}
