/*
 * Runs one configurable HTTP request on a shared scheduled thread pool, decodes the response body,
 * and reports the outcome to registered callbacks on the UI thread. Callers chain the setters to
 * fix the URL, method, body, authorization and decode type, then call execute, which checks for a
 * stored access token when authorization is required and schedules run. run moves the TaskState
 * flags along, toggles the app-wide busy indicator, and sends the request through HttpHelper using
 * a lazily built shared Apache client. It then passes the decoded value through an optional
 * continuation. Failures are kept in a field and become alerts or onError calls after run posts
 * onPostExecute to the UI thread.
 */
package net.wellevo.matchup.http.apache;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import net.wellevo.matchup.common.TaskState;
import net.wellevo.matchup.common.ThreadHelper;
import net.wellevo.matchup.config.Config;
import net.wellevo.matchup.helpers.MatchupCrouton;
import net.wellevo.matchup.http.data.ResponseException;
import net.wellevo.matchup.libs.crouton.Style;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.MainViewModel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Generic over C, the request content; T, the decoded body handed to the continuation; and R, the
 * result passed to callbacks, which is T cast unchecked when no continuation is set.
 */
public class RetrieveHttpResultTask<C, T, R> implements Task, Runnable {

    public RetrieveHttpResultTask() {

    }

    /**
     * Shared by all instances and built on first use by GetClient, so every task draws from one
     * connection pool.
     */
    private static DefaultHttpClient client;

    /**
     * Set by run when sending or decoding fails, and by onPostExecute when a callback throws; a
     * non-null value selects the error path in onPostExecute.
     */
    private Exception _ex;
    /**
     * Assigned only when a non-empty body has been decoded.
     */
    private R _runRetVal;

    /**
     * Set by cancel and cleared at the start of run; checked between download reads and again in
     * onPostExecute.
     */
    private boolean _isCancelled;

    private ScheduledFuture<?> future;

    private List<AsyncCallback<R>> _callbacks = new ArrayList<AsyncCallback<R>>();

    private static boolean wasConnectionSlowMessageShown = false;

    /**
     * Selects decoding: null reads the body as text, byte[].class reads raw bytes with progress
     * reports, and any other class is mapped through Jackson.
     */
    private Class<?> _typeOfT;
    private AsyncContinuationWithRetVal<T, R> continuation;

    private String _url;
    private Object _context;

    /**
     * Defaults to the configured host, so setUrl normally takes only a path relative to it.
     */
    private String _baseAddress = Config.getHostAddress();
    private String contentType = "application/json";

    private C _content;
    /**
     * Gates execute and run so one instance is not started again while it is waiting, initializing
     * or already initialized.
     */
    private TaskState _taskState = new TaskState();

    private Boolean _hasAuthorization = false;
    private String _customAuthKey;
    private String _customAuthValue;

    private String _httpMethod = "POST";

    /**
     * When true, run raises the app-wide busy flag for the length of the request and clears it in
     * the finally block.
     */
    private boolean affectsProgress = true;

    /**
     * True schedules run after 500 ms instead of immediately.
     */
    private boolean useDelayedRunning;

    public ScheduledFuture<?> getScheduledFuture() {
        return future;
    }

    public boolean getAffectsProgress() {
        return affectsProgress;
    }

    public RetrieveHttpResultTask<C, T, R> setAffectsProgress(boolean affectsProgress) {
        this.affectsProgress = affectsProgress;
        return this;
    }

    public Class<?> getTypeOfT() {
        return _typeOfT;
    }

    public AsyncContinuationWithRetVal<T, R> getContinuation() {
        return continuation;
    }

    /**
     * The continuation's startWith is called before the request, and its continueWith after
     * decoding; continueWith's return value becomes what callbacks receive.
     */
    public RetrieveHttpResultTask<C, T, R> continueWith(AsyncContinuationWithRetVal<T, R> con) {
        continuation = con;
        return this;
    }


    public RetrieveHttpResultTask<C, T, R> setResultJsonType(Class<?> typeOfT) {
        this._typeOfT = typeOfT;
        return this;
    }

    public String getUrl() {
        return _url;
    }

