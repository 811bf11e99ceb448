/*
 * Receives a stage's name when MmiManager stops a run or a reply times out.
 */
package app.lorvevel.mmi;

public interface CustomizedApiListener {
  void onStopped(String messageType);
  void onRspTimeout(String messageType);
}
