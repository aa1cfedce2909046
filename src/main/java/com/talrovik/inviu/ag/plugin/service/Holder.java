package com.talrovik.inviu.ag.plugin.service;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Used to hold some value passed by reference.
 * 
 * 
 */
@EqualsAndHashCode
@ToString
public class Holder<T>
{
    /** The value this holder shall hold. */
    @Getter
    @Setter
    T value;


}