    public RetrieveHttpResultTask<C, T, R> setUrl(String url) {
        _url = url;
        return this;
    }

    public String getBaseAddress() {
        return _baseAddress;
    }

    public RetrieveHttpResultTask<C, T, R> setBaseAddress(String baseAddress) {
        this._baseAddress = baseAddress;
        return this;
    }

    public Object getContext() {
        return _context;
    }

    public RetrieveHttpResultTask<C, T, R> setContext(Object context) {
        this._context = context;
        return this;
    }

    public RetrieveHttpResultTask<C, T, R> setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public Boolean getHasAuthorization() {
        return _hasAuthorization;
    }

    public RetrieveHttpResultTask<C, T, R> setHasAuthorization(Boolean hasAuth) {
        this._hasAuthorization = hasAuth;
        return this;
    }

    public String getHttpMethod() {
        return _httpMethod;
    }

    public RetrieveHttpResultTask<C, T, R> setHttpMethod(String method) {
        _httpMethod = method;
        return this;
    }

    /**
     * Null is ignored; adding the same callback twice keeps both entries, so it is notified twice.
     */
    public RetrieveHttpResultTask<C, T, R> addCallback(AsyncCallback<R> callback) {
        if (callback != null)
            _callbacks.add(callback);
        return this;
    }

    public RetrieveHttpResultTask<C, T, R> removeCallback(AsyncCallback<R> callback) {
        if (callback != null)
            _callbacks.remove(callback);
        return this;
    }

    public List<AsyncCallback<R>> getCallbacks() {
        return _callbacks;
    }

    /**
     * A non-null key makes run send this key and value through HttpHelper in place of the
     * hasAuthorization flag.
     */
    public RetrieveHttpResultTask<C, T, R> setCustomAuthorization(String customAuthKey, String customAuthValue) {
        _customAuthKey = customAuthKey;
        _customAuthValue = customAuthValue;
        return this;
    }

    public C getHttpEntity() {
        return _content;
    }

    public RetrieveHttpResultTask<C, T, R> setContent(C content) {
        _content = content;
        return this;
    }

    /**
     * Builds the client with 60-second connect and read timeouts, HTTP/1.1, TCP no-delay, up to 50
     * connections in total and 50 per route, plain http on port 80 and https on 443. The
     * thread-safe connection manager lets tasks on different pool threads share the one client.
     */
    private static DefaultHttpClient GetClient() {
        if (client == null) {
            BasicHttpParams params = new BasicHttpParams();
            int timeoutConnection = 60 * 1000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            int timeoutSocket = 60 * 1000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);
            ConnManagerParams.setMaxTotalConnections(params, 50);

            ConnPerRoute cpr = new ConnPerRoute() {
                @Override
                public int getMaxForRoute(HttpRoute httpRoute) {
                    return 50;
                }
            };

            ConnManagerParams.setMaxConnectionsPerRoute(params, cpr);
            HttpConnectionParams.setTcpNoDelay(params, true);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            ClientConnectionManager cm = new
                    ThreadSafeClientConnManager(params, schemeRegistry);

            client = new DefaultHttpClient(cm, params);
            client.setHttpRequestRetryHandler(GetRetryHandler());
        }

