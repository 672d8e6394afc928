package com.privilia.android.chinadriving.coord;

import android.location.Location;

/**
 * 根据两点之间的速度、时间、坡度和体重估算能量消耗.
 * 
 */
public class EnergyCalculator {

  public enum ActivityType {
    CYCLING, RUNNING, WALKING, INVALID
  }

  /**
   * 计算两点之间的能量消耗.
   * 
   * @param startLocation
   *          Location
   * @param endLocation
   *          Location
   * @param grade
   *          坡度，小于 0 时按 0 计算
   * @param mass
   *          体重
   * @param type
   *          运动类型
   */
  public static double calculateEnergy(Location startLocation, Location endLocation, double grade,
      double mass, ActivityType type) {

    if (type == ActivityType.INVALID) {
      return 0;
    }
    // Downhill is treated as flat, so a negative grade never lowers the result.
    if (grade < 0) {
      grade = 0;
    }
    // Average of the two endpoint speeds, in metres per second.
    double speed = (startLocation.getSpeed() + endLocation.getSpeed()) / 2.0;
    // 时间间隔（分钟）
    double time = (endLocation.getTime() - startLocation.getTime()) * 0.001 * (1.0 / 60);

    if (type == ActivityType.CYCLING) {
      // c-r -> 0.0053 cdA -> 0.185
      double pcd = 9.81 * mass * speed * (grade + 0.0053) + speed * speed * speed * 0.185;
      double callper = pcd * 6.12 * 1.8 / mass + 7.0;
      // 0.00234192037470726 即 1 / 427
      return callper * time * mass * 0.00234192037470726;

    } else if (type == ActivityType.RUNNING) {
      // Worked example: 3 m/s on flat ground gives a rate of 39.5. Over 1 minute at 70 kg that is
      // 39.5 × 70 × 0.005 = 13.825.
      return runningRate(speed, grade) * time * mass * 0.001 * 5;
    }

    // Every type other than INVALID, CYCLING and RUNNING ends here.
    return walkingRate(speed, grade) * time * mass * 0.001 * 5;
  }

  /**
   * 跑步的耗氧率.
   * 
   * @param speed
   *          double 速度（米/秒）
   * @param grade
   *          double 坡度
   * @return double 计算
   */
  private static double runningRate(double speed, double grade) {
    // 米/秒 换算为 米/分钟
    speed = speed / (1.0 / 60);
    // Dividing by 1/60 multiplies by 60: 3 m/s becomes 180 m/min.
    return 0.9 * speed * grade + 0.2 * speed + 3.5;
  }

  /**
   * 步行的耗氧率.
   * 
   * @param speed
   *          double 速度（米/秒）
   * @param grade
   *          double 坡度
   * @return double 计算
   */
  private static double walkingRate(double speed, double grade) {
    // 米/秒 换算为 米/分钟
    speed = speed / (1.0 / 60);
    return 1.8 * speed * grade + 0.1 * speed + 3.5;
  }
}
