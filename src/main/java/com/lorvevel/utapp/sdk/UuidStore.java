/*
 * Persists the SPP UUID list as a single string, joined with tabs and newlines, and the chosen
 * name as a second string, in a private preferences file. `saveEntries` rewrites the whole list
 * each time, and the loads parse it back in the same order.
 */
package com.lorvevel.utapp.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Keeps the SPP UUID entries (name and UUID) and the name of the one in use in the app's
 * SharedPreferences.
 */
public class UuidStore
{
   private static final String PREFS = "uuid_store";
   private static final String KEY_ENTRIES = "entries";
   private static final String KEY_SELECTED = "selected_name";

   public static class UuidEntry
   {
      public String name;
      public String uuid;
   }

   /**
    * The saved entries, in the order saved; one "name\tuuid" line each.
    */
   public static ArrayList<UuidEntry> loadEntries(Context context)
   {
      ArrayList<UuidEntry> entries = new ArrayList<>();
      // Empty when nothing is saved; its single empty line splits to one part and is skipped, so
      // the list comes back empty.
      String saved = prefs(context).getString(KEY_ENTRIES, "");
      for (String line : saved.split("\n")) {
         String[] parts = line.split("\t");
         // Lines that do not split into exactly two parts are dropped, so a name or UUID
         // containing a tab or newline does not come back.
         if (parts.length == 2) {
            UuidEntry entry = new UuidEntry();
            entry.name = parts[0];
            entry.uuid = parts[1];
            entries.add(entry);
         }
      }
      return entries;
   }

   public static String loadSelectedName(Context context)
   {
      // Empty when none has been picked.
      return prefs(context).getString(KEY_SELECTED, "");
   }

   public static void saveEntries(Context context, ArrayList<UuidEntry> entries)
   {
      StringBuilder saved = new StringBuilder();
      for (UuidEntry entry : entries) {
         saved.append(entry.name).append('\t').append(entry.uuid).append('\n');
      }
      // `apply` writes to disk asynchronously, but later reads through the same preferences see
      // the new value at once.
      prefs(context).edit().putString(KEY_ENTRIES, saved.toString()).apply();
   }

   public static void saveSelectedName(Context context, String name)
   {
      prefs(context).edit().putString(KEY_SELECTED, name).apply();
   }

   private static SharedPreferences prefs(Context context)
   {
      return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
   }
}
