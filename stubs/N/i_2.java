/*
 * Stand-in for an API-level helper that the shrinker renamed (no registry serves it under this
 * name): a creates a NotificationChannel.
 */
package N;

import android.app.NotificationChannel;

public final class i_2 {
  private i_2() {}

  public static NotificationChannel a(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
