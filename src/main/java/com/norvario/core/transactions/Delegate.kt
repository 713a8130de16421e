package com.norvario.core.transactions

/**
 * A callback that carries no value.
 */
fun interface Delegate {
    fun execute()
}
