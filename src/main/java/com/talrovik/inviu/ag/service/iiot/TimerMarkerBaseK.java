/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.talrovik.inviu.ag.service.iiot;

public abstract class TimerMarkerBaseK 
{

}
