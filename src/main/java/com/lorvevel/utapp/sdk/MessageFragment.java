/*
 * Keeps a running text log on the UI thread. `add` posts each entry to the main looper, where it
 * is appended to one StringBuilder and, once the view exists, the whole builder is shown.
 * `onCreateView` shows whatever was appended before the page was built.
 */
package com.lorvevel.utapp.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.biaoho.utapp.sdp.R;
import com.lorvevel.sdk.api.utils.ConnectionStatus;

/**
 * The 信息 page: the messages MainActivity.addLog collects, each with its level, and each
 * connection status change the Connector reports, as its ConnectionStatus text.
 */
public class MessageFragment extends BaseFragment
{
   /**
    * Grows for the fragment's whole life and is touched only on the main thread, because `add`
    * always appends through the handler.
    */
   private final StringBuilder lines = new StringBuilder();
   private final Handler main = new Handler(Looper.getMainLooper());
   private TextView text;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_message, container, false);
      text = view.findViewById(R.id.textViewMessagePage);
      text.setText(lines);
      return view;
   }

   /**
    * Lists a message; callable from any thread, and before the page is shown.
    */
   public void add(MainActivity.MessageLevel level, String message)
   {
      // Posting keeps the builder and the TextView on one thread, and entries posted from one
      // thread keep their order.
      main.post(() -> {
         lines.append(level).append(": ").append(message).append('\n');
         // Null until `onCreateView` runs; the entry still lands in `lines` and appears when the
         // view is built.
         if (text != null) {
            text.setText(lines);
         }
      });
   }

   @Override
   public void onConnectionStateChanged(int state)
   {
      add(MainActivity.MessageLevel.CONNECTION, ConnectionStatus.getDescription(state));
   }
}
