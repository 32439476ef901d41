/*
 * Renders two list rows for the rules settings. One opens the system file picker through the
 * supplied launcher, offering JSON, text and generic binary files; the caller that owns the
 * launcher receives the picked Uri. The other shares the current rules JSON as plain text through
 * the system chooser.
 */
package app.calroren.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.calroren.AppGraph

internal class RulesSectionContent(
    private val import: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val graph: AppGraph,
    private val context: Context,
) {
    @Composable
    internal fun ColumnScope.Content() {
        // The click lambda is remembered per launcher, so recomposition keeps reusing it until a
        // different launcher is passed in.
        ListRow(
            title = "Import file",
            leading = Icons.Filled.UploadFile,
            onClick = remember(import) {
                {
                    import.launch(
                        arrayOf(
                            "application/json",
                            "text/*",
                            "application/octet-stream",
                        ),
                    )
                }
            },
        )
        RowDivider()
        ListRow(
            title = "Share current rules",
            leading = Icons.Filled.Share,
            onClick = remember(graph, context) {
                {
                    // The JSON is read when the row is tapped, so the shared text matches the
                    // rules at that moment rather than at composition.
                    val intent = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(
                        Intent.EXTRA_TEXT,
                        graph.rules.currentJson(),
                    )
                    // The chooser wrapper makes the system show its app picker for this share.
                    context.startActivity(Intent.createChooser(intent, "Share parser rules"))
                }
            },
        )
    }

}
