/*
 * Connects Android's LocationManager to the native engine. enableUpdate registers one shared
 * listener for continuous updates, and singleUpdate registers a new listener for each one-shot
 * request id. Both register on the UI thread. Every callback goes through locationEvent, which
 * builds a GeoLocation on the render thread and sends it to nativeSingleLocationEvent when the id
 * is positive or to nativeLocationEvent otherwise. The LocationManager is fetched lazily and
 * cached in a static field.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

public class GeoLocationImpl {
    private static LocationManager locationManager = null;

	/**
	 * Accuracy codes from native code; accuracy2Criteria maps 0 to 2 to high, 3 to medium and 4 to
	 * 5 to low horizontal accuracy, and any other value keeps the Criteria default.
	 */
	private static final int ACCURACY_BEST = 1;
	private static final int ACCURACY_FOR_NAVIGATION = 0;
	private static final int ACCURACY_HUNDRED_METERS = 3;
	private static final int ACCURACY_KM = 4;
	private static final int ACCURACY_TEN_METERS = 2;
	private static final int ACCURACY_THREE_KMS = 5;

	static Criteria accuracy2Criteria(int accuracy) {
		Criteria c = new Criteria();

		switch (accuracy) {
		case ACCURACY_FOR_NAVIGATION:
			c.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			break;
		case ACCURACY_BEST:
			c.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			break;
		case ACCURACY_TEN_METERS:
			c.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
			break;
		case ACCURACY_HUNDRED_METERS:
			c.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
			break;
		case ACCURACY_KM:
			c.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
			break;
		case ACCURACY_THREE_KMS:
			c.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
			break;
		}

		return c;
	}

	/**
	 * Provider selectors for isEnable; any other value makes it return false.
	 */
	private static final int GPS_LOCATION = 0;
	private static final int NETWORK_LOCATION = 1;

	/**
	 * Values for GeoLocation.status; only STATUS_AVAILABLE_WITH_DATA carries coordinates, and the
	 * rest describe provider state.
	 */
	private static final int STATUS_AVAILABLE_WITH_DATA = 0;
	private static final int STATUS_AVAILABLE = 1;
	private static final int STATUS_TEMPORARILY_UNAVAILABLE = 2;
	private static final int STATUS_OUT_OF_SERVICE = 3;
	private static final int STATUS_ENABLE = 4;
	private static final int STATUS_DISABLE = 5;
    
    /**
     * The first call caches the system service in the static field; init makes that call up front.
     */
    static LocationManager getLocationManager()
    {
    	if (locationManager == null) {
    		locationManager = (LocationManager)Device.getContext().getSystemService(Context.LOCATION_SERVICE);
    	}
    	
    	return locationManager;
    }

	public static void init() {
		getLocationManager();
	}
    
    /**
     * Returns false for an unknown type, a missing manager, or an exception from the provider
     * query.
     */
    public static boolean isEnable(int type)
    {
    	boolean enable = false;
    	
    	try {
    		LocationManager locationManager = getLocationManager();
    		
    		if (locationManager != null) {
    			if (type == GPS_LOCATION) {
    				enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    			} else if (type == NETWORK_LOCATION) {
    				enable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    			}
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return enable;
    }
    
    public static void showSettings()
    {
    	Device.getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
    
    /**
     * The Location is read only for STATUS_AVAILABLE_WITH_DATA, so the status callbacks pass null.
     * Other statuses get the current wall-clock time in milliseconds as their timestamp.
     */
    static void locationEvent(final int id, final int status, final Location location)
    {
    	Device.getInstance().runOnRenderThread(new Runnable() {
			
			@Override
			public void run() {
				
				GeoLocation l = new GeoLocation();
				l.status = status;
				
				if (status == STATUS_AVAILABLE_WITH_DATA) {
					l.longitude = location.getLongitude();
					l.latitude = location.getLatitude();
					l.altitude = location.getAltitude();
					l.accuracy = location.getAccuracy();
					l.timestamp = location.getTime();		
			    	
			    	String s = location.getProvider();
			    	if (s != null) {
			    		if (LocationManager.GPS_PROVIDER.equals(s))
			    			l.gps = true;
			    	}	
				} else {
					l.timestamp = System.currentTimeMillis();
				}
				
				// The shared listener always passes id 0 and goes to nativeLocationEvent; a
				// singleUpdate id reaches nativeSingleLocationEvent only if it is positive, so
				// singleUpdate(0, ...) would arrive as a continuous event.
				if (id > 0) {
					nativeSingleLocationEvent(id, l);
				} else {
					nativeLocationEvent(l);
				}
			}
		});
    }
    
    /**
     * Single listener shared by all continuous updates; it maps LocationProvider status codes to
     * this class's codes and always reports with id 0.
     */
    private static final LocationListener listener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			int s = 0;
			
			if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
				s = STATUS_TEMPORARILY_UNAVAILABLE;
			else if (status == LocationProvider.AVAILABLE) 
				s = STATUS_AVAILABLE;
			else if (status == LocationProvider.OUT_OF_SERVICE) 
				s = STATUS_OUT_OF_SERVICE;
			
			locationEvent(0, s, null);
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			locationEvent(0, STATUS_ENABLE, null);
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			locationEvent(0, STATUS_DISABLE, null);
		}
		
		@Override
		public void onLocationChanged(Location location) {		
			locationEvent(0, STATUS_AVAILABLE_WITH_DATA, location);
		}
	};

	/**
	 * True while the shared listener is registered; it is read and written only inside UI-thread
	 * Runnables.
	 */
	private static boolean update = false;

	/**
	 * Always removes any existing registration first and then registers again if enable is set, so
	 * repeated calls replace the settings instead of adding listeners.
	 */
	public static void enableUpdate(final boolean enable, final int accuracy, final int minTime, final float minDistance)
	{
		Device.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				LocationManager manager = getLocationManager();			

				if (manager != null) {
					if (update) {
						try {
							manager.removeUpdates(listener);
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
					
					update = false;
					
					if (enable) {
						
						update = true;
		
						Criteria c = accuracy2Criteria(accuracy);
		
						try {
							manager.requestLocationUpdates(minTime, minDistance, c, listener, null);
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				}
			}
		});
	}

	/**
	 * Each call creates its own listener that carries the caller's id, so several one-shot
	 * requests can be pending and each is reported under its own id.
	 */
	public static void singleUpdate(final int id, final int accuracy)
	{
		Device.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				LocationManager manager = getLocationManager();		         
				
				if (manager != null) {
					Criteria c = accuracy2Criteria(accuracy);
					
					LocationListener listener = new LocationListener() {
						
						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
							int s = 0;
							
							if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
								s = STATUS_TEMPORARILY_UNAVAILABLE;
							else if (status == LocationProvider.AVAILABLE) 
								s = STATUS_AVAILABLE;
							else if (status == LocationProvider.OUT_OF_SERVICE) 
								s = STATUS_OUT_OF_SERVICE;
							
							locationEvent(id, s, null);
						}
						
						@Override
						public void onProviderEnabled(String provider) {
							locationEvent(id, STATUS_ENABLE, null);
						}
						
						@Override
						public void onProviderDisabled(String provider) {
							locationEvent(id, STATUS_DISABLE, null);
						}
						
						@Override
						public void onLocationChanged(Location location) {		
							// The listener removes itself on the first fix, so this id gets at
							// most one location report.
							LocationManager manager = getLocationManager();
							
							if (manager != null)
								manager.removeUpdates(this);
							
							locationEvent(id, STATUS_AVAILABLE_WITH_DATA, location);
						}
					};

					try {
						manager.requestSingleUpdate(c, listener, null);
					} catch (Exception e) {
						e.printStackTrace();
					} 	
				}
			}
		});
	}

    public static native void nativeLocationEvent(GeoLocation l);
    public static native void nativeSingleLocationEvent(int id, GeoLocation l);
}
