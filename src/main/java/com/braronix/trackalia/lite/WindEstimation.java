package com.braronix.trackalia.lite;

import android.util.Log;

public class WindEstimation {


    /*
     Estimates wind speed and bearing from three (ground speed, bearing) samples: the samples are turned
     into velocity vectors and a circle is fitted through their end points. The circle's center is the wind
     vector (its radius, the distance to the first point, is the airspeed): the wind speed is the center's
     distance from the origin, the wind bearing the compass bearing the center points to.
    */

    public static double[] FitCircle(double [][] speedBearing){

        // Each row holds speed at index 0 and bearing in degrees at index 1. Only three rows are
        // read; fewer throw ArrayIndexOutOfBoundsException.
        double speedPoint1=speedBearing[0][0];
        double  bearingPoint1=((360.0 - speedBearing[0][1]) - 90.0);

        double  speedPoint2=speedBearing[1][0];
        double  bearingPoint2=((360.0 - speedBearing[1][1]) - 90.0);

     double speedPoint3=speedBearing[2][0];
        double bearingPoint3=((360.0 - speedBearing[2][1]) - 90.0);

        double x1 = speedPoint1 * Math.cos(Math.toRadians(bearingPoint1));
        double y1 = speedPoint1 * Math.sin(Math.toRadians(bearingPoint1));
        double x2 = speedPoint2 * Math.cos(Math.toRadians(bearingPoint2));
        double y2 = speedPoint2 * Math.sin(Math.toRadians(bearingPoint2));
        double x3 = speedPoint3 * Math.cos(Math.toRadians(bearingPoint3));
        double y3 = speedPoint3 * Math.sin(Math.toRadians(bearingPoint3));

        // Chord slopes; equal x values give an infinite slope, so the fit yields NaN or infinity
        // instead of throwing.
        double ma=(y2-y1)/(x2-x1);
        double mb=(y3-y2)/(x3-x2);
        // Collinear points make mb equal ma, dividing by zero.
        double centerX=(ma*mb*(y1-y3)+mb*(x1+x2)-ma*(x2+x3))/(2*(mb-ma));
        // ma of zero also divides by zero.
        double centerY=(y1+y2)/2-(centerX -(x1+x2)/2)/ma;


        Log.e("WindEstimation","speedPoint1 "+speedPoint1+"bearingPoint1 "+bearingPoint1+"x1 "+x1+"y1 "+y1);



        double windSpeed = Math.sqrt(Math.pow(centerX, 2.0) + Math.pow(centerY, 2.0));
        // (360 - bearing) - 90 turns each sample half round as well, so the center is turned back here.
        double windBearing =Math.toDegrees(Math.atan2(-centerX, -centerY));
        if (windBearing < 0) {
            windBearing += 360;
        }
        return new double[] {windSpeed, windBearing};
    }


}
