/*
 * Each button goes through ShowAnswer.onClick, which passes the device control's call a ShowAnswer
 * writing into the result text. Numbers are parsed from the gesture and action fields when a
 * button is clicked. The control is looked up from DeviceControlManager on every click.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.device.control.DeviceControlManager;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;

import java.util.List;

/**
 * The 手势配置 page: reads the gestures of both earbuds, the left (even ids) or the right (odd
 * ids); sets the gesture typed to its action; resets the gestures of the id typed (255 all, 254
 * left, 253 right).
 */
public class GestureFragment extends BaseFragment
{
   private EditText gestureEdit;
   private EditText actionEdit;
   private TextView resultText;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.fragment_gesture, container, false);
      gestureEdit = root.findViewById(R.id.editTextGestureId);
      actionEdit = root.findViewById(R.id.editTextGestureAction);
      resultText = root.findViewById(R.id.textViewGestureResult);
      ShowAnswer.onClick(root.findViewById(R.id.buttonGestureAll), resultText,
              answer -> control().getGestureStatus(255, answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonGestureLeft), resultText,
              answer -> control().getGestureStatus(254, answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonGestureRight), resultText,
              answer -> control().getGestureStatus(253, answer));
      // One gesture per call: a single-item list pairing the typed gesture id with the typed
      // action.
      ShowAnswer.onClick(root.findViewById(R.id.buttonGestureSet), resultText, answer -> control().setGestureStatus(
              List.of(new LorvevelGestureSettings(ShowAnswer.number(gestureEdit), ShowAnswer.number(actionEdit))), answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonGestureReset), resultText,
              answer -> control().resetGestureStatus(ShowAnswer.number(gestureEdit), answer));
      return root;
   }

   private static LorvevelDeviceControl control()
   {
      // Fetched on every call, so it follows DeviceControlManager's current control.
      return DeviceControlManager.getInstance().getDeviceControl();
   }
}
