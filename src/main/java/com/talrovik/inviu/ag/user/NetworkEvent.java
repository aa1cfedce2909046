package com.talrovik.inviu.ag.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One network status change of a device, as reported to api/ag/user: what happened, when
 * (epoch ms), the connection details and the connection status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NetworkEvent {

    private String eventType;

    private long eventTime;

    private String connectionDetails;

    private String connectionStatus;
}
