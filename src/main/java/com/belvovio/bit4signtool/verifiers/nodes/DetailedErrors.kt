/*
 * Serializable holder pairing two bitmask strings with error strings nested under two string keys.
 */
package com.belvovio.bit4signtool.verifiers.nodes

import java.io.Serializable
import java.util.HashMap

/**
 * errors starts as an empty map but is nullable and can later be set to null.
 */
data class DetailedErrors (@JvmField var bitmask: String? = null,
                           @JvmField var bitmaskHex: String? = null,
                           @JvmField var errors: HashMap<String, HashMap<String, String>>? = hashMapOf()): Serializable
