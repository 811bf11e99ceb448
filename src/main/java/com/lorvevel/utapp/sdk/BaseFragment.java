/*
 * Abstract base for every page MainActivity shows. onAttach keeps the host as a MainActivity, and
 * the helpers below use it for the log folder, the cache, the message list and the UI thread, so a
 * page works only once attached to that activity. Printers are built for a file in the log folder,
 * added to the logger from LorvevelLogger.getInstance() and returned for the page to keep. A
 * firmware pick runs from openFilePicker to the subclass's onActivityResult, which calls
 * resolveFilePath to get a readable copy. restoreBinPath sends a kept file through the same
 * onBinFileSelected hook as a fresh pick.
 */
package com.lorvevel.utapp.sdk;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.device.control.Connector;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A page of MainActivity. It hears the connection states the Connector reports, and offers the
 * pages' shared helpers: log printers, dialogs and picking a firmware file.
 */
public abstract class BaseFragment extends Fragment implements Connector.ConnectionListener
{
   public enum UserMode
   {
      NormalMode, EngineerMode
   }

   protected MainActivity activity;
   /**
    * Taken from LorvevelLogger.getInstance(), the same call MainActivity uses before adding its
    * sdk.log printer.
    */
   protected LorvevelLogger logger = LorvevelLogger.getInstance();
   protected String appName;
   protected String title;
   /**
    * The earbud this page works on, from its arguments (EXTRAS_DEVICE_BDA) or the user's pick.
    */
   protected String targetAddress;
   protected String targetName;
   protected ConnectionProtocol connectionProtocol;
   protected LorvevelLogger.Printer filePrinter;
   protected LorvevelLogger.Printer logPrinter;
   protected boolean autoReconnecting;

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      // The cast throws ClassCastException if the page is attached to any other activity, and
      // every helper below relies on this field.
      activity = (MainActivity) context;
   }

   public String getTargetAddress()
   {
      return targetAddress;
   }

   /**
    * Empty by default; only pages that react to link changes override it.
    */
   @Override
   public void onConnectionStateChanged(int state)
   {
   }

   public void onUserModeChanged(UserMode mode)
   {
   }

   /**
    * Shows a file the user picked, or one kept in LorvevelService, in the page's path field.
    */
   protected void onBinFileSelected(LorvevelService.BinPathType type, File file)
   {
   }

   /**
    * A restored path and a fresh pick both reach the page through onBinFileSelected, so a page
    * handles them in one place.
    */
   protected void restoreBinPath(LorvevelService.BinPathType type, File file)
   {
      onBinFileSelected(type, file);
   }

   /**
    * The SDK's lines about this earbud also go to <address>.log in the app's log folder.
    */
   protected LorvevelLogger.Printer createFilePrinter(String address)
   {
      // Colons are dropped from the address, so "12:34:56:78:9A:BC" gives the file
      // "123456789ABC.log".
      return addPrinter(address.replace(":", "") + ".log");
   }

   /**
    * The lines of this page's job also go to <address>_fota.log in the app's log folder.
    */
   protected LorvevelLogger.Printer createLogPrinter(String address)
   {
      return addPrinter(address.replace(":", "") + "_fota.log");
   }

   /**
    * Creates the file in the app's external "log" folder and registers it with the logger. If the
    * FilePrinter cannot be made, the IOException is logged and null is returned, so callers must
    * allow a null printer.
    */
   private LorvevelLogger.Printer addPrinter(String name)
   {
      try {
         LorvevelLogger.Printer printer =
                 new LorvevelLogger.FilePrinter(name, new File(activity.getExternalFilesDir("log"), name).getPath());
         logger.add(printer);
         return printer;
      } catch (IOException e) {
         logger.e(e);
         return null;
      }
   }

   protected void showAlertDialog(Context context, String title, String message)
   {
      // The positive button has no listener, so it only closes the dialog.
      new AlertDialog.Builder(context).setTitle(title).setMessage(message)
              .setPositiveButton("\u786e\u5b9a", null).show();
   }

   /**
    * Asks the phone's document picker for a file; the page gets it in onActivityResult.
    */
   protected void openFilePicker(int requestCode)
   {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      startActivityForResult(intent, requestCode);
   }

   /**
    * Copies the picked document into the app's cache, where the SDK can read it by path. Null if
    * it cannot be read.
    */
   protected File resolveFilePath(Uri uri)
   {
      // The copy is named after the last segment of the uri's path and goes into the cache folder,
      // so a later pick with the same name overwrites it.
      File file = new File(activity.getCacheDir(), new File(uri.getPath()).getName());
      try (InputStream in = activity.getContentResolver().openInputStream(uri);
           OutputStream out = new FileOutputStream(file)) {
         byte[] buffer = new byte[8192];
         // Copies in 8 KB chunks until read returns no more bytes. The try-with-resources block
         // closes both streams, also when an exception is thrown.
         for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
         }
         return file;
      } catch (Exception e) {
         logger.e(e);
         return null;
      }
   }

   /**
    * The same error is shown twice: as an ERROR line in the message list and in a dialog.
    */
   protected void showFileError()
   {
      activity.addLog(MainActivity.MessageLevel.ERROR, "\u6587\u4ef6\u65e0\u6548");
      showAlertDialog(activity, "\u274c \u53d1\u751f\u9519\u8bef\u4e86", "\u6587\u4ef6\u65e0\u6548");
   }

   /**
    * Builds this page's view again, as on first opening it.
    */
   protected void reloadPage(MainActivity activity)
   {
      // Detaching and re-attaching the same fragment makes the framework destroy and rebuild its
      // view, so onCreateView runs again while the instance and its fields stay.
      activity.getFragmentManager().beginTransaction().detach(this).attach(this).commit();
   }
}
