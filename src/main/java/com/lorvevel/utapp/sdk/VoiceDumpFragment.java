/*
 * Starts and stops a voice dump on two layers: the DumpManager that writes the files, and a custom
 * command to the earbud. Start opens the dump and then sends the start command. Stop records the
 * saved path, sends the stop command, closes the dump and shows the path at once. The start's
 * answer shows only its status; the stop's answer shows its status followed by the path, then
 * clears the path. `name` and `referenceFormat` are protected so a subclass can change the file
 * prefix and the reference channel.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device.control.DeviceControlManager;
import app.dump.DumpManager;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * The 双麦测试 page: the voice dump of the main and the reference microphone started and stopped,
 * written by AncDumpParser to TwoMic_MainMic_<time>.pcm and TwoMic_RefMic_<time>.pcm.
 */
public class VoiceDumpFragment extends DumpPageFragment
{
   protected View view;
   /**
    * Where the dump just stopped went, shown again under the answer to the stop command.
    */
   private volatile String saved = "";

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      view = inflater.inflate(R.layout.fragment_voice_dump, container, false);
      status = view.findViewById(R.id.textViewVoiceDump);
      bind(view, new int[]{R.id.btnVoiceDumpStart, R.id.btnVoiceDumpStop}, () -> {
         // The local dump starts before the start command goes out.
         dump().startVoiceDump(folder(), name());
         send(1);
      }, () -> {
         // Set before `send`, so the stop's answer finds the path whenever it arrives.
         saved = "\n\u5df2\u4fdd\u5b58 " + folder() + "/" + name() + "_*.pcm";
         send(0);
         // Closed right after the stop command is sent, without waiting for its answer.
         dump().stopVoiceDump();
         show(saved.trim());
      });
      return view;
   }

   protected String name()
   {
      return "TwoMic";
   }

   protected byte referenceFormat()
   {
      return 3;
   }

   /**
    * The tree holds no command that starts or stops the earbud's voice dump stream, so this page
    * sends one of its choosing through the custom command call: 0x5A with the id of the stream's
    * frames, 0x0F11, and [1 start or 0 stop][reference channel: 3 reference mic, 5 echo
    * reference], answered by 0x5B.
    */
   private void send(int start)
   {
      // The id goes low byte first: for 0x0F11 the bytes are 0x11, then 0x0F.
      byte[] frame = {0x05, 0x5A, 4, 0, (byte) DumpManager.VOICE_DUMP_ID, DumpManager.VOICE_DUMP_ID >> 8, (byte) start,
              referenceFormat()};
      // Start and stop get different listeners, so only the stop's answer carries the saved path.
      DeviceControlManager.getInstance().getDeviceControl().sendCustomCommand(new LorvevelCmdSettings(frame, (byte) 0x5B),
              start == 1 ? started : reply);
   }

   /**
    * The start's answer shows its status alone: it can come after the stop was tapped, and the
    * files saved are told under the stop's answer.
    */
   private final LorvevelDeviceListener started = new LorvevelDeviceListener()
   {
      @Override
      public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg)
      {
         show(String.valueOf(code));
      }

      @Override
      public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg)
      {
         show(String.valueOf(code));
      }
   };

   protected final LorvevelDeviceListener reply = new LorvevelDeviceListener()
   {
      @Override
      public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg)
      {
         onResult(code, msg);
      }

      @Override
      public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg)
      {
         onResult(code, msg);
      }
   };

   protected void onResult(LorvevelStatusCode code, LorvevelBaseMsg msg)
   {
      // A stop answer shows the status, then a newline, then the saved line.
      show(code + saved);
      // Cleared so only the first answer after a stop carries the path.
      saved = "";
   }
}
