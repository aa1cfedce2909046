/*
 * Receives still-alive sensor entries, one per record call.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;

public interface StillAliveAware {

    public abstract void record(StillAliveSensor entry);
}
