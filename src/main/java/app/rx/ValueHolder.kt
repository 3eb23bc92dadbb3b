package app.rx

/**
 * Wraps a value;
 * TODO: how different is this from |promise|?
 */
class ValueHolder<T>(val value: T)
