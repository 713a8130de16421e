package com.norvario.core.utility

import java.io.Serializable

/**
 * One fragment argument: BaseFragment puts value into the arguments under key.
 */
class SerialPair(val key: String, val value: Serializable?) : Serializable