        return client;
    }

    /**
     * Retries are allowed only while executionCount is below 5, so a request runs at most five
     * times. Interrupted I/O, unknown hosts, refused connections and SSL failures are never
     * retried.
     */
    private static HttpRequestRetryHandler GetRetryHandler() {
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            @Override
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                boolean shouldRetry = false;

                if (executionCount < 5) {
                    if (exception instanceof InterruptedIOException)
                        shouldRetry = false;
                    else if (exception instanceof UnknownHostException)
                        shouldRetry = false;
                    else if (exception instanceof SocketTimeoutException)
                        shouldRetry = true;
                    else if (exception instanceof ConnectException)
                        shouldRetry = false;
                    else if (exception instanceof SSLException)
                        shouldRetry = false;
                    else {
                        // Any other IOException is retried only when the request carries no body,
                        // so a GET is resent but a POST with an entity is not.
                        HttpRequest request = (HttpRequest) context.getAttribute(
                                ExecutionContext.HTTP_REQUEST);
                        shouldRetry = !(request instanceof HttpEntityEnclosingRequest);
                    }
                }

                return shouldRetry;
            }
        };

        return retryHandler;
    }

    /**
     * Executes on a pool thread; each exit path except cancellation during a byte download ends by
     * posting the callbacks to the UI thread.
     */
    @Override
    public void run() {
        _ex = null;
        _isCancelled = false;

        if (_taskState != null) {
            // Proceeds only from the state that execute leaves behind; a second run of the same
            // scheduled instance, or a run after cancel reset the state, returns at once without
            // touching callbacks.
            if (_taskState.getIsWaitingForInitialization() &&
                    !_taskState.getIsInitializing() && !_taskState.getIsInitialized()) {
                _taskState.setIsWaitingForInitialization(false);
                _taskState.setIsInitializing(true);
            } else return;
        }

        if (affectsProgress)
            MainViewModel.getInstance().setIsBusy(true);

        HttpEntity result = null;
        // onBeforeRun runs on this pool thread, and an exception from one callback is logged
        // without stopping the request or the other callbacks.
        for (AsyncCallback<R> callback : _callbacks) {
            try {
                callback.onBeforeRun(_context);
            }
            catch (Exception ex) {
                Log.e("RetrieveHttpResult", "Http request was successful but onSuccess threw exception", ex);
            }
        }
        try {
            // The lowered priority stays on the pool thread for any later task it runs.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            HttpEntity entity = null;
            // Form encoding requires the content to be a List of NameValuePair; any other content
            // type is sent as UTF-8 JSON written by Jackson.
            if (_content != null) {
                // no json for url encoded form values
                if ("application/x-www-form-urlencoded".equals(contentType))
                    entity = new UrlEncodedFormEntity((List<NameValuePair>) _content, "UTF-8");
                else {
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                    entity = new StringEntity(objectMapper.writeValueAsString(_content), "UTF-8");
                }
            }

            // startWith is called before the request goes out, so the continuation can prepare
            // even if sending fails.
            if (continuation != null)
                continuation.startWith(getContext());

            Log.d("http request started.", "Url: " + _url);

            // The trailing 0 is passed through to HttpHelper unchanged.
            if (_customAuthKey != null) {
                result = HttpHelper.getInstance().Execute(
                        GetClient(), getContext(), getHttpMethod(), getBaseAddress(), getUrl(),
                        entity, _customAuthKey, _customAuthValue, contentType, 0);
            } else {
                result = HttpHelper.getInstance().Execute(GetClient(), getContext(), getHttpMethod(),
                        getBaseAddress(), getUrl(), entity, getHasAuthorization());
            }

            // Set as soon as a response arrives, before decoding, so a decode failure must clear
            // it again in the catch block.
            if (_taskState != null) {
                _taskState.setIsInitialized(true);
            }
            // The body is read unless its length is known to be zero. A chunked response reports
            // -1 and is still read.
            if (result != null && result.getContentLength() != 0) {
                BufferedReader in;
                T value;
                // readLine drops line breaks, so a body of "a", newline, "b" becomes "ab".
                if (_typeOfT == null) {
                    StringBuilder sb = new StringBuilder();
                    in = new BufferedReader(new InputStreamReader(result.getContent()));
                    String inputLine;
                    try {
                        while ((inputLine = in.readLine()) != null)
                            sb.append(inputLine);
                        in.close();
                    } catch (IOException e) {
                        throw e;
                    }
                    value = (T) sb.toString();
                } else if (_typeOfT == byte[].class) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int contentLength = (int) result.getContentLength();
                    // The buffer is sized to the full content length when known, but reads are
                    // capped at 4096 bytes per pass.
                    byte[] buffer = new byte[contentLength > 0 ? contentLength : 4096];
                    int totalBytesRead = 0;
                    int bytesRead;
                    int bytesToRead = 4096;
                    InputStream inputStream = result.getContent();
                    while (true) {
                        bytesRead = inputStream.read(buffer, 0, Math.min(bytesToRead, buffer.length));
                        if (bytesRead <= 0)
                            break;

                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // Integer division happens before rounding: for a 10000-byte body, reads
                        // of 4096, 4096 and 1808 bytes give 40, 81 and 100.
                        int percentComplete = (int) Math.round(totalBytesRead * 100 / contentLength);

                        if (contentLength > 0)
                            onProgressUpdate(new Integer[]{percentComplete});

                        // Returning here still runs the finally block, but skips ExecuteCallbacks,
                        // so callbacks get neither onCancel nor onComplete.
                        if (_isCancelled)
                            return;
                    }

                    outputStream.flush();
                    // Reported even for unknown lengths so listeners always see completion.
                    onProgressUpdate(new Integer[]{100});

                    value = (T) outputStream.toByteArray();
                    outputStream.close();
                } else {
                    // Unknown JSON properties are ignored instead of failing the mapping.
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    value = (T) objectMapper.readValue(result.getContent(), _typeOfT);
                }

                // Callbacks receive the continuation's return value, or the raw decoded value when
                // there is no continuation.
                if (continuation != null)
                    _runRetVal = continuation.continueWith(getContext(), value);
                else
                    _runRetVal = (R) value;
            } else if (continuation != null)
                continuation.continueWith(getContext(), null);
        } catch (Exception ex) {
            // Clears the initialized flag so the task state does not report success after a
            // failure.
            if (_taskState != null)
                _taskState.setIsInitialized(false);

            // The request content is written as JSON only for the log line, and a failure to write
            // it leaves the text empty.
            String content = "";

            if (_content != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                try {
                    content = objectMapper.writeValueAsString(_content);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String reason = "";

            // For a server error response the log shows the status code and reason phrase, for
            // example "404: Not Found".
            if (ex instanceof ResponseException)
                reason = ((ResponseException)ex).getReasonPhrase().getStatusCode() + ": "
                        + ((ResponseException)ex).getReasonPhrase().getReasonPhrase();

            Log.e("Error in http request.", "Url: " + _url + ", Reason: " + reason + ", Content: " + content, ex);

            _ex = ex;
        } finally {
            // Consuming the entity releases its connection back to the shared pool whether
            // decoding succeeded or failed.
            if (result != null) {
                try {
                    result.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (_taskState != null)
                _taskState.setIsInitializing(false);

            if (affectsProgress)
                MainViewModel.getInstance().setIsBusy(false);
        }

        // Posted callbacks read this copy; errors and cancellation are read from the fields when
        // onPostExecute runs.
        final R retVal = _runRetVal;

        ExecuteCallbacks(retVal);
    }

    /**
     * Skipped when there are no callbacks or no activity context, so in that case neither success
     * nor error is reported to anyone.
     */
    private void ExecuteCallbacks(final R retVal) {
        if (_callbacks.size() <= 0 || ContextProvider.getActivityContext() == null)
            return;

        ContextProvider.getActivityContext().runOnUi(new Runnable() {
            @Override
            public void run() {
                RetrieveHttpResultTask.this.onPostExecute(retVal);
            }
        });
    }

    /**
     * Logs the URL and JSON-written content at info level; a failure to write the content logs
     * only the URL.
     */
    private void LogRequestInfo() {
        String content = "";

        if (_content != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            try {
                content = objectMapper.writeValueAsString(_content);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.i("http request completed.", "Url: " + _url + ", Content: " + content);
    }

    /**
     * Runs on the pool thread, not the UI thread, so callbacks that touch views must post their
     * own work.
     */
    protected void onProgressUpdate(Integer... values) {
        for (AsyncCallback<R> callback : _callbacks)
            callback.onProgress(getContext(), values[0]);
    }

    /**
     * Iterates over a copy, so callbacks may add or remove callbacks while being notified. Exactly
     * one of onCancel, onError or onSuccess is chosen, and a throw from onCancel or from onError's
     * handling reroutes into onError with that exception.
     */
    protected void onPostExecute(R result) {
        ArrayList<AsyncCallback<R>> asyncCallbacks = new ArrayList<AsyncCallback<R>>(_callbacks);
        try {
            if (_isCancelled)
                for (AsyncCallback<R> callback : asyncCallbacks)
                    callback.onCancel(_context);

            else if (_ex != null) {
                onError(asyncCallbacks);
            } else {
                for (AsyncCallback<R> callback : asyncCallbacks) {
                    try {
                        callback.onSuccess(_context, result);
                    }
                    catch (Exception ex) {
                        Log.e("RetrieveHttpResult", "Http request was successful but onSuccess threw exception", ex);
                    }
                }
            }
        }
        catch (Exception ex) {
            _ex = ex;
            onError(asyncCallbacks);
        }

        // onComplete is called on every callback in the copy after whichever outcome was chosen.
        for (AsyncCallback<R> callback : asyncCallbacks)
            callback.onComplete(_context);
    }

    /**
     * Connection failures such as unknown host, timeouts or no response show a slow-connection
     * alert, and authentication failures ask the user to log in again. In these cases the
     * callbacks' onError is not called.
     */
    private void onError(ArrayList<AsyncCallback<R>> asyncCallbacks) {
        if (!wasConnectionSlowMessageShown &&
                (_ex instanceof UnknownHostException
                        || _ex instanceof SocketTimeoutException
                        || _ex instanceof ConnectTimeoutException
                        || _ex instanceof NoHttpResponseException)) {
            MatchupCrouton.makeText(ContextProvider.getActivityContext(),
                    "Your internet connection is slow or not available",
                    Style.ALERT).show();
        } else if (_ex instanceof AuthenticationException) {
            MatchupCrouton.makeText(ContextProvider.getActivityContext(), "Authentication failed. Please log in again.", Style.ALERT).show();
        }
        else {
            // Only exceptions outside those groups reach the callbacks' onError, and they are
            // logged at info level.
            for (AsyncCallback<R> callback : asyncCallbacks)
                callback.onError(_context, _ex);

            Log.i("HttpHelper", _ex.getMessage(), _ex);

            // The exception did not come from the server, so it is most likely a connection problem
            if (!(_ex instanceof ResponseException) && _ex instanceof IOException) {
                MatchupCrouton.makeText(ContextProvider.getActivityContext(), "An error occurred. Please try again.", Style.ALERT).show();
            }
        }
    }

    /**
     * Returns this without scheduling when canExecute fails or the task state reports that no
     * initialization is required, and no callback is told.
     */
    @Override
    public RetrieveHttpResultTask<C, T, R> execute() {
        if (!canExecute())
            return this;

        if (_taskState != null) {
            // Marking the state as waiting first is what lets run pass its gate later.
            if (_taskState.NoInitializationRequired()) {
                return this;
            } else _taskState.setIsWaitingForInitialization(true);
        }

        try {
            // Always uses the shared scheduled pool; the only choice is a 500 ms delay or none.
            if (useDelayedRunning)
                future = ThreadHelper.ScheduledThreadPoolExecutor.schedule(this, 500, TimeUnit.MILLISECONDS);
            else
                future = ThreadHelper.ScheduledThreadPoolExecutor.schedule(this, 0, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            // If scheduling throws, the state is reset so a later execute can try again.
            if (_taskState != null)
                _taskState.reset();
        }

        return this;
    }

    /**
     * Tasks that need authorization run only when an access token is stored in shared preferences.
     */
    private boolean canExecute() {
        return !_hasAuthorization ||
                MainViewModel.getInstance().getLoginViewModel().getAccessTokenFromSharedPreferences().Token != null;
    }

    public boolean getUseDelayedRunning() {
        return this.useDelayedRunning;
    }

    public RetrieveHttpResultTask<C, T, R> setUseDelayedRunning(boolean useDelayedRunning) {
        this.useDelayedRunning = useDelayedRunning;
        return this;
    }

    /**
     * Interrupts the scheduled run if it already started and resets the state unless a response
     * has been received. A download in progress stops at its next read check.
     */
    @Override
    public void cancel() {
        _isCancelled = true;
        if (future != null) {
            future.cancel(true);
        }
        if (!_taskState.getIsInitialized()) {
            _taskState.reset();
        }
    }

    @Override
    public TaskState getTaskState() {
        return _taskState;
    }
}
