/*
 * Splits the dual update into separate user steps: DFU info and the transfer each run on their own
 * thread, cancel stops the transfer, and commit is its own tap. `setRunning` enables cancel with
 * the run and always disables commit. `onStatus` enables commit only while the latest status is
 * STATUS_REBOOT, and the commit click disables it again, so one commit goes out per enable.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * 同步升级: the update of both earbuds (agent and partner), a file for each of the left and right
 * one: their DFU info, start, progress, commit once transferred, cancel.
 */
public class TwsFotaFragment extends FotaPageFragment
{
   private View cancelButton;
   private View commitButton;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      inflate(inflater, container, R.layout.fragment_tws_fota);
      cancelButton = rootView.findViewById(R.id.btn_Cancel);
      commitButton = rootView.findViewById(R.id.btnCommit);
      rootView.findViewById(R.id.buttonRequestDFU).setOnClickListener(
              v -> new Thread(() -> requestDfuInfo(FotaSettings.FotaTargetEnum.Dual)).start());
      rootView.findViewById(R.id.buttonStart).setOnClickListener(v -> {
         // Needs a left and a right file; null leaves the page idle.
         String[] files = files(2);
         if (files != null) {
            setRunning(true);
            new Thread(() -> startTransfer(FotaSettings.FotaTargetEnum.Dual, files)).start();
         }
      });
      // the outcome comes as the USER_CANCELLED status
      cancelButton.setOnClickListener(v -> fota().stopDataTransfer());
      commitButton.setOnClickListener(v -> {
         commitButton.setEnabled(false);
         fota().applyNewFirmware(BATTERY_THRESHOLD);
      });
      return rootView;
   }

   @Override
   protected void setRunning(boolean running)
   {
      super.setRunning(running);
      cancelButton.setEnabled(running);
      // Commit stays off on both start and stop until a STATUS_REBOOT arrives.
      commitButton.setEnabled(false);
   }

   /**
    * Once both images are transferred (STATUS_REBOOT) the user commits them.
    */
   @Override
   protected void onStatus(FotaStatus status)
   {
      super.onStatus(status);
      // Any later status disables commit again.
      commitButton.setEnabled(status == FotaStatus.STATUS_REBOOT);
   }
}
