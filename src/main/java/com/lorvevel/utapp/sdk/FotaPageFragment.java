/*
 * Base for firmware pages. inflate wires the views and pickers, onActivityResult puts a picked
 * copy's path into its field, and files() checks the paths before a job. setRunning(true) marks
 * the page as MainActivity's running task and disables its start buttons. requestDfuInfo and
 * startTransfer use the FOTA control from DeviceControlManager. statusListener brings progress and
 * statuses back to the UI thread, where onStatus calls end() on success or failure. end() always
 * clears the running state.
 */
package com.lorvevel.utapp.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.device.control.DeviceControlManager;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.io.File;

/**
 * A firmware page other than 单项升级, after SingleFotaFragment: the user picks its files into path
 * fields, its job runs beside the main thread and is MainActivity's running task until it ends, and
 * the update's progress and statuses show in its status line.
 */
public abstract class FotaPageFragment extends BaseFragment
{
   /**
    * The lowest battery level an update goes on with, as SingleFotaFragment's.
    */
   static final int BATTERY_THRESHOLD = 50;
   protected View rootView;
   protected TextView statusText;
   protected TextView errorText;
   /**
    * The path fields of the left (or only) and the right file; a picker's request code is its
    * field's index.
    */
   private final EditText[] paths = new EditText[2];

   /**
    * Both callbacks post to the UI thread because they touch views. Every transfer started by this
    * page reports through this one listener.
    */
   protected final LorvevelFOTAControl.LorvevelFOTAStatusListener statusListener =
           new LorvevelFOTAControl.LorvevelFOTAStatusListener()
   {
      @Override
      public void onFotaProgressChanged(int progress)
      {
         // Progress is shown as reported, e.g. "Progress : 42".
         activity.runOnUiThread(() -> statusText.setText("Progress : " + progress));
      }

      @Override
      public void onFotaStatusChanged(FotaStatus status)
      {
         activity.runOnUiThread(() -> onStatus(status));
      }
   };

   /**
    * PageController titles the page with its Page's name.
    */
   protected MainActivity.Page page()
   {
      // title must equal a Page constant's name exactly (for example "同步升级"); otherwise valueOf
      // throws IllegalArgumentException.
      return MainActivity.Page.valueOf(title);
   }

   protected static LorvevelFOTAControl fota()
   {
      // Looked up on every call rather than cached, so it follows DeviceControlManager's current
      // control.
      return DeviceControlManager.getInstance().getFotaControl();
   }

   /**
    * Builds the page's view from its layout, whose file pickers fill its path fields.
    */
   protected View inflate(LayoutInflater inflater, ViewGroup container, int layout)
   {
      // Read again on each view build, so the address follows the page's arguments.
      targetAddress = getArguments().getString("EXTRAS_DEVICE_BDA");
      rootView = inflater.inflate(layout, container, false);
      statusText = rootView.findViewById(R.id.textViewStatus);
      errorText = rootView.findViewById(R.id.textViewError);
      paths[0] = rootView.findViewById(R.id.editTextLeftBinPath);
      paths[1] = rootView.findViewById(R.id.editTextRightBinPath);
      rootView.findViewById(R.id.buttonLeftBinPicker).setOnClickListener(v -> openFilePicker(0));
      // A layout with one file has no right field. findViewById then returns null, and the right
      // picker is left unwired.
      if (paths[1] != null) {
         rootView.findViewById(R.id.buttonRightBinPicker).setOnClickListener(v -> openFilePicker(1));
      }
      return rootView;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // A cancelled pick, missing data and a failed copy all give null, which shows the file
      // error.
      File file = resultCode == Activity.RESULT_OK && data != null ? resolveFilePath(data.getData()) : null;
      if (file == null) {
         showFileError();
      } else {
         // The request code is the field index, so only 0 and 1, as sent by inflate's pickers, are
         // valid here.
         paths[requestCode].setText(file.getPath());
      }
   }

