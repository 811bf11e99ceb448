/*
 * Caches one fragment per page and builds one on demand. Each is tagged with the page name plus
 * the target address and link type the activity holds at that moment. `resetFragment` rebuilds a
 * page after the target changes and removes the old fragment from the fragment manager if it was
 * added. The link side keeps the hub and the last SPP or GATT config. Each new config destroys the
 * commander, and `getCommander` lazily builds a new one on the hub's host for that config's name.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;

import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.device.control.DeviceControlManager;
import app.lorvevel.privateproto.LorvevelPrivateController;
import bt.core.linker.BluetoothLinker;

import com.lorvevel.sdk.api.utils.ConnectionProtocol;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds MainActivity's pages, one fragment each, built for the earbud picked on the menu, and the
 * link to the connected earbud: its hub, its SPP or GATT config, and the chip check on it.
 */
public class PageController
{
   private final MainActivity activity;
   /**
    * One fragment per page, replaced only through `resetFragment`.
    */
   private final Map<MainActivity.Page, BaseFragment> fragments = new EnumMap<>(MainActivity.Page.class);
   /**
    * The connector's hub, which the menu sets again on each connect.
    */
   private BluetoothLinker connectionHub = DeviceControlManager.getInstance().getConnector().getConnectionHub();
   private ConnectionConfig config;
   private LorvevelPrivateController commander;

   public PageController(MainActivity activity)
   {
      this.activity = activity;
   }

   /**
    * The page's fragment, built on first use.
    */
   public BaseFragment getFragment(MainActivity.Page page)
   {
      BaseFragment fragment = fragments.get(page);
      return fragment != null ? fragment : resetFragment(page);
   }

   /**
    * Drops the page's fragment and builds it again for the current target: its arguments are the
    * address (EXTRAS_DEVICE_BDA) and the ConnectionProtocol name of the link picked, "SPP" or
    * "GATT" (EXTRAS_DEVICE_PHY).
    */
   public BaseFragment resetFragment(MainActivity.Page page)
   {
      BaseFragment old = fragments.get(page);
      // Only an added fragment is removed from the manager; one never shown is simply replaced in
      // the map.
      if (old != null && old.isAdded()) {
         activity.getFragmentManager().beginTransaction().remove(old).commit();
      }
      // Switch expression over every page. 一键升级 and TWS一键升级 share one class, which reads its page
      // to tell them apart.
      BaseFragment fragment = switch (page) {
         case 单项升级 -> new SingleFotaFragment();
         case 一键升级, TWS一键升级 -> new OneClickFotaFragment();
         case 同步升级 -> new TwsFotaFragment();
         case 恢复固件 -> new NvrRestoreFragment();
         case 设备信息 -> new DeviceInfoFragment();
         case 耳机天线 -> new AntennaFragment();
         case 手势配置 -> new GestureFragment();
         case 均衡器 -> new PeqFragment();
         case 自定义命令 -> new CustomCommandFragment();
         case 信息 -> new MessageFragment();
         case 异常日志 -> new GallatorFragment();
         case 在线日志 -> new OnlineLogFragment();
         case 日志配置 -> new LogConfigFragment();
         case 双麦测试 -> new VoiceDumpFragment();
         case 主动降噪 -> new AncFragment();
      };
      // A fragment that set its own title keeps it; otherwise the enum name becomes the title, for
      // example 恢复固件.
      if (fragment.title == null) {
         fragment.title = page.name();
      }
      Bundle arguments = new Bundle();
      arguments.putString("EXTRAS_DEVICE_BDA", activity.getTargetAddress());
      // Any phy other than "GATT", null included, maps to PROTOCOL_SPP, and only the enum name is
      // stored.
      arguments.putString("EXTRAS_DEVICE_PHY", ("GATT".equals(activity.getTargetPhy()) ?
              ConnectionProtocol.PROTOCOL_BLE : ConnectionProtocol.PROTOCOL_SPP).name());
      fragment.setArguments(arguments);
      fragments.put(page, fragment);
      return fragment;
   }

   public BluetoothLinker getConnectionHub()
   {
      return connectionHub;
   }

   public void setConnectionHub(BluetoothLinker connectionHub)
   {
      this.connectionHub = connectionHub;
   }

   public void setSppConfig(SppConfig config)
   {
      setConfig(config);
   }

   public void setGattConfig(GattConfig config)
   {
      setConfig(config);
   }

   /**
    * A new link: the chip check of the earlier one goes.
    */
   private void setConfig(ConnectionConfig config)
   {
      // The old commander is torn down first, so `getCommander` rebuilds on the new config.
      destroy();
      this.config = config;
   }

   /**
    * The chip check over the private protocol, on the link to the earbud last connected.
    */
   public LorvevelPrivateController getCommander()
   {
      // Built once per config. `setSppConfig` or `setGattConfig` must have run first, because
      // `config` is dereferenced here.
      if (commander == null) {
         commander = new LorvevelPrivateController("LorvevelPrivate", connectionHub.getHost(config.getName()), config);
      }
      return commander;
   }

   public void destroy()
   {
      if (commander != null) {
         commander.destroy();
         // Nulled after destroy so the next `getCommander` builds a fresh one.
         commander = null;
      }
   }
}
