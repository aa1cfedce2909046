/*
 * Contract for any object that exposes a name through getName.
 */
package com.talrovik.inviu.ag.service.iiot;

public interface Grouping {

  public String getName();

}
