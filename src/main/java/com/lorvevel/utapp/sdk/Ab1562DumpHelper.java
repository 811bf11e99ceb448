/*
 * Reuses the base dump flow with its own folder; it is built directly with its activity instead of
 * through getInstance.
 */
package com.lorvevel.utapp.sdk;

/**
 * One-click dump of an AB1562: as Ab1568DumpHelper, into Documents/Acme/Dump/AB1562.
 */
public class Ab1562DumpHelper extends Ab1568DumpHelper
{
   public Ab1562DumpHelper(MainActivity activity)
   {
      // The folder also forms the listener key, so this helper and the base never share a
      // LogDispatcher registration.
      super("AB1562");
      setActivity(activity);
   }
}
