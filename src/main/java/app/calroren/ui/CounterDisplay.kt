package app.calroren.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.calroren.graph
import app.calroren.core.Money
import app.calroren.core.PayMvQrParser
import app.calroren.core.Payer
import app.calroren.core.link.CheckIn
import app.calroren.data.AppSettings
import app.calroren.data.PaymentEntity
import app.calroren.link.PairingSide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.hypot

/** How long a payment stays on screen. */
private const val SHOW_MILLIS = 8_000L

/** How recent a new payment must be to be announced. */
private const val SHOW_WITHIN = 5 * 60 * 1000L

/** Outline of the white panels. */
internal val PanelLine = Color(0xFFE7E9EE)
private val Ink = Color(0xFF0F172A)
private val InkSoft = Color(0xFF334155)
internal val Muted = Color(0xFF64748B)

/** Rise-in entrance. */
private val EnterEasing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

/** Exit of the outgoing message content: quick, no bounce. */
private val ExitEasing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

/** Teal wash opening when a payment shows. */
private val RevealEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

/** Teal wash closing when no payment shows. */
private val CloseEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

/** Overshooting pop of the tick disc. */
internal val PopEasing = CubicBezierEasing(0.34f, 1.45f, 0.64f, 1f)

/** Drawing of the check stroke. */
internal val DrawEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/** Brand blue of the second word in the "Powered by" mark. */
private val EasyPosBlue = Color(0xFF1D5BD8)

/** The whole display for a given screen state. */
@Composable
fun CounterDisplayContent(state: CounterScreenState, onOpenAdmin: () -> Unit) {
    AppTheme(false) {
        BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            CounterDisplayBody(state, onOpenAdmin)
        }
    }
}

/**
 * The display laid out for its size: the QR panel (or two) beside the message panel in
 * landscape, under it in portrait, and "Powered by" in the corner. With no QR yet a
 * placeholder takes the QR's place. Staff open the menu from the small settings button in the
 * other corner; the menu itself asks for the PIN.
 */
@Composable
internal fun BoxWithConstraintsScope.CounterDisplayBody(state: CounterScreenState, onOpenAdmin: () -> Unit) {
    val landscape = maxWidth > maxHeight
    // Two QRs need more room than one, so the QR side grows when the second is on.
    val qrWeight = if (state.hasTwo) 1.2f else 0.8f
    if (landscape) {
        Row(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            QrPanels(state, true, Modifier.weight(qrWeight).fillMaxHeight())
            Column(
                Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                MessagePanel(state, true, Modifier.fillMaxWidth().weight(1f))
                BottomLine(landscape = true, onOpenAdmin = onOpenAdmin)
            }
        }
    } else {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            MessagePanel(state, false, Modifier.fillMaxWidth().weight(1f))
            QrPanels(state, false, Modifier.fillMaxWidth().weight(if (state.hasTwo) 0.9f else 1.3f))
            BottomLine(landscape = false, onOpenAdmin = onOpenAdmin)
        }
    }
}

/** The staff-menu button at the start and "Powered by" at the end of the bottom line. */
@Composable
private fun BottomLine(landscape: Boolean, onOpenAdmin: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onOpenAdmin) {
            Icon(Icons.Outlined.Settings, contentDescription = "Staff menu", tint = Muted.copy(alpha = 0.6f))
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            PoweredBy(if (landscape) 14.sp else 12.sp)
        }
    }
}

/**
 * One QR panel, two side by side when a second QR is set, or the placeholder when the owner
 * hasn't sent a QR yet.
 */
@Composable
private fun QrPanels(state: CounterScreenState, landscape: Boolean, modifier: Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val second = state.second
        when {
            state.qrPayload == null -> NoQrPanel(Modifier.fillMaxHeight().aspectRatio(0.85f, true))
            second != null -> {
                QrPanel(state, landscape, Modifier.weight(1f).fillMaxHeight())
                QrPanel(
                    state.copy(
                        qrPayload = second.payload,
                        accountName = second.accountName,
                        accountNumber = second.accountNumber,
                        bankLabel = second.bankLabel,
                    ),
                    landscape,
                    Modifier.weight(1f).fillMaxHeight(),
                )
            }
            // Taller than wide, so the name and number under the QR keep their room.
            else -> QrPanel(state, landscape, Modifier.fillMaxHeight().aspectRatio(0.85f, true))
        }
    }
}

