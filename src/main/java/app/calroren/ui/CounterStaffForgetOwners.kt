/*
 * Forgets each listed pairing by id through the graph's link, one after another.
 */
package app.calroren.ui

import app.calroren.AppGraph
import app.calroren.link.Pairing

internal suspend fun forgetOwners(owners: List<Pairing>, graph: AppGraph) {
    owners.forEach { graph.link.forget(it.id) }
}
