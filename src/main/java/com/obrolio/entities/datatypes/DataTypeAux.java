/*
 * Declares an empty abstract class with no members.
 */
package com.obrolio.entities.datatypes;

public abstract class DataTypeAux {}
