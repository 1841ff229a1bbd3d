package com.pelvobex.SYDReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public final class HttpUtil
{

	/**
	 * json 方式向指定 URL 发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的URL
	 * @param sdata
	 *            string json 请求参数
	 * @return String 所代表远程资源的响应结果
	 */
	public static String post(String url, String sdata)
	{
		String contentType = "application/json;charset=utf-8";
		return sendPost(url, sdata, 30000, 30000, contentType, "utf-8");

	}

	/**
	 * 向指定URL发送POST方法的请求
	 * 
	 * @param url
	 *            发送请求的URL
	 * @param data
	 *            请求参数，请求参数应该是 name1=value1
	 *            &name2=value2 的形式。
	 * @param ConnectTimeout 连接超时
	 * @param ReadTimeout 读取超时
	 * @param ContentType 内容类型
	 * @param ConnectCode 连接字节编码
	 * @return 远程资源的响应结果
	 */
	private static String sendPost(String url, String data,
			Integer ConnectTimeout, Integer ReadTimeout, String ContentType,
			String ConnectCode)
	{
		String TAG = "sendPost";
		String TAG2 = "http url";

		Logger.error(TAG2, "httpurl:" + url);

		String result = "";
		PrintWriter out = null;
		BufferedReader in = null;

		Logger.error(TAG, data);
		try
		{
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0;5.1;SV1)");

			conn.setRequestProperty("Content-Type", ContentType);
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// 设置请求超时
			int contimeout = 30000;
			if (ConnectTimeout != null)
				contimeout = ConnectTimeout;
			conn.setConnectTimeout(contimeout);

			// 设置读取流的等待时间
			int rdtimeout = 30000;
			if (ReadTimeout != null)
				rdtimeout = ReadTimeout;

			conn.setReadTimeout(rdtimeout);

			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(new OutputStreamWriter(
					conn.getOutputStream(), ConnectCode));
			// 发送请求参数
			out.print(data);

			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), ConnectCode));
			String line;
			while ((line = in.readLine()) != null)
			{
				result += line;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = null;
		}// end try-catch-finally

		finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}// end finally
		return result;
	}// end sendpost

}
