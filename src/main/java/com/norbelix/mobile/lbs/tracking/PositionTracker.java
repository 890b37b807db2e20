/*
 * Filters a stream of timestamped lat/lng fixes. It rejects implausible jumps and smooths accepted
 * fixes, using a confidence that is updated from speed. Each addSample call compares the new fix
 * with an anchor sample roughly 10 to 15 time units older and derives the distance and speed
 * between them. Fixes that exceed fixed limits are dropped. For the rest, a weight looked up by
 * speed drives a Bayes update of the anchor's confidence, and high-confidence fixes are averaged
 * with confident history. The samples list stays in increasing time order; it is reset after a gap
 * over 30 and trimmed to the last 60.
 */
package com.norbelix.mobile.lbs.tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位追踪器
 * 使用历史信息，对当前定位数据进行校正的类。
 */
public final class PositionTracker {

    /**
     * 历史坐标信息，超过60秒的历史数据会被清理
     */
    private List<Sample> samples = new ArrayList<Sample>();

    /**
     * 按速度查表的权重值，下标为速度乘以10后取整
     */
    private static final double[] WEIGHTS = { 2.10802642,
        3.22299107, 4.30020761, 5.20739714, 5.93733667, 6.50334175, 6.82534062, 6.75650352,
        6.22755189, 5.34701394, 4.34984439, 3.45702417, 2.77875728, 2.31287719, 2.00068376,
        1.78047233, 1.60060505, 1.40987485, 1.17380626, 0.90892825, 0.67505230, 0.51718748,
        0.42287079, 0.34364292, 0.24945796, 0.15074186, 0.07331085, 0.02827941, 0.00859770,
        0.00205409, 0.00038504, 0.00005658, 0.00000651, 0.00000060, 0.00000022, 0.00000220,
        0.00002095, 0.00015546, 0.00089796, 0.00403722, 0.01412605, 0.03845927, 0.08146197,
        0.13422098, 0.17200579, 0.17142624, 0.13285805, 0.08006646, 0.03751918, 0.01367086,
        0.00387338, 0.00085341, 0.00014623, 0.00001949, 0.00000202, 0.00000016, 0.00000001
    };

    /**
     * 历史坐标内部数据结构
     */
    public class Sample {
        /**
         * 时间戳
         */
        public long time;
        /**
         * 纬度
         */
        public double lat;
        /**
         * 经度
         */
        public double lng;
        /**
         * 置信度
         */
        public double confidence;
        /**
         * 权重
         */
        public double weight;

        /**
         * Leaves weight at 0. It is used only to seed a fresh history, always with confidence
         * 0.45.
         */
        Sample(long time, double lat, double lng, double c) {
            this.time = time;
            this.lat = lat;
            this.lng = lng;
            this.confidence = c;
        }

        Sample(long time, double lat, double lng, double c, double weight) {
            this.time = time;
            this.lat = lat;
            this.lng = lng;
            this.confidence = c;
            this.weight = weight;
        }

        /**
         * Samples below 0.5 are left out of averaging, so the 0.45 seed samples never contribute.
         */
        boolean isLowConfidence() {
            return confidence < 0.5;
        }
    }

    private static final double PI = 3.14159265;

