/*
 * Pairs a city code with a display name; the constructor takes the code first.
 */
package com.garvotec.utils.common;

public class FyCity
{
	public String Name;
	public String Code;
	
	public FyCity(String CityCode, String CityName)
	{
		Name = CityName;
		Code = CityCode;
	}
}
