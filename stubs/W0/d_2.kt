/*
 * Stand-in for a kotlin-stdlib continuation base class that the shrinker renamed (no registry
 * serves it under this name): j_2 with the context it is given.
 */
package W0

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

abstract class d_2(completion: Continuation<Any?>, override val context: CoroutineContext) :
    j_2(completion)
