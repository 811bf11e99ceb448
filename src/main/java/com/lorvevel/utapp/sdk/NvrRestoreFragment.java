/*
 * Runs an NVR restore on a worker thread. The start button takes one file, marks the page running
 * and calls `restore`. `restore` uses the FOTA manager when `fota()` is an Ab1562FotaControl, and
 * otherwise the MMI manager if the device control returns one. The key count decides the end: zero
 * fails at once, and an MMI start ends the page with the count. An AB1562 start only shows the
 * count and waits for `nvrListener`, whose message or event ends the page. The listener's end and
 * the count display are both skipped when the activity's running task is another page.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device.DeviceRole2;
import app.device.control.DeviceControlManager;
import app.device.control.Ab1562FotaControl;
import app.fota.model.DualFotaInfo;
import app.fota.model.FotaAction;
import app.fota.model.FotaCommand;
import app.fota.model.FotaInfo2;
import app.listener.MmiManager;
import lorvevel.fota2.FotaListener;
import lorvevel.fota2.FotaManager2;

import com.biaoho.utapp.sdp.R;

/**
 * 恢复固件: writes the NV keys of an NVR script file to the earbud through the NVR update its chip's
 * stack offers: the FOTA manager's on AB1562 (which resets the earbud when done), the MMI
 * manager's on AB155x.
 */
public class NvrRestoreFragment extends FotaPageFragment
{
   /**
    * The FOTA manager's end of a flow, while the restore runs.
    */
   private final FotaListener nvrListener = new FotaListener()
   {
      @Override
      public void onMessageReceived(String message)
      {
         // A message ends the restore as done, and an event ends it as failed, with the event's
         // detail as the text.
         ended(message, false);
      }

      @Override
      public void onEventReceived(int type, int code, String detail)
      {
         ended(detail, true);
      }

      private void ended(String result, boolean failed)
      {
         // The page check keeps a late callback from ending whichever page now owns the running
         // task.
         activity.runOnUiThread(() -> {
            if (activity.getRunningTask() == page()) {
               end(result, failed);
            }
         });
      }

      @Override
      public void onFileSystemTypeReceived(boolean isFileSystem)
      {
      }

      @Override
      public void onStateReceived(String state)
      {
      }

      @Override
      public void onResponseReceived(byte status, int value)
      {
      }

      @Override
      public void onInfoReceived(String info)
      {
      }

      @Override
      public void onFileSystemVersionReceived(DeviceRole2 role, String version)
      {
      }

      @Override
      public void onDualFotaInfoReceived(DualFotaInfo info)
      {
      }

      @Override
      public void onAvailableDualActionUpdated(FotaAction action)
      {
      }

      @Override
      public void onSingleFotaInfoReceived(FotaInfo2 info)
      {
      }

      @Override
      public void onAvailableSingleActionUpdated(FotaCommand command)
      {
      }
   };

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      inflate(inflater, container, R.layout.fragment_restore_nvr);
      rootView.findViewById(R.id.buttonStart).setOnClickListener(v -> {
         // A null from `files(1)` leaves the page idle and starts nothing.
         String[] files = files(1);
         if (files != null) {
            setRunning(true);
            // The restore runs off the UI thread, and `restore` posts its own UI updates back.
            new Thread(() -> restore(files[0])).start();
         }
      });
      return rootView;
   }

   /**
    * Starts the restore of the agent's keys; the MMI manager's tells no end, so it ends with the
    * count of keys sent.
    */
   private void restore(String file)
   {
      // Fetched before the branch but used only when `fota()` is not an Ab1562FotaControl.
      Object mmi = DeviceControlManager.getInstance().getDeviceControl().getLorvevelMmiMgr();
      // Stays 0 when neither stack applies, which ends the page as failed.
      int count = 0;
      if (fota() instanceof Ab1562FotaControl) {
         FotaManager2 manager = ((Ab1562FotaControl) fota()).getController();
         // Registered under the page title before the start, so callbacks sent during the start
         // reach the listener.
         manager.addListener(title, nvrListener);
         count = manager.startSingleNvrUpdate(file, DeviceRole2.AGENT.getId());
      } else if (mmi instanceof MmiManager) {
         count = ((MmiManager) mmi).startSingleNvrUpdate(file, DeviceRole2.AGENT, false, true);
      }
      // A final copy for the lambda, because `count` is reassigned above.
      int keys = count;
      activity.runOnUiThread(() -> {
         // Example: AB1562 with 12 keys shows "NVR: 12" and waits for the listener. MMI with 12
         // keys ends as "NVR: 12", not failed. Either stack with 0 keys ends as failed.
         if (keys == 0 || !(fota() instanceof Ab1562FotaControl)) {
            end("NVR: " + keys, keys == 0);
         } else if (activity.getRunningTask() == page()) {
            statusText.setText("NVR: " + keys);
         }
      });
   }
}
