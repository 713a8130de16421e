package com.norvario.core.utility

import java.io.Serializable

/**
 * The arguments of a fragment's newInstance, stored in its Bundle under "args".
 */
class OCVArgs(vararg val pairs: SerialPair) : Serializable
