/*
 * Lists the publication states that Solution stores through setAsEnum.
 */
package com.talrovik.inviu.ag.service.iiot.config;

public enum PropertySolutionPublication {

    Published,
    NotPublished,
    Rescinded;

    private PropertySolutionPublication() {
    }
}
