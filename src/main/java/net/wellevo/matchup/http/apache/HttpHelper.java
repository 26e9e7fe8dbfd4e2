/*
 * Sends GET and POST requests through an Apache DefaultHttpClient with identifying and optional
 * Authorization headers, logs them, and returns the entity of any 2xx response. One shared
 * instance maps each in-flight request to the caller's context object, so
 * AbortAllRequestsWithContext can abort requests by context type; Execute removes its entry when
 * it finishes. IOExceptions are retried recursively while the client's retry handler allows, and
 * other failures are rethrown, a 401 possibly starting a re-login first.
 */
package net.wellevo.matchup.http.apache;

import android.content.OperationApplicationException;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.wellevo.matchup.data.UserTokenInfo;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpHelper {
	/**
	 * Shared across calls and created lazily by getHttpContextInstance; here it is only handed to
	 * the retry handler.
	 */
	private static BasicHttpContext _context;
	/**
	 * Concurrent so requests can be added and removed on worker threads while
	 * AbortAllRequestsWithContext iterates; the map refuses null keys and values.
	 */
	private ConcurrentHashMap<HttpRequestBase, Object> _activeRequests = new ConcurrentHashMap<HttpRequestBase, Object>();
	
	private static HttpHelper instance = null; 
	protected HttpHelper() { }

	// Lazy Instantiation
	private static class InstanceHolder {
		/**
		 * The JVM initializes this holder on the first getInstance call, so creation is lazy and
		 * thread-safe without locks.
		 */
		public static  HttpHelper instance = new HttpHelper();
	}

	public static HttpHelper getInstance() {
		return InstanceHolder.instance;
	}
	
	public static synchronized HttpContext getHttpContextInstance() {
		if (_context == null)
			_context = new BasicHttpContext();

		return _context;
	}


	
	private UserTokenInfo accessToken;
	
	public UserTokenInfo getAccessToken()
	{
		return MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences();
	}
	
	public HttpEntity Execute(DefaultHttpClient client, Object context, String httpMethod, String baseAddress, String url, HttpEntity entity, Boolean useAuthorization) throws Exception {
			if (client == null)
				return null;
			
			// useAuthorization must not be null, since it is unboxed, and when it is true
			// getAccessToken must return a token. Both paths send a JSON content type and start
			// the retry count at 0.
			return (useAuthorization ? (Execute(client, context, httpMethod, baseAddress, url, entity, getAccessToken().Scheme, getAccessToken().Token, "application/json; charset=utf-8", 0)) :
								(Execute(client, context, httpMethod, baseAddress, url, entity, null, null, "application/json; charset=utf-8", 0)));
	}

	private void LogRequest(HttpRequestBase request)
		{
		    Header[] headers = request.getAllHeaders();
		    for (int i = 0; i < headers.length; i++) {
		        String parmname = headers[i].getName();
		        String parmval = headers[i].getValue();
		        // Keep credentials out of the log
		        if ("Authorization".equalsIgnoreCase(parmname))
		            parmval = "***";
		        Logger.getLogger("HttpHelper").log(Level.INFO, parmname + " - " + parmval);
		    }
    	
		    try
		    {
				if (request instanceof HttpPost)
				{
					if (((HttpPost)request).getEntity() != null)
					{
						// The \A delimiter matches only at input start, so next() returns the
						// whole body as one token.
						Scanner s = new Scanner(((HttpPost)request).getEntity().getContent()).useDelimiter("\\A");
				       
						Logger.getLogger("HttpHelper").log(Level.INFO, "Content - " + (s.hasNext() ? s.next() : ""));
					}
				}
		    }
		    catch (IllegalStateException e)
		    {
		    	e.printStackTrace();
		    }
		    catch (IOException e)
		    {
		    	e.printStackTrace();
		    }
		}
	
	public HttpEntity Execute(DefaultHttpClient client, Object context, String httpMethod, String baseAddress, String url, HttpEntity entity, String customAuthKey, String customAuthValue, String contentType, int executionCount) throws Exception {
		HttpRequestBase request = null;

		// Any method other than POST or GET fails here, before anything is sent or registered.
		if ("POST".equals(httpMethod)) {
			request = new HttpPost(baseAddress + url);
		} else if ("GET".equals(httpMethod)) {
			request = new HttpGet(baseAddress + url);
		} else {
			throw new IllegalArgumentException("method");
		}

		request.setHeader("MatchupVersion", "1.3.5.4");
		
		request.setHeader("MatchupDevice", "Android");
		request.setHeader("MatchupDeviceId", ServiceProvider.getInstance().getDeviceId());
		request.setHeader("Connection", "Keep-Alive");

		if (customAuthKey != null)
		{
			request.addHeader("Authorization", customAuthKey + " " + customAuthValue);
		}
		
		// A non-null entity requires POST; with GET this cast throws ClassCastException.
		if (entity != null) {
			((HttpPost)request).setEntity(entity);
			
			request.setHeader(new BasicHeader("Content-Type", contentType));
		}
		
		LogRequest(request);
		
		// Registered before sending so that an abort from another thread can reach the request
		// while client.execute blocks; a null context is skipped because the map refuses null
		// values.
		if (context != null)
			_activeRequests.put(request, context);

		try {
			HttpResponse response = client.execute(request);

			// Integer division keeps only the hundreds digit, so every status from 200 through 299
			// succeeds; a 204 may return a null entity.
			if (response.getStatusLine().getStatusCode() / 100 == 2) {
				return response.getEntity();
			} else {
				if (response.getStatusLine().getStatusCode() == 401)
				{
					// Starts a re-login only when none is running, the user id is not
					// "NON_REGISTERED" and a handler is set; the 401 exception is thrown either
					// way.
					if (!MainViewModel.getInstance().getLoginViewModel().getIsLoggingIn() && !ServiceProvider.getInstance().getUserId().equals("NON_REGISTERED") && MainViewModel.getInstance().getLoginViewModel().getLoginHandler()!= null)
					{
						MainViewModel.getInstance().getLoginViewModel().getLoginHandler().ReLogin();
					}
					
					throw new ResponseException(new AuthenticationException("User unauthorized"), response.getStatusLine(), response.getEntity());
				}
				else if (response.getStatusLine().getStatusCode() == 500)
					throw new ResponseException(new OperationApplicationException(), response.getStatusLine(), response.getEntity());
				else {
					// Reading the entity gives the pooled connection back, as ResponseException does.
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
					throw new OperationApplicationException(response.toString());
				}
			}
		} catch (Exception ex) {
			// Every failure lands here, including the status exceptions thrown above, which are
			// logged and rethrown unchanged because they are not IOExceptions.
			Log.e("HttpHelper", ex.getMessage(), ex);
			
			if (ex instanceof IOException) {
				IOException ioException = (IOException) ex;

				// The handler decides from the exception and the attempt count. A retry rebuilds
				// the request from the same arguments with a count one higher, and that nested
				// call registers and removes its own map entry.
				if (client.getHttpRequestRetryHandler().retryRequest(ioException, executionCount, getHttpContextInstance()))
					// retry true so request repeated
					return Execute(client, context, httpMethod, baseAddress, url, entity, customAuthKey, customAuthValue, contentType, executionCount + 1);
				else
					throw new Exception("Http request was retried too many times. Ignoring...", ex);
			} else
				throw ex;
		} finally {
			// Remove the pair no matter what happens..
			if (context != null)
				_activeRequests.remove(request);
		}
	}

	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it, case-sensitively:
		// manufacturer "acme" with model "X1" gives "Acme X1", and with model "acme X1" also gives
		// "Acme X1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	/**
	 * Upper-cases only the first character, and returns "" for null or empty input.
	 */
	private String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 

	synchronized public void AbortAllRequestsWithContext(Class<?> contextType)
	{
		for (Map.Entry<HttpRequestBase, Object> httpRequestObjectEntry : _activeRequests.entrySet())
		{
			// isAssignableFrom also matches subclasses of contextType. Aborting makes the blocked
			// client.execute fail, and that call's finally block removes the entry.
			if (httpRequestObjectEntry.getValue() != null && contextType.isAssignableFrom(httpRequestObjectEntry.getValue().getClass())) {
				httpRequestObjectEntry.getKey().abort();
			}
		}
	}
}
