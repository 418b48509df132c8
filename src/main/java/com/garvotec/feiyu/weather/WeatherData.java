/*
 * Process-wide holder, created on first GetInstance, for a single current data string.
 */
package com.garvotec.feiyu.weather;

public class WeatherData {
	private static WeatherData FInstance=null;
	private String FCurrData=null;
	
	private WeatherData(){
		
	}
	
	public static WeatherData GetInstance(){
		if(FInstance==null){
			FInstance=new WeatherData();
		}
		return FInstance;
	}
	
	public String GetData(){
		return FCurrData;
	}
	
	public void SetData(String d){
		FCurrData=d;
	}
}
