/*
 * Truncates latitude and longitude values toward zero, at most thirteen fraction digits being the
 * limit that df's pattern sets.
 */
package com.talrovik.inviu.ag.service.iiot.model;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * A helper class that provides external functionality to decimal digits
 * manipulations
 *
 */
public class DecimalHelper {

	private static final DecimalFormat df = new DecimalFormat("#.#############");

	public static Double formatLatOrLong(Double toFormat) {
		
		return truncateDecimal(toFormat, df.getMaximumFractionDigits()).doubleValue();
	}
	
	/**
	 * Builds the BigDecimal from the double's String.valueOf text, then floors positives and takes
	 * the ceiling for zero and negatives, so digits are always cut toward zero, e.g.
	 * -1.23456789012345678 becomes -1.2345678901234.
	 */
	public static BigDecimal truncateDecimal(double x, int numberofDecimals) {
		
		if (x > 0) {
			
			return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
		
		} else {
			
			return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
		}
	}

}
