/*
 * Holds one queued operation: the command that selects the handling controller, the message id,
 * the listener for the result and optional parameters. No setters exist, so the fields do not
 * change after construction. DeviceControlManager queues these, and its execFlow routes each one
 * by getCommand.
 */
package app.device.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.HashMap;

public class ControlFlow
{
    private DeviceControlManager.FlowCommand command;
    private LorvevelDeviceListener listener;
    private LorvevelMessageID messageId;
    private HashMap<String, Object> params;

    /**
     * With this constructor params stays null, so handlers must accept a null getParams.
     */
    public ControlFlow(DeviceControlManager.FlowCommand command, LorvevelMessageID messageId, LorvevelDeviceListener listener)
    {
        this.command = command;
        this.messageId = messageId;
        this.listener = listener;
    }

    public ControlFlow(DeviceControlManager.FlowCommand command, LorvevelMessageID messageId, HashMap<String, Object> params, LorvevelDeviceListener listener) {
        this.command = command;
        this.messageId = messageId;
        this.listener = listener;
        this.params = params;
    }

    public DeviceControlManager.FlowCommand getCommand()
    {
        return command;
    }

    public LorvevelDeviceListener getListener()
    {
        return listener;
    }

    public LorvevelMessageID getMessageId()
    {
        return messageId;
    }

    /**
     * Returns the stored map itself, so changes made through it show up in this flow.
     */
    public HashMap<String, Object> getParams() {
        return params;
    }
}
