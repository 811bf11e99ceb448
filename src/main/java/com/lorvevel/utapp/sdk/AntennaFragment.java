/*
 * Shows antenna reports for both sides of a pair. The button clears both views and asks the chip's
 * MMI manager to queue an antenna read. Reports come back through a MmiListener proxy that is
 * registered with MmiListenerMgr for as long as the view exists, and each one is formatted into
 * the agent or partner view according to its role byte.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bluetooth.codec.info.VendorInfo;
import app.device.DeviceRole2;
import app.device.control.DeviceControlManager;
import app.listener.MmiListener;
import app.listener.MmiListenerMgr;
import app.listener.MmiManager;

import com.biaoho.utapp.sdp.R;

import java.lang.reflect.Proxy;

/**
 * The 耳机天线 page: reads the antenna report (0x1700) of the agent and, when there is one, of the
 * partner through the MMI manager of the chip's device control, which only the AB155x and AB1568
 * controls have.
 */
public class AntennaFragment extends BaseFragment
{
   /**
    * Also used as the key under which the listener is added and removed.
    */
   private static final String TAG = "耳机天线";
   private TextView agentText;
   private TextView partnerText;
   /**
    * Hears only the antenna reports (onRecord) among the MMI manager's results.
    */
   private final MmiListener listener = (MmiListener) Proxy.newProxyInstance(MmiListener.class.getClassLoader(),
           new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
              // Matched by method name, so only onRecord reports are handled; every other listener
              // method does nothing.
              if (method.getName().equals("onRecord")) {
                 show((Byte) args[0], (VendorInfo) args[1]);
              }
              // equals, hashCode and toString go to the fragment, so the registry can compare and
              // hash the proxy; every other call returns null.
              return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
           });

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.fragment_antenna, container, false);
      agentText = root.findViewById(R.id.textViewAntennaAgent);
      partnerText = root.findViewById(R.id.textViewAntennaPartner);
      root.findViewById(R.id.buttonAntennaRead).setOnClickListener(v -> read());
      // Paired with the removal in onDestroyView, so the listener only lives as long as the view.
      MmiListenerMgr.getInstance().addListener(TAG, listener);
      return root;
   }

   @Override
   public void onDestroyView()
   {
      MmiListenerMgr.getInstance().removeListener(TAG);
      super.onDestroyView();
   }

   private void read()
   {
      agentText.setText("");
      partnerText.setText("");
      // Declared as Object because only some chips' controls return an MmiManager; the instanceof
      // check below picks the supported ones.
      Object mmi = DeviceControlManager.getInstance().getDeviceControl().getLorvevelMmiMgr();
      if (mmi instanceof MmiManager) {
         ((MmiManager) mmi).queueAntennaInfo(true, DeviceControlManager.getInstance().isBusy());
      } else {
         agentText.setText("不支持");
      }
   }

   private void show(byte role, VendorInfo info)
   {
      String text = "版本 " + info.getVersion() + ", 模式 " + info.getMode() + "/" + info.getSubMode()
              + ", 计数 " + info.getTimestampA() + " " + info.getTimestampB() + " " + info.getTimestampC() + " "
              + info.getTimestampD() + ", 声道 " + info.getChannelMode() + "/" + info.getChannelCount()
              + ", 延迟 " + info.getNormalLatency() + "/" + info.getGamingLatency();
      // Any role other than the agent's id goes to the partner view.
      TextView view = role == DeviceRole2.AGENT.getId() ? agentText : partnerText;
      // Posted to the UI thread, because the report may arrive on another thread.
      activity.runOnUiThread(() -> view.setText(text));
   }
}
