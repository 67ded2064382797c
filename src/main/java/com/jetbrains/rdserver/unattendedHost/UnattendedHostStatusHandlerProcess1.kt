package com.jetbrains.rdserver.unattendedHost

internal object Process1 : Runnable {
    override fun run() {
    }
}
