/*
 * Builds and sends requests to the app's server. Callers first fill a named parameter list in the
 * shared dctParams map through initArrayParams, addParams or addParamsEntity. One of the send
 * methods then turns that list into a JSON object, appends packageName and langCode, and sends it
 * as a field named params, either URL-encoded through HttpURLConnection or as a multipart part
 * through OkHttp. Server URLs come from system properties with fixed defaults, and separate
 * helpers cover a plain GET with a chosen charset and streaming a download to disk.
 */
package com.example.pdfmaker.utils;

import com.example.pdfmaker.PdfApplication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper {
	// The setting pdfmaker.server points the app at another server (the tests: this machine).
	public static String getPerfixUrl(){
		return System.getProperty("pdfmaker.server", "http://app.scanner.example/");
	}
	/**
	 * The property is read on each call, so setting pdfmaker.server.admin at any time changes the
	 * URL that later calls return.
	 */
	public static String getPerfixAdminUrl(){
		return System.getProperty("pdfmaker.server.admin", "http://203.0.113.10:8086/");
	}
	/**
	 * Plain concatenation: the default prefix already ends in a slash, so "Login.aspx" is appended
	 * straight after it, and an szAction with a leading slash would produce a double slash.
	 */
	public static String GetUrl(String szAction){
		return getPerfixUrl() + szAction;
	}
	/**
	 * Returns its argument as is, so getEncryptStringParams yields the JSON text itself.
	 */
	public static String encrypt(String str){
		return str;
	}
	
	public static String getServerUploadPath() {
		return getPerfixUrl();
	}
	
	public static String getUploadURL() {
		return getPerfixUrl() + "Upload_Files.aspx";
	}
	
	public static String getUploadCrashURL() {
		return getPerfixUrl() + "Upload_Crash.aspx";
	}
	
	/**
	 * One request parameter; the value is kept as an Object so getEncryptStringParams can pick its
	 * JSON form from the runtime type.
	 */
	static class NameValuePair{
		private String name;
		private Object value;
		public NameValuePair(String n, Object v) {
			this.name = n;
			this.value = v;
		}
		public String getName() {
			return name;
		}
		public Object getValue() {
			return value;
		}
		public void setName(String name) {
			this.name = name;
		}
		public void setValue(Object value) {
			this.value = value;
		}
	}
	
	/**
	 * Parameter lists keyed by a caller-chosen tag, shared by all callers for the life of the
	 * process; two callers using the same tag work on one list.
	 */
	public static HashMap<String, ArrayList<NameValuePair>> dctParams = new HashMap<String, ArrayList<NameValuePair>>();
	/**
	 * Reuses and empties an existing list instead of replacing it, then adds Action first, so the
	 * built JSON starts with "Action".
	 */
	public static void initArrayParams(String szTag, String action){
		if (dctParams.containsKey(szTag)) {
			dctParams.get(szTag).clear();
		} else {
			dctParams.put(szTag, new ArrayList<NameValuePair>());
		}
		addParams(szTag, "Action", action);
	}
	
	public static void initArrayParams(String szTag){
		if (dctParams.containsKey(szTag)) {
			dctParams.get(szTag).clear();
		} else {
			dctParams.put(szTag, new ArrayList<NameValuePair>());
		}
	}

	/**
	 * initArrayParams must have been called for szTag first; otherwise get returns null and the
	 * add throws a NullPointerException. Repeated names are not merged, and each becomes its own
	 * JSON member.
	 */
	public static void addParams(String szTag, String name, Object value){
		dctParams.get(szTag).add(new NameValuePair(name, value));
	}
	
	/**
	 * Copies each public field of param, inherited ones included, as a name/value pair in the
	 * order getFields returns them; a field whose read fails is printed and skipped, and the rest
	 * are still added.
	 */
	public static <T> void addParamsEntity(String szTag, T param){
		Field[] declaredFields = param.getClass().getFields();
		ArrayList<NameValuePair> pp = dctParams.get(szTag);
		for(Field field : declaredFields){
			try {
				Object o = field.get(param);
				pp.add(new NameValuePair(field.getName(), o));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a flat JSON object from the tag's list, one member per pair.
	 */
	public static String getEncryptStringParams(String szTag){
		StringBuffer s1 = new StringBuffer();
		ArrayList<NameValuePair> nvp = dctParams.get(szTag);
		for(NameValuePair p : nvp){
			if(p.getName().equals("uid")){
				break;
			}
		}
		// These two pairs are appended to the stored list itself, so the list must be reset with
		// initArrayParams before it is built again, or they appear twice.
		nvp.add(new NameValuePair("packageName", PdfApplication.getContext().getPackageName()));
		nvp.add(new NameValuePair("langCode", Utility.getNativeLangCode()));
		s1.append("{");
		for(NameValuePair p : nvp){
			// Integers and longs go out bare, doubles and floats with six decimals (1.5 becomes
			// 1.500000), and booleans as true or false; null values and any other type are left
			// out.
			if(p.value instanceof Integer || p.value instanceof Long){
				s1.append(String.format(Locale.US, "\"%s\":%d,", p.name, p.value));
			} else if(p.value instanceof Double || p.value instanceof Float){
				s1.append(String.format(Locale.US, "\"%s\":%f,", p.name, p.value));
			} else if(p.value instanceof Boolean){
				s1.append(String.format(Locale.US, "\"%s\":%s,", p.name, p.value));
			} else if(p.value instanceof String){
				String szValue = Utility.getSafeString(p.value);
				// Backslashes are escaped before quotes so that the backslash added for a quote is
				// not doubled. Newlines then become the {{#}} marker, so a value "a\nb" is sent as
				// "a{{#}}b".
				szValue = szValue.replace("\\", "\\\\").replace("\"", "\\\"");
				szValue = szValue.replace("\n", "{{#}}");
				s1.append(String.format("\"%s\":\"%s\",", p.name, szValue));
			}
		}
		// Only the opening brace is present when nothing was appended, and an empty string is
		// returned rather than "{}".
		if(s1.length() == 1){
			return "";
		}
		// Removes the trailing comma left by the last member.
		s1.deleteCharAt(s1.length() - 1);
		s1.append("}");
		return encrypt(s1.toString()) ;
	}
	
	/**
	 * Form body for sendPostRequest: the JSON is URL-encoded as UTF-8 under the single key params.
	 * The exception cannot occur for utf-8, which every Java runtime supports.
	 */
	public static String getStringParams(String szTag){
		try {
			return "params=" + URLEncoder.encode(HttpHelper.getEncryptStringParams(szTag), "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	public static String sendPostRequest(String szTag, String path) throws Exception{
		// Ten-second default for both the connect and the read timeout.
		return sendPostRequest(szTag, path, 10000);
	}
	/**
	 * Posts the tag's parameters to the server prefix plus path and returns the response body with
	 * its line breaks removed, because readLine drops them and the lines are joined directly.
	 */
	public static String sendPostRequest(String szTag, String path, int nTimeOut) throws Exception{
		String url = GetUrl(path);
		HttpURLConnection conn = null;
		StringBuffer ba = new StringBuffer();
		OutputStreamWriter os = null;
		InputStreamReader is = null;
		OutputStream output = null;
		BufferedReader reader = null;
		InputStream inputStream = null;
		conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setConnectTimeout(nTimeOut);
		conn.setReadTimeout(nTimeOut);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		try {
			conn.connect();
			output = conn.getOutputStream();
			os = new OutputStreamWriter(output ,"utf-8");
			os.write(getStringParams(szTag));
			os.flush();
			// Any status below 300 counts as success; any other status throws, and the exception
			// is printed and rethrown to the caller.
			if(conn.getResponseCode() < 300){
				inputStream = conn.getInputStream();
				is = new InputStreamReader(inputStream);
				reader = new BufferedReader(is);
				String szLine = "";
				while((szLine = reader.readLine()) != null){
					ba.append(szLine);
				}
			} else {
				throw new Exception("cannot connection server");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (os != null) {
				os.close();
			}
			if (output != null) {
				output.close();
			}
			if (reader != null) {
				reader.close();
			}
			if (is != null) {
				is.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return ba.toString();
	}
	
	/**
	 * Requests url with GET, applies nTimeOut to connecting only, and decodes the body with the
	 * charset named by encoder; lines are joined without separators, as in sendPostRequest.
	 */
	public static String sendPostRequestFullURL(String url, String encoder, int nTimeOut) throws Exception{
		HttpURLConnection conn = null;
		StringBuffer ba = new StringBuffer();
		BufferedReader reader = null;
		InputStreamReader isr = null;
		InputStream inputStream = null;
		conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setConnectTimeout(nTimeOut);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		try {
			conn.connect();
			if(conn.getResponseCode() < 300){
				inputStream = conn.getInputStream();
				isr = new InputStreamReader(inputStream, encoder);
				reader = new BufferedReader(isr);
				String szLine = "";
				while((szLine = reader.readLine()) != null){
					ba.append(szLine);
				}
			} else {
				throw new Exception("cannot connection server");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (isr != null) {
				isr.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return ba.toString();
	}
	
	/**
	 * Sends the tag's JSON as the multipart field params. When szFilePath is not null or empty,
	 * the file is added as the part named file under its own file name, with media type
	 * text/plain. The body is returned whatever the status code, and OkHttp's defaults apply for
	 * timeouts.
	 */
	public static String sendPostRequestUpload(String key, String path, String szFilePath) throws Exception{
		String url = GetUrl(path);
		File file = null;
		URL postUrl = new URL(url);
		if(!Utility.isNullOrEmpty(szFilePath)){
			file = new File(szFilePath);
		}
		OkHttpClient client = new OkHttpClient();
		MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
		multipartBodyBuilder.setType(MultipartBody.FORM);
		multipartBodyBuilder.addFormDataPart("params", getEncryptStringParams(key));
		if(file != null){
			RequestBody fileBody = RequestBody.create(MediaType.parse("text/plain"), file);
			multipartBodyBuilder.addFormDataPart("file", com.blankj.utilcode.util.FileUtils.getFileName(file), fileBody);
		}
		Request request = new Request.Builder().url(postUrl).post(multipartBodyBuilder.build()).build();
		Response resp = client.newCall(request).execute();
		return resp.body().string();
	}
	/**
	 * 從網絡下載文件到磁盤
	 *
	 * @param url
	 * @param path
	 * @return true once the whole file is written; false on a network or disk error
	 */
	public static boolean downloadFileFromServer(String url, String path) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL u = new URL(url);
			in = u.openConnection().getInputStream();
			File f = new File(path);
			out = new FileOutputStream(f);
			// Copies in 4 KB chunks; read returns -1 only at end of stream, and each write takes
			// exactly len bytes, so a short last read adds no stale bytes.
			byte[] bytes = new byte[1024 * 4];
			int len;
			while ((len = in.read(bytes)) != -1) {
				out.write(bytes, 0, len);
			}
			out.flush();
			// Any exception caught below leads to the false return, and whatever part of the file
			// was already written stays on disk.
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether or not the copy succeeded; a close error is only
			// printed.
			closeQuietly(out);
			closeQuietly(in);
		}
		return false;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
