/*
 * Mutable, serializable record of three integer counts: seconds, millis and micros.
 */
package com.belvovio.bit4signtool.verifiers.nodes

import java.io.Serializable

data class AccuracyNode (var seconds: Int,
                         var millis: Int,
                         var micros: Int): Serializable
