/*
 * Authenticates and logs each request sent through the widget Retrofit client. intercept reads the
 * saved credentials JSON from the widget preferences. For the token login type it decrypts a
 * per-login token record from secure storage and sends its access token as a Bearer header;
 * otherwise it sends basic credentials. createRequest adds that header and per-request timeout
 * headers, and executeWidgetAction applies the timeouts and proceeds. On a 401 with a token
 * record, refreshToken posts a refresh grant and saves the new record through
 * encryptStorageAndSave, and intercept calls itself to resend the request.
 */
package com.welvera.domoveav2.widgets.utility;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.crypho.plugins.AES;
import com.crypho.plugins.RSA;
import com.crypho.plugins.SecureStorage;
import com.crypho.plugins.SharedPreferencesHandler;
import com.welvera.domoveav2.widgets.model.Level;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds authorization to every widget request. For "myWelveraLogin" accounts it refreshes the token
 * and retries on 401. It logs traffic and sets Cache-Control on 200 responses.
 */
public class CustomInterceptor implements Interceptor {
    /**
     * Charset used for logged bodies whose Content-Type declares none.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * These header names carry per-request timeouts from createRequest to executeWidgetAction,
     * which parses them as milliseconds. They stay on the request, so the server receives them
     * too.
     */
    public static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    public static final String WRITE_TIMEOUT = "WRITE_TIMEOUT";
    public static final String READ_TIMEOUT = "READ_TIMEOUT";

    /**
     * volatile, so a setLevel call from another thread is seen. intercept copies the level once,
     * so a single request logs at one level throughout.
     */
    private volatile Level level = Level.NONE;
    String version;
    String lang;

    /**
     * Shared by every request through this instance. Once a refresh has been attempted it stays
     * true, and the first 401 branch in intercept is not taken again.
     */
    Boolean refreshTokenIsExecuted = false;

    private Context context;



