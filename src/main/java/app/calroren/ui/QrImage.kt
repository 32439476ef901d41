package app.calroren.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.BarcodeEncoder

/** Renders [payload] as a crisp QR code bitmap at the given size. */
@Composable
fun QrImage(
    payload: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Keyed on payload only, so a new size rescales the same bitmap instead of re-encoding.
    val bitmap = remember(payload) {
        // Encoded at 900×900 and scaled down to size. The 2-module quiet zone plus white padding
        // keeps the code's edge visible to scanners on dark backgrounds.
        BarcodeEncoder().encodeBitmap(
            payload,
            BarcodeFormat.QR_CODE,
            900,
            900,
            mapOf(
                EncodeHintType.MARGIN to 2,
                // M, the standard QR error-correction level.
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
    }
    // None, not the default Low, so the modules stay sharp when scaled.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "PayMV QR code",
        modifier = modifier
            .size(size)
            .background(Color.White)
            .padding(6.dp),
        filterQuality = FilterQuality.None,
    )
}