/** Stands in for the QR until the owner phone sends one (QrImage needs a payload). */
@Composable
private fun NoQrPanel(modifier: Modifier) {
    Panel(modifier) {
        Column(
            Modifier.fillMaxSize().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.QrCode2, contentDescription = null, tint = PanelLine, modifier = Modifier.size(96.dp))
            Text("No payment QR yet", color = InkSoft, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "It appears here once it's set in the owner app.",
                color = Muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** "Powered by:" mark in the display corner. */
@Composable
private fun PoweredBy(size: TextUnit) {
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = Muted, fontWeight = FontWeight.Medium)) { append("Powered by:  ") }
            withStyle(
                SpanStyle(
                    color = Color(0xFF111111),
                    fontSize = size * 1.45f,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.3).sp,
                ),
            ) { append("Quick") }
            withStyle(
                SpanStyle(
                    color = EasyPosBlue,
                    fontSize = size * 1.45f,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.3).sp,
                ),
            ) { append("Till") }
        },
        fontSize = size,
        maxLines = 1,
    )
}

/** A rounded card, outlined when white. */
@Composable
private fun Panel(
    modifier: Modifier,
    color: Color = Color.White,
    content: @Composable () -> Unit,
) {
    // Only exactly Color.White gets the outline. Any other colour, even near-white, draws without
    // a border.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(32.dp),
        color = color,
        border = if (color == Color.White) BorderStroke(1.dp, PanelLine) else null,
        content = content,
    )
}

/** The panel with the payment QR code. */
@Composable
internal fun QrPanel(state: CounterScreenState, landscape: Boolean, modifier: Modifier) {
    Panel(modifier) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(22.dp), contentAlignment = Alignment.Center) {
            // The QR is a square whose side is the smaller of the available width and height, and
            // the column matches that width.
            val qrSize = min(maxWidth, maxHeight)
            QrColumn(
                payload = state.qrPayload ?: "",
                bankLabel = state.bankLabel,
                name = state.accountName,
                number = state.accountNumber,
                qrSize = qrSize,
                landscape = landscape,
            )
        }
    }
}

@Composable
private fun QrColumn(
    payload: String,
    bankLabel: String,
    name: String,
    number: String?,
    qrSize: Dp,
    landscape: Boolean,
) {
    Column(Modifier.width(qrSize), horizontalAlignment = Alignment.CenterHorizontally) {
        if (bankLabel.isNotBlank()) {
            // The label is matched ignoring case. Unknown banks fall back to the teal chip.
            val (bg, fg) = bankColors(bankLabel)
            Text(
                bankLabel,
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = fg,
                fontSize = if (landscape) 15.sp else 12.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp,
            )
        }
        QrImage(payload = payload, size = qrSize)
        Text(
            thaana(name),
            color = Ink,
            fontSize = if (landscape) 18.sp else 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp),
        )
        // No account-number line at all when the number is null or blank.
        number?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = InkSoft, fontSize = if (landscape) 15.sp else 12.sp, letterSpacing = 1.sp, maxLines = 1)
        }
    }
}

/** Chip colours (background, text) for the bank label above its QR. */
private fun bankColors(bank: String): Pair<Color, Color> = when (bank.uppercase()) {
    "BML" -> Color(0xFFE8EEF8) to Color(0xFF1E3A8A)
    "MIB" -> Color(0xFFE7F5EE) to Color(0xFF166534)
    else -> Color(0xFFE6F4F2) to Color(0xFF0F766E)
}

/** True when both a first and a second QR are set. */
internal val CounterScreenState.hasTwo: Boolean get() = qrPayload != null && second != null

/**
 * The message panel: a teal wash blooms from a point near its top while a
 * payment shows and closes again when none does. Inside it shows the welcome
 * or the current payment, and a warning below when the setup has a problem.
 */
