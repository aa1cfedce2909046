/*
 * Per-device entry in a pending-command response, serialized with the keys DSN, commands and
 * cfgCrc; each command is a free-form map from names to values.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class PayloadResponseCommands {

	@JsonProperty("DSN")
	String DSN;

	@JsonProperty("commands")
	List<Map<String, Object>> commands;

	@JsonProperty("cfgCrc")
	Long configurationCrc;

	/**
	 * Lombok generates getters but no setters here, so this constructor is the class's own way to
	 * set all three fields.
	 */
	public PayloadResponseCommands(String dsn,List<Map<String, Object>> commands,Long configurationCrc) {
		this.DSN=dsn;
		this.commands=commands;
		this.configurationCrc=configurationCrc;
	}

}
