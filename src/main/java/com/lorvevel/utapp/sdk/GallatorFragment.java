/*
 * Each button queues a DumpManager job through dump(). The earbud's answers come back through the
 * LogListener callbacks overridden below and are shown in the status text. Mini dump calls carry a
 * flag that is true when the current chip type is AB1562.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device.control.DeviceControlManager;
import app.dump.stage.DumpType;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.utils.ChipType;

/**
 * The 异常日志 page: the exception log (mini dump) switch read, set on and off (each read back),
 * the boot reason, and the exception log retrieved into its crash-log file, or found empty.
 */
public class GallatorFragment extends DumpPageFragment
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_gallator, container, false);
      status = view.findViewById(R.id.textViewGallator);
      // Ids and jobs pair by position: status, on, off, boot reason, dump. The dump is saved as
      // "ExceptionLog_0.bin" in the chip type's folder.
      bind(view, new int[]{R.id.btnGallatorStatus, R.id.btnGallatorOn, R.id.btnGallatorOff, R.id.btnBootReason,
              R.id.btnGallatorDump}, () -> dump().queueMiniDumpStatus(ab1562()), () -> set((byte) 1),
              () -> set((byte) 0), () -> dump().queueBootReason(),
              () -> dump().queueDump(DumpType.Exception_Log, folder(), "ExceptionLog_0.bin"));
      return view;
   }

   private static boolean ab1562()
   {
      // Read at every call, so it follows the chip type current when the button is clicked.
      return DeviceControlManager.getInstance().chipType == ChipType.AB1562;
   }

   private void set(byte enable)
   {
      // Queues the setting and then a status read, so onMiniDumpStatus reports the value the
      // earbud holds after the change.
      dump().queueMiniDump(ab1562(), enable);
      dump().queueMiniDumpStatus(ab1562());
   }

   @Override
   public void onMiniDumpStatus(byte enable)
   {
      // Any value other than 1 is shown as off.
      show("\u5f02\u5e38\u65e5\u5fd7: " + (enable == 1 ? "\u5f00\u542f" : "\u5173\u95ed"));
   }

   @Override
   public void onLogLine(String reason)
   {
      // On this page a log line is taken to be the boot reason.
      show("\u91cd\u542f\u539f\u56e0: " + reason);
   }

   /**
    * The region of the exception log: an empty one ends the retrieval with nothing saved.
    */
   @Override
   public void onDumpRegionInfo(int start, int end, DumpType type)
   {
      // A region whose end is not past its start is empty; for example, start 4096 with end 4096
      // shows the empty message.
      if (end <= start) {
         show("\u65e0\u5f02\u5e38\u65e5\u5fd7");
      }
   }

   /**
    * A page of the exception log as it comes in.
    */
   @Override
   public void onMessage(String page)
   {
      show("\u8bfb\u53d6\u4e2d: " + page);
   }

   /**
    * The exception log's file, once saved; the boot reason read reports its stage here too.
    */
   @Override
   public void onStatus(String fileName)
   {
      // Only names with the prefix of the file queued in onCreateView count as saved; other names
      // passed here are ignored.
      if (fileName.startsWith("ExceptionLog_")) {
         show("\u5df2\u4fdd\u5b58 " + folder() + "/" + fileName);
      }
   }
}
