/*
 * Stand-in for a kotlin-stdlib continuation base class that the shrinker renamed (no registry
 * serves it under this name). Resuming it calls g with the result, as a suspend function takes it
 * (the value, or the failure object), and hands g's value, or what g throws, to the completion,
 * unless g suspends. Its context is the empty one.
 */
package W0

import R0.l_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

abstract class j_2(private val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    abstract fun g(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            g(result.exceptionOrNull()?.let(l_2::a) ?: result.getOrNull())
        } catch (e: Throwable) {
            completion.resumeWith(Result.failure(e))
            return
        }
        if (outcome !== COROUTINE_SUSPENDED) completion.resumeWith(Result.success(outcome))
    }
}
