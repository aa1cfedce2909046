/*
 * Jackson-mapped pair of checksum strings, firmware and configuration, written under the JSON keys
 * "fw" and "config".
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
@JsonInclude(Include.NON_NULL)
public class CRC {

	@JsonProperty("fw")
	String firmware;

	@JsonProperty("config")
	String configuration;
}
