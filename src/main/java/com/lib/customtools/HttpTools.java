/*
 * Sends HTTP and HTTPS requests and hands back the response body as a string or a raw stream, with
 * errors logged and turned into an empty string or null instead of thrown. The POST helpers turn
 * their map into a form body with buildPostParameters, open and write the request through
 * makeRequest or makeHttpsRequest, then read the reply, unwrapping gzip or deflate where the HTTPS
 * code asked for it. The HTTPS helpers build a TLS context from the trust managers given by
 * get_trust_manager. The HTTPS and OkHttp POST paths record failures in the static requstResult,
 * which getRequestResult reads and resets, so that status is shared by every caller in the
 * process.
 */
package com.lib.customtools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpTools {
    private static final String Tag = "HttpTools";

    /**
     * Value that getRequestResult returns when no failure was recorded, and the value it resets
     * requstResult to.
     */
    public static final int RESULT_OK = 0;
    /**
     * The POST paths store this on any caught exception, including bad URLs and error status
     * codes, not just timeouts.
     */
    public static final int TIMOUT_EXCEPTION = 1;

    /**
     * A single static status with no synchronization; it keeps TIMOUT_EXCEPTION until
     * getRequestResult is called, so the next reader sees a failure from any earlier call.
     */
    public static int requstResult = RESULT_OK;

    /**
     * Posts a form over HttpURLConnection and returns the body with line breaks removed, or "" on
     * any failure; requstResult is not touched here.
     */
    public static String get_http_post_response(Context context, String link, Map<String, String> dataparams) {

        String result = "";
        // Called outside the try, so a null key or value in the map escapes as
        // NullPointerException; a null map gives null, which makeRequest then fails to write,
        // ending in the first catch.
        String localParams = buildPostParameters(dataparams);

        HttpURLConnection urlConnection = null;
        try {
            // makeRequest has already sent the request when it returns, so a bad URL, a refused
            // connection or a write error all end in this catch.
            URLConnection urlConnection1 = makeRequest("POST",
                    link,
                    null,
                    "application/x-www-form-urlencoded",
                    localParams);

            urlConnection = (HttpURLConnection) urlConnection1;
        } catch (Exception e) {
            Logger.e(Tag,"",e, true);
            return result;
        }
        try {

            // For a status of 400 or above, getInputStream throws IOException, so the error body
            // is never read and the method returns "".
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
//чтение ответ сервера
            try {
                StringBuilder sb=new StringBuilder();
                String line;
                // No charset is given, so the platform default is used for decoding.
                BufferedReader input=new BufferedReader(new InputStreamReader(in));
                // readLine drops line terminators, so a body "a\nb" comes back as "ab".
                while ((line = input.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                result=sb.toString();
                sb.setLength(0);
            }catch (IOException e) {
                Logger.e(Tag,"",e, true);
            }
        }catch (Exception e){
            Logger.e(Tag,"",e, true);
        }
        finally {
            // Runs after both success and read failure; the early return above happens before this
            // try, when no connection was assigned.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

//method to handle encoding of the parameters in post request
    public static String buildPostParameters(Object content) {
        // Stays null for any other type, including a null argument.
        String output = null;
        // These are sent as they are, without URL encoding; a JSONObject gives compact text such
        // as {"a":1}.
        if ((content instanceof String) ||
                (content instanceof JSONObject) ||
                (content instanceof JSONArray) ) {
            output = content.toString();
        } else if (content instanceof Map) {
            // Uri.Builder percent-encodes each key and value, so {"q":"a b","n":"1"} becomes
            // "q=a%20b&n=1", in the HashMap copy's iteration order rather than the caller's.
            Uri.Builder builder = new Uri.Builder();

            // The entry loop below removes every pair from a copy, so the caller's map is
            // left as it was. Any Map passes this cast.
            Map<String,String> hashmap = (Map) content;
            if (hashmap != null)
            {
                Iterator entries = new HashMap<String,String>(hashmap).entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    // toString on a null key or value throws NullPointerException, which leaves
                    // this method uncaught.
                    builder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
                    entries.remove();
                }
                // Pairs are joined with '&'.
                output = builder.build().getEncodedQuery();
            }
        }
        return output;
    }
    public static URLConnection makeRequest(String method, String baseURL,
                                            String authToken, String contentType,
                                            String data)
            throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, which goes to the caller.
        URL url = new URL(baseURL);
        // Works for http and https links; any other scheme fails this cast with
        // ClassCastException.
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(!method.equals("GET"));
        urlConnection.setRequestMethod(method);

        if (authToken != null) {
            urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
        }
        urlConnection.setRequestProperty("Content-Type", contentType);

        // getOutputStream connects and sends the headers, so every setRequestProperty call must
        // come before it; setting one afterwards throws IllegalStateException.
        OutputStream outStream =
                new BufferedOutputStream(urlConnection.getOutputStream());

        BufferedWriter writer =
                new BufferedWriter(
                        new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
        // data must not be null; Writer.write(String) throws NullPointerException on null.
        writer.write(data);
        writer.flush();
        // Closing the writer also closes the wrapped streams and completes the body; the close on
        // the next line has no further effect.
        writer.close();
        outStream.close();

        // The connection is already open from getOutputStream; the response is fetched when the
        // caller first asks for status, headers or input.
        urlConnection.connect();
        return urlConnection;
    }


    /**
     * Read-and-reset: after a failed HTTPS POST the first call returns 1 and a second call returns
     * 0.
     */
    public static int getRequestResult()
    {
        int result = requstResult;
        requstResult = RESULT_OK;
        return result;
    }



    public static String get_https_post_response(Context context,
                                                 String link,
                                                 Map<String, String> dataparams)
    {
        // A null encoding selects line-by-line reading in the platform default charset.
        return  get_https_post_response (context,link, dataparams,null);
    }

    public static String get_https_post_response(Context context,
                                                 String link,
                                                 Map<String, String> dataparams,
                                                 String encoding)
    {

        Logger.d(Tag,"Start url connection in thread: " + Thread.currentThread().getName() + " script: " + link + " Number of threads: " + Thread.activeCount(), false);

        String result = "";
        // As in the HTTP variant, a null key or value escapes here, outside the try.
        String localParams = buildPostParameters(dataparams);

        HttpsURLConnection urlConnection = null;
        try {
            URLConnection urlConnection1 = makeHttpsRequest("POST",
                    link,
                    null,
                    "application/x-www-form-urlencoded",
                    localParams,
                    WebApi.getUserAgent(context));

            urlConnection = (HttpsURLConnection) urlConnection1;

        } catch (Exception e) {
            Logger.w(Tag,"",e, true);
            requstResult = TIMOUT_EXCEPTION;
            // result is still "" at this point.
            Logger.d(Tag,"Server amswer: " + result, false);
            return result;
        }
        try
        {
            // Blocks until the response arrives. The request set Accept-Encoding itself, so the
            // body comes still compressed and is unwrapped here.
            String contentEncoding = urlConnection.getContentEncoding();
            InputStream in;
            // The GZIPInputStream constructor reads the gzip header at once; a bad header throws
            // IOException into the outer catch.
            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                in = new GZIPInputStream(urlConnection.getInputStream());
            } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                in = new InflaterInputStream(urlConnection.getInputStream());
            } else {
                in = new BufferedInputStream(urlConnection.getInputStream());
            }
//чтение ответ сервера
            try {
                StringBuilder sb=new StringBuilder();

               // Null encoding drops line terminators; a named encoding decodes every character
               // and keeps line breaks. An unknown charset name throws
               // UnsupportedEncodingException, handled by the inner catch.
               if (encoding == null) {
                   String line;
                   BufferedReader input=new BufferedReader(new InputStreamReader(in));
                   while ((line = input.readLine()) != null) {
                       sb.append(line);
                   }
               } else  {
                   InputStreamReader input;
                   input=new InputStreamReader(in, encoding);
                   int value;
                   // read returns one UTF-16 unit from 0 to 65535, or -1 at end of stream.
                   while ((value = input.read()) != -1) {
                       sb.append((char)value);
                   }
               }
                in.close();
                result=sb.toString();
                sb.setLength(0);
            }catch (IOException e) {
                Logger.w(Tag,"",e, true);
                // A failure in the middle of reading drops the partial text, so the result is
                // still "".
                requstResult = TIMOUT_EXCEPTION;
            }
        }catch (Exception e){
            Logger.w(Tag,"",e, true);
            // Also reached for error status codes, since getInputStream throws for them.
            requstResult = TIMOUT_EXCEPTION;
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Logs the whole body at debug level.
        Logger.d(Tag,"Server amswer: " + result, false);
        return result;
    }
    /**
     * Returns the connection with the body already written and no explicit connect; the response
     * is received when the caller reads headers or input.
     */
    public static URLConnection makeHttpsRequest(String method,
                                                 String baseURL,
                                                 String authToken,
                                                 String contentType,
                                                 String data,
                                                 String userAgent)
            throws IOException {
        URL url = new URL(baseURL);

        HttpsURLConnection  urlConnection = (HttpsURLConnection)url.openConnection();

        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(!method.equals("GET"));
        urlConnection.setRequestMethod(method);

        SSLContext sslContext;
        try{
            sslContext = SSLContext.getInstance("TLS");
            // If get_trust_manager returns null, SSLContext.init falls back to the default trust
            // managers of the installed providers.
            sslContext.init(null,get_trust_manager(),new SecureRandom());
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

        } catch (NoSuchAlgorithmException e) {
            Logger.e(Tag,"",e, false);
        } catch (KeyManagementException e) {
            Logger.e(Tag,"",e, false);
        }
        // 10*1000 ms gives 10 seconds each for connecting and for each read.
        urlConnection.setConnectTimeout(10*1000);
        urlConnection.setReadTimeout(10*1000);

        urlConnection.setRequestProperty("Content-Type", contentType);
        urlConnection.setRequestProperty("User-Agent", userAgent);
        Logger.d(Tag,"User-Agent (set): "+urlConnection.getRequestProperty("User-Agent"), false);
        // Asking for compression explicitly means the body is not decompressed for the caller, who
        // has to check Content-Encoding.
        urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        urlConnection.setRequestProperty("Accept-Language", "ru,en;q=0.9,en-US;q=0.8");
        // All request headers must already be set here, because opening the output stream sends
        // them.
        OutputStream outStream =
                new BufferedOutputStream(urlConnection.getOutputStream());

        BufferedWriter writer =
                new BufferedWriter(
                        new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
        writer.write(data);
        writer.flush();
        writer.close();
        outStream.close();

        return urlConnection;
    }

    /**
     * Sends a GET and returns the body with line breaks removed, or "" on any exception, including
     * error status codes.
     */
    public static String HttpGetRequest(String adress)
    {
        BufferedReader inputReader = null;
        String result = "";
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(adress).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            // Default charset; readLine drops each line terminator.
            inputReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String inputLine = "";
            while ((inputLine = inputReader.readLine()) != null)
            {
                buffer.append(inputLine);
            }

            result = buffer.toString();
            // The finally block still runs after this return and closes the reader.
            return result;

        }
        catch (Exception e)
        {
            Logger.e(Tag,"",e, false);
            return "";
        }
        finally
        {
            // inputReader is null when the failure happened before the response stream was opened.
            if (inputReader != null)
            {
                try {
                    inputReader.close();
                } catch (IOException e)
                {
                    Logger.e(Tag,"",e, false);
                }
            }
        }
    }

    /**
     * Returns the open response stream, which the caller must close, or null on IOException,
     * including status codes of 400 or above.
     */
    public static InputStream HttpGetStream(String adress)
    {
        try
        {
            // A scheme other than http or https gives ClassCastException, which is not an
            // IOException and reaches the caller.
            HttpURLConnection connection = (HttpURLConnection) new URL(adress).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            return connection.getInputStream();
        }catch (IOException e){
            Logger.e("HTTPGet","IOException",e,true);
            return null;
        }
    }

    public static String HttpsGetRequest(String adress, String userAgent)
    {
        BufferedReader inputReader = null;
        String result = "";
        try
        {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(adress).openConnection();
            SSLContext sslContext;
            try{
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null,get_trust_manager(),new SecureRandom());
                connection.setSSLSocketFactory(sslContext.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                Logger.e(Tag,"",e, false);
            } catch (KeyManagementException e) {
                Logger.e(Tag,"",e, false);
            }
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", userAgent);
            Logger.d(Tag,"User-Agent (set): "+connection.getRequestProperty("User-Agent"), false);
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Accept-Language", "ru,en;q=0.9,en-US;q=0.8");
            connection.setDoInput(true);
            connection.connect();
            InputStream is;

            String contentEncoding = connection.getContentEncoding();
            // Needed because Accept-Encoding was set by hand above; any other encoding value is
            // read as it is.
            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                is = new GZIPInputStream(connection.getInputStream());
            } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                is = new InflaterInputStream(connection.getInputStream());
            } else {
                is = connection.getInputStream();
            }
            // Decoded with the platform default charset after decompression.
            inputReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String inputLine = "";
            while ((inputLine = inputReader.readLine()) != null)
            {
                buffer.append(inputLine);
            }

            result = buffer.toString();
            return result;

        }
        catch (Exception e)
        {
            Logger.e(Tag,"",e, false);
            return "";
        }
        finally
        {
            if (inputReader != null)
            {
                try {
                    inputReader.close();
                } catch (IOException e)
                {
                    Logger.e(Tag,"",e, false);
                }
            }
        }
    }


    /**
     * Unlike HttpsGetRequest, this sets no Accept-Encoding and returns the stream as given; the
     * caller must close it.
     */
    public static InputStream HttpsGetStream(String adress)
    {
        InputStream inputSteam = null;
        try
        {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(adress).openConnection();
            SSLContext sslContext;
            try{
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null,get_trust_manager(),new SecureRandom());
                connection.setSSLSocketFactory(sslContext.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                Logger.e(Tag,"",e, false);
            } catch (KeyManagementException e) {
                Logger.e(Tag,"",e, false);
            }
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            inputSteam = connection.getInputStream();
        }catch (IOException e){
            Logger.e(Tag,"IOException",e,true);
            return null;
        }
        return inputSteam;
    }


    /**
     * Returns trust managers for the platform's default algorithm and trust store, or null if the
     * factory cannot be created or initialized.
     */
    public static TrustManager[] get_trust_manager(){
        TrustManagerFactory trustManagerFactory;
        try {

            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            return  trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Logger.w(Tag,"",e,true);
            e.printStackTrace();
        }
        return null;
    }

    // Function to check the availability of server
    public static boolean isURLReachable(Context context) {
        // Firstly let's do a simple network check and be sure that the device is connected to the network
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which skips the
        // probe.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            HttpURLConnection urlc = null;
            try {
                // Only an exact 200 from this fixed address counts as reachable; other status
                // codes give false.
                urlc = (HttpURLConnection) (new URL("http://google.com").openConnection());
                // Connect and read are each limited to 10 s.
                urlc.setConnectTimeout(10 * 1000);
                urlc.setReadTimeout(10 * 1000);
                urlc.connect();
                if (urlc.getResponseCode() == 200) {
                    Logger.i(Tag,"ping success", true);
                    return true;
                } else {
                    Logger.i(Tag, "ping failed", true);
                    return false;
                }
            } catch (IOException e) {
                // Timeouts and connection errors return false without logging.
                return false;
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
        }
        return false;
    }

    /**
     * публикует данные на сервер используя okHTTP
     * @param link - полный адрес сервера
     * @param dataParams - данные, которые следует опубликовать
     * @return - строку, содержащую ответ сервера, или пустую строку
     */
    public static String getOkHttpsPostRequest(String link,
                                               Map<String, String> dataParams)
    {
        Logger.d(Tag,"OkHTTPs. Start connection in thread: " + Thread.currentThread().getName() + " script: " + link, false);
        String result = "";
        // In seconds, used for both the connect timeout and the read timeout.
        final int TIMEOUT = 15;
        OkHttpClient client;
        // The Duration overloads need java.time, which exists from API 26; older devices get the
        // same 15 s through the TimeUnit overloads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS ))
                    .connectTimeout(Duration.ofSeconds(TIMEOUT))
                    .readTimeout(Duration.ofSeconds(TIMEOUT))
                    .build();
        }else client = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS ))
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        FormBody.Builder formBuilder = new FormBody.Builder();
        // dataParams must not be null. Like the other POST methods, this one leaves the caller's
        // map intact.
        for (Map.Entry<String, String> entry : dataParams.entrySet()) {
            // FormBody.Builder URL-encodes each name and value.
            formBuilder.add(entry.getKey(), entry.getValue());
        }
        FormBody formBody = formBuilder.build();


        // An invalid link makes url throw IllegalArgumentException, which is not caught in this
        // method.
        Request request = new Request.Builder()
                .url(link)
                .post(formBody)
                .build();

        try {

            // Try-with-resources closes the response and frees its connection even when reading
            // the body fails.
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx status is only logged; the error body is still returned as the result.
                if (!response.isSuccessful()) {
                    Logger.v(Tag,"OkHTTPs. Request to server was failure.", false);
                }
                // string() reads the whole body and decodes it by the charset in Content-Type, or
                // UTF-8 when none is given.
                result = response.body().string();
            }
        }
        catch (IOException e) {
            Logger.w(Tag,"OkHTTPs. Request error: " + e.getMessage(),true);
            e.printStackTrace();
            // Only IOException sets the failure status; other exceptions pass to the caller.
            requstResult = TIMOUT_EXCEPTION;
        }
        Logger.d(Tag,"OkHTTPs. Server answer: " + result, false);
        return (result != null) ? result :  "";
    }

}
