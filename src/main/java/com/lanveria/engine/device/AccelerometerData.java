package com.lanveria.engine.device;

/**
 * 重力加速度感应计数据类。
 */
public class AccelerometerData {
	/** 时间戳 */
	double timestamp;
	/** X 方向 */
	float x;
	/** Y 方向 */
	float y;
	/** Z 方向 */
	float z;
}
