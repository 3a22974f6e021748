// Stand-in for the IDE host.
package com.intellij.openapi.projectRoots

interface Sdk
