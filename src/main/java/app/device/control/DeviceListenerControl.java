package app.device.control;

import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;

/**
 * Base control that also takes per-instance device listeners.
 */
public interface DeviceListenerControl extends LorvevelBaseControl
{
  void addDeviceListener(LorvevelDeviceListener deviceListener);
  void removeDeviceListener(LorvevelDeviceListener deviceListener);
}