@Composable
internal fun MessagePanel(state: CounterScreenState, landscape: Boolean, modifier: Modifier) {
    // In previews the reveal jumps to its final frame instead of animating.
    val inPreview = LocalInspectionMode.current
    val celebrating = state.showing != null
    // In previews it starts at its end state, so the first frame already matches the preview's
    // payment state.
    val reveal = remember { Animatable(if (inPreview && celebrating) 1f else 0f) }
    // Keyed on whether anything shows, not on which payment. One payment following another keeps
    // the wash open without replaying the bloom.
    LaunchedEffect(celebrating) {
        if (inPreview) {
            reveal.snapTo(if (celebrating) 1f else 0f)
        } else if (celebrating) {
            reveal.animateTo(1f, tween(720, delayMillis = 150, easing = RevealEasing))
        } else {
            // Faster close than the open.
            reveal.animateTo(0f, tween(520, delayMillis = 180, easing = CloseEasing))
        }
    }
    // Origin height of the wash as a fraction of the panel.
    val cy = if (landscape) 0.24f else 0.22f
    Panel(modifier) {
        Box(
            Modifier.fillMaxSize().drawBehind {
                // At 0 nothing is drawn, so the closed panel keeps its plain white fill.
                if (reveal.value > 0f) {
                    val center = Offset(size.width / 2f, size.height * cy)
                    // Distance to the farthest corner, so the full reveal covers the panel.
                    val maxR = maxOf(center.x, size.width - center.x)
                    val maxDown = maxOf(center.y, size.height - center.y)
                    val radius = hypot(maxR, maxDown) * reveal.value
                    drawCircle(Brand.Teal, radius, center)
                }
            },
        ) {
        Column(
            Modifier.fillMaxSize().padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Content is matched by payment id, with null for the welcome. Two payments with
            // identical text but different ids still swap content.
            AnimatedContent(
                targetState = state.showing,
                modifier = Modifier.fillMaxWidth().weight(1f),
                // The new content appears at once while the old one fades and lifts out.
                transitionSpec = {
                    EnterTransition.None togetherWith
                        (fadeOut(tween(180, easing = ExitEasing)) +
                            slideOutVertically(tween(180, easing = ExitEasing)) { -it / 60 })
                },
                contentAlignment = Alignment.Center,
                label = "message",
                contentKey = { it?.id },
            ) { shown ->
                if (shown != null) {
                    PaymentReceived(shown, state, landscape)
                } else {
                    Welcome(state, landscape)
                }
            }
            // The setup warning is hidden while a payment shows, so it never sits on the teal
            // wash.
            if (state.showing == null && state.problem != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFEF2F2))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Warning, null, tint = Brand.Danger)
                    Text(state.problem, color = Color(0xFF991B1B), fontWeight = FontWeight.Medium)
                }
            }
        }
        }
    }
}

/**
 * Waiting state: the logo, the welcome lines and the scan hint rise in one
 * after another, and the arrow keeps nudging toward the QR panel.
 */
@Composable
internal fun Welcome(state: CounterScreenState, landscape: Boolean) {
    val nudge = rememberInfiniteTransition(label = "welcome")
        .animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "nudge",
        )
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        state.logo?.let {
            RiseIn(delayMillis = 640) {
                Logo(it, if (landscape) 130.dp else 76.dp)
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(if (landscape) 18.dp else 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Blank lines are dropped before indexing, so the delays stay contiguous: 710, 780,
            // 850 ms and so on.
            state.welcome.lines().filter { it.isNotBlank() }.forEachIndexed { index, line ->
                // Each line rises in 70ms after the one before it.
                RiseIn(delayMillis = 640 + 70 * (index + 1)) {
                    Text(
                        thaana(line.trim()),
                        color = Brand.TealDark,
                        fontSize = if (landscape) 56.sp else 38.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        // Thaana script needs taller lines.
                        lineHeight = if (line.any { c -> c.code in 0x0780..0x07BF }) {
                            if (landscape) 90.sp else 62.sp
                        } else {
                            if (landscape) 64.sp else 46.sp
                        },
                    )
                }
            }
        }
        RiseIn(delayMillis = 920) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    if (landscape) Icons.AutoMirrored.Filled.ArrowBack else Icons.Filled.ArrowDownward,
                    contentDescription = null,
                    tint = Brand.Teal,
                    modifier = Modifier
                        .size(30.dp)
                        .graphicsLayer {
                            // Moves up to 12 px: leftward toward the side QR in landscape,
                            // downward in portrait.
                            if (landscape) translationX = -nudge.value * 12f else translationY = nudge.value * 12f
                        },
                )
                Text("Scan the QR code to pay", color = InkSoft, fontSize = if (landscape) 22.sp else 18.sp)
            }
        }
    }
}

/**
 * Payment-received state: the tick draws with its expanding rings, the amount
 * rises in, the sender line shows only when names are turned on, and the
 * greeting follows line by line, in white against the teal wash.
 */
