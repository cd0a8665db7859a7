/*
 * Stand-in for the coroutine context type under the shrinker's name (no registry serves it under
 * this name): kotlin-stdlib's CoroutineContext.
 */
package U0

typealias g_2 = kotlin.coroutines.CoroutineContext
