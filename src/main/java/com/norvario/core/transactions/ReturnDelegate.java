package com.norvario.core.transactions;

/**
 * Receives the result of an asynchronous call, or the reason it failed. Written in Java so that
 * callers may override error with either a String or a String? parameter.
 */
public abstract class ReturnDelegate<T> {
    public abstract void receive(T value);

    public abstract void error(String error);
}
