/*
 * Sends a license query to a fixed HTTPS endpoint on a background thread and hands the JSON reply
 * to listeners. querySink builds the license JSON; sendRequest wraps it as the form field
 * "request", stamps requestId with the current time and starts a RequestThread. post writes the
 * form body, reads the reply and passes it to handleResponse. Replies whose id is not the latest
 * requestId are dropped, and the rest go to the packages, license and hotspot handlers. Listeners
 * are therefore called on the request thread, not the caller's.
 */
package com.dornero.uvs.core.web;

import android.util.Log;

import com.dornero.uvs.core.sink.SinkInfo;
import com.dornero.uvs.core.log.CrashLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebClient {

    // =============================================================================
    // Internal Class - RequestThread
    // =============================================================================
    private class RequestThread extends Thread {
        private List<NameValue> params;
        private long requestId;

        RequestThread(List<NameValue> params, long requestId) {
            this.params = params;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            post(params, requestId);
        }
    }

    private PackageListener packageListener;
    private LicenseListener licenseListener;
    /**
     * 0 means no request or cancelled; otherwise the send time in milliseconds of the latest
     * request.
     */
    private long requestId = 0;


    public void setLicenseListener(LicenseListener listener) {
        licenseListener = listener;
    }


    public void setPackageListener(PackageListener listener) {
        packageListener = listener;
    }


    private void handlePackages(JSONArray packages) throws JSONException {
        CrashLogger.logAssert("UVSWeb", "packages : " + packages.toString());
        int i;

        // With a listener set, count advances once per element, so the index matches the array
        // position: errors at 0 and 2 and a success at 1 report 0, 1 and 2.
        int count = 0;
        for (i = 0; i < packages.length(); i++) {
            JSONObject pkg = packages.getJSONObject(i);

            int result = pkg.getInt("result");
            if (result != HttpURLConnection.HTTP_OK) {
                CrashLogger.logError("UVSWeb", "package error response : " + pkg.toString());
                if (packageListener != null) {
                    // A missing field throws JSONException, which ends the loop; handleResponse
                    // catches it and skips license and hotspot too.
                    String app = pkg.getString("app");

                    packageListener.onPackageError(count++, app);
                } else {
                    CrashLogger.logError("UVSWeb", "OnPackageListener was not set");
                }
            } else {
                String app = pkg.getString("app");
                // Every field here is required; any one missing throws and ends the loop as above.
                int version_code = pkg.getInt("version_code");
                String version_name = pkg.getString("version_name");
                String server = pkg.getString("server");
                String server_scheme = pkg.getString("server_scheme");
                String server_page = pkg.getString("server_page");

                CrashLogger.logAssert("UVSWeb", String.format("%s : version %d (%s), server: %s://%s%s", app, version_code,
                        version_name, server_scheme, server, server_page));
                if (packageListener != null) {
                    packageListener.onPackage(count++, app, version_code, version_name);
                } else {
                    CrashLogger.logError("UVSWeb", "OnPackageListener was not set");
                }
            }
        }
    }


    private void handleLicense(JSONObject license) throws JSONException {
        CrashLogger.logAssert("UVSWeb", "license : " + license.toString());

        int result = license.getInt("result");
        if (result == HttpURLConnection.HTTP_OK) {
            JSONObject mac = license.getJSONObject("mac");
            String macString = mac.getString("mac");
            String supportApp = mac.getString("support_app");
            String activeInfo = mac.getString("active");
            // True only when "active" equals "true" ignoring case: "TRUE" gives true, "1" gives
            // false.
            boolean active = (activeInfo != null && activeInfo.compareToIgnoreCase("true") == 0) ? true : false;

            if (licenseListener != null) {
                licenseListener.onLicense(active, macString, supportApp);
            } else {
                CrashLogger.logError("UVSWeb", "OnLicenseListener was not set");
            }
        } else {
            // The error branch needs a "comment" field, or it throws.
            String comment = license.getString("comment");
            if (licenseListener != null) {
                licenseListener.onError(result, comment);
            } else {
                CrashLogger.logError("UVSWeb", "OnLicenseListener was not set");
            }
        }
    }


    private void handleHotspot(JSONObject hotspot) throws JSONException {
        CrashLogger.logAssert("UVSWeb", "hotspot : " + hotspot.toString());

        int result = hotspot.getInt("result");
        // Hotspot results are only logged; no listener is told.
        if (result != HttpURLConnection.HTTP_OK) {
            CrashLogger.logError("UVSWeb", "hotspot error response : " + hotspot.toString());
        }
    }


    private void handleResponse(String data, long request) {
        CrashLogger.logAssert("UVSWeb", "respose = id: " + request + " \"" + data + "\"");

        // If request A is sent at t1 and B at t2, requestId becomes t2 and A's reply tagged t1 is
        // dropped.
        if (requestId != request) {
            CrashLogger.logError("UVSWeb", "onResponse : invalid response id(" + request + ")");
            return;
        }

        try {
            // Sections are handled in the order packages, license, hotspot; a JSONException in one
            // skips those after it.
            JSONObject root = new JSONObject(data);

            if (root.has("packages")) {
                JSONArray array = root.getJSONArray("packages");
                handlePackages(array);
            }

            if (root.has("license")) {
                JSONObject license = root.getJSONObject("license");
                handleLicense(license);
            }

            if (root.has("hotspot")) {
                JSONObject hotspot = root.getJSONObject("hotspot");
                handleHotspot(hotspot);
            }
        } catch (JSONException je) {
            Log.e("UVSWeb", Log.getStackTraceString(je));
        }
    }


    private JSONObject buildLicenseJson(SinkInfo sinkInfo) throws JSONException{
        JSONObject json = new JSONObject();

        json.put("type", "mac");
        json.put("mac", sinkInfo.getAuthString());

        JSONObject client = new JSONObject();

        // Model and OS combine two values as "a(b)", e.g. model X and code 12 give "X(12)".
        client.put("model", sinkInfo.getDetails().getModel() + "(" + sinkInfo.getDetails().getDeviceCode() + ")");
        client.put("type", sinkInfo.getProductTypeName());
        client.put("os", sinkInfo.getDetails().getOsType() + "(" + sinkInfo.getDetails().getOsVersion() + ")");

        // Three version parts plus a trailing 0, e.g. 1, 2, 3 give [1,2,3,0].
        JSONArray version = new JSONArray();
        version.put(sinkInfo.getVersionPart(0));
        version.put(sinkInfo.getVersionPart(1));
        version.put(sinkInfo.getVersionPart(2));
        version.put(0);
        client.put("version", version);

        json.put("client", client);
        return json;
    }


    private void sendRequest(JSONObject json) {
        List<NameValue> params = new ArrayList<NameValue>();
        params.add(new NameValue("request", json.toString()));

        // Two sends in the same millisecond share an id, so both replies pass the check.
        requestId = System.currentTimeMillis();
        new RequestThread(params, requestId).start();
    }

    public void cancel() {
        // A timestamp never equals 0, so any reply still in flight is dropped.
        requestId = 0;
    }

    public void querySink(SinkInfo sinkInfo) {
        try {
            JSONObject license = buildLicenseJson(sinkInfo);
            JSONObject json = new JSONObject();
            json.put("license", license);
            sendRequest(json);

            CrashLogger.logVerbose("UVSWeb", "querySink - " + license);
        } catch(Exception e) {
            CrashLogger.logError("UVSWeb", "error in querying..." + Log.getStackTraceString(e));
        }
    }


    private void post(List<NameValue> params, long requestId) {
        try {

            URL url = new URL("https://license.example/launcher/");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and each read may take up to 10 s before an exception ends the request.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeForm(params));

            // Closing the writer flushes the body before the response is read.
            writer.close();
            os.close();

            conn.connect();

            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder outStream = new StringBuilder();

            String line;
            // readLine strips line breaks, so the lines are joined with no separator; JSON still
            // parses.
            while ((line = in.readLine()) != null)
                outStream.append(line);

            inputStream.close();
            handleResponse(outStream.toString(), requestId);
        } catch (Exception e) {
        	CrashLogger.logError("UVS", Log.getStackTraceString(e));
        }
    }


    /**
     * Joins UTF-8 URL-encoded pairs with "&", e.g. request={"a":1} becomes
     * request=%7B%22a%22%3A1%7D.
     */
    private String encodeForm(List<NameValue> params) throws UnsupportedEncodingException {
        boolean mIsFirstParam = true;
        StringBuilder sb = new StringBuilder();

        for (NameValue nv : params) {
            if (mIsFirstParam) {
                mIsFirstParam = false;
            } else {
                sb.append("&");
            }

            sb.append(URLEncoder.encode(nv.getName(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(nv.getValue(), "UTF-8"));
        }
        CrashLogger.logAssert("UVSWeb", "data: " + sb.toString());

        return sb.toString();
    }


    public WebClient() {
        init();
    }


    private void init() {

    }

    public interface LicenseListener {
        void onError(int result, String comment);

        void onLicense(boolean active, String mac, String supportApp);
    }

    public interface PackageListener {
        void onPackageError(int index, String app);

        void onPackage(int index, String app, int versionCode, String versionName);
    }

    class NameValue {
        String name;
        String value;

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return name;
        }

        String getValue() {
            return value;
        }
    }
}
