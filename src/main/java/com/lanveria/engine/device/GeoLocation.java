/*
 * Plain data record for one location report sent to native code.
 */
package com.lanveria.engine.device;

public class GeoLocation
{
	public int status = 0;
    public boolean gps = false;
	public double longitude = 0;
	public double latitude = 0;
	public double altitude = 0;
	public double accuracy = 0;
	public double timestamp = 0;
}
