/*
 * Drives block through a label-based state machine: g first starts block with value and this as
 * continuation, then returns the result it is resumed with.
 */
package app.coroutine

import R0.l_2
import W0.j_2
import kotlin.coroutines.Continuation

class UninterceptedCoroutine(
  completion: Continuation<Any?>,
  private val block: Function2<Any?, Continuation<Any?>, Any?>,
  private val value: Any?,
) : j_2(completion) {
  private var label = 0

  override fun g(result: Any?): Any? {
    val block = block
    val value = value

    when (label) {
      0 -> {
        label = 1
        // rethrows if the result is a failure
        l_2.b(result)
        // The next call of g takes the label 1 branch and returns that result.
        return block(value, this)
      }

      1 -> {
        label = 2
        l_2.b(result)
        return result
      }

      else -> error("This coroutine had already completed")
    }
  }
}
