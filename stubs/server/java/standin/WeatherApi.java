// Stand-in for the weather API (weatherapi.ashx) and the rain service, answered from stubs/server/data/standin-data.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class WeatherApi
{
	private final JsonObject table;

	public WeatherApi()
	{
		InputStream in = Objects.requireNonNull(WeatherApi.class.getResourceAsStream("/standin-data.json"),
			"standin-data.json is not on the class path");
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			table = new Gson().fromJson(reader, JsonObject.class);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Response api(IHTTPSession session)
	{
		JsonObject a;
		try
		{
			// Gson reads leniently, so {ver:"1.0"} with its unquoted key is fine.
			JsonElement parsed = new Gson().fromJson(String.valueOf(param(session, "a")), JsonElement.class);
			a = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		}
		catch (RuntimeException e)
		{
			return text(Response.Status.BAD_REQUEST, "bad a");
		}
		JsonArray provinces = table.getAsJsonArray("provinces");
		switch (String.valueOf(param(session, "f")))
		{
			case "GetWeatherData":
				return json(weather(a.getAsJsonArray("codes")));
			case "GetProvinces":
				return json(pick(provinces, "Code", "Name"));
			case "GetCitites":
				JsonObject province = find(provinces, "Code", str(a, "provcode"));
				return json(province == null ? new JsonArray() : pick(province.getAsJsonArray("cities"), "Code", "Name"));
			case "GetHsiens":
				for (JsonElement p : provinces)
				{
					JsonObject city = find(p.getAsJsonObject().getAsJsonArray("cities"), "Code", str(a, "citycode"));
					if (city != null)
					{
						return json(pick(city.getAsJsonArray("counties"), "WeatherCode", "Name"));
					}
				}
				return json(new JsonArray());
			case "CheckNewVersion":
				JsonObject latest = table.getAsJsonObject("version");
				return json(newer(str(latest, "ver"), str(a, "ver")) ? latest : new JsonObject());
			default:
				return text(Response.Status.NOT_FOUND, "unknown f");
		}
	}

	public Response rain(IHTTPSession session)
	{
		String station = param(session, "stationid");
		JsonElement msg = station == null ? null : table.getAsJsonObject("rain").get(station);
		if (msg == null)
		{
			return text(Response.Status.NOT_FOUND, "unknown station");
		}
		JsonObject answer = new JsonObject();
		answer.add("msg", msg);
		return json(answer);
	}

	// One object per known code, in the order asked; City and Province come from the place tree.
	private JsonArray weather(JsonArray codes)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		JsonArray answer = new JsonArray();
		for (JsonElement code : codes == null ? new JsonArray() : codes)
		{
			JsonObject w = table.getAsJsonObject("weather").getAsJsonObject(code.getAsString());
			for (JsonElement p : w == null ? new JsonArray() : table.getAsJsonArray("provinces"))
			{
				for (JsonElement c : p.getAsJsonObject().getAsJsonArray("cities"))
				{
					JsonObject county = find(c.getAsJsonObject().getAsJsonArray("counties"), "WeatherCode", code.getAsString());
					if (county == null)
					{
						continue;
					}
					JsonObject o = new JsonObject();
					o.add("City", county.get("Name"));
					o.add("CityCode", code);
					o.add("Clothes", w.get("Clothes"));
					o.addProperty("DataTime", format.format(now.getTime()));
					o.add("Photo", w.get("Photo"));
					o.add("Province", p.getAsJsonObject().get("Name"));
					o.add("RealInfo", w.get("RealInfo"));
					JsonArray days = new JsonArray();
					Calendar day = (Calendar) now.clone();
					day.set(Calendar.HOUR_OF_DAY, 0);
					for (JsonElement d : w.getAsJsonArray("DayInfo"))
					{
						JsonObject out = new JsonObject();
						out.addProperty("Date", format.format(day.getTime()));
						for (java.util.Map.Entry<String, JsonElement> e : d.getAsJsonObject().entrySet())
						{
							out.add(e.getKey(), e.getValue());
						}
						days.add(out);
						day.add(Calendar.DAY_OF_MONTH, 1);
					}
					o.add("DayInfo", days);
					for (String key : new String[] {"Longitude", "Latitude", "StationId"})
					{
						if (w.has(key))
						{
							o.add(key, w.get(key));
						}
					}
					answer.add(o);
				}
			}
		}
		return answer;
	}

	// Whether dotted version a is later than b, compared number by number.
	private static boolean newer(String a, String b)
	{
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int diff = number(x, i) - number(y, i);
			if (diff != 0)
			{
				return diff > 0;
			}
		}
		return false;
	}

	private static int number(String[] parts, int i)
	{
		try
		{
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static JsonObject find(JsonArray items, String key, String value)
	{
		for (JsonElement item : items)
		{
			if (item.getAsJsonObject().get(key).getAsString().equals(value))
			{
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonArray pick(JsonArray items, String... keys)
	{
		JsonArray answer = new JsonArray();
		for (JsonElement item : items)
		{
			JsonObject o = new JsonObject();
			for (String key : keys)
			{
				o.add(key, item.getAsJsonObject().get(key));
			}
			answer.add(o);
		}
		return answer;
	}

	private static String str(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static String param(IHTTPSession session, String name)
	{
		List<String> values = session.getParameters().get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static Response json(JsonElement body)
	{
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8",
			new ByteArrayInputStream(bytes), bytes.length);
	}

	private static Response text(Response.Status status, String body)
	{
		return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, body);
	}
}
