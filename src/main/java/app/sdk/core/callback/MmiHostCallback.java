package app.sdk.core.callback;

import app.host.HostConnection;
import app.lorvevel.mmi.EventDispatcher;
import app.sdk.core.model.DevicePartner;

/**
 * What an MMI stage needs of the manager that runs it: the link, the partner that relayed
 * commands go to, the response timer (its length, and its start as a command goes out), and the
 * dispatcher that the app.mmi.stage2 stages report to.
 */
public interface MmiHostCallback {
    HostConnection getHost();

    DevicePartner getPartnerInfo();

    void startRspTimer();

    void setRspTimeout(int timeoutMs);

    EventDispatcher getEventDispatcher();
}
