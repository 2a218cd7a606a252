/*
 * Runs one ad request on a background thread and reports the outcome to an AdListener on the UI
 * thread. doInBackground builds the HTTP connection from the AdRequest and runs it through
 * HttpRequestHelper. The inner HttpResponseHandler fills the shared error and response fields and
 * records any failure, which fetchAdResponse rethrows. onPostExecute picks one listener callback
 * from those fields. The connection field is shared with the cancel paths and guarded by
 * synchronized(this), so a cancel can disconnect a request that is still running.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper.ConnectionParams;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.HttpRequestHelper;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

class AdRequestTask extends AsyncTask<AdRequest, Object, AdResponse> {
	
	/**
	 * Set in onCancelled; onPostExecute checks it first, so a cancelled request reaches no
	 * listener callback.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Written and disconnected only inside synchronized(this), because the background thread sets
	 * it and the cancel paths close it; onCancelled also clears it.
	 */
	private HttpURLConnection connection = null;
	private ConnectionParams connectionParams = new ConnectionParams();
	private final Context context;
	
	private final String baseUrl;
	private final String requestId;
	/**
	 * Non-null means the request failed; written on the background thread, read in onPostExecute.
	 */
	private AdError error;
	/**
	 * Set by the handler's success callback; stays null when no successful response arrived.
	 */
	private AdResponse response;
	private final AdListener listener;
    private SharedPreferences preferences;

    public AdRequestTask(String baseUrl, String requestId, AdListener listener, Context context, SharedPreferences preferences) {
		this.baseUrl = baseUrl;
		this.requestId = requestId;
		this.listener = listener;
		this.context = context;
        this.preferences = preferences;
	}
	
	public void setConnectionParams(ConnectionParams connectionParams) {
		this.connectionParams = connectionParams;
	}

	@Override
	protected void onCancelled() {
		synchronized (this) {
			cancelled = true;
            if (connection != null) {
                Logger.logDebug("Canceling " + connection.getURL().toString());
                // disconnect closes the socket, which also ends a read still running in
                // doInBackground; the stream is not asked for here, on the UI thread.
                connection.disconnect();
                connection = null;
			}
		}
	    super.onCancelled();
	}

	@Override
	protected AdResponse doInBackground(AdRequest... requests) {
        // Only the first request passed to execute is used.
        AdRequest request = requests[0];
        // Gives the request its UID from context and preferences before createRequest builds the
        // URL.
        new DeviceIdUtils().setRequestUID(request, this.context, this.preferences);
		AdResponse adResponse = null;
        try {
			adResponse = fetchAdResponse(request);
        } catch (IOException exception) {
            if (error == null) error = new AdError(AdError.Error.NETWORK_ERROR, exception);
            Logger.logDebug("Failed to retrieve ads", exception);
		} catch (XmlPullParserException exception) {
            Logger.logDebug("Could not parse the XML", exception);
            if (error == null) error = new AdError(AdError.Error.BAD_RESPONSE, exception);
		} catch (Exception exception) {
            // Each catch chooses the error from the exception's type only where the handler set
            // none, so an INVALID_REQUEST or CANCELED error from the handler is kept.
            Logger.logDebug("Exception" + exception.getMessage());
            if (error == null) error = new AdError(AdError.Error.BAD_RESPONSE, exception);
		}
		
		// Copies the tracking headers into the error so the listener gets them; if onCancelled
		// already cleared the connection, nothing is attached.
		if (error != null) {
            attachTrackingHeaders(connection, error);
		}
		
		return adResponse;
	}

	/**
	 * cancel() alone does not disconnect at once, because onCancelled runs later on the UI thread;
	 * disconnecting here ends a blocked read now.
	 */
	public void cancelRequest(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
		
		synchronized(this) {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The connection is published under the lock so cancellation can reach it, and the local copy
	 * is what the request uses. A failure recorded by the handler is rethrown so the catches in
	 * doInBackground log it; the result is the response field, which is null if no success
	 * callback ran.
	 */
	AdResponse fetchAdResponse(AdRequest request) throws Exception {
        HttpURLConnection requestConnection;
		synchronized(this) {
            requestConnection = connection = request.createRequest(baseUrl, requestId, connectionParams, context);
		}

        HttpResponseHandler handler = new HttpResponseHandler();
        HttpRequestHelper requestHelper = new HttpRequestHelper(handler, requestConnection);
        requestHelper.doRequest();

        Exception exception = handler.getFailure();
		if (exception != null) {
            throw exception;
        }

		return response;
	}

    /**
     * Each failure callback stores the exception for fetchAdResponse to rethrow and sets error,
     * which the catches in doInBackground then keep.
     */
    private class HttpResponseHandler implements HttpRequestHelper.HttpRequestHandler {
        private Exception failure;

        @Override
        public void onCanceled(Exception exception) {
            failure = exception;
            error = new AdError(AdError.Error.CANCELED, exception);
        }

        @Override
        public void onInvalidRequest(URLConnection connection, Exception exception) {
            failure = exception;
            // The error carries no cause here, so the failure log in onPostExecute gets a null
            // cause.
            error = new AdError(AdError.Error.INVALID_REQUEST, null);
        }

        @Override
        public void onBadResponse(URLConnection connection, Exception exception) {
            failure = exception;
            error = new AdError(AdError.Error.BAD_RESPONSE, null);
            // Reads the task's own connection field, not the parameter, for the tracking headers.
            attachTrackingHeaders(AdRequestTask.this.connection, error);
        }

        @Override
        public void onResponseSuccessful(URLConnection connection) {
            // Successful Ad/Non-Ad
            response = new AdResponse();
            String contentType = connection.getContentType();
            // A text/plain body is not parsed, so the response stays a freshly built AdResponse.
            if (contentType == null || !"text/plain".equals(contentType)) {
                try {
                    response.parseResponse(connection);
                    // getContentLength returns -1 when the length is unknown, so only an explicit
                    // zero length counts as no ad and gets the tracking headers.
                    if (connection.getContentLength() == 0) {
                        // No ad returned
                        attachTrackingHeaders(AdRequestTask.this.connection, response);
                    }
                } catch (IOException | XmlPullParserException exc) {
                    // No error is set here, so doInBackground picks it from the type: an
                    // IOException gives NETWORK_ERROR and an XmlPullParserException gives
                    // BAD_RESPONSE.
                    failure = exc;
                }
            }
        }

        public Exception getFailure() {
            return failure;
        }
    }

	/**
	 * The checks run in a fixed order: cancelled, then error, then empty response, then loaded.
	 * For example, a request with both an error and a response goes to onAdError.
	 */
	protected void onPostExecute(AdResponse response) {
		super.onPostExecute(response);
		
		if (cancelled) {
			Logger.logDebug("Ad request canceled: " + error, error.getCause());
		} else if (error != null) {
			Logger.logDebug("Ad request failed: " + error, error.getCause());
			listener.onAdError(error);
		} else if (this.response.isEmpty()) {
			Logger.logDebug("Empty Ad");
			listener.onNoAdReturned(this.response);
		} else {
			Logger.logDebug("Ad loaded");
			listener.onAdLoaded(this.response);
		}
				
	}

    /**
     * Reads two response headers into the keys "r" and "adnet" and skips missing or empty ones.
     * setAdTrackParams is called only when at least one is present, so params set earlier are not
     * replaced by an empty map.
     */
    private void attachTrackingHeaders(URLConnection connection, IAdTrackParams adTrackParams) {
        if (connection != null && adTrackParams != null) {
            final String sRequestId = connection.getHeaderField("x-vrv-request-id");
            final String sAdNetId = connection.getHeaderField("x-vrv-network-id");
            HashMap<String, String> adTrackParamsMap = new HashMap<String, String>();
            if (!TextUtils.isEmpty(sRequestId)) {
                adTrackParamsMap.put("r", sRequestId);
            }
            if (!TextUtils.isEmpty(sAdNetId)) {
                adTrackParamsMap.put("adnet", sAdNetId);
            }
            if (!adTrackParamsMap.isEmpty()) {
                adTrackParams.setAdTrackParams(adTrackParamsMap);
            }
        }
    }
}
