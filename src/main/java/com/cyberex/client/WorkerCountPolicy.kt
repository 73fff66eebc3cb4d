package com.cyberex.client

/** Limits for the number of tunnel workers per VK hash. */
object WorkerCountPolicy {
    /** 72 workers per hash, or 96 when extra workers are allowed (matches saveExtraWorkersEdit). */
    fun defaultMaximum(allowExtraWorkers: Boolean): Int = if (allowExtraWorkers) 96 else 72

    /** At least one worker, at most [maximum]. */
    fun normalize(workersPerHash: Int, maximum: Int): Int = workersPerHash.coerceIn(1, maximum.coerceAtLeast(1))
}
