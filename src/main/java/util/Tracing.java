package util;

import android.os.Build;
import android.os.Trace;

/** Whether system tracing is on, so that trace sections are worth opening. */
public final class Tracing {
  private Tracing() {}

  public static boolean isEnabled() {
    return Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();
  }
}
