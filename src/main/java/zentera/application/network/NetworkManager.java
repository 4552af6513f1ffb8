/*
 * Static helpers for an Android app's networking: they check the active connection type, send POST
 * requests over HTTP or HTTPS with optional Basic authentication, download raw bytes, and probe
 * hosts with a TCP connect. postUrlContent chooses between the HTTPS path and the Apache
 * HttpClient path. The HTTPS path writes the body itself and hands back the open connection's
 * stream. The Apache path returns the body only for status 200. Network-change helpers compare the
 * device's first up IPv4 address and Wi-Fi netmask with a host stored in preferences, and record
 * the current address under the "last-ip" preference key.
 */
package zentera.application.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

import zentera.application.configuration.ZenteraConfigurationManager;
import zentera.application.utilis.Log;

public class NetworkManager {
	
	private static final String TAG="NetworkManager";
	
	/**
	 * A network that is still connecting counts as online; with no active network the result is
	 * false.
	 */
	public static boolean isOnLine(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Returns the ConnectivityManager type constant of the active network, or null when none is
	 * active, so callers must check for null before unboxing.
	 */
	public static Integer getConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null ? netInfo.getType() : null;
	}

	public static boolean isWifi(Context context) {
		Integer type = getConnectionType(context);
		// The null check comes first so a missing network never unboxes null before the comparison
		// with TYPE_WIFI.
		return type != null && type == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobile(Context context) {
		Integer type = getConnectionType(context);
		return type != null && type == ConnectivityManager.TYPE_MOBILE;
	}
	
	/**
	 * The caller's bytes are written unchanged as the POST body under a gzip Content-Encoding
	 * header, with no compression done here; content must not be null because its length sets
	 * Content-Length. The connection is returned after the body is written and the stream closed,
	 * so the caller reads the response from it.
	 */
	public static HttpsURLConnection doHttpsPostRequestGzipContent(String urlString,String username, String password,byte[] content,int timeout) throws IOException{
		URL url = new URL(urlString);
		HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
		huc.setRequestMethod("POST");
		huc.setConnectTimeout(timeout); 
		huc.setReadTimeout(timeout); 
		
		if (username != null && password != null) {
			String userpass=username+":"+password;
			// The header value is Base64 of "username:password" with NO_WRAP so no line break
			// lands in the header; for example "u:p" encodes to "dTpw". Credentials are added only
			// when both are non-null.
			String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
			huc.setRequestProperty ("Authorization", basicAuth);
		}
		huc.setRequestProperty( "Content-Length", ""
				+ Integer.toString( content.length));
		huc.setRequestProperty( "Content-Encoding", "gzip" );
		huc.setUseCaches( false );
		huc.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream( huc.getOutputStream());
		wr.write(content);
		wr.flush();
		wr.close();
		return huc;
	}
	
	/**
	 * Downloads the content of a URL; returns null on error.
	 */
	public static byte[] DownloadFromUrl(String imgurl, String username, String password,int timeout) {  
        try {  
            URL url = new URL(imgurl);  
            //create the new connection  
            URLConnection ucon = url.openConnection();
            ucon.setReadTimeout(timeout); 
            ucon.setConnectTimeout(timeout); 
              
            if (username != null && password != null) {
				String userpass=username+":"+password;
				String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
				ucon.setRequestProperty ("Authorization", basicAuth);
			}	
              
            InputStream is = ucon.getInputStream();  
            try {
            BufferedInputStream bis = new BufferedInputStream(is);  
              
            // The buffer starts at 50 bytes and grows as each single byte is appended; the
            // BufferedInputStream keeps those one-byte reads from reaching the network stream
            // every time.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);  
              
            int current = 0;  
            while((current = bis.read()) != -1){  
                 baf.append((byte)current);  
            }  
              
            return baf.toByteArray();  
            } finally {
                // The raw stream is closed even when reading fails; the IOException then reaches
                // the outer catch, which logs it and returns null.
                is.close();
            }
        } catch (IOException e) {  
             Log.d("ImageManager", "Error: " + e);  
        }  
        return null;  
    }  
	
	/**
	 * Connessione http e ssl in POST
	 * @param urls
	 * @param nameValuePairs
	 * @param username
	 * @param password
	 * @param timeout
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static InputStream postUrlContent(String urls, List<NameValuePair> nameValuePairs, String username, String password,int timeout) throws ClientProtocolException, IOException {
		URL url = new URL(urls);
		InputStream stream = null;
		// The scheme picks the transport: "https" in any case goes through HttpsURLConnection, and
		// any other scheme goes through the Apache client.
		if (url.getProtocol().equalsIgnoreCase("https")) {
			URLConnection huc = doHttpsPostRequest(urls, nameValuePairs, username, password,timeout);
			// With null nameValuePairs no body was written, so the HTTPS request is actually sent
			// here when getInputStream is first called.
			stream = huc!=null?new BufferedInputStream(huc.getInputStream()):null;
			return stream;
		// http
		} else {
			stream = doHttpPostRequest(urls, nameValuePairs, username, password,timeout);
			return stream;
		}
	}

	/**
	 * The timeout covers both connecting and each socket read. The body is read only on status
	 * 200; otherwise returnString stays null, and so does the returned stream.
	 */
	private static InputStream doHttpPostRequest(String url, List<NameValuePair> nameValuePairs, String username, String password,int timeout)
			throws ClientProtocolException, IOException {
		String returnString = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(), timeout);
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		if (username != null && password != null) {
			String userpass=username+":"+password;
			String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
			httppost.setHeader("Authorization", basicAuth);
		}
		// Without pairs the POST is sent with no entity, though the form Content-Type header is
		// still set.
		if(nameValuePairs!=null){
			 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}
	    HttpResponse response = httpclient.execute(httppost);
	    if (response.getStatusLine().getStatusCode() == 200) {
	    	returnString = EntityUtils.toString(response.getEntity());
	   }
	   return parseStringToInputStream(returnString);
	}
	/**
	 * Pairs are joined as name=value separated by '&', with values used as given, so [a=1, b=2]
	 * gives "a=1&b=2". A pair named "gzip" switches the body to that pair's value instead; with
	 * several such pairs the last one wins.
	 */
	public static HttpsURLConnection doHttpsPostRequest(String urls, List<NameValuePair> nameValuePairs, String username, String password,int timeout) throws IOException {
		String urlParam="";
		boolean gzip=false;
		String gzipContent=null;
		
		if(nameValuePairs!=null){
		for (NameValuePair nameValuePair : nameValuePairs) {
			if(nameValuePair.getName().equals("gzip")){
				gzip=true;
				gzipContent=nameValuePair.getValue();
			}
			urlParam+=nameValuePair.getName()+"="+nameValuePair.getValue()+"&";
		}
		// drop the trailing '&'
		if(urlParam.length()>0)
			urlParam=urlParam.substring(0, urlParam.length()-1);
		}
		
		URL url = new URL(urls);
		HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
		huc.setRequestMethod("POST");
		huc.setReadTimeout(timeout); 
		huc.setConnectTimeout(timeout); 
		
		if (username != null && password != null) {
			String userpass=username+":"+password;
			String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
			huc.setRequestProperty ("Authorization", basicAuth);
		}
		// Output mode and body are set only when pairs were given; otherwise the connection is
		// returned without a body and the request goes out when the caller first reads from it.
		if(nameValuePairs!=null){
			huc.setDoOutput(true);
			huc.setDoInput(true);
			if(!gzip){
				huc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				huc.setRequestProperty("charset", "utf-8");
				// Content-Length counts the bytes of urlParam in the platform default charset, the
				// same bytes written just below.
				huc.setRequestProperty("Content-Length", "" + Integer.toString(urlParam.getBytes().length));
				huc.setUseCaches (false);
				DataOutputStream wr = new DataOutputStream( huc.getOutputStream());
				wr.write(urlParam.getBytes());
				wr.flush();
				wr.close();
			}
			else{
				// In gzip mode the UTF-8 bytes of the gzip value are sent unchanged under a gzip
				// Content-Encoding, and the joined urlParam string is not sent.
				huc.setRequestProperty("Content-Type", "text/plain");
				huc.setRequestProperty("Content-Length", "" + Integer.toString(gzipContent.getBytes("UTF-8").length));
				huc.setRequestProperty("Content-Encoding", "gzip");
				huc.setUseCaches (false);
				DataOutputStream wr = new DataOutputStream( huc.getOutputStream());
				wr.write(gzipContent.getBytes("UTF-8"));
				wr.flush();
				wr.close();
			}
		}
		return huc;
	}
	
