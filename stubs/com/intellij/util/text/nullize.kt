// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.intellij.util.text

fun String?.nullize(nullizeSpaces: Boolean = false): String? =
    if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
