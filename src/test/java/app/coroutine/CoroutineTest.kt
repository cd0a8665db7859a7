package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineTest {
    private val results = mutableListOf<Result<Any?>>()
    private val completion = object : Continuation<Any?> {
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) { results += result }
    }

    @Test
    fun blockGetsValueAndHandsOnItsResult() {
        UninterceptedCoroutine(completion, { v, _ -> (v as Int) + 1 }, 41).resumeWith(Result.success(Unit))
        ContextCoroutine(completion, EmptyCoroutineContext, { v, _ -> "$v!" }, "hi").resumeWith(Result.success(Unit))
        assertEquals(listOf(Result.success<Any?>(42), Result.success<Any?>("hi!")), results)
    }

    @Test
    fun suspensionResumesOnceThenFails() {
        for (c in listOf(UninterceptedCoroutine(completion, { _, _ -> COROUTINE_SUSPENDED }, null),
                ContextCoroutine(completion, EmptyCoroutineContext, { _, _ -> COROUTINE_SUSPENDED }, null))) {
            results.clear()
            c.resumeWith(Result.success(Unit))
            assertTrue(results.isEmpty())
            c.resumeWith(Result.success("done"))
            c.resumeWith(Result.success("again"))
            assertEquals(Result.success<Any?>("done"), results[0])
            assertEquals("This coroutine had already completed", results[1].exceptionOrNull()!!.message)
        }
    }

    @Test
    fun failuresReachTheCompletion() {
        val boom = IllegalStateException("boom")
        UninterceptedCoroutine(completion, { _, _ -> throw boom }, null).resumeWith(Result.success(Unit))
        ContextCoroutine(completion, EmptyCoroutineContext, { _, _ -> "never" }, null).resumeWith(Result.failure(boom))
        val suspended = UninterceptedCoroutine(completion, { _, _ -> COROUTINE_SUSPENDED }, null)
        suspended.resumeWith(Result.success(Unit))
        suspended.resumeWith(Result.failure(boom))
        assertEquals(listOf(boom, boom, boom), results.map { it.exceptionOrNull() })
    }
}
