/*
 * Stand-in for a kotlin-stdlib collections helper that the shrinker renamed (no registry serves it
 * under this name): d is the empty map.
 */
package S0;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class B_2 {
  private B_2() {}

  public static <K, V> Map<K, V> d() {
    return MapsKt.emptyMap();
  }
}
