package app.calroren.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a QR payload out of an image on a background thread; null if decoding fails. */
suspend fun decodeQr(context: Context, uri: Uri): String? =
    withContext(Dispatchers.IO) {
        // Any exception from the decoder is swallowed and becomes null.
        runCatching { QrImageDecoder.decode(context, uri) }.getOrNull()
    }
