/*
 * Bundles a URL with a username and password as one immutable value.
 */
package com.belvovio.bit4signtool.verifiers.models

data class VolInfo (val url: String,
                    val username: String,
                    val password: String)
