/*
 * Reports the loader target as a fixed string: getCurrentTarget always returns "fabric" and never
 * detects it at runtime.
 */
package architectury_inject_downloadbypass_common_154f852d504d46208f7d4f2abbf75683_2854a0826467697a2d80da6ded3d10a505d79f465d3615b8600068735b9ea968downloadbypasscommon10SNAPSHOTdevjar;

public final class PlatformMethods {
  public static String getCurrentTarget() {
    return "fabric";
  }
}
