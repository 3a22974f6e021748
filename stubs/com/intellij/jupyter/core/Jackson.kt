// Stand-in for the IDE host: the shared JSON mapper.
package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.ObjectMapper

val jackson: ObjectMapper = ObjectMapper()
