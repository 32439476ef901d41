/*
 * Defines Role as a fixed set of three constants, with no data or behavior attached.
 */
package app.calroren.data

enum class Role {
    STANDALONE, OWNER, COUNTER,
}
