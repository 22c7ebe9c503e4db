/*
 * Starts and stops GPS location updates for a listener supplied by the caller, with isUpdating
 * tracking whether updates are active so that a repeated start or stop does nothing. It also holds
 * helpers that turn a distance in meters into degrees of latitude or longitude and round a value
 * to a number of decimal places.
 */
package com.brivorix.utils;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EmpiLocationGetter
{
    private static final String TAG = EmpiLocationGetter.class.getSimpleName();

    private Context context = null;
    private LocationManager manager = null;
    private LocationListener listener = null;
    private boolean isUpdating = false;
    private double fakeLongitude;
    private double fakeLatitude;
    private double fakeRadius;

    // equator - 6,378,137 meters, pole - 6,356,752 meters
    private static final double RADIUS = 6378137.0;


    public EmpiLocationGetter(Context context, LocationListener listener)
    {
        this.context = context;
        this.listener = listener;

    }


    public void startLocating()
    {
        if(isUpdating)
            return;

        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            // Zero minimum time and distance ask for every fix the provider produces; isUpdating
            // stays false when GPS is off, so a later start call tries again.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
            isUpdating = true;
        }
        else
        {
            Log.e(TAG, "gps not enabled");
            Toast.makeText(context, "GPS not enabled!", Toast.LENGTH_SHORT).show();
        }
    }


    public void stopLocating()
    {
        if(!isUpdating)
            return;

        manager.removeUpdates(listener);
        isUpdating = false;
    }




    // converts a distance in meters to degrees of latitude
    private double calculateDegreeLatitude(double distance)
    {
        return Math.toDegrees(distance / RADIUS);
    }


    // converts a distance in meters to degrees of longitude at the given latitude
    private double calculateDegreeLongitude(double latitude, double distance)
    {
        // The latitude circle's radius shrinks with the cosine: 1000 m is about 0.008983 degrees
        // of latitude and, at latitude 60 where the cosine is 0.5, about 0.017966 degrees of
        // longitude; near the poles the result grows without bound.
        return Math.toDegrees(distance / (RADIUS * Math.cos(Math.toRadians(latitude))));
    }


    private double round(double value, int places)
    {
        if (places < 0) throw new IllegalArgumentException();

        // BigDecimal(double) keeps the exact binary value, so round(2.675, 2) gives 2.67 because
        // 2.675 is stored slightly below itself, while round(0.125, 2) gives 0.13.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
