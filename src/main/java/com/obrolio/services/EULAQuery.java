/*
 * Holds a single accepted flag, set through either constructor or the setter; the no-argument
 * constructor leaves it false.
 */
package com.obrolio.services;

public class EULAQuery {
    public boolean accepted;

    public EULAQuery(boolean accepted){
        this.accepted = accepted;
    }
    public EULAQuery(){

    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
