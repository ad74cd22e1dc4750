/*
 * Only a RemoteProfile can need an OTP; every other Profile gives false.
 */
@file:JvmName("ModelsUtils")

package com.belvovio.ddna.controller.extensions

import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile

fun Profile.needOtp() = if (this is RemoteProfile) this.isOtpEnabled else false
