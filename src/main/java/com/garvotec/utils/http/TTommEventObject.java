/*
 * Base class that keeps a list of listeners and hands each fired event only to listeners whose
 * declared argument type matches the event's class simple name, ignoring case.
 */
package com.garvotec.utils.http;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

public class TTommEventObject
{
	protected Vector<ITommEvent> FEventList = new Vector<ITommEvent>();	
	
  /** 注册事件接管函数*/
	public void AddTommEventListener(ITommEvent listener)
	{
		FEventList.add(listener);
	}
	
	/** 删除事件接管函数*/
	public void RemoveTommEventListener(ITommEvent listener)
	{
		FEventList.remove(listener);
	}
	
	/** 触发事件**/
	public void FireEvent(EventObject eventarg)
	{
		ITommEvent listener;
		for (Enumeration<ITommEvent> events = FEventList.elements() ; events.hasMoreElements() ;) 
		{
		    listener = events.nextElement();
		    // A listener returning "TOnDownloadFileComplete" gets only those events; the sender
		    // passed is this object, not the event's source.
		    if(listener.GetEventArgType().equalsIgnoreCase(eventarg.getClass().getSimpleName()))
		    	listener.OnGetEvent(this, eventarg);
	  }
	}
}
