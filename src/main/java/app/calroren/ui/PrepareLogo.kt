/*
 * Runs LogoStore.prepare on the IO dispatcher and returns its bytes, or a failed Result holding
 * any thrown exception.
 */
package app.calroren.ui

import android.content.Context
import android.net.Uri
import app.calroren.data.LogoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prepareLogo(context: Context, uri: Uri): Result<ByteArray> =
    withContext(Dispatchers.IO) { runCatching { LogoStore.prepare(context, uri) } }
