package app.calroren.link

import app.calroren.data.Role

/** Keep the counter pairings only while this device has the counter role. */
fun receiverSupervisor(role: Role?, counters: List<Triple<String, String, String>>): List<Triple<String, String, String>> =
    if (role == Role.COUNTER) counters else emptyList()
