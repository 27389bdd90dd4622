/*
 * Maps the short names Builder and Level to Logger's nested types, visible only inside the module.
 */
package com.ixletor.vstb7.logging.internal

import com.ixletor.vstb7.logging.Logger

// The logger implementations here name the nested types of Logger unqualified.
internal typealias Builder = Logger.Builder
internal typealias Level = Logger.Level
