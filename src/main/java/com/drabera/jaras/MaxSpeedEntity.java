/*
 * Plain holder for one way's ID and its speed-limit and road strings.
 */
package com.drabera.jaras;

public class MaxSpeedEntity {
    public long wayID;
    public String maxSpeed = null;
    public String maxSpeedConditional = null;
    public String maxSpeedType = null;
    public String roadName = null;
    public String roadType = null;
}
