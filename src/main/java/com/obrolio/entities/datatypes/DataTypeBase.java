/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.obrolio.entities.datatypes;

public abstract class DataTypeBase{}
