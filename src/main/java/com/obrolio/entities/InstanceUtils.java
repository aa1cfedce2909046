/*
 * Checks that a value is non-null and an instance of the given class; a null value always fails.
 */
package com.obrolio.entities;

public class InstanceUtils {
	
	public static boolean checkIfValueIsValid(Object value, @SuppressWarnings("rawtypes") Class classType) {
		boolean isAnchorValid = true;
		
		if(value == null || !classType.isInstance(value)) {
			isAnchorValid = false;
		}
		
		return isAnchorValid;
		
	}
	
}