@Composable
internal fun PaymentReceived(payment: ShownPayment, state: CounterScreenState, landscape: Boolean) {
    val tickSize = if (landscape) 110.dp else 66.dp
    // Null when names are turned off or the sender is null or blank. In that case the "from" line
    // is left out entirely.
    val sender = payment.sender.takeIf { state.showNames && !it.isNullOrBlank() }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Tick(tickSize)
        Column(
            verticalArrangement = Arrangement.spacedBy(if (landscape) 8.dp else 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RiseIn(delayMillis = 680) {
                Text(
                    "Payment received",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = if (landscape) 22.sp else 16.sp,
                )
            }
            RiseIn(delayMillis = 750) {
                Text(
                    payment.amount,
                    color = Color.White,
                    fontSize = if (landscape) 64.sp else 44.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                )
            }
            sender?.let {
                RiseIn(delayMillis = 820) {
                    Text(
                        thaana("from $it"),
                        color = Color.White,
                        fontSize = if (landscape) 28.sp else 20.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier.padding(top = if (landscape) 10.dp else 8.dp),
                    )
                }
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(if (landscape) 16.dp else 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Greeting lines start after the amount and sender, at 1010, 1080, 1150 ms and so on.
            state.greeting.lines().filter { it.isNotBlank() }.forEachIndexed { index, line ->
                RiseIn(delayMillis = 1010 + index * 70) {
                    Text(
                        thaana(line.trim()),
                        color = Color.White,
                        fontSize = if (landscape) 38.sp else 26.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = if (line.any { c -> c.code in 0x0780..0x07BF }) {
                            if (landscape) 62.sp else 44.sp
                        } else {
                            if (landscape) 46.sp else 34.sp
                        },
                    )
                }
            }
        }
    }
}

/**
 * A white disc that pops in while a check draws inside it, with two rings
 * expanding once behind it.
 */
@Composable
private fun Tick(dotSize: Dp) {
    // In previews everything shows its final frame.
    val inPreview = LocalInspectionMode.current
    val appear = remember { Animatable(if (inPreview) 1f else 0f) }
    val drawn = remember { Animatable(if (inPreview) 1f else 0f) }
    // Two rings, the second starting 240 ms after the first. They run once and stay at their end
    // value, where they are fully transparent.
    val ring = remember { List(2) { Animatable(0f) } }
    LaunchedEffect(Unit) {
        // In previews the rings stay at 0, which the alpha rule turns fully transparent.
        if (inPreview) return@LaunchedEffect
        launch { appear.animateTo(1f, tween(560, delayMillis = 80, easing = PopEasing)) }
        launch { drawn.animateTo(1f, tween(460, delayMillis = 230, easing = DrawEasing)) }
        ring.forEachIndexed { index, anim ->
            launch {
                delay(240L * index)
                anim.animateTo(1f, tween(1000))
            }
        }
    }
    Box(Modifier.size(dotSize), contentAlignment = Alignment.Center) {
        ring.forEach { anim ->
            Box(
                Modifier
                    .size(dotSize)
                    .graphicsLayer {
                        val ringT = anim.value
                        scaleX = 1f + 0.7f * ringT
                        scaleY = 1f + 0.7f * ringT
                        // Ring opacity climbs to 0.55 over the first 10% of its run, then fades
                        // linearly to 0 at the end. For example, ringT = 0.5 gives 0.5 / 0.9 ×
                        // 0.55 ≈ 0.31. At ringT = 1 the ring is invisible at 1.7× size.
                        alpha = when {
                            ringT <= 0f -> 0f
                            ringT < 0.10f -> ringT / 0.10f * 0.55f
                            else -> (1f - ringT) / 0.90f * 0.55f
                        }
                    }
                    .border(2.dp, Color.White.copy(alpha = 0.75f), CircleShape),
            )
        }
        Box(
            Modifier
                .size(dotSize)
                .graphicsLayer {
                    val pop = appear.value
                    // PopEasing overshoots past 1, so the disc briefly grows beyond full size
                    // before settling. Alpha and shadow are clamped because they must stay within
                    // 0..1 of their range.
                    scaleX = 0.4f + 0.6f * pop
                    scaleY = 0.4f + 0.6f * pop
                    alpha = pop.coerceIn(0f, 1f)
                    // Shadow grows from 0 to 6dp as the disc settles.
                    shadowElevation = 6.dp.toPx() * pop.coerceIn(0f, 1f)
                    shape = CircleShape
                    clip = true
                }
                .background(Color.White)
                .drawBehind {
                    // The check is laid out on a 24-unit grid that spans 56% of the disc. A 110 px
                    // disc gives unit ≈ 2.57, a 61.6 px grid and a 24.2 px margin on each side.
                    val unit = size.width * 0.56f / 24f
                    val ox = (size.width - 24f * unit) / 2f
                    val oy = (size.height - 24f * unit) / 2f
                    val check = Path().apply {
                        moveTo(ox + 5f * unit, oy + 12.5f * unit)
                        lineTo(ox + 9.5f * unit, oy + 17f * unit)
                        lineTo(ox + 19f * unit, oy + 7.5f * unit)
                    }
                    val measure = PathMeasure().apply { setPath(check, forceClosed = false) }
                    val partial = Path()
                    // Only the first drawn fraction of the path length is copied, so drawn = 0
                    // yields an empty path and nothing is stroked.
                    measure.getSegment(0f, measure.length * drawn.value, partial, startWithMoveTo = true)
                    drawPath(
                        partial,
                        Brand.Teal,
                        style = Stroke(width = 2.6f * unit, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                },
        )
    }
}

/** The owner's business logo (rounded, padded) above the welcome copy. */
@Composable
private fun Logo(bitmap: ImageBitmap, size: Dp) {
    Image(
        bitmap = bitmap,
        contentDescription = "Business logo",
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.24f))
            .background(Color.White)
            .padding(size * 0.08f),
    )
}

/** Fades the content in while it rises 18dp into place, after [delayMillis]. */
@Composable
private fun RiseIn(delayMillis: Int, content: @Composable () -> Unit) {
    val inPreview = LocalInspectionMode.current
    val rise = remember { Animatable(if (inPreview) 1f else 0f) }
    // Keyed on Unit, so it runs once each time the content enters composition. AnimatedContent
    // recreates its content on every switch, so the rise replays per payment.
    LaunchedEffect(Unit) {
        if (inPreview) return@LaunchedEffect
        delay(delayMillis.toLong())
        rise.animateTo(
            1f,
            tween(durationMillis = 520, easing = EnterEasing),
        )
    }
    Box(
        Modifier.graphicsLayer {
            alpha = rise.value
            // Starts 18 dp below its place and reaches 0 offset as rise reaches 1.
            translationY = (1f - rise.value) * 18.dp.toPx()
        },
    ) {
        content()
    }
}

/**
 * The counter display route: builds the screen state from the display
 * settings, today's payments and the pairing status.
 */
@Composable
fun CounterDisplayRoute(settings: AppSettings, onOpenAdmin: () -> Unit) {
    val graph = LocalContext.current.graph
    KeepScreenOnFullScreen()
    // Clock ticking every 30 seconds, used for the connection warning.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000)
            value = System.currentTimeMillis()
        }
    }
    // Today's payments as a stream; the day range is recomputed once an hour.
    val hourOrigin = now / 3_600_000L
    val (day, tomorrow) = remember(hourOrigin) {
        dayRange(0)
    }
    // The flow is kept per day start, so collection restarts only when the day range moves. A null
    // initial value marks "not loaded yet" instead of "no payments".
    val recent = remember(day) { graph.payments.between(day, tomorrow) }
        .collectAsStateWithLifecycle(initialValue = null)
    val newest = rememberPaymentToShow(recent.value)
    // Re-decoded when a new logo is saved (its version changes).
    val logoBitmap = remember(settings.counterLogoAt) { graph.logos.counterLogo()?.asImageBitmap() }
    val pairings by graph.pairings.pairings.collectAsStateWithLifecycle()
    val connectedIds by graph.link.connected.collectAsStateWithLifecycle()
    // Warning when no owner phone is paired, or none is connected, recently heard
    // from and able to read notifications.
    val paired = pairings.filter { it.side == PairingSide.COUNTER }
    val problem = when {
        paired.isEmpty() -> "Not paired with the owner phone"
        // An owner phone counts as healthy only if it is in the connected set. It must also have
        // been heard from within its silence window, measured from its last heartbeat or its
        // creation, whichever is later. Its notification access must also not be reported as
        // false. An unknown status (null) counts as allowed.
        !paired.any {
            it.id in connectedIds &&
                now - maxOf(it.lastHeartbeatAt, it.createdAt) <= CheckIn.silentAfterMs(it.ownerStatus) &&
                it.ownerStatus?.notificationAccess != false
        } -> "Owner phone not connected: check payments in the bank app"
        else -> null
    }
    // The parsed display QR fills in the account fields left blank in the settings.
    val parsed = remember(settings.ownerQrPayload) {
        // A blank payload gives no QR. A payload that fails to parse also gives null instead of
        // throwing, so the QR and its derived fields drop out.
        settings.ownerQrPayload.ifBlank { null }?.let { runCatching { PayMvQrParser.parse(it) }.getOrNull() }
    }
    // The second QR is offered only next to a valid first one, and only when it parses.
    val second = parsed?.let {
        settings.ownerQr2Payload.takeIf { payload -> payload.isNotBlank() }
            ?.let { payload -> runCatching { PayMvQrParser.parse(payload) }.getOrNull() }
            ?.let { secondQr ->
                CounterQrSlot(
                    payload = secondQr.payload,
                    accountName = settings.ownerAccountName2.ifBlank { secondQr.accountName },
                    accountNumber = settings.ownerAccountNumber2.ifBlank { secondQr.accountNumber.orEmpty() },
                    bankLabel = settings.ownerBankLabel2.ifBlank { secondQr.bankLabel },
                )
            }
    }
    // The payment on screen is formatted here from its minor units and currency. The sender name
    // goes through Payer.name before the display sees it.
    CounterDisplayContent(
        CounterScreenState(
            qrPayload = parsed?.payload,
            accountName = settings.ownerAccountName.ifBlank { parsed?.accountName.orEmpty() },
            accountNumber = settings.ownerAccountNumber.ifBlank { parsed?.accountNumber.orEmpty() },
            logo = logoBitmap,
            welcome = settings.welcomeText,
            greeting = settings.greetingText,
            showNames = settings.displayShowNames,
            showing = newest?.let { ShownPayment(it.id, Money.format(it.amountMinor, it.currency), Payer.name(it.sender)) },
            problem = problem,
            bankLabel = settings.ownerBankLabel.ifBlank { parsed?.bankLabel.orEmpty() },
            second = second,
        ),
        onOpenAdmin = onOpenAdmin,
    )
}