	/**
	 * Surrounding whitespace is trimmed before conversion to UTF-8 bytes; null input gives a null
	 * stream, and an encoding failure also leaves it null.
	 */
	private static InputStream parseStringToInputStream(String str){
		InputStream in=null;
		if(str==null)
			return in;
		str=str.trim();
		try {
			in=new ByteArrayInputStream(str.getBytes("UTF-8"));
		} catch (Exception e) {
		}
		return in;
	}
	
	/**
	 * On mobile data the result is true at once. Otherwise, when the stored "last_web_server"
	 * value passes NetworkUtils.isIpAddress, the result is true if NetworkUtils.isOfSameNetwork
	 * reports that host outside the network of the current IPv4 address and Wi-Fi netmask. A
	 * non-IP host or any exception gives false.
	 */
	public static boolean canChangeHTTPBaseUrl(Context con){
		try {
			if(isMobile(con))
				return true;
			String lastBaseHost=ZenteraConfigurationManager.getPreferenceStringValue(con,"last_web_server",null);
			if(NetworkUtils.isIpAddress(lastBaseHost)) {
				Log.d(TAG, "lastBaseHost " + lastBaseHost);
				InetAddress myIp = getCurrentIp();
				Log.d(TAG, "myIp " + myIp);
				String netmask = GetSubnetMask_WIFI(con);
				Log.d(TAG, "netmask " + netmask);
				InetAddress lastIpHost = InetAddress.getByName(lastBaseHost);
				Log.d(TAG, "lastIpHost " + lastIpHost);
				boolean result = !NetworkUtils.isOfSameNetwork(myIp, netmask, lastIpHost);
				Log.d(TAG, "canChangeHTTPBaseUrl result " + result);
				return result;
			} else{
				Log.d(TAG,"lastBaseHost "+ lastBaseHost + " NOT IP ADDRESS");
			}
		} catch (Exception ex) {
			Log.e(TAG,"Check Exception  "+ ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return false;
	}
	
	public static String getLastIp(Context con){
		// Reads the value that updateLastIp writes, passing null as the default.
		return ZenteraConfigurationManager.getPreferenceStringValue(con,"last-ip",null);
	}
	
	public static void clearLastIp(Context con){
		ZenteraConfigurationManager.removePreference(con,"last-ip");
	}
	
	/**
	 * Interfaces are checked in enumeration order, and the first IPv4 address of the first up,
	 * non-loopback interface that has one is returned; IPv6 addresses are skipped, and null means
	 * none was found.
	 */
	public static InetAddress getCurrentIp() throws SocketException {
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			if(!ni.isLoopback()){
				if(ni.isUp()){
					for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
						//keep only ipv4 addresses
						if (ia.getAddress().getAddress().length == 4) {
							//4 for ipv4, 16 for ipv6
							return ia.getAddress();
						}
					} 
				}
			}
		}
		return null;
	}

	
	
