package com.solrivia.ktx

fun String.nullIfEmpty(): String? =
    if (isEmpty()) null
    else this

/**
 * Compare this versions to another versions
 *
 * @param other - versions to compare this versions to
 * @return - an [Integer] indicating the relative values of this versions and the given `other`
 * * > 0 this versions greater than given other
 * * < 0 this versions less than given other
 * * = 0 two values has same versions
 */
fun String.compareVersions(
    other: String
): Int {
    val thisVersion = split('.')
    val otherVersion = other.split('.')

    for (i in 0 until maxOf(thisVersion.size, otherVersion.size)) {
        val v1 = thisVersion.getOrNull(i)
        val v2 = otherVersion.getOrNull(i)

        if (v1 != null && v2 != null) {
            val diff = v1.toInt() compareTo v2.toInt()
            if (diff != 0) return diff
        } else {
            if (v1 == null && v2 == null) return  0
            if (v1 == null && v2?.toInt() != 0) return -1
            if (v2 == null && v1?.toInt() != 0) return  1
        }
    }
    return 0
}
