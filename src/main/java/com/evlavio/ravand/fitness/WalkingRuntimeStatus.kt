/*
 * The lifecycle states a walking snapshot reports, sent to Dart in lowercase.
 */
package com.evlavio.ravand.fitness

enum class WalkingRuntimeStatus {
    IDLE,
    ACTIVE,
    PAUSED,
    FINISHED,
}
