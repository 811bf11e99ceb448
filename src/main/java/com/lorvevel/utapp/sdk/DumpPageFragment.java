/*
 * Base for pages that queue jobs on a DumpManager. dump() builds the manager lazily on the
 * connection hub's host for targetAddress and registers the page with LogDispatcher under its
 * class name. release() undoes both when the page is hidden or destroyed, so the next dump()
 * starts afresh. Subclasses must set status before their buttons can report. Results are posted to
 * the UI thread through show.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.device.control.DeviceControlManager;
import app.dump.DumpManager;
import app.dump.LogDispatcher;
import app.dump.LogListener;
import app.dump.stage.DumpType;

/**
 * A logs and dumps page. Its jobs run through a DumpManager on the connected earbud's link,
 * made when first needed and dropped when the page is left (a link carries one at a time); their
 * results come back from LogDispatcher to the LogListener methods the page overrides, and show in
 * its status text. Files go to Documents/Acme/Dump/<chip type>.
 */
public abstract class DumpPageFragment extends BaseFragment implements LogListener
{
   private DumpManager dumpManager;
   protected TextView status;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The address comes only from the arguments, so the page must be created with
      // EXTRAS_DEVICE_BDA set.
      targetAddress = getArguments().getString("EXTRAS_DEVICE_BDA");
   }

   /**
    * Sets the page's buttons, by id, to run the given jobs; a value typed that is not a number
    * (ShowAnswer.number) is refused with a message instead.
    */
   protected void bind(View view, int[] ids, Runnable... jobs)
   {
      // ids and jobs are paired by position, so jobs must have at least as many entries as ids.
      for (int i = 0; i < ids.length; i++) {
         Runnable job = jobs[i];
         view.findViewById(ids[i]).setOnClickListener(v -> {
            try {
               job.run();
            } catch (NumberFormatException e) {
               // Only NumberFormatException is turned into a message; any other exception from a
               // job is not caught here.
               status.setText("\u8bf7\u8f93\u5165\u6570\u503c");
            }
         });
      }
   }

   protected DumpManager dump()
   {
      if (dumpManager == null) {
         // The host is looked up at first use, so it reflects the connection hub's state when the
         // first button is pressed, not when the page was made.
         dumpManager = new DumpManager(activity, activity.getController().getConnectionHub().getHost(targetAddress));
         // Listening is tied to the manager's life: the page hears results only while it holds a
         // manager.
         LogDispatcher.getInstance().addListener(listenerKey(), this);
      }
      return dumpManager;
   }

   protected String listenerKey()
   {
      // The simple class name is the key, so each page subclass has its own registration, and two
      // instances of one class would share it.
      return getClass().getSimpleName();
   }

   protected String folder()
   {
      // The chip type's enum name names the dump subfolder; with ChipType.AB1562 it is "AB1562".
      return DeviceControlManager.getInstance().chipType.name();
   }

   protected void show(String text)
   {
      // Posts to the UI thread, so a callback can call it from any thread.
      activity.runOnUiThread(() -> status.setText(text));
   }

   @Override
   public void onHiddenChanged(boolean hidden)
   {
      super.onHiddenChanged(hidden);
      if (hidden) {
         // Hiding drops the manager; the next button press builds a fresh one through dump().
         release();
      }
   }

   @Override
   public void onDestroy()
   {
      release();
      super.onDestroy();
   }

   protected void release()
   {
      // Guarded, so a second call (for example hide, then destroy) does nothing.
      if (dumpManager != null) {
         LogDispatcher.getInstance().removeListener(listenerKey());
         dumpManager.destroy();
         // Cleared so that dump() creates a new manager later.
         dumpManager = null;
      }
   }

   @Override
   public void onStopped(String stageName)
   {
      show("\u5931\u8d25: " + stageName);
   }

   /**
    * A stage's error.
    */
   @Override
   public void onStageError(String stageName, String error)
   {
      show(stageName + ": " + error);
   }

   /**
    * Default no-ops, so each page overrides only the callbacks it uses.
    */
   @Override public void onStatus(String status) {}
   @Override public void onCpuFilter(byte cpuId, byte recordLog, byte level) {}
   @Override public void onDumpRegionInfo(int start, int end, DumpType type) {}
   @Override public void onOfflineLogStatus(byte enabled) {}
   @Override public void OnRespSuccess(String rsp) {}
   @Override public void onMessage(String status) {}
   @Override public void onDumpLogAddress(int start, int end, DumpType type, int address) {}
   @Override public void onLogLine(String s) {}
   @Override public void onReset() {}
   @Override public void onModuleLogInfo(byte[] records, boolean enabled) {}
   @Override public void onMiniDumpStatus(byte enabled) {}
}
