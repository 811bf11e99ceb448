/*
 * Drives an online-log session through the page's DumpManager. The three buttons read the module
 * list, start the stream into folder()/OnlineLog.log after clearing the status text, and stop it
 * while appending the file path. `onModuleLogInfo` rebuilds the module rows from fixed-size
 * records and binds each row to the manager. `onLogLine` appends each streamed line on the UI
 * thread, and `release` empties the rows after the base release.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.biaoho.utapp.sdp.R;

import java.nio.charset.StandardCharsets;

/**
 * The 在线日志 page: the earbud's log modules as OnlineLogItemView rows (switch and level per
 * module), and its log stream started and stopped, each line shown as it arrives and written to
 * OnlineLog.log. LogDispatcher passes the stream's lines only to the key "OnlineLogTabFragment".
 */
public class OnlineLogFragment extends DumpPageFragment
{
   private static final String LOG_FILE = "OnlineLog.log";
   private LinearLayout modules;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_online_log, container, false);
      modules = view.findViewById(R.id.linearLayoutModules);
      // `status` is the inherited field that `onLogLine` writes into.
      status = view.findViewById(R.id.textViewOnlineLog);
      bind(view, new int[]{R.id.btnReadModules, R.id.btnOnlineLogStart, R.id.btnOnlineLogStop},
              () -> dump().queueModuleLogInfo(), () -> {
                 status.setText("");
                 dump().startOnlineLog(folder(), LOG_FILE);
              }, () -> {
                 dump().stopOnlineLog();
                 status.append("\u5df2\u4fdd\u5b58 " + folder() + "/" + LOG_FILE + "\n");
              });
      return view;
   }

   @Override
   protected String listenerKey()
   {
      // Must match the key LogDispatcher sends lines to, or `onLogLine` never receives them.
      return "OnlineLogTabFragment";
   }

   /**
    * The rows are bound to the DumpManager, which goes with the page.
    */
   @Override
   protected void release()
   {
      super.release();
      // Null if the view was never built.
      if (modules != null) {
         modules.removeAllViews();
      }
   }

   /**
    * The modules, 11 bytes each: id, state (0 on, 1 off), level (0..3), tag (8 bytes, NUL-padded).
    */
   @Override
   public void onModuleLogInfo(byte[] records, boolean enabled)
   {
      activity.runOnUiThread(() -> {
         // Each answer replaces the whole list of rows.
         modules.removeAllViews();
         // Only whole records are read. With 25 bytes, records start at 0 and 11 and the last 3
         // bytes are dropped; `index` counts rows from 0.
         for (int at = 0, index = 0; at + 11 <= records.length; at += 11, index++) {
            // Bytes 3 to 10 are read as ASCII with the NUL padding removed, so "AB" followed by
            // six NULs becomes "AB".
            String tag = new String(records, at + 3, 8, StandardCharsets.US_ASCII).replace("\0", "");
            OnlineLogItemView row = new OnlineLogItemView(activity, null, records[at], tag, index, records[at + 1],
                    records[at + 2]);
            row.setMgr(dump());
            row.applyState();
            modules.addView(row);
         }
      });
   }

   @Override
   public void onLogLine(String line)
   {
      activity.runOnUiThread(() -> status.append(line + "\n"));
   }
}
