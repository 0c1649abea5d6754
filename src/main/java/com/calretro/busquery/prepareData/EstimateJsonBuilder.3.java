package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class EstimateJsonBuilder {
    public static final String byteOrderMark = "\ufeff";
    public static boolean debug = false;
    public String lastError = "";

    /**
     * Returns the reply body as text, from the cache when it is already there. Returns null when
     * every attempt fails.
     */
    public String requestWithRetry(String url, String referer, String method, int connTimeout, int readTimeout, int nTry, String params, boolean enableSSL, String contentType, ArrayList cookies) {
        int attempts = resolveAttemptCount(nTry);
        String theurls = url + "@" + params;
        String retVal = ResponseCache.get(theurls);

        if (retVal != null) {
            return retVal;
        }

        InputStream is;
        while (attempts > 0) {
            // This number from 0 to 9999 only pairs a request log line with its result or failure
            // line. It is not guaranteed to be unique.
            int requestId = (int) (Math.random() * 10000.0);
            try {
                try {
                    // The branch is picked by whether the URL text contains "https" anywhere, not
                    // only in its scheme.
                    boolean secure = url.contains("https");

                    if (debug) {
                        System.out.println("[BUS] Downloading ...." + url);
                    }

                    ReadBusInfoDB.log("[HTTPPOST ID#" + requestId + "] " + url + " " + params);
                    URL requestUrl = new URL(url);

                    byte[] doutbytes = null;
                    int doutlength = 0;
                    // A null params means no request body is sent and setDoOutput is never set.
                    if (params != null){
                        doutbytes = params.getBytes();
                        doutlength = doutbytes.length;
                    }
                    HttpURLConnection connection = null;
                    HttpsURLConnection httpsConnection = null;
                    boolean checkoutput = true;
                    int responseCode;
                    if (!secure) {
                        connection = (HttpURLConnection) requestUrl.openConnection();

                        connection.setRequestMethod(method);

                        connection.setConnectTimeout(connTimeout);

                        connection.setReadTimeout(readTimeout);

                        connection.setRequestProperty("accept", "application/json");
                        connection.setRequestProperty("Content-Type", contentType);
                        connection.setRequestProperty("charset", "utf-8");
                        connection.setRequestProperty("Accept-Encoding", "gzip");

                        if (referer != null){
                            applyRequestHeaders(connection, referer);
                        }

                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");

                        if (cookies != null){
                            try {
                                StringBuilder sb = new StringBuilder();
                                // Each cookie is followed by ";", e.g. ["a=1","b=2"] gives
                                // "a=1;b=2;". A non-String element throws inside the try, and the
                                // whole Cookie header is then left out.
                                for(Object cookie: cookies){
                                    sb.append(((String)cookie) + ";");
                                }

                                connection.addRequestProperty("Cookie", sb.toString());
                            } catch (Exception ex){
                            }
                        }

                        // The body has to be written before getResponseCode(), because that call
                        // sends the request and output can no longer be written afterwards.
                        if (doutbytes != null){
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Length", "" + doutlength);
                            connection.getOutputStream().write(doutbytes);
                        }
                        responseCode = connection.getResponseCode();
                        // Only HTTP 200 counts as a result. Any other code leaves retVal null, so
                        // the attempt is retried.
                        checkoutput = !(responseCode != HttpURLConnection.HTTP_OK);
                    } else {
                        httpsConnection = (HttpsURLConnection) requestUrl.openConnection();

                        httpsConnection.setRequestMethod(method);

                        httpsConnection.setConnectTimeout(connTimeout);

                        httpsConnection.setReadTimeout(readTimeout);

                        httpsConnection.setRequestProperty("accept", "application/json");
                        httpsConnection.setRequestProperty("Content-Type", contentType);
                        httpsConnection.setRequestProperty("charset", "utf-8");
                        httpsConnection.setRequestProperty("Accept-Encoding", "gzip");

                        httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36");

                        if (cookies != null){
                            try {
                                StringBuilder sb = new StringBuilder();
                                for(Object cookie: cookies){
                                    sb.append(((String)cookie) + ";");
                                }

                                httpsConnection.addRequestProperty("Cookie", sb.toString());
                            } catch (Exception ex){
                            }
                        }

                        if (doutbytes != null){
                            checkoutput = true;
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setRequestProperty("Content-Length", "" + doutlength);

                            httpsConnection.getOutputStream().write(doutbytes);
                        }
                        responseCode = httpsConnection.getResponseCode();
                        checkoutput = !(responseCode != HttpURLConnection.HTTP_OK);
                    }


                    if (checkoutput) {
                        if (secure) {
                            is = httpsConnection.getInputStream();
                        } else {
                            is = connection.getInputStream();
                        }

                        GZIPInputStream gzipInputStream = null;
                        // Gzip was requested, but the body is unzipped only when the server
                        // reports Content-Encoding exactly "gzip". Otherwise the raw stream is
                        // read as-is.
                        if (secure) {
                            String encoding = httpsConnection.getContentEncoding();
                            if (encoding != null) {
                                if ("gzip".equals(encoding)) {
                                    gzipInputStream = new GZIPInputStream(is);
                                }
                            }
                        } else {
                            String encoding = connection.getContentEncoding();
                            if (encoding != null) {
                                if ("gzip".equals(encoding)) {
                                    gzipInputStream = new GZIPInputStream(is);
                                }
                            }
                        }
                        //get body
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        if (gzipInputStream == null) {
                            while ((bytesRead = is.read(buffer)) > 0) {
                                bos.write(buffer, 0, bytesRead);
                            }
                        } else {
                            while ((bytesRead = gzipInputStream.read(buffer)) > 0) {
                                bos.write(buffer, 0, bytesRead);
                            }
                        }
                        byte[] bytes = bos.toByteArray();
                        // The reply is always decoded as UTF-8, whatever charset the server
                        // declares.
                        retVal = new String(bytes, "UTF-8");

                        bos.close();
                        if (gzipInputStream != null) {
                            gzipInputStream.close();
                        }
                        is.close();

                        // zapis do cache wyniku
                        ResponseCache.put(theurls, retVal);

                        if (ReadBusInfoDB.enableLog) {
                            // log at most the first 300 characters of the response
                            try {
                                int len = retVal.length();
                                // A 1000-character reply logs only its first 300 characters.
                                // Shorter replies are logged whole.
                                if (len > 300) {
                                    len = 300;
                                }
                                ReadBusInfoDB.log("[HTTPPOSTRESULT ID#" + requestId + "] " + retVal.substring(0, len));
                            } catch (Exception elog) {
                            }
                        }

                    } else {
                        if (debug) {
                            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                        }

                    }

                    if (secure) {
                        httpsConnection.disconnect();
                    } else {
                        connection.disconnect();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Failure covers both a non-200 reply and any exception. Only failures use up an
            // attempt, and the first success leaves the loop, so null is returned only after every
            // attempt has failed.
            if (retVal == null) {
                ReadBusInfoDB.log("[HTTPPOST ID#" + requestId + "] Failed");
                attempts--;
                if (debug) {
                    System.err.println("Retry downloading http, nTry=" + attempts);
                }
            } else {
                break; //success
            }
        }

        return retVal;
    }

    public String post(String url, String referer, String token, List cookies, boolean enableSSL, int connTimeout, int readTimeout, int nTry) {
        return downloadWithRetry(url, referer, token, cookies, enableSSL, connTimeout, readTimeout, nTry, null);
    }
}
