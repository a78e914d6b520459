/*
 * Accepts a directory entry only when its whole name is cpu followed by digits; the view passed in
 * is ignored.
 */
package net.elverio.vision.alienview;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the CPU devices under /sys/devices/system/cpu: cpu followed by digits.
 */
final class CpuDirFilter implements FileFilter {
  CpuDirFilter(DrawOnTop view) {
  }

  @Override
  public boolean accept(File pathname) {
    // matches tests the entire name, so cpu0 and cpu12 pass while cpu, cpufreq and cpuidle fail.
    return pathname.getName().matches("cpu[0-9]+");
  }
}