/**
 * The payment the display shows, or null between payments.
 *
 * The first list seen sets the watermark, so payments stored before the
 * screen opened are not announced. Newer payments from the last [SHOW_WITHIN]
 * queue up, and each stays on screen for [SHOW_MILLIS].
 */
@Composable
private fun rememberPaymentToShow(payments: List<PaymentEntity>?): PaymentEntity? {
    var watermark by remember { mutableStateOf<Long?>(null) }
    val queue = remember { mutableStateListOf<PaymentEntity>() }
    // Runs for each new list the flow emits. A null list means the flow has not loaded yet. It is
    // ignored so that no placeholder can set the watermark.
    LaunchedEffect(payments) {
        val list = payments ?: return@LaunchedEffect
        // The watermark falls back to the highest id in the list, or to 0 when that list is empty.
        // With an empty first list, every later payment inside SHOW_WITHIN is announced.
        val prevMax = watermark ?: list.maxOfOrNull { it.id } ?: 0L
        if (watermark == null) {
            // First list seen is the watermark: payments already stored are
            // never announced.
            watermark = prevMax
            return@LaunchedEffect
        }
        val now = System.currentTimeMillis()
        // Only ids above the watermark that are under 5 minutes old (300,000 ms) are queued. They
        // go in ascending id order, so several payments in one emission show oldest id first.
        list.filter { it.id > prevMax && now - it.timestamp < SHOW_WITHIN }
            .sortedBy { it.id }
            .forEach { queue += it }
        // Advance past every payment now known (queued and stale) so stale
        // ones are never reconsidered.
        watermark = maxOf(prevMax, list.maxOfOrNull { it.id } ?: 0L)
    }
    // The head of the queue is the one on screen. Queued payments wait their turn behind it.
    val showing = queue.firstOrNull()
    // Keyed on the id, so removing the head starts a fresh 8-second wait for the next queued
    // payment. While the head stays the same, new arrivals do not reset its timer.
    LaunchedEffect(showing?.id) {
        if (showing != null) {
            delay(SHOW_MILLIS)
            queue.remove(showing)
        }
    }
    return showing
}

/** Keeps the screen awake and the system bars hidden while the display is up. */
@Composable
private fun KeepScreenOnFullScreen() {
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        // With no Activity found, the controller is null, so the bars stay as they are while the
        // screen is still kept on.
        val window = view.context.findActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        // Bars come back on a swipe and hide again by themselves.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // Restores both settings when the display leaves composition or the view changes.
        onDispose {
            view.keepScreenOn = false
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity turns up. Returns null once a context that is
 * not a wrapper is reached.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
