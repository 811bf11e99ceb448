/*
 * Adds ANC filter controls to the voice-dump page from VoiceDumpFragment. Read asks the device
 * control for the ANC setting, and Set sends a LorvevelAncSettings built from the two text fields.
 * Both pass the base class's reply, so answers come back through onResult, which shows an ANC list
 * and leaves every other result to the base class.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.device.control.DeviceControlManager;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.List;

/**
 * The 主动降噪 page: the voice dump of the main microphone and the echo reference, as on the
 * 双麦测试 page, into Anc_MainMic_<time>.pcm and Anc_EchoRef_<time>.pcm; and the ANC filter
 * (a LorvevelAncSettings.UI_ANC_FILTER ordinal) and gain read and set.
 */
public class AncFragment extends VoiceDumpFragment
{
   private EditText filter;
   private EditText gain;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Must run first: it builds view, in which the ANC controls below are then looked up.
      super.onCreateView(inflater, container, savedInstanceState);
      view.findViewById(R.id.linearLayoutAnc).setVisibility(View.VISIBLE);
      filter = view.findViewById(R.id.editTextAncFilter);
      gain = view.findViewById(R.id.editTextAncGain);
      // The read and set actions follow the same order as the button ids.
      bind(view, new int[]{R.id.btnAncRead, R.id.btnAncSet},
              () -> {
                 status.setText("");
                 DeviceControlManager.getInstance().getDeviceControl().getAncSetting(reply);
              }, () -> {
                 LorvevelAncSettings settings = new LorvevelAncSettings();
                 try {
                    int index = Integer.parseInt(filter.getText().toString().trim());
                    // Looking the index up in values() checks its range: 3 gives ANC3 and ordinal
                    // 3, while 8 or -1 throws ArrayIndexOutOfBoundsException.
                    settings.setFilter(LorvevelAncSettings.UI_ANC_FILTER.values()[index].ordinal());
                    settings.setGain(Double.parseDouble(gain.getText().toString().trim()));
                 } catch (RuntimeException e) {
                    status.setText("\u8bf7\u8f93\u5165\u6570\u503c");
                    return;
                 }
                 // Only filter and gain are set; the other fields of the settings keep their
                 // defaults.
                 DeviceControlManager.getInstance().getDeviceControl().setAncSetting(settings, false, reply);
              });
      return view;
   }

   @Override
   protected String name()
   {
      return "Anc";
   }

   @Override
   protected byte referenceFormat()
   {
      return 5;
   }

   @Override
   protected void onResult(LorvevelStatusCode code, LorvevelBaseMsg msg)
   {
      // A List content is taken to be the LorvevelAncSettings list of an ANC_STATUS message, and
      // only its first entry is shown; a null message or any other content goes to the base
      // handler.
      if (msg != null && msg.getMsgContent() instanceof List) {
         LorvevelAncSettings settings = (LorvevelAncSettings) ((List<?>) msg.getMsgContent()).get(0);
         show("\u6ee4\u6ce2\u5668 " + settings.getFilter() + ", \u589e\u76ca " + settings.getGain());
      } else {
         super.onResult(code, msg);
      }
   }
}
