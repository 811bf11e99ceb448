/*
 * Gives an MMI stage what it uses from its manager through one interface: the connection it sends
 * on, the relay destination, control of the response timer, and the two places results are
 * reported.
 */
package app.sdk.core.callback;

import app.host.HostConnection;
import app.listener.MmiListenerMgr;
import app.lorvevel.mmi.EventDispatcher;
import app.sdk.core.model.DevicePartner;

/**
 * What an MMI stage needs of the manager that runs it: the link, the partner that relayed
 * commands go to, the response timer (its length, and its start as a command goes out), and what
 * the stages report to: the listener registry (app.mmi.stage) and the dispatcher (app.mmi.stage2).
 */
public interface MmiHostCallback {
    HostConnection getHost();

    DevicePartner getPartnerInfo();

    void startRspTimer();

    void setRspTimeout(int timeoutMs);

    MmiListenerMgr getListenerMgr();

    EventDispatcher getEventDispatcher();
}
