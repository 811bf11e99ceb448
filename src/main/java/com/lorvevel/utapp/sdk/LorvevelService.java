/*
 * A bound service whose binder hands the running instance to MainActivity. The chosen firmware
 * files are kept in static BinPath holders, so they live as long as the process, not just a
 * service instance or a page's view.
 */
package com.lorvevel.utapp.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;

/**
 * The app's service, bound by MainActivity while it runs. It keeps the firmware files chosen for
 * the update pages, so a page built again shows them.
 */
public class LorvevelService extends Service
{
   public enum BinPathType
   {
      FOTA_BIN_PATH_L, ROFS_BIN_PATH_L
   }

   public static class BinPath
   {
      public File file;
   }

   /**
    * Static, so any code in the process reaches them without the binder. file stays null until one
    * is set.
    */
   public static BinPath fotaBinPath = new BinPath();
   public static BinPath rofsBinPath = new BinPath();

   public class LocalBinder extends Binder
   {
      LorvevelService getService()
      {
         return LorvevelService.this;
      }
   }

   /**
    * One binder serves every bind and returns this service instance.
    */
   private final IBinder binder = new LocalBinder();

   @Override
   public IBinder onBind(Intent intent)
   {
      return binder;
   }
}
