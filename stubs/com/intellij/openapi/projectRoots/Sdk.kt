// Stand-in for the IDE host: an SDK.
package com.intellij.openapi.projectRoots

interface Sdk
