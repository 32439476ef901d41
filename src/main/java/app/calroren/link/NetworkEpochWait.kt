package app.calroren.link

import kotlinx.coroutines.flow.first

/** Waits for the network epoch to change and returns the new epoch. */
internal suspend fun LinkManager.awaitNetworkEpochChange(epoch: Long): Long =
    networkEpoch.first { it != epoch }
