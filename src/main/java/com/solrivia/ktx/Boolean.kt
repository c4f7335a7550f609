package com.solrivia.ktx

/**
 * Converts the Boolean value to an integer where true is represented as 1 and false as 0.
 *
 * @return 1 if the Boolean value is true, 0 if the Boolean value is false.
 */
val Boolean.int get() = if (this) 1 else 0

/**
 * Returns 1 if the Boolean is true, or null if the Boolean is false.
 *
 * @return 1 if the Boolean is true, or null if the Boolean is false.
 */
val Boolean.oneOrNull get() =
    if (this) 1
    else null
