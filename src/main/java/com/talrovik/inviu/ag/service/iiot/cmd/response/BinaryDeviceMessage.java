/*
 * Serializable Lombok data holder for one device message; the generated all-args constructor takes
 * the fields in declared order: dsn, procId, state, tno, hex, type, timeoutSeconds, creationTime.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BinaryDeviceMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	Long dsn;
	String procId;
	String state;
	Long tno;
	String hex; 
	int type;
	int timeoutSeconds;
	long creationTime;
}
