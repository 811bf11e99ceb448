/*
 * Runs a two-stage log dump over the current connection. startDump builds a DumpManager for the
 * connected address, registers the listener, shows the dialog and queues the exception log. Every
 * completion callback calls next, which queues the offline log and then finishes. dumpType holds
 * the stage in progress for next and for the empty-region check. finish closes the dialog,
 * unregisters the listener and destroys the manager, and it is reached on success, on a stopped
 * stage or from the dialog key. setActivity must be called before startDump.
 */
package com.lorvevel.utapp.sdk;

import app.device.control.DeviceControlManager;
import app.dump.DumpManager;
import app.dump.LogDispatcher;
import app.dump.LogListener;
import app.dump.stage.DumpType;

/**
 * One-click dump of an AB1568: pulls the exception log and then the offline log from the
 * connected earbud into their files in Documents/Acme/Dump/AB1568, named from their headers,
 * while a modal dialog shows which one is read; Back stops it.
 */
public class Ab1568DumpHelper
{
   /**
    * Lazily created by getInstance; subclasses do not go through it.
    */
   private static Ab1568DumpHelper instance;
   private final String folder;
   protected MainActivity activity;
   private DumpManager dumpManager;
   private DumpType dumpType;
   private final ProgressDialogHelper progress = new ProgressDialogHelper();

   /**
    * Synchronized so concurrent first calls cannot create two instances; the instance still needs
    * setActivity before use.
    */
   public static synchronized Ab1568DumpHelper getInstance()
   {
      if (instance == null) {
         instance = new Ab1568DumpHelper("AB1568");
      }
      return instance;
   }

   /**
    * folder names the dump directory and prefixes the listener key.
    */
   protected Ab1568DumpHelper(String folder)
   {
      this.folder = folder;
   }

   public void setActivity(MainActivity activity)
   {
      this.activity = activity;
   }

   public void startDump()
   {
      // Takes the address of the device the connector holds now, so a device must be connected
      // before the dump starts.
      String address = DeviceControlManager.getInstance().getConnector().getDevice().getTargetAddr();
      dumpManager = new DumpManager(activity, activity.getController().getConnectionHub().getHost(address));
      // Registered before the first dump is queued, so the first stage's callbacks cannot be
      // missed; finish removes the listener under the same key.
      LogDispatcher.getInstance().addListener(folder + "DumpHelper", listener);
      progress.show(activity);
      // The dialog key ends the run through finish, tearing down the same state as a normal end.
      progress.setKeyCallback(this::finish);
      // The exception log always goes first; next moves on to the offline log only from that
      // stage.
      dump(DumpType.Exception_Log);
   }

   private void dump(DumpType type)
   {
      // Set before queueing so callbacks for this stage already see the new type.
      dumpType = type;
      progress.setMessage("\u6b63\u5728\u8bfb\u53d6 " + type.name());
      // The file name drops underscores from the type name: Exception_Log gives ExceptionLog_0.bin
      // and Offline_Log gives OfflineLog_0.bin.
      dumpManager.queueDump(type, folder, type.name().replace("_", "") + "_0.bin");
   }

   /**
    * Runs on the UI thread from the callbacks and from the dialog key; it ends the run whichever
    * stage is active.
    */
   private void finish()
   {
      progress.dismiss();
      LogDispatcher.getInstance().removeListener(folder + "DumpHelper");
      dumpManager.destroy();
   }

   /**
    * Two-stage chain: after Exception_Log comes Offline_Log, and any other stage ends the run.
    */
   private void next()
   {
      if (dumpType == DumpType.Exception_Log) {
         dump(DumpType.Offline_Log);
      } else {
         finish();
      }
   }

   /**
    * A dump's file is written (onStatus names it), or its region is empty: the next dump starts,
    * or all are done. A stage that fails ends the run.
    */
   private final LogListener listener = new LogListener()
   {
      @Override
      public void onStatus(String fileName)
      {
         // Callbacks are moved onto the UI thread before touching the log view, next or the
         // dialog.
         activity.runOnUiThread(() -> {
            activity.addLog(MainActivity.MessageLevel.GENERAL, "\u5df2\u4fdd\u5b58 " + folder + "/" + fileName);
            next();
         });
      }

      @Override
      public void onStopped(String stageName)
      {
         activity.runOnUiThread(() -> {
            activity.addLog(MainActivity.MessageLevel.ERROR, "\u8bfb\u53d6\u5931\u8d25: " + stageName);
            finish();
         });
      }

      @Override public void onCpuFilter(byte cpuId, byte recordLog, byte level) {}
      @Override
      public void onDumpRegionInfo(int start, int end, DumpType type)
      {
         // Only an empty region of the current stage counts: for example start 0x1000 and end
         // 0x1000 skips to the next stage, while a region reported for the other type is ignored.
         if (type == dumpType && end <= start) {
            activity.runOnUiThread(() -> {
               activity.addLog(MainActivity.MessageLevel.GENERAL, "\u65e0 " + type.name());
               next();
            });
         }
      }

      @Override public void onOfflineLogStatus(byte enabled) {}
      @Override public void onStageError(String stageName, String error) {}
      @Override public void OnRespSuccess(String rsp) {}
      @Override public void onMessage(String status) {}
      @Override public void onDumpLogAddress(int start, int end, DumpType type, int address) {}
      @Override public void onLogLine(String s) {}
      @Override public void onReset() {}
      @Override public void onModuleLogInfo(byte[] records, boolean enabled) {}
      @Override public void onMiniDumpStatus(byte enabled) {}
   };
}
