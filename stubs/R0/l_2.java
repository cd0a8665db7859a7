/*
 * Stand-in for kotlin-stdlib's Result helpers under the shrinker's name (no registry serves them
 * under this name): b rethrows the failure that a result holds and does nothing for a value; a
 * makes the failure object that stands for a thrown exception.
 */
package R0;

import kotlin.ResultKt;

public final class l_2 {
  private l_2() {}

  public static void b(Object result) {
    ResultKt.throwOnFailure(result);
  }

  public static Object a(Throwable exception) {
    return ResultKt.createFailure(exception);
  }
}
