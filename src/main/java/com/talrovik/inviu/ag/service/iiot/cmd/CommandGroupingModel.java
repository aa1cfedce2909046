/*
 * Three levels at which commands can be grouped: facility, section and item.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

public enum CommandGroupingModel {
    Facility, Section, Item;
}
