// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.intellij.openapi.application

/** This host has no modal dialogs: every state lets a task run at once. */
class ModalityState private constructor() {
    companion object {
        @JvmField
        val NON_MODAL = ModalityState()

        @JvmStatic
        fun any(): ModalityState = NON_MODAL
    }
}
