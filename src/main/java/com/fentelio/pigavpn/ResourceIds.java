/*
 * Maps the app's resource names to integer identifiers, grouped in nested holder classes by
 * resource type: color, drawable, mipmap, string, style and xml. Private constructors stop any of
 * these classes being instantiated. The fields are static but not final, so code may reassign them
 * at runtime.
 */
package com.fentelio.pigavpn;

/**
 * Resource IDs of the app.
 */
public final class ResourceIds {
  private ResourceIds() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f040013;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_tile = 0x7f06001b;
    public static int launch_background = 0x7f06001c;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_foreground = 0x7f0a0001;
  }

  public static final class string {
    private string() {}
    public static int guard_admin_description = 0x7f0b001e;
  }

  public static final class style {
    private style() {}
    public static int LaunchTheme = 0x7f0c0000;
    public static int NormalTheme = 0x7f0c0001;
  }

  public static final class xml {
    private xml() {}
    public static int device_admin = 0x7f0e0000;
  }
}
