package app.calroren.link

import kotlinx.coroutines.flow.first

/** Ждёт смены эпохи сети и возвращает новую эпоху. */
internal suspend fun LinkManager.awaitNetworkEpochChange(epoch: Long): Long =
    networkEpoch.first { it != epoch }