    /**
     * 计算两个坐标之间的距离，单位为米。
     *
     * @param lat1 起点纬度
     * @param lng1 起点经度
     * @param lat2 终点纬度
     * @param lng2 终点经度
     * @return 两点之间的距离，单位为米。
     */
    private double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine great-circle distance on a sphere of radius 6378137 m. Degrees are converted
        // with PI/180, and the half-angle sines use PI/360.
        return 6378137 * 2.0 * Math.asin(Math.sqrt(Math.sin((lat1 - lat2) * PI / 360) * Math.sin((lat1 - lat2) * PI / 360) +
                Math.cos(lat1 * PI / 180) * Math.cos(lat2 * PI / 180) * Math.sin((lng1 - lng2) * PI / 360) * Math.sin((lng1 - lng2) * PI / 360)));
    }

    /**
     * 查表获得某个速度对应的权重
     *
     * @param d 自变量
     * @return 表中对应的数值，超出范围时为0
     */
    private double weightAt(double d) {
        // Indexes the table by one decimal of speed: 0.63 rounds to index 6 and returns
        // WEIGHTS[6]. Negative speeds and speeds past the table's end give 0.
        int i = (int) Math.round(d * 10);
        if (i < 0 || i >= WEIGHTS.length) {
            return 0;
        } else {
            return WEIGHTS[i];
        }
    }

    /**
     * 贝叶斯概率函数。
     *
     * @param P1 先验概率
     * @param D 匹配度
     * @param T 权重
     * @param Pr 噪声概率
     * @return 经过贝叶斯计算所得的概率
     */
    private double bayesProbability(double P1, double D, double T, double Pr) {
        // Ps/Pz forms an odds value, and dividing by 1+Ps turns it back into a probability. With
        // P1 = 0.45, T = 0.99999 and Pr = 0.9999, the odds are about 0.818 × D. So D = 6.825 gives
        // about 5.585 and a result near 0.848, while D = 0 gives 0.
        double Ps = (T * P1 + (1 - Pr) * (1 - P1)) * D;
        double Pz = (1 - T) * P1 + Pr * (1 - P1);
        Ps /= Pz;
        Ps /= (1 + Ps);
        return Ps;
    }

    /**
     * 加入新样本
     *
     * @param time 时间戳
     * @param lat 纬度
     * @param lng 经度
     * @return null 应该丢弃新的样本，<br>否则返回一个新对象，包含校正后的坐标和置信度
     */
    public Sample addSample(long time, double lat, double lng) {
        if (samples.size() == 0) {
            // 首个输入数据，直接记录并返回。
            samples.add(new Sample(time, lat, lng, 0.45));
            return latestSample();
        }
        
        long lastTime = samples.get(samples.size() - 1).time;
        
        // Timestamps must strictly increase. An equal or earlier one is discarded and the history
        // is left untouched.
        if (time <= lastTime) {
            // 时间戳不能够回退，计算也没有意义
            return null;
        }
        
        if (time > lastTime + 30) {
            // 时隔超过30秒，清空历史数据。
            samples.clear();
            samples.add(new Sample(time, lat, lng, 0.45));
            return latestSample();
        }
        
        // 选取作为参照的历史样本
        int anchorIndex = samples.size() - 1;
        // Walks back to the newest sample at least 10 older, then forward while the gap exceeds
        // 15. With history at 0, 5, 12, 18 and a new time of 22, the anchor is 12. With history at
        // 0, 20 and a new time of 25, the back walk reaches index 0 and the forward walk returns
        // to 20.
        while (anchorIndex > 0 && time - samples.get(anchorIndex).time < 10) {
            anchorIndex--;
        }
        while (anchorIndex < samples.size() - 1 && time - samples.get(anchorIndex).time > 15) {
            anchorIndex++;
        }
        Sample anchor = samples.get(anchorIndex);

        double distance = distance(lat, lng, anchor.lat, anchor.lng);
        // The divisor is at least 1 because every stored time is below the new one. The result is
        // in metres per time unit.
        double speed = distance / (time - anchor.time);

        if (distance > 100) {
            return null;
        }
        
        // Also drops the fix when the anchor is more than 15 older and the speed exceeds 8, or
        // when it moved over 50 m faster than 20 (72000/3600).
        if ((time - anchor.time > 15 && speed > 8.0) || (distance > 50 && speed > 72000./3600)) {
            return null;
        }

        if ((distance > 2000) || (speed > 180000./3600)) {
            return null;
        }
        
        // 根据速度查表得到权重
        double weight = weightAt(speed);

        // 使用Bayes概率过滤算法计算新的置信度
        double D = weight;               // 匹配度
        // Fixed likelihood constants passed with the anchor's confidence as the prior.
        double T = 0.99999;
        double Pr = 0.9999;
        double Ps = bayesProbability(anchor.confidence, D, T, Pr);

        // Only fixes whose new confidence exceeds 0.5 are smoothed. Other fixes are stored at
        // their raw position with their low confidence.
        if (Ps > 0.5) {
            // 置信度较高时，与参照样本之后置信度不低的历史样本求平均
            int count = 1;       // 加上正在输入的数据
            // The loop includes the anchor itself. A new fix (10, 20) with two confident samples
            // (12, 22) and (14, 24) gives count 3 and the position (12, 22).
            for (int i = anchorIndex; i < samples.size(); i++) {
                if (samples.get(i).isLowConfidence()) {
                    continue;
                }
                lat += samples.get(i).lat;
                lng += samples.get(i).lng;
                count += 1;
            }
            if (count > 1) {
                lat /= count;
                lng /= count;
            } else {
                // 没有可用的历史样本时，沿用参照样本的位置
                lat = anchor.lat;
                lng = anchor.lng;
            }
        }

        // Stores the averaged position, so later averages build on coordinates that are already
        // smoothed.
        samples.add(new Sample(time, lat, lng, Ps, weight));

        // 淘汰过期的数据
        while (time - samples.get(0).time > 60) {
            // This loop cannot empty the list, because the sample just added has age 0.
            samples.remove(0);
        }

        // Returns the stored Sample itself, so a caller that changes it alters the history seen by
        // later calls.
        return latestSample();
    }
    
    /**
     * 获得最近加入的一个样本数据；如果没有样本，则返回null
     */
    Sample latestSample() {
        return samples.size() == 0 ? null : samples.get(samples.size() - 1);
    }
}
