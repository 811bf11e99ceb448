/*
 * A button is built for each entry of the device_calls string array, and its index picks the call
 * in run, so the array's order must match the switch's cases. Each button goes through
 * ShowAnswer.onClick, which passes run a ShowAnswer that writes the answer into the result text.
 * Values for setters are read from the shared value field when the button is clicked, not when the
 * page is built. The device control is fetched from DeviceControlManager on every click.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.control.DeviceControlManager;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;

/**
 * The 设备信息 page: one button per read or setting of the connected earbud other than EQ,
 * gestures and ANC; a setting takes its value (numbers apart by spaces, or the name) from the
 * value field. The answer shows below the field.
 */
public class DeviceInfoFragment extends BaseFragment
{
   private EditText valueEdit;
   private TextView resultText;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.fragment_device_info, container, false);
      valueEdit = root.findViewById(R.id.editTextDeviceValue);
      resultText = root.findViewById(R.id.textViewDeviceResult);
      LinearLayout calls = root.findViewById(R.id.linearLayoutDeviceCalls);
      String[] names = getResources().getStringArray(R.array.device_calls);
      for (int i = 0; i < names.length; i++) {
         // Copied into a final local so each lambda keeps its own index rather than the loop
         // variable.
         final int call = i;
         // The buttons are made in code with the attached activity as context, so this relies on
         // onAttach having run.
         Button button = new Button(activity);
         button.setText(names[i]);
         ShowAnswer.onClick(button, resultText,
                 answer -> run(call, DeviceControlManager.getInstance().getDeviceControl(), answer));
         calls.addView(button);
      }
      return root;
   }

   /**
    * Makes the call at this position of device_calls.
    */
   private void run(int call, LorvevelDeviceControl control, ShowAnswer answer)
   {
      // Each index maps to one control call, and every index from 19 on falls to the default. An
      // extra array entry therefore calls getRunningOTAInfo.
      switch (call) {
         case 0: control.getDeviceInfo(answer); break;
         case 1: control.setDeviceName(valueEdit.getText().toString(), answer); break;
         case 2: control.getBatteryInfo(answer); break;
         case 3: control.getTwsConnectStatus(answer); break;
         case 4: control.getSealingStatus(answer); break;
         case 5: control.getAutoPlayPauseStatus(answer); break;
         // Any non-zero number turns it on: "2" gives true and "0" gives false.
         case 6: control.setAutoPlayPauseStatus(ShowAnswer.number(valueEdit) != 0, answer); break;
         case 7: control.getAutoPowerOffStatus(answer); break;
         case 8: control.setAutoPowerOffStatus(ShowAnswer.number(valueEdit), answer); break;
         case 9: control.getMultiAIStatus(answer); break;
         case 10: control.setMultiAIStatus(ShowAnswer.number(valueEdit), answer); break;
         case 11: control.getFindMyBuds(answer); break;
         // Needs two space-separated numbers in the value field. The first comes from number and
         // the second is parsed from element 1 of numbers, so "1 30" passes 1 and 30.
         case 12: control.setFindMyBuds(ShowAnswer.number(valueEdit), Integer.parseInt(ShowAnswer.numbers(valueEdit)[1]), answer); break;
         case 13: control.getSmartSwitchStatus(answer); break;
         case 14: control.setSmartSwitchStatus(ShowAnswer.number(valueEdit), answer); break;
         case 15: control.getTouchStatus(answer); break;
         case 16: control.setTouchStatus(ShowAnswer.number(valueEdit), answer); break;
         case 17: control.getShareModeState(answer); break;
         // The number is narrowed to a byte, so only its low 8 bits are sent; 257 becomes 1.
         case 18: control.setShareMode((byte) ShowAnswer.number(valueEdit), answer); break;
         default: control.getRunningOTAInfo(answer); break;
      }
   }
}
