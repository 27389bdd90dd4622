// Stand-in for the comScore analytics SDK (an analytics service; no registry serves it): records what
// it is given.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public final class Configuration {
    private final List<PublisherConfiguration> clients = new ArrayList<>();
    private int usagePropertiesAutoUpdateMode;

    public void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    public List<PublisherConfiguration> getClients() {
        return clients;
    }

    public void setUsagePropertiesAutoUpdateMode(int mode) {
        usagePropertiesAutoUpdateMode = mode;
    }
}
