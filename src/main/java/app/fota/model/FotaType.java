/*
 * Two update targets; the constants carry no data beyond name and ordinal.
 */
package app.fota.model;

public enum FotaType {
      Fota,
      FileSystem,
}