    /**
     * Forces BODY level, so full bodies of 200 exchanges are logged unless setLevel is called
     * later.
     */
    public CustomInterceptor(Context context, String language, String version) {
        setLevel(Level.BODY);
        this.context = context;
        this.version = version;
        this.lang = language;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Expects JSON shaped as {"key": wrapped AES key, "value": {"ct", "iv", "adata"}}, every field
     * Base64. The AES key is unwrapped with the RSA key under the service's alias, then AES
     * decrypts ct with iv and adata. A null input or any parse or crypto failure returns null,
     * which callers treat as no stored record.
     */
    public String decryptStorage(String dataJSON, String service)  {
        if (dataJSON != null) {
            try {
                JSONObject cypher = new JSONObject(dataJSON);
                byte[] encAES = Base64.decode(cypher.getString("key"), Base64.DEFAULT);
                JSONObject encValueObj = cypher.getJSONObject("value");
                byte[] encValue = Base64.decode(encValueObj.getString("ct"), Base64.DEFAULT);
                byte[] iv = Base64.decode(encValueObj.getString("iv"), Base64.DEFAULT);
                byte[] adata = Base64.decode(encValueObj.getString("adata"), Base64.DEFAULT);


                byte[] decodedAES = RSA.decrypt(encAES, SecureStorage.service2alias(service));
                return AES.decrypt(encValue, decodedAES, iv, adata);

            } catch (Exception e) {
                Log.v("decrypt storage error",e.getMessage());
                e.printStackTrace();
                return null;
            }

        } else return null;

    }

    /**
     * Reverses decryptStorage. The "key" field of AES.encrypt's result is replaced by its
     * RSA-wrapped, Base64 form, and the record is stored under key in the service's storage. Any
     * exception is caught without logging, so a failed save leaves the earlier record and the
     * caller is not told.
     */
    public void  encryptStorageAndSave(String service, String key, String dataJSON) {

        try {
            JSONObject cypher = AES.encrypt(dataJSON.getBytes(), service.getBytes());
            byte[] encryptK = RSA.encrypt(Base64.decode(cypher.getString("key"), Base64.DEFAULT), SecureStorage.service2alias(service));
            cypher.put("key", Base64.encodeToString(encryptK, Base64.DEFAULT));

           SecureStorage.getStorage(service).store(key, cypher.toString());

        } catch (Exception e) {
        }
    }

    /**
     * Runs on every request. The package name is set only once, but a new handler for
     * "WELVERA_STORAGE_TOKEN" (file alias + "_SS") is registered on each call.
     */
    private void initSecureStorage(Context context) {
        if (SecureStorage.INIT_PACKAGENAME == null) {
            SecureStorage.INIT_PACKAGENAME = context.getPackageName();
        }

        // The same alias names the RSA key used by decryptStorage and encryptStorageAndSave, and
        // with "_SS" appended it names this handler's preference file.
        String alias = SecureStorage.service2alias("WELVERA_STORAGE_TOKEN");
        SharedPreferencesHandler handler = new SharedPreferencesHandler(alias + "_SS", context);
        SecureStorage.SERVICE_STORAGE.put("WELVERA_STORAGE_TOKEN", handler);

    }


    /**
     * interceptor treatment of widgets api request.
     * In case the response is 401(unauthorized) for a token login, the token is refreshed and the request retried.
     */

    @Override
    public Response intercept(Chain chain) throws IOException {

        // Done first so getStorage("WELVERA_STORAGE_TOKEN") below has a handler. When it returns
        // null, basic credentials are used.
        initSecureStorage(context);

        Level level = this.level;
        Request original = chain.request();
        // The "password" field doubles as the auth type, and the value "myWelveraLogin" selects
        // token auth. A missing or non-JSON preference leaves login and type as "".
        String crdInfo = ConstantMethod.GetPreferenceDataContext("CURRENTCREDENTIALS", "", context);
        String login = "";
        String authorizationType = "";
        try {
            JSONObject jsonObject = new JSONObject(crdInfo);
            login = jsonObject.getString("login");
            authorizationType = jsonObject.getString("password");
        } catch (JSONException e) {
            // A missing field also throws JSONException. If "login" exists but "password" does
            // not, login keeps its value while authorizationType stays "".
            Log.e("INTERCEPT", e.getMessage());
        }

        // Everything below runs in one try. Any non-IO exception, such as a JSONException from the
        // token record, is rethrown wrapped in an IOException at the end.
        try {

            // object stays null unless a token record was decrypted, and the refresh branch below
            // requires it.
            JSONObject object = null;
            String refresh_token = null;
            String refresh_token_url = null;
            String redirect_url = null;
            String client_id = null;
            long time_refresh = 0;
            String auth = null;

            if (authorizationType.equals("myWelveraLogin")) {
                SharedPreferencesHandler storage = SecureStorage.getStorage("WELVERA_STORAGE_TOKEN");
                if (storage != null) {
                    // Records are stored per login, so each account keeps its own token.
                    String stored = decryptStorage(storage.fetch(login), "WELVERA_STORAGE_TOKEN");
                    if (stored != null) {
                        object = new JSONObject(stored);
                        Log.v("Response","token");
                        // optString yields "" for a missing field. A record without access_token
                        // leaves auth null and falls back to basic auth, and missing refresh
                        // fields become "" rather than null.
                        String accessToken = object.optString("access_token");
                        refresh_token = object.optString("refresh_token");
                        refresh_token_url = object.optString("url_refresh_token");
                        redirect_url = object.optString("redirect_url");
                        client_id = object.optString("client_id");
                        // optLong gives 0 when the stamp is absent, which the refresh check treats
                        // the same as a cleared stamp.
                        time_refresh = object.optLong("time_refresh_token_executed");

                        if (accessToken != null && !accessToken.isEmpty()) {
                            auth = "Bearer " + accessToken;
                        }
                    }
                }
            }

            // Fall back to basic credentials when no stored token is available
            if (auth == null) {
                // For the token type with no usable record, the type string itself is sent as the
                // basic-auth password.
                auth = Credentials.basic(login, authorizationType);
            }

            // createRequest also sets the "8000" timeout headers that executeWidgetAction reads.
            Request request = createRequest(original, auth);
            long startNs = System.nanoTime();
            Response response = executeWidgetAction(request, chain);

            // time_refresh is in milliseconds: it is stamped with the current time before a
            // refresh and reset to 0 by a successful refreshToken.
            if (response.code() == 401 && authorizationType.equals("myWelveraLogin") && object != null && !refreshTokenIsExecuted && (time_refresh == 0 || time_refresh < System.currentTimeMillis() + 15)) {
                Log.v("intercept", "refresh token");
                // The stamp is saved before the refresh call. If the refresh fails, the nonzero
                // stamp stays in storage. This interceptor refreshes once per request.
                refreshTokenIsExecuted = true;
                object.put("time_refresh_token_executed", System.currentTimeMillis());
                encryptStorageAndSave("WELVERA_STORAGE_TOKEN", login, object.toString());
                // refreshToken returns null on a non-200 status or an error; an empty string
                // counts as success. The value is not sent directly, because the retry rebuilds
                // auth from the record that refreshToken saved.
                auth = refreshToken(refresh_token, login, refresh_token_url, redirect_url, client_id);
                if (auth != null) {
                    // The 401 response is closed before retrying so its connection is released.
                    response.close();
                    // The recursive call resends the original request. initSecureStorage and
                    // decryption run again, so the freshly saved token is used.
                    return intercept(chain);
                } else return response;

            } else if (response.code() == 401 && authorizationType.equals("myWelveraLogin") && time_refresh != 0) {
                response.close();
                return intercept(chain);

            } else if (response.code() != 200) {
                Log.v("intercept", "error api");
                return response;
            } else {

                Log.v("intercept", "code 200");
                boolean logBody = (level == Level.BODY);
                boolean logHeaders = (logBody || level == Level.HEADERS);
                RequestBody requestBody = request.body();
                boolean hasRequestBody = (requestBody != null);
                Connection connection = chain.connection();
                // The interceptor is added with addInterceptor, where OkHttp provides no
                // connection, so the HTTP/1.1 fallback is what gets logged.
                Protocol protocol = (connection != null) ? connection.protocol() : Protocol.HTTP_1_1;
                String requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' ' + protocol;

                // The constructor sets BODY, so logHeaders is true by default and only the bare
                // start line is logged here. The byte-size suffix appears only at NONE or BASIC.
                Log.d("INTERCEPT", !logHeaders && hasRequestBody ? requestStartMessage + " (" + requestBody.contentLength() + "-byte body)" : requestStartMessage);

                if (logHeaders) {
                    if (hasRequestBody) {
                        if (requestBody.contentType() != null) {
                            Log.d("INTERCEPT_CONTENT_TYPE", "Content-Type: " + requestBody.contentType());
                        }
                        // contentLength() is -1 when the length is unknown, and the line is then
                        // skipped.
                        if (requestBody.contentLength() != -1) {
                            Log.d("INTERCEPT_CONTENTLENGTH", "Content-Length: " + requestBody.contentLength());
                        }
                    }

                    Headers headers = request.headers();
                    for (int i = 0, count = headers.size(); i < count; i++) {
                        String name = headers.name(i);
                        // Skip headers from the request body as they are explicitly logged above.
                        if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                            // Authorization is replaced by "<redacted>", so the token or basic
                            // credentials are not written by this loop.
                            Log.d("HEADERS_NAME", name + ": " + ("Authorization".equalsIgnoreCase(name) ? "<redacted>" : headers.value(i)));
                        }
                    }

                    if (!logBody || !hasRequestBody) {
                        Log.d("REQUEST_METHOD", "--> END " + request.method());

                    } else if (bodyEncoded(request.headers())) {
                        Log.d("REQUEST_METHOD", "--> END " + request.method() + " (encoded body omitted)");
                    } else {
                        // The request has already been sent by executeWidgetAction. Its body is
                        // serialized again into a separate Buffer only for this log.
                        Buffer buffer = new Buffer();
                        requestBody.writeTo(buffer);

                        Charset charset = UTF8;
                        MediaType contentType = requestBody.contentType();
                        if (contentType != null) {
                            charset = contentType.charset(UTF8);
                        }

                        Log.d("BUFFER", buffer.readString(charset));
                        Log.d("BUFFER", "--> END " + request.method()
                                + " (" + requestBody.contentLength() + "-byte body)");
                    }
                }

                // The request logging above runs before this point, so the measured time includes
                // it as well as the round trip up to the response headers.
                long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

                ResponseBody responseBody = response.body();
                long contentLength = responseBody.contentLength();
                // -1 means the server sent no length, so the log says "unknown-length".
                String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
                Log.d("RESPONSE", "<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url()
                        + " (" + tookMs + "ms" + (!logHeaders ? ", " + bodySize + " body" : "") +
                        ')');

                if (logHeaders) {
                    Headers headers = response.headers();
                    for (int i = 0, count = headers.size(); i < count; i++) {
                        Log.d("HEADERS", headers.name(i) + ": " + headers.value(i));
                    }

                    if (!logBody) {
                        Log.d("END ", "<-- END HTTP");

                    } else if (bodyEncoded(response.headers())) {
                        Log.d("", "<-- END HTTP (encoded body omitted)");
                    } else {
                        BufferedSource source = responseBody.source();
                        // Loads the whole body into memory. clone() below reads a copy, so the
                        // caller can still read the body.
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                        Buffer buffer = source.buffer();

                        Charset charset = UTF8;
                        MediaType contentType = responseBody.contentType();
                        if (contentType != null) {
                            try {
                                charset = contentType.charset(UTF8);

                            } catch (UnsupportedCharsetException e) {
                                Log.d("CharsetException", "Couldn't decode the response body; charset is likely malformed.");
                                Log.d("END", "<-- END HTTP");

                                // On this path the response is returned without the Cache-Control
                                // rewrite at the end.
                                return response;
                            }
                        }

                        // A zero-length body skips the content line, but the END line still
                        // reports 0 bytes.
                        if (contentLength != 0) {
                            Log.d("contentLength", buffer.clone().readString(charset));
                        }
                        Log.d("END", "<-- END HTTP (" + buffer.size() + "-byte body)");
                    }
                }

                int maxAge = 3;
                if (NetworkAlertUtility.isConnectingToInternet(context)) {
                    // header() replaces any Cache-Control the server sent. While online, the
                    // response is marked fresh for 3 seconds.
                    return response.newBuilder()
                            .header("Cache-Control", "public, max-age=" + maxAge)
                            .build();
                } else {
                    // 60*60*24*28 = 2,419,200 seconds, so 28 days of staleness are allowed when
                    // offline.
                    int maxStale = 60 * 60 * 24 * 28;
                    return response.newBuilder()
                            .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                            .build();
                }
            }

        } catch (Exception e) {
            Log.e("error intercept", e.getMessage());
            // An IOException is rethrown unchanged. Anything else, such as JSONException or
            // NumberFormatException, is wrapped because intercept may only throw IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /* Create a custom request with parameters */

    private Request createRequest(Request original, String authorization) {

        // header() replaces existing values, so the Accept and Content-Type from ApiInterface's
        // annotations, and any earlier Authorization, are overwritten.
        return original.newBuilder()
                .header(CONNECT_TIMEOUT, "8000")
                .header(READ_TIMEOUT, "8000")
                .header(WRITE_TIMEOUT, "8000")
                .header("Authorization", authorization)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();
    }

    /* Request of each customized action on the widget to the server */

    private Response executeWidgetAction(Request request, Chain chain) throws IOException {

        Response response = null;
        try {
            // The chain's values come from the client's 8-second settings. They are used only when
            // the matching header is missing or empty.
            int connectTimeout = chain.connectTimeoutMillis();
            int readTimeout = chain.readTimeoutMillis();
            int writeTimeout = chain.writeTimeoutMillis();
            String connectNew = request.header(CONNECT_TIMEOUT);
            String readTimeOutNew = request.header(READ_TIMEOUT);
            String writeTimeOutNew = request.header(WRITE_TIMEOUT);

            // An absent or empty header falls back to the chain's timeout. A non-numeric value
            // throws NumberFormatException, which intercept's catch passes on as an IOException.
            int connectTimeNew = !TextUtils.isEmpty(connectNew) ? Integer.valueOf(connectNew) : connectTimeout;
            int readTimeNew = !TextUtils.isEmpty(readTimeOutNew) ? Integer.valueOf(readTimeOutNew) : readTimeout;
            int writeTimeNew = !TextUtils.isEmpty(writeTimeOutNew) ? Integer.valueOf(writeTimeOutNew) : writeTimeout;
            // Each with...Timeout call returns a new chain, so the overrides apply only to this
            // proceed.
            response = chain.withConnectTimeout(connectTimeNew,
                    TimeUnit.MILLISECONDS)
                    .withReadTimeout(readTimeNew, TimeUnit.MILLISECONDS)
                    .withWriteTimeout(writeTimeNew, TimeUnit.MILLISECONDS)
                    .proceed(request);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return response;
    }

    /*
        used to generate a new token
     */

    private String refreshToken(String refreshToken, String login, String url, String redirectUri, String clientId) {
        Response response = null;
        try{
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
            // Values are placed in the form body as given, without URL encoding, and a null
            // argument becomes the text "null".
            RequestBody body = RequestBody.create(mediaType, "grant_type=refresh_token&client_id=" + clientId + "&redirect_uri=" +
                    "" + redirectUri + "&refresh_token=" + refreshToken);
            Request request = new Request.Builder()
                    .url(url )
                    .method("POST", body)
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Accept", "application/json, text/plain, */*")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Sec-Fetch-Site", "cross-site")
                    .addHeader("Sec-Fetch-Mode", "cors")
                    .addHeader("Sec-Fetch-Dest", "empty")
                    .addHeader("Accept-Language", "fr")
                    .build();
             response = client.newCall(request).execute();


             // On 200, body().string() reads and closes the body; the explicit close below covers
             // only the other codes.
             if (response.code()==200) {

                 JSONObject object = new JSONObject(response.body().string());
                 object.put("url_refresh_token", url);
                 object.put("client_id",clientId);
                 object.put("redirect_url",redirectUri);
                 // A stamp of 0 disables intercept's second 401 branch. If the retried request
                 // gets a 401 again, both 401 branches are skipped and that response is returned.
                 object.put("time_refresh_token_executed", 0);
                 encryptStorageAndSave("WELVERA_STORAGE_TOKEN", login, object.toString());
                 return object.optString("access_token");
             }
             response.close();

        }catch (Exception e){
            e.printStackTrace();
        }

          return null;
    }

    /**
     * Any Content-Encoding other than identity, for example gzip, counts as encoded, and the body
     * is then not logged. No header counts as not encoded.
     */
    private boolean bodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }


}
