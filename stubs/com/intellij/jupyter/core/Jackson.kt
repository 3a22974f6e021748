// Stand-in for the IDE host: JSON mapper.
package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.*

val jackson: ObjectMapper = ObjectMapper()
