package com.cyberex.client

/**
 * Whether the tunnel is wanted, and the epoch of its current start. Every start, stop and restart
 * takes a new epoch, so a delayed restart of an older epoch turns into a no-op.
 */
internal class TunnelLifecycleState {
    private var epoch = 0L
    private var desired = false

    @Synchronized
    fun begin(): Long {
        desired = true
        return ++epoch
    }

    @Synchronized
    fun end() {
        desired = false
        epoch++
    }

    /** Null while the tunnel is not wanted: a stopped tunnel is never restarted. */
    @Synchronized
    fun requestRestart(): Long? = if (desired) ++epoch else null

    @Synchronized
    fun canStart(epoch: Long): Boolean = desired && epoch == this.epoch

    @Synchronized
    fun isDesiredRunning(): Boolean = desired
}
