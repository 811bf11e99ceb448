/*
 * Holds a connection's name, type and MTU; the constructor raises any MTU below 23 to 23, so 10 is
 * stored as 23, and only the name has a setter.
 */
package app.ble.link;

import bt.types.ConnectionType;

public class ConnectionConfig {
    String name;
    ConnectionType type;
    int mtu;
    public ConnectionConfig(String name, ConnectionType type, int mtu) {
        this.name = name;
        this.type = type;

        // MTU never goes below 23
        if (mtu < 23) {
            this.mtu = 23;
        } else {
            this.mtu = mtu;
        }
    }

    public String getName() {
        return name;
    }
    public ConnectionType getType() {
        return type;
    }
    public int getMtu() {
        return mtu;
    }
    public void setName(String name) {
        this.name = name;
    }
}
