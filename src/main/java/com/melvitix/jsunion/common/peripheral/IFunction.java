/*
 * Declares queuing a Task plus stopping, cancelling and connection checks.
 */
package com.melvitix.jsunion.common.peripheral;

public interface IFunction {
  public void addTask(Task task);
  public void completelyStopDevice();
  public boolean cancelComm();
  public boolean checkConnect();
}
