/*
 * Groups an error code, a list of per-device pending command entries and a firmware version;
 * Jackson writes the version under the key "fwVer".
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import app.error.ErrorCode;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
public class DevicePayloadResponseCommands {

	ErrorCode errorCode;
	
	List<PayloadResponseCommands> pending;
	
	@JsonProperty("fwVer")
	String firmwareVersion;

}
