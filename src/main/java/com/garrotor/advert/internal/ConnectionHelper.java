package com.garrotor.advert.internal;

/**
 * Connection settings of the ad SDK's HTTP requests.
 */
public final class ConnectionHelper {
    private ConnectionHelper() {
    }

    /**
     * Timeouts in ms and the user agent (null: the platform's) of a request.
     */
    public static class ConnectionParams {
        private int connectTimeout = 10000;
        private int readTimeout = 10000;
        private String userAgent = System.getProperty("http.agent");

        public ConnectionParams() {
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public String getUserAgent() {
            return userAgent;
        }
    }
}
