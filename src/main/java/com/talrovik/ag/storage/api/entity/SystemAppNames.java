/*
 * Holds fixed application names as public string constants, each spelled exactly like its
 * constant's name, e.g. Dashboards is "Dashboards".
 */
package com.talrovik.ag.storage.api.entity;

public class SystemAppNames {

	public static final String Alerts = "Alerts";
	public static final String MailSender = "MailSender";
	public static final String CustomerSupport = "CustomerSupport";
	public static final String ObrolioCalendar = "ObrolioCalendar";
	public static final String ObrolioAgent = "ObrolioAgent";
	public static final String IIoT = "IIoT";
	public static final String IIoTDevicesMngTool = "IIoTDevicesMngTool";
	public static final String CompanyCalendar = "CompanyCalendar";
	public static final String Dashboards = "Dashboards";

}
