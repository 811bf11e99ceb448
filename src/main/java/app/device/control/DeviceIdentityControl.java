/*
 * Interface with two identity reads of the connected device; neither returns a value, and each
 * result comes back through the listener passed to that call.
 */
package app.device.control;

import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;

/**
 * Base control that reads what the connected device is: its chip name and its device type. Each
 * read answers the given listener.
 */
public interface DeviceIdentityControl extends LorvevelBaseControl
{
  void readChipName(LorvevelDeviceListener deviceListener);
  void readDeviceType(LorvevelDeviceListener deviceListener);
}
