/*
 * Event argument that keeps its source in its own field, which GetSource returns.
 */
package com.garvotec.utils.http;

import java.util.EventObject;

public class TTommEventArg extends EventObject
{
	protected Object  FObject = null; 
		
	public TTommEventArg(Object source) 
	{
		super(source);
		FObject = source;
	}
	
	/**
	 * 返回事件发生对象
	 * @return object
	 */
	public Object GetSource()
	{
	  return FObject;
	}
}
