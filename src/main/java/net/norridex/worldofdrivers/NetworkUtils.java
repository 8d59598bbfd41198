package net.norridex.worldofdrivers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.norridex.worldofdrivers.models.City;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkUtils implements Consts {	
    /**
     * Each top-level key of the response object maps to one city object, and each city becomes a
     * City whose city_key and city_name are set only when present. It returns null on a non-200
     * status, a missing entity or stream, or an exception before the list is created. Because the
     * list is assigned before the loop, an exception partway through returns the cities parsed so
     * far.
     */
    public static synchronized List<City> getCities()	{
		List<City> cities = null;						
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mHttpPost = new HttpPost("http://api.example/parking/api.php");
		try {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("todo", "getCitiesNew"));
		    // Encoding the form as UTF-8 keeps non-ASCII values intact in the body.
		    mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));		    
		    HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);		    
		    // Any status other than 200 skips parsing and returns null.
		    if(mHttpResponse.getStatusLine().getStatusCode() == 200) {
		        HttpEntity mHttpEntity = mHttpResponse.getEntity();		        
		        if(mHttpEntity != null) {
		            InputStream mInputStream = null;
                    try {
                        mInputStream = mHttpEntity.getContent();
                        if(mInputStream != null)
                        {
                            JSONObject jo = new JSONObject(StringUtils.getStringFromStream(mInputStream));
                            if (jo != null)
                            {
                            	cities = new ArrayList<City>();
                            	// On an empty object names() returns null, so length() throws, the
                            	// catch runs, and an empty list is returned.
                            	JSONArray names = jo.names();
                                for (int i = 0; i < names.length(); i++) {                                	                                	
                                	// getJSONObject throws if a value is not an object, which ends
                                	// the loop through the outer catch.
                                	JSONObject jobj = jo.getJSONObject(names.getString(i));                                	
                                	if (jobj != null)
                                	{
                                		City city = new City();
                                		if (jobj.has("city_key"))
                                    	{                                    		
                                			city.city_key = jobj.getString("city_key");
                                    	}
                                		if (jobj.has("city_name"))
                                    	{                                    		
                                			city.city_name = jobj.getString("city_name");
                                    	}                                    		
                                		cities.add(city);                                		
                                	}
                                }                                                                
                            }
                        }
                    } finally {
                        if (mInputStream != null)
                        {
                        	mInputStream.close();
                        }
                        mHttpEntity.consumeContent();
                    }
		        }
            }				    
		} catch (Exception e) {
		    e.printStackTrace();
		}		
		return cities;  
	}
    
    /**
     * Returns the parsed response object for one city and type, or null on any failure. isNarod
     * picks the action name, and from is sent as its decimal string, so 20 becomes "20".
     */
    public static synchronized org.json.JSONObject getObjects(String city, String type, int from, boolean isNarod)	{											
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mHttpPost = new HttpPost("http://api.example/parking/api.php");
		try {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("todo", isNarod ? "getObjectsNarod" : "getObjectsNew"));
		    nameValuePairs.add(new BasicNameValuePair("city", city));
		    nameValuePairs.add(new BasicNameValuePair("type", type));
		    nameValuePairs.add(new BasicNameValuePair("from", String.valueOf(from)));
		    mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));		    
		    HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);		    
		    if(mHttpResponse.getStatusLine().getStatusCode() == 200) {
		        HttpEntity mHttpEntity = mHttpResponse.getEntity();
		        if(mHttpEntity != null) {
		            InputStream mInputStream = null;
                    try {
                        mInputStream = mHttpEntity.getContent();
                        if(mInputStream != null)
                        {                            
                        	// Returning here still runs the finally block, so the stream is closed
                        	// before the caller gets the object.
                        	return new org.json.JSONObject(StringUtils.getStringFromStream(mInputStream));                            
                        }
                    } finally {
                        if (mInputStream != null)
                        {
                        	mInputStream.close();
                        }
                        mHttpEntity.consumeContent();
                    }
		        }
            }				    
		} catch (Exception e) {
		    e.printStackTrace();
		}		
		return null;  
	}
    
    /**
     * Same request shape as getObjects but without type or from; isNarod picks between the two
     * count actions, and null means failure.
     */
    public static synchronized org.json.JSONObject getObjectCounts(String city, boolean isNarod)	{											
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mHttpPost = new HttpPost("http://api.example/parking/api.php");
		try {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("todo", isNarod ? "getCountsNarod" : "getCountsNew"));
		    nameValuePairs.add(new BasicNameValuePair("city", city));		    
		    mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));		    
		    HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);		    
		    if(mHttpResponse.getStatusLine().getStatusCode() == 200) {
		        HttpEntity mHttpEntity = mHttpResponse.getEntity();
		        if(mHttpEntity != null) {		        	
		            InputStream mInputStream = null;
                    try {
                        mInputStream = mHttpEntity.getContent();
                        if(mInputStream != null)
                        {    							
                        	String str = StringUtils.getStringFromStream(mInputStream);                                                        
                        	return new org.json.JSONObject(str);                            
                        }
                    } finally {
                        if (mInputStream != null)
                        {
                        	mInputStream.close();
                        }
                        mHttpEntity.consumeContent();
                    }
		        }
            }				    
		} catch (Exception e) {
		    e.printStackTrace();
		}		
		return null;  
	}
	
    /**
     * Unlike the other fetchers it is not synchronized, and it decodes the body itself rather than
     * through StringUtils.
     */
    public static org.json.JSONObject getComments(String id, String email) {
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mHttpPost = new HttpPost("http://api.example/parking/api.php");
		try {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("todo", "getCommentsNew"));
		    nameValuePairs.add(new BasicNameValuePair("id", id));
		    nameValuePairs.add(new BasicNameValuePair("who", email));		    
		    mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));		    
		    HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);		    
		    if(mHttpResponse.getStatusLine().getStatusCode() == 200) {
		        HttpEntity mHttpEntity = mHttpResponse.getEntity();
		        if(mHttpEntity != null) {
		            InputStream mInputStream = null;
                    try {
                        mInputStream = mHttpEntity.getContent();
                        if(mInputStream != null)
                        {
                        	// InputStreamReader without a charset uses the platform default
                        	// encoding to decode the body.
                        	InputStreamReader isr = new InputStreamReader(mInputStream);
                        	BufferedReader br = new BufferedReader(isr);            	
                        	StringBuffer sb = new StringBuffer();
                            int ch;
                            // Reads one char at a time until end of stream; the BufferedReader
                            // keeps this from hitting the socket per char.
                            while((ch = br.read()) != -1) {
                            	sb.append((char) ch);
                            }                                                        
            	            String str = sb.toString();            	            
            	            return new org.json.JSONObject(str);                                                                                               	            
                        }
                    } finally {
                        if (mInputStream != null)
                        {
                        	mInputStream.close();
                        }
                        mHttpEntity.consumeContent();
                    }
		        }
            }				    
		} catch (Exception e) {
		    e.printStackTrace();
		}		
		return null;  
	}
    
    /**
     * Asks the API for objects within radius of a point and returns the parsed object or null.
     */
    public static synchronized org.json.JSONObject getObjectsByRadius(double lat, double lng, float radius)	{											
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mHttpPost = new HttpPost("http://api.example/parking/api.php");
		try {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("todo", "getObjectsByCoords"));
		    // Casting to float before formatting loses precision: 55.7558 becomes
		    // 55.75579833984375 and is sent as "55.755798". %.6f follows the default locale, so a
		    // comma decimal separator is turned back into a dot.
		    nameValuePairs.add(new BasicNameValuePair("lat", String.format("%.6f", (float)lat).replace(",", ".")));
		    nameValuePairs.add(new BasicNameValuePair("lng", String.format("%.6f", (float)lng).replace(",", ".")));
		    // Float concatenation uses Float.toString, which always writes a dot, for example 1.5f
		    // gives "1.5".
		    nameValuePairs.add(new BasicNameValuePair("radius", radius+""));		    		    
		    mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));		    
		    HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);		    
		    if(mHttpResponse.getStatusLine().getStatusCode() == 200) {
		        HttpEntity mHttpEntity = mHttpResponse.getEntity();
		        if(mHttpEntity != null) {
		            InputStream mInputStream = null;
                    try {
                        mInputStream = mHttpEntity.getContent();
                        if(mInputStream != null)
                        {
                        	return new org.json.JSONObject(StringUtils.getStringFromStream(mInputStream));                            
                        }
                    } finally {
                        if (mInputStream != null)
                        {
                        	mInputStream.close();
                        }
                        mHttpEntity.consumeContent();
                    }
		        }
            }				    
		} catch (Exception e) {
		    e.printStackTrace();
		}		
		return null;  
	}
	
	public static boolean httpPost(List<NameValuePair> nameValuePairs)	{		
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mHttpPost = new HttpPost("http://api.example/parking/api.php");
		try {		    		    
		    mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));		    
		    HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);		    
		    if(mHttpResponse.getStatusLine().getStatusCode() == 200) {
		        HttpEntity mHttpEntity = mHttpResponse.getEntity();
		        if(mHttpEntity != null) {
		            InputStream mInputStream = null;
                    try {
                        mInputStream = mHttpEntity.getContent();
                        if(mInputStream != null)
                        {
                        	InputStreamReader isr = new InputStreamReader(mInputStream);
                        	BufferedReader br = new BufferedReader(isr);            	
                        	StringBuffer sb = new StringBuffer();
                            int ch;
                            while((ch = br.read()) != -1) {
                            	sb.append((char) ch);
                            }                                                        
            	            String str = sb.toString();
            	            return str.equals("ok");        	                                                                        	            
                        }
                    } finally {
                        if (mInputStream != null)
                        {
                        	mInputStream.close();
                        }
                        mHttpEntity.consumeContent();
                    }
		        }
            }				    
		} catch (Exception e) {
		    e.printStackTrace();
		}		
		return false;  
	}
	
    /**
     * Geocodes a city name and returns the "pos" string of the first geocoder match. Some names
     * are first rewritten into fuller queries, and the name is URL-encoded and sent in a GET. Any
     * failure leaves ressult at its initial value.
     */
    public static synchronized String getPositionsOfCity(String item)	{
		String result = "";
		String ressult = "";
		String cityName = item;	
		// Comparisons ignore case, and names not listed here are passed on unchanged.
		if (cityName.equalsIgnoreCase("Тула"))
		{
			cityName = "Тула Тульская область";
		}
		else if (cityName.equalsIgnoreCase("Москва, ЗелАО"))
		{
			cityName = "Зеленоград";
		}
		else if (cityName.equalsIgnoreCase("Благовещенск"))
		{
			cityName = "Благовещенск Амурская область";
		}
		else if (cityName.equalsIgnoreCase("Вологда"))
		{
			cityName = "Вологда Вологодская область";
		}
		else if (cityName.equalsIgnoreCase("Чита"))
		{
			cityName = "Чита Забайкальский край";
		}
		else if (cityName.equalsIgnoreCase("Туапсе"))
		{
			cityName = "Туапсе Краснодарский край";
		}
		else if (cityName.equalsIgnoreCase("Рязань"))
		{
			cityName = "Рязань Рязанская область";
		}
		else if (cityName.equalsIgnoreCase("Сыктывкар"))
		{
			cityName = "Сыктывкар Республика Коми";
		}
		else if (cityName.equalsIgnoreCase("Новороссийск"))
		{
			cityName = "Новороссийск Краснодарский край";
		}
		else if (cityName.equalsIgnoreCase("Новокузнецк"))
		{
			cityName = "Новокузнецк Кемеровская область";
		}
		else if (cityName.equalsIgnoreCase("Мценск"))
		{
			cityName = "Мценск Орловская область Россия";
		}	
		// Encoding must come before concatenation, or spaces and Cyrillic letters would make the
		// query invalid.
		cityName = StringUtils.urlEncode(cityName);
		// make HTTP GET request to the geocoder
		try {
		    URL url = new URL("http://geocode-maps.yandex.ru/1.x/?format=json&geocode="+cityName);
		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		    try {
		      InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		      result = StringUtils.getStringFromStream(in);		      
		    }
		    finally {
		      // disconnect runs in finally so the connection is released even when reading fails.
		      urlConnection.disconnect();
		    }
		  } catch (MalformedURLException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }		
	    // Any missing key, an empty featureMember array or an unparsable body throws into the
	    // catch below, so ressult stays at its initial value.
	    try {
	    JSONObject response = new JSONObject(result);	    	    
	    JSONObject feature_collection = response.getJSONObject("response");
	    
	    JSONObject object_collection = feature_collection.getJSONObject("GeoObjectCollection");	  
	    JSONArray feature_member = object_collection.getJSONArray("featureMember");
	      // Only the first feature member is used; any later matches are ignored.
	      JSONObject feature = feature_member.getJSONObject(0);	    
	      JSONObject geoobject = feature.getJSONObject("GeoObject");	    	    
	    JSONObject point = geoobject.getJSONObject("Point");	    
	    String pos = point.getString("pos");	    
	    ressult = pos;	    
	    }
	    catch (Exception ex)
	    {
	    	ex.getLocalizedMessage();
	    }
	    return ressult;	    
	}
	
}
