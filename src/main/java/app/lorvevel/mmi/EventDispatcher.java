/*
 * Fans device events out to listeners kept by string tag in one process-wide instance. Each
 * broadcast method walks the map's current values and calls the one matching DeviceEventListener
 * method, turning a zero byte into true for the switch, state and flag events and a DeviceRole2
 * into its id for the text-pair and name events. MmiManager reaches it through getInstance and its
 * register and remove methods, and fires several broadcasts from its packet handler and timeout
 * task.
 */
package app.lorvevel.mmi;

import app.a2dp.CodecInfo;
import app.a2dp.ExtendedInfo;
import app.a2dp.LmpFeatures;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class EventDispatcher {
  /**
   * Keyed by tag; the map rejects null keys and values, which registerListener checks for before
   * putting.
   */
  private ConcurrentHashMap<String, DeviceEventListener> listeners;
  /**
   * Created on the first getInstance call and never replaced.
   */
  private static EventDispatcher instance;
  private static Object lock = new Object();

  protected EventDispatcher() {
    listeners = new ConcurrentHashMap<String, DeviceEventListener>();
  }

  /**
   * Every call takes the static lock, so two first calls on different threads still get one shared
   * instance.
   */
  public static EventDispatcher getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new EventDispatcher();
      }
    }
    return instance;
  }

  /**
   * The values view is weakly consistent: a listener added or removed during a broadcast may or
   * may not be called, and no ConcurrentModificationException is thrown. Calls run on the caller's
   * thread in map order, and an exception from one listener ends the loop and reaches the caller.
   */
  public void broadcastCode(short code) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onCodeReceived(code);
    }
  }

  public void broadcastSwitchChanged(byte key, byte set) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      // Zero maps to true: set 0 gives true, while 1 or -1 gives false.
      listener.onSwitchChanged(key, set == 0);
    }
  }

  public void broadcastStateFlag(byte key, byte set) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onStateFlag(key, set == 0);
    }
  }

  /**
   * MmiManager passes the module id built from a status packet and the status byte widened to int.
   */
  public void broadcastModuleStatus(int moduleId, int statusCode) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onModuleStatus(moduleId, statusCode);
    }
  }

  /**
   * Sent by MmiManager's timeout task, with no stage name, before the stage is retried or dropped.
   */
  public void broadcastResponseTimeout() {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onResponseTimeout();
    }
  }

  /**
   * name is the stage's simple name; MmiManager also passes it to its own CustomizedApiListener.
   */
  public void broadcastStopped(String name) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onStopped(name);
    }
  }

  /**
   * A null tag is ignored, since the map would reject it; removing an unknown tag does nothing.
   */
  public void unregisterListener(String tag) {
    synchronized (this) {
      if (tag == null) return;
      listeners.remove(tag);
    }
  }

  /**
   * The first listener under a tag stays: a second register with the same tag is ignored, not a
   * replacement, so remove the tag first to swap listeners. Holding this monitor keeps the
   * containsKey check and the put from interleaving with another register or unregister.
   */
  public void registerListener(String tag, DeviceEventListener listener) {
    synchronized (this) {
      if (tag == null) return;
      if (listener == null) return;
      if (listeners.containsKey(tag)) {
        return;
      }
      listeners.put(tag, listener);
    }
  }

    public void broadcastInfoObject(CodecInfo object) {
      for (DeviceEventListener listener : listeners.values()) {
        if (listener == null) continue;
        listener.onInfoObject(object);
      }
    }

    public void broadcastEnabled(boolean enabled) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onEnabled(enabled);
      }
    }

      public void broadcastPacket(byte dataType, byte command, byte[] payload, DeviceRole2 deviceRole) {
          for (DeviceEventListener listener : listeners.values()) {
              if (listener == null) continue;
              listener.onPacketReceived(dataType, command, payload, deviceRole);
          }
      }
    public void broadcastData(byte type, short data) {
      for (DeviceEventListener listener : listeners.values()) {
        if (listener == null) continue;
        listener.onDataReceived(type, data);
      }
    }

    public void broadcastAck(byte refAck) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onAckReceived(refAck);
      }
    }

  public void broadcastLevel(byte level) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onLevelChanged(level);
    }
  }

  /**
   * Called after a stage's reply was handled and reported success, before the next stage starts.
   */
  public void broadcastRespSuccess(String name) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.OnRespSuccess(name);
    }
  }

    public void broadcastPairValue(byte type, byte value) {
        for (DeviceEventListener listener : listeners.values()) {
            if (listener == null) continue;
            listener.onPairValue(type, value);
        }
    }
 /**
  * The same array reference goes to every listener, so one that changes it changes what later ones
  * see; broadcastBytes does the same.
  */
 public void broadcastRawData(byte[] data) {
     for (DeviceEventListener listener : listeners.values()) {
         if (listener == null) continue;
         listener.onRawData(data);
     }
 }

    /**
     * select arrives as flag and type as enabled.
     */
    public void broadcastNamedEvent(byte code, boolean select, boolean type, String name) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onNamedEvent(code, select, type, name);
      }
    }

    public void broadcastStatusInfo(byte type, LmpFeatures featureMask) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onStatusInfo(type, featureMask);
      }
    }

    /**
     * role is dereferenced once per listener, so a null role throws only when at least one
     * listener is registered.
     */
    public void broadcastTextPair(DeviceRole2 role, String key, String set) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onTextPair(role.getId(), key, set);
      }
    }

    public void broadcastNameUpdated(DeviceRole2 key, String set) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onNameUpdated(key.getId(), set);
      }
    }

    public void broadcastEvent(byte event) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onEventReceived(event);
      }
    }

    /**
     * Forwards to onReadyChanged.
     */
    public void broadcastReady(boolean enabled) {
      // MmiManager.setEnabled passes its argument straight through.
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onReadyChanged(enabled);
      }
    }

    public void broadcastObjectReceived(byte type, ExtendedInfo info) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onObjectReceived(type, info);
      }
    }

    public void broadcastListReceived(byte key, boolean result, List<GestureInfo> gesture) {
      for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onListReceived(key, result, gesture);
      }
    }

  public void broadcastCount(short count) {
    for (DeviceEventListener listener: listeners.values()) {
      if (listener == null) continue;
      listener.onCountChanged(count);
    }
  }

  public void broadcastConfig(byte type, boolean enabled, byte mask) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onConfigReceived(type, enabled, mask);
    }
  }

  public void broadcastModeChanged(byte status) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onModeChanged(status);
    }
  }

  /**
   * MmiManager.setPartnerInfo sends whether the stored partner info is non-null.
   */
  public void broadcastEnabledFlag(boolean enabled) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onEnabledChanged(enabled);
    }
  }

  public void broadcastIdReceived(byte id) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onIdReceived(id);
    }
  }

  public void broadcastBytes(byte[] data) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onBytesReceived(data);
    }
  }

  /**
   * As in broadcastSwitchChanged, status 0 becomes true.
   */
  public void broadcastFlagChanged(byte code, byte status) {
    for (DeviceEventListener listener : listeners.values()) {
      if (listener == null) continue;
      listener.onFlagChanged(code, status == 0);
    }
  }

}
