/*
 * Pairs an alarm id with a flag that marks a wake-verification ring.
 */
package com.evlavio.ravand.alarm

data class AlarmRingRequest(val id: String, val verification: Boolean)
