/*
 * Composes suspending steps into one. pipe returns a new pipeline and leaves this one unchanged,
 * so pipeline(a).pipe(b).pipe(c).process(x) runs c(b(a(x))) in order, and an exception in any step
 * ends the chain.
 */
package com.ixletor.vstb7.process

/** Steps run one after the other, each on the output of the one before. */
class SuspendablePipeline<Input, Output>(private val step: SuspendableStep<Input, Output>) :
    SuspendableStep<Input, Output> {

    fun <Next> pipe(next: SuspendableStep<Output, Next>): SuspendablePipeline<Input, Next> =
        SuspendablePipeline(object : SuspendableStep<Input, Next> {
            override suspend fun process(input: Input): Next = next.process(step.process(input))
        })

    override suspend fun process(input: Input): Output = step.process(input)
}
