/*
 * Single-method callback that takes one value of type T and returns nothing.
 */
package com.brirarix;

interface Consumer<T> {
    void accept(T value);
}
