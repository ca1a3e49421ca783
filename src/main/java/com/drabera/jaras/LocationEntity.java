/*
 * Holds one location fix with its speed, battery, charging, violation and street speed-limit data,
 * plus its place in a processing cycle through processState. The three constructors share the same
 * derivations: small positive timestamps are shifted by a fixed offset, and Ignition is inferred
 * from speed. The two fuller constructors also set charging, provider and an HDOP estimate from
 * accuracy. Fields a constructor does not set keep the defaults declared here.
 */
package com.drabera.jaras;

import java.util.Date;

public class LocationEntity {
    public double Latitude;
    public double Longitude;
    public float Speed;
    public Double Altitude;
    public float Accuracy;
    /**
     * Stays 100 until a constructor supplies a reading; the shortest constructor sets 100
     * explicitly.
     */
    public int Battery = 100;
    public String Alarm;
    public long LocationTime;
    public float Course;
    public Boolean IsViolation = false;
    public int ListId;
    public int Ignition;
    public Boolean Charging;
    /**
     * Units are stored as SpeedUnitType ordinals, so None is 0, KMH 1 and MPH 2; reordering the
     * enum changes what stored values mean.
     */
    public int SpeedUnit = SpeedUnitType.None.ordinal();
    public ProcessType processState = ProcessType.NoProcess;
    public ProviderType providerType = ProviderType.GPS;
    public float StreetMaxSpeed;
    public int StreetMaxSpeedUnit = SpeedUnitType.None.ordinal();
    public Long StreetId;
    public String StreetName;
    public String StreetType;
    public String StreetMaxSpeedSource;
    public int StreetMaxSpeedSourceType;
    public int HDOP;
    public Date CreationTime;
    public Boolean IsHardViolation;
    public Boolean IsHeartBeat;

    public enum SpeedUnitType
    {
        None,
        KMH,
        MPH;
    }

    public enum ProcessType
    {
        NoProcess,
        GoToProcess,
        RetryProcess,
        OnProcess,
        ProcessFinished;
    }

    public enum ProviderType
    {
        GPS,
        NETWORK;
    }

    public ProcessType getProcessState()
    {
        return processState;
    }

    public void setProcessState(ProcessType val)
    {
        processState = val;
    }

    public LocationEntity()
    {
    }

    public LocationEntity(double lat, double lon, float speed, int speedUnit, long dateTime, float course, double altitude, float accuracy, int battStatus, Boolean charging, Boolean isViolation,ProviderType pType)
    {
        this.Latitude = lat;
        this.Longitude = lon;
        this.Speed = speed;
        this.Altitude = altitude;
        this.Accuracy = accuracy;
        this.Battery = battStatus;
        this.SpeedUnit = speedUnit;
        // Timestamps above zero but below 1673000000000 get 619315200000 added, so 1000 becomes
        // 619315201000; zero, negatives and values at or above the bound pass through unchanged.
        if(dateTime > 0L && dateTime < 1673000000000L)
        {
            dateTime = dateTime + 619315200000L;
        }
        this.LocationTime = dateTime;
        this.Course = course;
        this.IsViolation = isViolation;
        // Ignition is inferred from speed in whatever unit speedUnit names: 7.9 yields 0 and 8
        // yields 1.
        if(speed < 8)
        {
            this.Ignition = 0;
        }
        else
        {
            this.Ignition = 1;
        }
        // charging must be non-null, since the condition unboxes it.
        if(charging)
        {
            this.Charging = true;
        }
        else
        {
            this.Charging = false;
        }
        this.providerType = pType;
        // The cast binds to accuracy before the division, so this is integer division: accuracy
        // 12.7 gives 12 / 5 = 2.
        this.HDOP = (int) accuracy / 5;
    }

    /**
     * Same as the constructor above, plus the alarm string.
     */
    public LocationEntity(double lat, double lon, float speed, int speedUnit, long dateTime, float course, double altitude, float accuracy, int battStatus, Boolean charging, Boolean isViolation, String alarmVal,ProviderType pType)
    {
        this.Latitude = lat;
        this.Longitude = lon;
        this.Speed = speed;
        this.Altitude = altitude;
        this.Accuracy = accuracy;
        this.Battery = battStatus;
        this.Alarm = alarmVal;
        this.SpeedUnit = speedUnit;
        if(dateTime > 0L && dateTime < 1673000000000L)
        {
            dateTime = dateTime + 619315200000L;
        }
        this.LocationTime = dateTime;
        this.Course = course;
        this.IsViolation = isViolation;
        if(speed < 8)
        {
            this.Ignition = 0;
        }
        else
        {
            this.Ignition = 1;
        }
        if(charging)
        {
            this.Charging = true;
        }
        else
        {
            this.Charging = false;
        }
        this.providerType = pType;
        this.HDOP = (int) accuracy / 5;
    }

    /**
     * Leaves Altitude null, Accuracy 0, Charging null, HDOP 0 and providerType GPS, and forces
     * Battery to 100.
     */
    public LocationEntity(double lat, double lon, float speed,int speedUnit, long dateTime, float course,    Boolean isViolation)
    {
        this.Latitude = lat;
        this.Longitude = lon;
        this.Speed = speed;
        this.SpeedUnit = speedUnit;
        if(dateTime > 0L && dateTime < 1673000000000L)
        {
            dateTime = dateTime + 619315200000L;
        }
        this.LocationTime = dateTime;
        this.Course = course;
        this.IsViolation = isViolation;
        this.Battery = 100;
        if(speed < 8)
        {
            this.Ignition = 0;
        }
        else
        {
            this.Ignition = 1;
        }
    }
}
