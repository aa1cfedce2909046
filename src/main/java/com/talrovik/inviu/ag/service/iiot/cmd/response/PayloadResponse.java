/*
 * Wraps a DevicePayloadResponseCommands whose JSON form becomes the whole response, because
 * @JsonValue serializes that field in place of the wrapper object. The two-argument constructor
 * builds it by asking a PendingCommands to convert itself with the given error code, and it falls
 * back to a built-in empty PendingCommands when none is given.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

import app.error.ErrorCode;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand.CommandStatus;
import com.talrovik.inviu.ag.service.iiot.cmd.PendingCommands;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
@JsonInclude(Include.NON_NULL)
public class PayloadResponse {

	/**
	 * Fallback for a null PendingCommands: setting a status changes nothing and returns an empty
	 * list, and the response has no pending commands and an empty firmware version.
	 */
	private static final PendingCommands NULL = new PendingCommands() {

		@Override
		public List<IoTDeviceCommand> setStatus(CommandStatus newStatus) {
			return Collections.emptyList();
		}

		@Override
		public DevicePayloadResponseCommands toPayloadResponseCommands(ErrorCode errorCode) {
			return new DevicePayloadResponseCommands(errorCode, Collections.emptyList(), "");
		}
	};

	@JsonValue
	DevicePayloadResponseCommands commands;

	public PayloadResponse(ErrorCode errorCode, PendingCommands pcs) {
		// Example: new PayloadResponse(code, null) yields commands holding code, an empty pending
		// list and "".
		this(Optional.ofNullable(pcs).orElse(NULL).toPayloadResponseCommands(errorCode));
	}
}
