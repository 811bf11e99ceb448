/*
 * Each button queues a DumpManager job through dump(). The answers come back through the
 * LogListener callbacks overridden below and are shown in the status text. CPU id and level are
 * read from their fields and the record flag from the check box when a button is pressed.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.biaoho.utapp.sdp.R;

/**
 * The 日志配置 page: the offline log switch read, set on and off (each read back); a CPU's log
 * filter (record or not, level 0..3) read, set and saved; the build info written to version.txt.
 */
public class LogConfigFragment extends DumpPageFragment
{
   private EditText cpuId;
   private EditText level;
   private CheckBox recordLog;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_log_config, container, false);
      status = view.findViewById(R.id.textViewLogConfig);
      cpuId = view.findViewById(R.id.editTextCpuId);
      level = view.findViewById(R.id.editTextCpuLogLevel);
      recordLog = view.findViewById(R.id.checkBoxRecordLog);
      bind(view, new int[]{R.id.btnOfflineLogStatus, R.id.btnOfflineLogOn, R.id.btnOfflineLogOff, R.id.btnCpuFilterRead,
              R.id.btnCpuFilterSet, R.id.btnCpuFilterSave, R.id.btnBuildInfo}, () -> dump().queueOfflineLogStatus(),
              () -> setOfflineLog((byte) 1), () -> setOfflineLog((byte) 0), () -> dump().queueCpuFilter(number(cpuId)),
              () -> dump().queueSetCpuFilter(number(cpuId), (byte) (recordLog.isChecked() ? 1 : 0), number(level)),
              () -> dump().queueSaveCpuFilter(), () -> dump().queueBuildInfo(folder()));
      return view;
   }

   private static byte number(EditText field)
   {
      // Narrowed to a byte, so values above 127 wrap; 200 becomes -56.
      return (byte) ShowAnswer.number(field);
   }

   private void setOfflineLog(byte enable)
   {
      // Queues the setting and then a status read, so onOfflineLogStatus reports the state after
      // the change.
      dump().queueOfflineLog(enable);
      dump().queueOfflineLogStatus();
   }

   @Override
   public void onOfflineLogStatus(byte enable)
   {
      // Any value other than 1 is shown as off.
      show("\u79bb\u7ebf\u65e5\u5fd7: " + (enable == 1 ? "\u5f00\u542f" : "\u5173\u95ed"));
   }

   @Override
   public void onCpuFilter(byte cpu, byte record, byte filterLevel)
   {
      show("CPU " + cpu + ": \u8bb0\u5f55\u65e5\u5fd7 " + record + ", \u7b49\u7ea7 " + filterLevel);
   }

   @Override
   public void OnRespSuccess(String stage)
   {
      // Stages are matched by name prefix, and success of any other stage shows nothing.
      if (stage.startsWith("SetCpuFilter") || stage.startsWith("SaveCpuFilter")) {
         show(stage + " OK");
      } else if (stage.startsWith("VersionInfoStage")) {
         // The VersionInfoStage's success is taken to mean version.txt was written in the chip
         // type's folder.
         show("\u5df2\u4fdd\u5b58 " + folder() + "/version.txt");
      }
   }
}
