// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project

/** Ends once; the actions registered while it lives run then, the last one first. */
class Lifetime {
    private val actions = ArrayDeque<() -> Unit>()
    private var alive = true

    @Synchronized
    fun onTerminationIfAlive(action: () -> Unit): Boolean {
        if (alive) actions.addFirst(action)
        return alive
    }

    fun terminate() {
        val toRun = synchronized(this) {
            alive = false
            actions.toList().also { actions.clear() }
        }
        toRun.forEach { it() }
    }
}

val Project.lifetime: Lifetime
    get() = lifetimeDefinition