   /**
    * The files named in the first count path fields; null, and the job refused with its message,
    * if one of them is not there.
    */
   protected String[] files(int count)
   {
      String[] files = new String[count];
      // Checks in order and stops at the first missing file; with count 2 and a bad right path,
      // the left is checked and then the job is refused. count must not exceed the path fields the
      // layout has.
      for (int i = 0; i < count; i++) {
         files[i] = paths[i].getText().toString();
         if (!new File(files[i]).isFile()) {
            // Refusing goes through end, so the running task is cleared and the buttons come back.
            end("文件不存在: " + files[i], true);
            return null;
         }
      }
      return files;
   }

   /**
    * The page's job starts or ends: it is MainActivity's running task meanwhile, and the page's
    * buttons that start jobs are off.
    */
   protected void setRunning(boolean running)
   {
      activity.setRunningTask(running ? page() : null);
      // Ids missing from a layout give null and are skipped, so one list serves every page.
      for (int id : new int[]{R.id.buttonStart, R.id.buttonRequestDFU, R.id.buttonLeftBinPicker, R.id.buttonRightBinPicker}) {
         View button = rootView.findViewById(id);
         if (button != null) {
            button.setEnabled(!running);
         }
      }
   }

   /**
    * Ends the page's job with its result, shown in the status or error line and the messages.
    */
   protected void end(String result, boolean failed)
   {
      (failed ? errorText : statusText).setText(result);
      // The message list gets the page title as a prefix, e.g. "同步升级: FOTA Succeed".
      activity.addLog(failed ? MainActivity.MessageLevel.ERROR : MainActivity.MessageLevel.GENERAL, title + ": " + result);
      // Every path that ends a job passes here, so the buttons are always enabled again and the
      // running task is cleared.
      setRunning(false);
   }

   /**
    * An update's status shows; success and the failures end the job.
    */
   protected void onStatus(FotaStatus status)
   {
      // Cleared on every status, so an old failure text does not stay beside a newer status.
      errorText.setText("");
      if (status == FotaStatus.STATUS_SUCCEED) {
         end("FOTA Succeed", false);
      } else if (status.ordinal() < FotaStatus.STATUS_UNKNOWN.ordinal()) {
         end(status.getName(), true);
      } else {
         statusText.setText(status.getName());
      }
   }

   /**
    * Reads the DFU info of the earbud (Single) or of both (Dual) and shows their versions; null, and
    * the job ended, if the earbud did not answer. It waits for the earbud: not on the main thread.
    */
   protected FotaInfo requestDfuInfo(FotaSettings.FotaTargetEnum target)
   {
      // The result is returned without waiting for the posted UI update, so the caller can test
      // for null at once.
      FotaInfo info = fota().requestDFUInfo(target);
      activity.runOnUiThread(() -> {
         if (info == null) {
            end("DFU信息请求失败", true);
         } else {
            // The partner's version is appended after " / " only when it is not null; a single
            // earbud shows one version.
            String versions = getString(R.string.fw_version) + " " + info.getFwVersion() + (info.getPartnerFwVersion() == null ? "" : " / " + info.getPartnerFwVersion());
            statusText.setText(versions);
            activity.addLog(MainActivity.MessageLevel.GENERAL, title + ": " + versions);
         }
      });
      return info;
   }

   /**
    * Starts the update of the earbud (Single: its file goes to both sides) or of both (Dual: left
    * and right file) in Active mode; its statuses come to onStatus.
    */
   protected void startTransfer(FotaSettings.FotaTargetEnum target, String[] files)
   {
      // With one file, it is passed as both left and right; with two, files[0] is left and
      // files[1] is right. files must not be empty.
      FotaSettings settings = new FotaSettings(FotaSettings.FotaTypeEnum.Typical, target, files[0], files[files.length - 1]);
      settings.setFotaMode(FotaSettings.FotaModeEnum.Active);
      // The update is given BATTERY_THRESHOLD, 50, as its battery threshold.
      settings.setBatteryLevelThrd(BATTERY_THRESHOLD);
      fota().startDataTransfer(settings, statusListener);
   }
}
