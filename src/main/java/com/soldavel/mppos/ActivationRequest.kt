package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Body of POST /system/activate.
 */
@Serializable
data class ActivationRequest(
    val activationKey: String
)
