/*
 * Acts as a one-shot listener. `onClick` makes a new ShowAnswer per tap, which empties the view,
 * and the SDK call given to it reports back through `onRead` or `onChanged`. Both format the
 * status and message content with `text` and post the result to the main looper. `text` walks byte
 * and int arrays, collections and SDK objects recursively through reflection, so nested payloads
 * print as nested braces.
 */
package com.lorvevel.utapp.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.bytes.HexUtils;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Shows the answer to one call of the SDK in a page's TextView, on the UI thread: the status, then
 * the content. The view is emptied when the call is made.
 */
public class ShowAnswer implements LorvevelDeviceListener
{
   /**
    * A call of the SDK that answers the given listener.
    */
   interface Call
   {
      void run(ShowAnswer answer);
   }

   private final TextView view;

   ShowAnswer(TextView view)
   {
      this.view = view;
      // Emptied in the constructor, on the click thread, so old output is gone before the call is
      // made.
      view.setText("");
   }

   @Override
   public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg)
   {
      // A null message prints as "null" after the status.
      String text = status + " " + text(msg == null ? null : msg.getMsgContent());
      // Posted so the view is touched only on the main thread, whichever thread calls back.
      new Handler(Looper.getMainLooper()).post(() -> view.setText(text));
   }

   @Override
   public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg)
   {
      onRead(status, msg);
   }

   /**
    * A click on the button makes the call, its answer to show in the view; a value typed that is
    * not a number is refused with a message instead.
    */
   static void onClick(View button, TextView view, Call call)
   {
      button.setOnClickListener(v -> {
         try {
            call.run(new ShowAnswer(view));
         } catch (NumberFormatException | IndexOutOfBoundsException e) {
            view.setText("请输入数值");
         }
      });
   }

   /**
    * The numbers typed in a field, apart by spaces.
    */
   static String[] numbers(TextView field)
   {
      // " 12  34 " gives ["12", "34"]; an empty field gives one empty string.
      return field.getText().toString().trim().split("\\s+");
   }

   static int number(TextView field)
   {
      // Only the first number counts, so "7 9" gives 7.
      return Integer.parseInt(numbers(field)[0]);
   }

   /**
    * A value as text: bytes as hex, an object of the SDK as {field=value, ...} over its fields
    * that are set.
    */
   public static String text(Object value)
   {
      if (value instanceof byte[]) {
         return HexUtils.toHexString((byte[]) value);
      }
      if (value instanceof int[]) {
         return Arrays.toString((int[]) value);
      }
      if (value instanceof Collection) {
         List<String> items = new ArrayList<>();
         for (Object item : (Collection<?>) value) {
            items.add(text(item));
         }
         return items.toString();
      }
      // Nulls, enums and anything outside the com.lorvevel.sdk.api packages fall back to
      // `String.valueOf`.
      if (value == null || !value.getClass().getName().startsWith("com.lorvevel.sdk.api")
              || value instanceof Enum) {
         return String.valueOf(value);
      }
      List<String> fields = new ArrayList<>();
      // Declared fields only, so inherited fields are not listed; static and null fields are
      // skipped.
      for (Field field : value.getClass().getDeclaredFields()) {
         try {
            field.setAccessible(true);
            if (!Modifier.isStatic(field.getModifiers()) && field.get(value) != null) {
               // Recursive, so a field holding a list of SDK objects prints as [{...}, {...}].
               fields.add(field.getName() + "=" + text(field.get(value)));
            }
         } catch (IllegalAccessException e) {
            // A field that cannot be read is listed by name alone.
            fields.add(field.getName());
         }
      }
      return "{" + String.join(", ", fields) + "}";
   }
}
