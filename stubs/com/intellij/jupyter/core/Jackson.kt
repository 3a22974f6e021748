// Stand-in for the IDE host.
package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.*

val jackson: ObjectMapper = ObjectMapper()
