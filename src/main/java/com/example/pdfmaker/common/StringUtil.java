/*
 * Static string and small Android helpers: date and duration formatting, first-letter
 * capitalizing, character index search, resource lookup by name, a case-insensitive regex match,
 * JSON value checks and list joining. Three methods read, write and remove string entries in one
 * private SharedPreferences file named "word", so a value stored by setSharedPreferences is what
 * getSharedPreferences returns for the same key. Failures in resource and JSON lookups are caught
 * and turned into defaults (0, empty string, false) rather than thrown.
 */
package com.example.pdfmaker.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
	/**
	 * Email pattern meant for match(), which compiles case-insensitively, so the lowercase classes
	 * also accept capitals; the whole string must match.
	 */
	public static final String EMAIL = "^\\w+([-+.]*\\w+)*@([\\da-z](-[\\da-z])?)+(\\.{1,2}[a-z]+)+$";

	// format time
	public static String DateFormat(String format, long millSec) {
		// Locale.ENGLISH keeps month and day names in English whatever the device locale; millSec
		// is epoch milliseconds, formatted in the default time zone.
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.ENGLISH);

		Date date = new Date();
		date.setTime(millSec);

		String formatStr = df.format(date);

		return formatStr;
	}

	/**
	 * Uppercases only an ASCII a–z first letter by subtracting 32 ('a' 97 becomes 'A' 65); other
	 * first characters are kept, and null or empty input returns an empty string.
	 */
	public static String char2Big(String str) {
		if (str != null && str.length() > 0) {
			char[] ch = str.toCharArray();
			if (ch[0] >= 'a' && ch[0] <= 'z') {
				ch[0] = (char) (ch[0] - 32);
			}
			return new String(ch);
		} else {
			return "";
		}
	}

	public static Integer[] getIndices(String s, char c) {

		// Collects every position of c in ascending order, e.g. "a,b,c" with ',' gives [1, 3]; no
		// match gives an empty array, and a null s throws.
		int pos = s.indexOf(c, 0);
		List<Integer> indices = new ArrayList<Integer>();
		while (pos != -1) { 
			indices.add(pos);
			pos = s.indexOf(c, pos + 1);
		}

		return (Integer[]) indices.toArray(new Integer[0]);
	}

	// 根据图片名字获取图片id
	public static int getRsDrawable(Context context, String name) {
		int resId = 0;
		try {
			// getIdentifier returns 0 when no drawable of that name exists, so 0 means not found.
			resId = context.getResources().getIdentifier(name, "drawable",
					context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	// 根据字符名字获取字符串
	public static String getRsString(Context context, String name) {
		String resStr = "";
		try {
			int resId = context.getResources().getIdentifier(name, "string",
					context.getPackageName());
			// An unknown name yields id 0, whose getString throws; the catch turns that into the
			// empty-string default.
			resStr = context.getResources().getString(resId);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("no string " + name);
		}
		return resStr;
	}

	// 获取SharedPreferences
	public static String getSharedPreferences(Context context,
			String preferencesName) {
		// Same "word" file as setSharedPreferences and removeSharedPreferences; returns null when
		// the key was never stored.
		SharedPreferences preferences = context.getSharedPreferences("word",
				Context.MODE_PRIVATE);
		String msg = preferences.getString(preferencesName, null);
		return msg;
	}

	// 获取倒计时总时长
	public static String getTotalTime(long time) {
		// 计算出时间
		long temp = Math.abs(time);

		// time is in seconds and its sign is ignored. Leftover seconds are dropped, except that a
		// nonzero total under one minute prints "1 minutes". Example: 90061 leaves 1 day, then
		// 3661 gives 1 hour, then 61 gives 1 minute: "1 days 1 hours 1 minutes". When minutes are
		// 0 a trailing space remains, e.g. 7200 gives "2 hours ".
		StringBuffer tempStr = new StringBuffer();

		// 计算出要用的时间
		int days = (int) (temp / (24 * 60 * 60));
		if (days > 0) {
			tempStr.append(days + " days ");
		}
		temp = temp - days * 24 * 60 * 60;
		int hours = (int) (temp / (60 * 60));
		if (hours > 0) {
			tempStr.append(hours + " hours ");
		}
		temp = temp - hours * 60 * 60;
		int minutes = (int) (temp / 60);
		if (minutes > 0) {
			tempStr.append(minutes + " minutes");
		}

		if (tempStr.length() == 0) {
			tempStr.append(temp > 0 ? "1 minutes" : "0 minutes");
		}

		return tempStr.toString();
	}

	/**
	 * Like getTotalTime but without a day field, so hours grow past 23: 3725 seconds gives "1h 2m"
	 * with the 5 seconds dropped, 30 gives "1m" and 0 gives "0m".
	 */
	public static String getTotalTime2(long time) {
		// 计算出时间
		long temp = Math.abs(time);

		StringBuffer tempStr = new StringBuffer();

		// 计算出要用的时间
		int hours = (int) (temp / (60 * 60));
		if (hours > 0) {
			tempStr.append(hours + "h ");
		}
		temp = temp - hours * 60 * 60;
		int minutes = (int) (temp / 60);
		if (minutes > 0) {
			tempStr.append(minutes + "m");
		}

		if (tempStr.length() == 0) {
			tempStr.append(temp > 0 ? "1m" : "0m");
		}

		return tempStr.toString();
	}

	// 判断字符串是否为空
	public static boolean isEmpty(String str) {
		// Only null and length 0 count as empty; whitespace such as " " does not.
		return str == null ? true : str.length() > 0 ? false : true;
	}

	// json中查找些value值
	public static boolean jsonHasValue(JSONObject jsonObject, String key) {
		// True only when the key exists and its string form is neither "null" nor empty;
		// JSONObject.NULL prints as "null", so an explicit JSON null counts as no value, while
		// numbers such as 0 count as a value.
		try {
			if (jsonObject != null && jsonObject.has(key)) {
				if (jsonObject.get(key) != null
						&& !"null".equals(jsonObject.getString(key))
						&& !"".equals(jsonObject.getString(key))) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}


	public static String listToString(List list) {
		// Joins elements with commas and no spaces, e.g. [1, 2, 3] gives "1,2,3"; a null or empty
		// list gives an empty string.
		StringBuilder sb = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i < list.size() - 1) {
					sb.append(list.get(i) + ",");
				} else {
					sb.append(list.get(i));
				}
			}
		}

		return sb.toString();
	}

	public static boolean match(String regex, String string) {
		// Flag 2 is Pattern.CASE_INSENSITIVE; matches() requires the whole string to fit, not just
		// a substring. The pattern is recompiled on every call.
		Pattern pattern = Pattern.compile(regex, 2);
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}

	// 删除SharedPreferences
	public static void removeSharedPreferences(Context context,
			String preferencesName) {
		SharedPreferences preferences = context.getSharedPreferences("word",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(preferencesName);
		// commit writes to disk synchronously on the calling thread.
		editor.commit();
	}

	// 保存SharedPreferences
	public static void setSharedPreferences(Context context,
			String preferencesName, String value) {
		SharedPreferences preferences = context.getSharedPreferences("word",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(preferencesName, value);
		editor.commit();
	}

	// 毫秒转　00：00：00
	public static String timeFormat(long timeMillis) {
		// Returns HH:MM:SS, but the hour field is left out when it is 0, so under an hour the
		// result is MM:SS. Example: 3725000 ms gives 1 hour "01:", the 125000 ms left give "02:",
		// then 5000 ms give "05", so "01:02:05"; 59000 ms gives "00:59". Zero or negative input
		// returns "00:00:00".
		String resultStr = "00:00:00";

		if (timeMillis <= 0) {
			return resultStr;
		}

		StringBuffer stringBuffer = new StringBuffer();
		int temp = (int)timeMillis / (1000 * 60 * 60);
		
		// Hours above 9 print without padding and are not capped, so 100 hours prints "100:".
		if (temp > 9) {
			stringBuffer.append(temp + ":");
		} else if (temp > 0 && temp < 10) {
			stringBuffer.append("0" + temp + ":");
		}

		timeMillis = timeMillis - temp * 1000 * 60 * 60;
		temp = (int)timeMillis / (1000 * 60);

		if (temp > 9) {
			stringBuffer.append(temp + ":");
		} else if (temp > 0 && temp < 10) {
			stringBuffer.append("0" + temp + ":");
		} else {
			stringBuffer.append("00:");
		}

		timeMillis = timeMillis - temp * 1000 * 60;
		temp = (int)timeMillis / 1000;

		if (temp > 9) {
			stringBuffer.append(temp + "");
		} else if (temp > 0 && temp < 10) {
			stringBuffer.append("0" + temp);
		} else {
			stringBuffer.append("00");
		}

		return stringBuffer.toString();
	}

	// 毫秒转　00：00
	public static String timeFormat2(long timeMillis) {
		// Minutes are not capped at 59 and there is no hour field: 3725000 ms gives "62:05". Zero
		// or negative input returns an empty string, unlike timeFormat.
		if (timeMillis <= 0) {
			return "";
		}

		StringBuffer stringBuffer = new StringBuffer();

		int temp = (int)timeMillis / (1000 * 60);

		if (temp > 9) {
			stringBuffer.append(temp + ":");
		} else if (temp > 0 && temp < 10) {
			stringBuffer.append("0" + temp + ":");
		} else {
			stringBuffer.append("00:");
		}

		timeMillis = timeMillis - temp * 1000 * 60;
		temp = (int)timeMillis / 1000;

		if (temp > 9) {
			stringBuffer.append(temp + "");
		} else if (temp > 0 && temp < 10) {
			stringBuffer.append("0" + temp);
		} else {
			stringBuffer.append("00");
		}

		return stringBuffer.toString();
	}
}
