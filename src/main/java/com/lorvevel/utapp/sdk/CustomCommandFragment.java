/*
 * The typed hex is checked, turned into bytes and sent with the typed response type through the
 * device control's sendCustomCommand. The answer goes to a ShowAnswer bound to the result text.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.bytes.HexUtils;
import app.device.control.DeviceControlManager;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;

/**
 * The 自定义命令 page: sends the frame typed in hex (at least its 6-byte header) and shows the
 * frame that answers it, of the response type typed.
 */
public class CustomCommandFragment extends BaseFragment
{
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.fragment_custom_command, container, false);
      EditText commandEdit = root.findViewById(R.id.editTextCustomCommand);
      EditText typeEdit = root.findViewById(R.id.editTextCustomRespType);
      TextView resultText = root.findViewById(R.id.textViewCustomResult);
      root.findViewById(R.id.buttonCustomSend).setOnClickListener(v -> {
         // Whitespace is stripped first, so "01 02 03" and "010203" are the same command.
         String command = commandEdit.getText().toString().replaceAll("\\s", "");
         String type = typeEdit.getText().toString().trim();
         // The command needs an even number of hex digits and at least 12 of them (six bytes), and
         // the type exactly two digits. For example, "0102030405" (five bytes) is refused and
         // nothing is sent.
         if (!command.matches("([0-9A-Fa-f]{2}){6,}") || !type.matches("[0-9A-Fa-f]{2}")) {
            resultText.setText("十六进制格式错误");
            return;
         }
         // hexToBytes of the two-digit type gives a single byte, taken as element 0.
         DeviceControlManager.getInstance().getDeviceControl().sendCustomCommand(new LorvevelCmdSettings(
                 HexUtils.hexToBytes(command), HexUtils.hexToBytes(type)[0]), new ShowAnswer(resultText));
      });
      return root;
   }
}
