// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.intellij.ide

class CliResult(val returnCode: Int, val message: String?) {
    companion object {
        @JvmField
        val OK = CliResult(0, null)
    }
}
