// Plain stand-in for the IDE platform that hosts this code: only the members this project calls.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
