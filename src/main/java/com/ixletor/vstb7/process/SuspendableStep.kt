/*
 * A single suspending transform, the unit that SuspendablePipeline composes.
 */
package com.ixletor.vstb7.process

/** One step of a pipeline: turns an input into an output, suspending if it needs to. */
interface SuspendableStep<Input, Output> {
    suspend fun process(input: Input): Output
}
