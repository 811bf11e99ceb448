/*
 * Wires each button through `ShowAnswer.onClick` to one PEQControl call, so each tap clears the
 * result view and then shows that call's status and content. The category and target are the first
 * number in their fields; the write builds a LorvevelEQPayload from the band lines and the rates
 * field. A parse failure in any field shows the input prompt instead of making a call, because
 * `onClick` catches NumberFormatException and IndexOutOfBoundsException.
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
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * The 均衡器 page: lists all EQ settings or the running one; selects, resets or replaces (with the
 * target typed) the category typed; writes a custom EQ (categories 101 to 104) from the bands
 * typed, one "frequency gain Q" a line, at the sample rates typed.
 */
public class PeqFragment extends BaseFragment
{
   private EditText categoryEdit;
   private EditText targetEdit;
   private EditText bandsEdit;
   private EditText ratesEdit;
   private TextView resultText;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View root = inflater.inflate(R.layout.fragment_peq, container, false);
      categoryEdit = root.findViewById(R.id.editTextPeqCategory);
      targetEdit = root.findViewById(R.id.editTextPeqTarget);
      bandsEdit = root.findViewById(R.id.editTextPeqBands);
      ratesEdit = root.findViewById(R.id.editTextPeqRates);
      resultText = root.findViewById(R.id.textViewPeqResult);
      ShowAnswer.onClick(root.findViewById(R.id.buttonPeqAll), resultText, answer -> peq().getAllEQSettings(answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonPeqRunning), resultText,
              answer -> peq().getRunningEQSetting(answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonPeqSelect), resultText,
              answer -> peq().setEQSetting(ShowAnswer.number(categoryEdit), null, false, answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonPeqWrite), resultText,
              answer -> peq().setEQSetting(ShowAnswer.number(categoryEdit), payload(), true, answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonPeqReset), resultText,
              answer -> peq().resetEQSetting(ShowAnswer.number(categoryEdit), answer));
      ShowAnswer.onClick(root.findViewById(R.id.buttonPeqReplace), resultText,
              answer -> peq().replaceEQSetting(ShowAnswer.number(categoryEdit), ShowAnswer.number(targetEdit), answer));
      return root;
   }

   private static PEQControl peq()
   {
      return DeviceControlManager.getInstance().getPeqControl();
   }

   private LorvevelEQPayload payload()
   {
      List<LorvevelEQPayload.EQIDParam> bands = new ArrayList<>();
      // Trimmed first, so a trailing newline adds no empty band. For example, "1000 3 0.7\n8000 -2
      // 1" gives two bands.
      for (String line : bandsEdit.getText().toString().trim().split("\n")) {
         // A line with fewer than three values throws ArrayIndexOutOfBoundsException, and values
         // past the third are ignored.
         String[] values = line.trim().split("\\s+");
         LorvevelEQPayload.EQIDParam band = new LorvevelEQPayload.EQIDParam();
         band.setFrequency(Float.parseFloat(values[0]));
         band.setGainValue(Float.parseFloat(values[1]));
         band.setQValue(Float.parseFloat(values[2]));
         bands.add(band);
      }
      // "44100 48000" gives {44100, 48000}. An empty field yields one empty string, which fails
      // `parseInt`.
      String[] rates = ShowAnswer.numbers(ratesEdit);
      int[] sampleRates = new int[rates.length];
      for (int i = 0; i < rates.length; i++) {
         sampleRates[i] = Integer.parseInt(rates[i]);
      }
      LorvevelEQPayload payload = new LorvevelEQPayload();
      payload.setIirParams(bands);
      // The band count always matches the list set just above.
      payload.setBandCount(bands.size());
      payload.setAllSampleRates(sampleRates);
      return payload;
   }
}
