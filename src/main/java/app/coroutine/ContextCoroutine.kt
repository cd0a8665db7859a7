/*
 * Runs block once as a label-driven state machine whose base d_2 also receives a context: g first
 * calls block with value and this as continuation, then returns the result given on resumption.
 */
package app.coroutine

import R0.l_2
import W0.d_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class ContextCoroutine(
  completion: Continuation<Any?>,
  context: CoroutineContext,
  private val block: Function2<Any?, Continuation<Any?>, Any?>,
  private val value: Any?,
) : d_2(completion, context) {
  private var label = 0

  override fun g(result: Any?): Any? {
    val block = block
    val value = value

    when (label) {
      0 -> {
        label = 1
        // rethrows if the result is a failure
        l_2.b(result)
        return block(value, this)
      }

      1 -> {
        // Moving to label 2 makes any later call fail, so a resumed result is returned only once.
        label = 2
        l_2.b(result)
        return result
      }

      else -> error("This coroutine had already completed")
    }
  }
}
