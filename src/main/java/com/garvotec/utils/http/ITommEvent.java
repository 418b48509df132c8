/*
 * Listener contract: a listener names the argument class it wants and receives matching events.
 */
package com.garvotec.utils.http;

import java.util.EventListener;
import java.util.EventObject;

public interface ITommEvent extends EventListener
{
  public String GetEventArgType();
  public void OnGetEvent(Object Sender, EventObject EventArg);
}
