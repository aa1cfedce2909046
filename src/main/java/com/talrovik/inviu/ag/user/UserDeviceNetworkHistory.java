package com.talrovik.inviu.ag.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The network history of a user's device sent to api/ag/user: the network events recorded since
 * the last report and the installed apps with their versions.
 */
@Data
public class UserDeviceNetworkHistory {

    private List<NetworkEvent> events = new ArrayList<>();

    private Map<String, String> installedApps = new HashMap<>();

    public void add(NetworkEvent event) {
        events.add(event);
    }
}