	public static String GetSubnetMask_WIFI(Context con) {
		WifiManager wifiManager;
	    DhcpInfo dhcp = null;
	    
	    wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
	    wifiManager.getConnectionInfo();

	    // The netmask in the Wi-Fi DHCP info is an integer, which NetworkUtils.intToIP turns into
	    // the returned string.
	    dhcp = wifiManager.getDhcpInfo();
	    return NetworkUtils.intToIP(dhcp.netmask);
	}
	
	public static void updateLastIp(Context con){
		try {
			InetAddress myIp = getCurrentIp();
			if(myIp!=null){
				String ip=myIp.toString();
				Log.d(TAG,"updateLastIp "+ip);
				// Nothing is stored when no IPv4 address is found, and errors are only printed.
				ZenteraConfigurationManager.setPreferenceStringValues(con,"last-ip",ip);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	/**
	 * The result is true only if a TCP connect to address:port completes within a fixed 2000 ms;
	 * an unresolvable host, a refusal, a timeout or any other exception gives false.
	 */
	public static boolean checkHost(String address,int port){
		boolean exists=false;
		try {
			SocketAddress sockaddr = new InetSocketAddress(address, port);
		    Socket sock = new Socket();
		    int timeoutMs = 2000; // 2 seconds
			sock.connect(sockaddr, timeoutMs);
			exists=true;
			sock.close();
			
		}catch(Exception ex){
			
		}
		
		return exists;
	}
	
}
