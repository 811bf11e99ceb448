/*
 * Builds the one-button update for one earbud or both, chosen by whether the page is TWS一键升级; the
 * dual page asks for two files and shows the right-file row. The start runs on a worker thread:
 * DFU info, a one-second settle, then the transfer. When `onStatus` sees STATUS_REBOOT it settles
 * again and commits on another thread.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * 一键升级 (one earbud, one file) and TWS一键升级 (both, a left and a right file): one button reads
 * the DFU info, transfers in Active mode and commits, to the end.
 */
public class OneClickFotaFragment extends FotaPageFragment
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      inflate(inflater, container, R.layout.fragment_one_click);
      // One class serves both 一键升级 and TWS一键升级, so `page()` decides the target and the file count.
      boolean dual = page() == MainActivity.Page.TWS一键升级;
      FotaSettings.FotaTargetEnum target = dual ? FotaSettings.FotaTargetEnum.Dual : FotaSettings.FotaTargetEnum.Single;
      if (dual) {
         ((Button) rootView.findViewById(R.id.buttonLeftBinPicker)).setText(R.string.pick_left);
         rootView.findViewById(R.id.linearLayoutRightBin).setVisibility(View.VISIBLE);
      }
      rootView.findViewById(R.id.buttonStart).setOnClickListener(v -> {
         String[] files = files(dual ? 2 : 1);
         if (files != null) {
            setRunning(true);
            new Thread(() -> {
               // A null DFU answer stops here, before any transfer starts.
               if (requestDfuInfo(target) != null) {
                  settle();
                  startTransfer(target, files);
               }
            }).start();
         }
      });
      return rootView;
   }

   /**
    * Transferred: committed, as SingleFotaFragment does in Active mode.
    */
   @Override
   protected void onStatus(FotaStatus status)
   {
      super.onStatus(status);
      if (status == FotaStatus.STATUS_REBOOT) {
         // The commit runs off the UI thread because `settle` sleeps for a second.
         new Thread(() -> {
            settle();
            fota().applyNewFirmware(BATTERY_THRESHOLD);
         }).start();
      }
   }

   /**
    * Waits a second, as SingleFotaFragment before its commit: the update answers a request before
    * the state query that gave the answer is through, and a request made meanwhile would meet it.
    */
   private static void settle()
   {
      try {
         Thread.sleep(1000);
      } catch (InterruptedException e) {
         // Restores the interrupt flag so the caller's thread still sees it; the step that follows
         // runs anyway.
         Thread.currentThread().interrupt();
      }
   }
}
