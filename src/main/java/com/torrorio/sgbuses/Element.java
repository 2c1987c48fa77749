/*
 * Holds one bus service at one stop as a shared map of fields and fetches that service's arrival
 * times on background threads. The results are stored as long and short display strings, load
 * colours, a wheelchair-accessible flag and a numeric result code. The loader then sends the
 * FINISHED_LOADING broadcast so other components know to read the fields. startLoading builds the
 * query URL into the map and starts ParseAppSpotData, which parses the JSON reply through
 * setArrivalTime or, in bulk mode, forwards the raw JSON in its own broadcast. The other Runnables
 * are alternative loaders that read the same map and write the same result fields, and report
 * errors as toasts through the shared handler. SharedPreferences keep a short list of recently
 * loaded bus numbers that decides whether a row loads automatically.
 */
package com.torrorio.sgbuses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements Runnable so that startLoadingAgain can run this object's own run(), which scrapes an
 * HTML page from finalParsingURL, while the inner classes are separate Runnables over the same
 * fields.
 */
public class Element implements Runnable {

    /**
     * Row data shared by every loader; the code here reads bus_number, real_stop_id and stop_type,
     * and startLoading writes query_url into it for the worker thread to read.
     */
    public HashMap map;
    Context context;
    /**
     * ARGB colour ints produced by Color.parseColor from each bus's load_clr hex value;
     * setArrivalTime is the only method here that sets them.
     */
    public int nextColor, subsequentColor, thirdColor;

    /**
     * Full display strings such as "Next bus: 5 mins"; a loader thread writes them before it sends
     * its FINISHED_LOADING broadcast.
     */
    String nextArrivalTime;
    String subsequentArrivalTime;
    public String status;
    String thirdArrivalTime;

    /**
     * Compact forms of the same times, such as "5", "Arr" or "N.A.", taken from the same reply as
     * the long strings.
     */
    String nextArrivalTimeShort;
    String subsequentArrivalTimeShort;
    String thirdArrivalTimeShort;

    /**
     * A Handler bound to the thread that constructs this Element; worker threads post error text
     * here so that the Toast is shown on that thread rather than on the worker.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String reply = msg.obj.toString();
            Toast.makeText(context, reply, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Set on the first startLoading call so that repeated calls do not start a second request;
     * nothing in this class clears it.
     */
    boolean hasInitiatedLoading;
    /**
     * When true, ParseAppSpotData forwards the whole JSON reply as a bulk broadcast instead of
     * passing it to setArrivalTime.
     */
    public boolean isBulkArrivalTimeLoading;

    /**
     * Set by a loader just before it sends FINISHED_LOADING, including after a failure, so a true
     * value does not mean the times were found; code tells success apart.
     */
    public boolean hasFinishedLoading;

    public boolean supportArrivalTime;
    public boolean tapped;
    /**
     * Set only from the next bus's wheelchair flag, never from the subsequent bus's.
     */
    public boolean isWab;

    /** Base address of the arrival-time service; runs and tests point it at a stand-in. */
    public static String arrivalTimeServiceURL = "http://nextbus-api.example/android-sgbusesapp/";

    /**
     * Backing object for getString, getInt, getDouble and getJSONObject.
     */
    JSONObject scheduleDict;

    /**
     * Keeps the caller's map by reference, so the query_url entry that startLoading adds is also
     * visible through the caller's map.
     */
    public Element(HashMap dict, Context c) {
        context = c;
        map = dict;
    }

    /**
     * Answers whether this row's bus number is in the saved recent-loads list. For example, with
     * the saved list ["12","174"], bus "174" gives true and bus "7" gives false.
     */
    public Boolean shouldAutoLoadArrivalTime() {
        String busNo = (String) map.get("bus_number");
        SharedPreferences prefs = context.getSharedPreferences(
                "PREFS_LOAD_LOADED_ETA", Context.MODE_PRIVATE);
        // The default "" is not valid JSON, so the JSONArray constructor throws and the catch
        // below falls through to false; a corrupt saved value also gives false.
        String savedString = prefs.getString("last_loaded_buses", "");
        try {
            JSONArray arr = new JSONArray(savedString);
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getString(i).equals(busNo)) {
                    return true;
                }

            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Appends this row's bus number to the recent-loads list read by shouldAutoLoadArrivalTime,
     * keeping at most 20 distinct entries with the oldest first.
     */
    public void saveLastLoadedBusNumber() {
        String busNo = (String) map.get("bus_number");
        SharedPreferences prefs = context.getSharedPreferences(
                "PREFS_LOAD_LOADED_ETA", Context.MODE_PRIVATE);
        // Unlike the reader above, it defaults to "[]" so that the first save starts from an empty
        // array instead of failing.
        String savedString = prefs.getString("last_loaded_buses", "[]");

        try {
            JSONArray arr = new JSONArray(savedString);
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }

            // A number already in the list is left where it is and nothing is written back, so
            // saving an existing entry does not move it to the newest position.
            int index = list.indexOf(busNo);
            if (index == -1) {
                list.add(busNo);
                // Trims from the front, so adding a 21st number drops the entry that was saved
                // earliest.
                while (list.size() > 20) {
                    list.remove(0);
                }

                arr = new JSONArray();
                for (int j = 0; j < list.size(); j++) {
                    arr.put(list.get(j));
                }

                String str = arr.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_loaded_buses", str);
                // commit writes synchronously on the calling thread; any exception in the block is
                // swallowed and the stored list stays as it was.
                editor.commit();
            }

        } catch (Exception e) {

        }
    }

    /**
     * The flag must be set before startLoading, because the worker thread reads it to decide
     * between the bulk broadcast and setArrivalTime.
     */
    public void startLoadingBulkArrivalTime() {
        isBulkArrivalTimeLoading = true;
        startLoading();
    }

    public void startLoading() {
        try {
            Integer.parseInt((String) map.get("stop_type"));
        } catch (Exception e) {
        }

        // Only the first call builds the URL and starts a thread; later calls return without doing
        // anything because hasInitiatedLoading stays true.
        if (!hasInitiatedLoading) {
            hasInitiatedLoading = true;

            // With real_stop_id "01012" and bus_number "7", the query ends in
            // "?busstop=01012&svc=7"; without a bus_number the svc parameter is left out.
            String query = arrivalTimeServiceURL + "getarrivaltimefromLTA?busstop="
                    + map.get("real_stop_id");

            if (map.containsKey("bus_number")) {
                query += "&svc=" + map.get("bus_number");
            }

            // Handing the URL over through the shared map is how ParseAppSpotData, which takes no
            // arguments, finds what to fetch.
            map.put("query_url", query);

            ParseAppSpotData newRequest = new ParseAppSpotData();
            new Thread(newRequest).start();
        }
    }

    /**
     * Runs on the ParseAppSpotData worker thread. It finds the result whose service_no equals this
     * row's bus number and converts its three buses' t, wab and load_clr values into the display
     * fields. It sets code to 200 on a match and to 0 otherwise, then broadcasts FINISHED_LOADING.
     */
    public void setArrivalTime(JSONObject result) {

        String busNumber = (String) map.get("bus_number");
        Log.d("app spot", (String) map.get("real_stop_id"));
        Log.d("result", "" + result);
        Map data = new HashMap();
        data.put("bus_number", map.get("bus_number"));
        data.put("real_stop_id", map.get("real_stop_id"));

        data.put("model", Build.MODEL);

        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        // The carrier entry is added only when the operator name is not null.
        if (carrierName != null) {
            data.put("carrier", carrierName);
        }

        try {
            String result_status = result.getString("result_status");
            // Any result_status other than "OK" skips parsing and leaves code at 0.
            if (result_status.equals("OK")) {
                JSONArray results = result.getJSONArray("results");
                boolean foundBusNumber = false;
                // Every result is scanned without breaking, so if two entries share the service
                // number, the later one's values overwrite the earlier ones.
                for (int i = 0; i < results.length(); i++) {
                    JSONObject busInfo = (JSONObject) results.get(i);
                    String service_no = busInfo.getString("service_no");
                    // An exact, case-sensitive comparison, unlike the case-insensitive one the XML
                    // loaders use.
                    if (service_no.equals(busNumber)) {
                        int t1 = busInfo.getJSONObject("nextbus").getInt("t");

                        int wab1 = busInfo.getJSONObject("nextbus").getInt("wab");

                        int t2 = busInfo.getJSONObject("subsequentbus")
                                .getInt("t");
                        int wab2 = busInfo.getJSONObject("subsequentbus")
                                .getInt("wab");

                        int t3 = busInfo.getJSONObject("thirdbus").getInt("t");
                        int wab3 = busInfo.getJSONObject("thirdbus").getInt(
                                "wab");

                        String t1String;
                        String t1StringShort;
                        // Encoding of t: 0 gives "Arriving"/"Arr", -1 "No estimate available", -2
                        // "Not operating now" (both with an empty short form), and any other value
                        // such as 7 gives "7 mins"/"7".
                        if (t1 == 0) {
                            t1String = "Arriving";
                            t1StringShort = "Arr";
                        } else if (t1 == -1) {
                            t1String = "No estimate available";
                            t1StringShort = "";
                        } else if (t1 == -2) {
                            t1String = "Not operating now";
                            t1StringShort = "";
                        } else {
                            t1String = t1 + " mins";
                            t1StringShort = t1 + "";
                        }

                        String t2String;
                        String t2StringShort;
                        if (t2 == 0) {
                            t2String = "Arriving";
                            t2StringShort = "Arr";
                        } else if (t2 == -1) {
                            t2String = "No estimate available";
                            t2StringShort = "";
                        } else if (t2 == -2) {
                            t2String = "Not operating now";
                            t2StringShort = "";
                        } else {
                            t2String = t2 + " mins";
                            t2StringShort = t2 + "";
                        }

                        String t3String;
                        String t3StringShort;
                        if (t3 == 0) {
                            t3String = "Arriving";
                            t3StringShort = "Arr";
                        } else if (t3 == -1) {
                            t3String = "No estimate available";
                            t3StringShort = "";
                        } else if (t3 == -2) {
                            t3String = "Not operating now";
                            t3StringShort = "";
                        } else {
                            t3String = t3 + " mins";
                            t3StringShort = t3 + "";
                        }

                        // wab equal to 1 adds " (WAB)" to the long string for the next and
                        // subsequent buses; the third bus's wab value is read but not applied to
                        // any string.
                        if (wab1 == 1) {
                            isWab = true;
                            t1String += " (WAB)";
                        }

                        if (wab2 == 1) {
                            t2String += " (WAB)";
                        }

                        // colours that cannot be read fall back to white
                        String nextColorHex = "FFFFFF";
                        String subsequentColorHex = "FFFFFF";
                        String thirdColorHex = "FFFFFF";

                        // The three reads run in order, so if the subsequent bus has no load_clr,
                        // the next bus keeps its loaded colour while the remaining two stay
                        // "FFFFFF".
                        try {
                            nextColorHex = (String) busInfo.getJSONObject(
                                    "nextbus").get("load_clr");
                            subsequentColorHex = (String) busInfo
                                    .getJSONObject("subsequentbus").get(
                                            "load_clr");
                            thirdColorHex = (String) busInfo.getJSONObject(
                                    "thirdbus").get("load_clr");
                        } catch (Exception e) {
                            Log.d("exception", "" + e);
                        }

                        // Color.parseColor throws IllegalArgumentException on a malformed hex
                        // value; that exception reaches the outer catch, which sets code to 0 even
                        // though the times were parsed.
                        nextColor = Color.parseColor("#" + nextColorHex);
                        subsequentColor = Color.parseColor("#"
                                + subsequentColorHex);
                        thirdColor = Color.parseColor("#" + thirdColorHex);

                        nextArrivalTime = ("Next bus: " + t1String);
                        // "&nbsp;" entities are removed from the subsequent and third strings
                        // only.
                        subsequentArrivalTime = "Subsequent bus: "
                                + t2String.replace("&nbsp;", "");
                        thirdArrivalTime = "Third bus: "
                                + t3String.replace("&nbsp;", "");

                        nextArrivalTimeShort = t1StringShort;
                        subsequentArrivalTimeShort = t2StringShort;
                        thirdArrivalTimeShort = t3StringShort;

                        // 200 marks success for whoever reads code after the broadcast; a later
                        // non-matching entry does not reset it.
                        code = 200;
                        foundBusNumber = true;
                    }
                }
                // No entry carried this row's bus number, so the request counts as a failure.
                if (foundBusNumber == false) {
                    code = 0;
                }
            } else {
                code = 0;
            }
        } catch (Exception e) {
            Log.d("failed", ">>>>>");
            code = 0;
        }

        // Reached on every path through this method, so listeners are always told that loading
        // ended, whether it succeeded or failed.
        hasFinishedLoading = true;

        Intent intent = new Intent(context.getString(R.string.FINISHED_LOADING));
        context.sendBroadcast(intent);

    }

    public void onBulkArrivalTimeLoaded() {

    }

    /**
     * Starts this object's own run() on a new thread, which fetches finalParsingURL rather than
     * the query_url. It does not check or set hasInitiatedLoading, so each call starts another
     * fetch.
     */
    public void startLoadingAgain() {
        new Thread(this).start();
    }

    String userAgentString;

    /**
     * Returns the value's toString(), or null when the key is absent because the resulting
     * NullPointerException is caught.
     */
    public String getStringFromMap(String key) {
        try {
            return map.get(key).toString();
        } catch (Exception e) {
            
        }

        return null;
    }

    public String getString(String key) {
        try {
            return scheduleDict.getString(key);
        } catch (JSONException e) {
            
        }

        return null;
    }

    /**
     * Returns -1 both for a missing key and when scheduleDict is null, so a stored value of -1
     * cannot be told apart from absence.
     */
    public int getInt(String key) {
        try {
            return scheduleDict.getInt(key);
        } catch (JSONException | NullPointerException e) {
        }

        return -1;
    }

    /**
     * -1 is returned when the key is missing or not numeric.
     */
    public double getDouble(String key) {
        try {
            return scheduleDict.getDouble(key);
        } catch (JSONException e) {

        }

        return -1;
    }

    /**
     * Returns null when the key is missing or the value is not a JSON object.
     */
    public JSONObject getJSONObject(String key) {
        try {
            return scheduleDict.getJSONObject(key);
        } catch (JSONException e) {
            
        }

        return null;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, with read returning -1 at end of stream,
     * and returns the whole body as one String. The stream is left open.
     */
    public static String slurp(final InputStream is) throws IOException {
        final byte[] buffer = new byte[4096];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (;;) {
            int rsz = is.read(buffer);
            if (rsz == -1)
                break;
            out.write(buffer, 0, rsz);
        }
        // ByteArrayOutputStream.toString() decodes with the platform default charset.
        return out.toString();
    }

    /**
     * Result of the last load: 200 after a successful parse and 0 after a failure. Its initial
     * value is 0, and some failure paths leave it unchanged.
     */
    int code;

    /**
     * Page address used by run(); it is not set anywhere in this class.
     */
    String finalParsingURL;

    /**
     * Scrapes an HTML page by string searching. It cuts the text from "Service <bus number>", then
     * takes the next and subsequent times from the fragments that follow. It broadcasts
     * FINISHED_LOADING whether the fetch succeeded or not.
     */
    public void run() {

        String url = finalParsingURL;

        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl
                    .openConnection();
            conn.setRequestProperty("User-Agent", userAgentString);
            String str = null;

            // On any status other than 200, nothing is parsed and code keeps its previous value.
            if (conn.getResponseCode() == 200) {
                InputStream inputStream = conn.getInputStream();
                str = slurp(inputStream);

                try {
                    // If the service heading is absent, indexOf returns -1 and substring(-1)
                    // throws, which the catch below turns into code 0.
                    str = str.substring(str.indexOf("Service "
                            + map.get("bus_number")));

                    int index1 = str.indexOf("Next bus");
                    // With no "Next bus" label, the text before the first "</font>", with "<br>"
                    // tags removed, is used as the whole message and the subsequent time is
                    // cleared.
                    if (index1 == -1) {
                        String truncated = str.replace("<br>", "");
                        nextArrivalTime = truncated.substring(0,
                                truncated.indexOf("</font>"));
                        subsequentArrivalTime = "";
                        code = 200;
                    } else {
                        String truncated = str.substring(index1);
                        String nextString = truncated.substring(0,
                                truncated.indexOf("<br>"));

                        // A next-bus fragment containing "enter" is treated as a failure and code
                        // is set to 0.
                        if (nextString.indexOf("enter") != -1) {
                            code = 0;
                        } else {
                            code = 200;
                            // For "Service 7<br>Next bus: 5 mins<br>Subsequent bus: 12
                            // mins</font>", nextString is "Next bus: 5 mins" and the text from
                            // "Sub" up to the next "<" is "Subsequent bus: 12 mins".
                            String truncated2 = str
                                    .substring(str.indexOf("Sub"));
                            String subsequentString = truncated2.substring(0,
                                    truncated2.indexOf("<"));
                            nextArrivalTime = nextString;
                            subsequentArrivalTime = subsequentString;
                        }

                    }
                } catch (Exception e) {
                    // error loading listing
                    Log.d("loading listing fail", e.toString());
                    code = 0;
                }
            }

        } catch (MalformedURLException e) {
            // These outer catches leave code unchanged, so a failed fetch can keep the value from
            // an earlier load.
            Log.d("Error", "MalformedURLException");
        } catch (SocketException e) {
            Log.d("SocketException", e.getMessage());
        } catch (IOException e) {
            Log.d("IOException", e.toString());
        }

        // Reached after every outcome, including non-200 replies and I/O errors.
        hasFinishedLoading = true;

        Intent intent = new Intent(context.getString(R.string.FINISHED_LOADING));
        context.sendBroadcast(intent);

    }

    
    /**
     * The loader that startLoading starts. It GETs query_url and, on HTTP 200, parses the body as
     * JSON, then either forwards it or hands it to setArrivalTime.
     */
    class ParseAppSpotData implements Runnable {
        public void run() {
            String query = (String) map.get("query_url");

            try {
                HttpClient httpclient = new DefaultHttpClient();

                HttpGet getMethod = new HttpGet(query);

                HttpResponse response = httpclient.execute(getMethod);
                HttpEntity entity = response.getEntity();

                if (response.getStatusLine().getStatusCode() == 200) {
                    String str = EntityUtils.toString(entity);
                    JSONObject result = new JSONObject(str);

                    // In bulk mode, the raw JSON text goes out in the
                    // "sg.nextbus.bulkloadingcompleted" broadcast only when result_status is "OK".
                    // This path neither sets hasFinishedLoading nor sends FINISHED_LOADING.
                    if (isBulkArrivalTimeLoading) {
                        if (result.getString("result_status").equals("OK")) {
                            Intent intent = new Intent(
                                    "sg.nextbus.bulkloadingcompleted");
                            intent.putExtra("JSON", str);
                            context.sendBroadcast(intent);
                        }
                    } else {
                        // setArrivalTime sets the result fields and sends the finished broadcast
                        // itself.
                        setArrivalTime(result);
                    }
                } else {
                    // A non-200 reply is reported as a finished failure so that listeners stop
                    // waiting.
                    code = 0;
                    hasFinishedLoading = true;

                    Intent intent = new Intent(
                            context.getString(R.string.FINISHED_LOADING));
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                // Catches network errors, malformed JSON and anything thrown by setArrivalTime
                // before its own try block, then reports a finished failure.
                Log.d("Failed Parsing", "xxxxxxxxxxxxx" + e);

                code = 0;
                hasFinishedLoading = true;

                Intent intent = new Intent(
                        context.getString(R.string.FINISHED_LOADING));
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * A loader driven by a stored request template. It POSTs a payload built from this row's stop
     * and service to the URL in the template, then reads the two next times from a "Table" element
     * in the XML reply whose service number matches.
     */
    class ParseTemplateRequest implements Runnable {
        public void run() {
            String file_name = "REQUEST_TEMPLATE";
            SharedPreferences prefs = context.getSharedPreferences(file_name,
                    Context.MODE_PRIVATE);
            // With no stored template, savedString is null and the JSONObject constructor below
            // throws; the catch shows that error as a toast and sets code to 0.
            String savedString = prefs.getString("request_template", null);

            String list_key = "smrt";

            String real_stop_id = (String) map.get("real_stop_id");
            String bus_service = (String) map.get("bus_number");

            try {
                // The stored object wraps a "request_template" object, and the entry under
                // list_key inside it supplies url, header, instruction, http_method and
                // payload_template.
                JSONObject template = new JSONObject(savedString);
                template = template.getJSONObject("request_template");
                JSONObject request_template = template.getJSONObject(list_key);
                String url = request_template.getString("url");
                JSONObject header = request_template.getJSONObject("header");
                JSONObject instructions = request_template
                        .getJSONObject("instruction");
                String http_method = request_template.getString("http_method");

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost method = new HttpPost(url);

                // Each key of the header object becomes a request header carrying that key's
                // string value.
                Iterator<String> iter = header.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = header.getString(key);
                    method.setHeader(key, value);
                }

                String payload_template = request_template
                        .getString("payload_template");
                // For payload "stop=__REAL_STOP_ID&svc=__BUS_SERVICE" with stop "01012" and bus
                // "7", the body sent is "stop=01012&svc=7".
                payload_template = payload_template.replace("__REAL_STOP_ID",
                        (CharSequence) map.get("real_stop_id"));
                payload_template = payload_template.replace("__BUS_SERVICE",
                        (CharSequence) map.get("bus_number"));

                HttpEntity se = new StringEntity(payload_template);
                method.setEntity(se);

                HttpResponse response = httpclient.execute(method);
                HttpEntity entity = response.getEntity();

                if (response.getStatusLine().getStatusCode() == 200) {
                    String str = EntityUtils.toString(entity);

                    Log.d(">>>>>>>>> response", str);

                    // getBytes() encodes with the platform default charset before the XML parser
                    // reads the bytes.
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            str.getBytes());
                    DocumentBuilderFactory dbf = DocumentBuilderFactory
                            .newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(bais);

                    // normalize text representation
                    doc.getDocumentElement().normalize();

                    // Every Table element is checked, and a later match overwrites the fields set
                    // by an earlier one.
                    NodeList tables = doc.getElementsByTagName("Table");

                    for (int i = 0; i < tables.getLength(); i++) {
                        org.w3c.dom.Element table = (org.w3c.dom.Element) tables
                                .item(i);

                        org.w3c.dom.Element service_no = (org.w3c.dom.Element) table
                                .getElementsByTagName("Bus_Service_Number")
                                .item(0);

                        String service_no_string = service_no.getChildNodes()
                                .item(0).getNodeValue();

                        Log.d(">>>>>>>>> service_no", service_no_string);

                        // The service numbers are compared case-insensitively.
                        if (service_no_string.toLowerCase().equals(
                                bus_service.toLowerCase())) {

                            org.w3c.dom.Element A1 = (org.w3c.dom.Element) table
                                    .getElementsByTagName("A1").item(0);
                            org.w3c.dom.Element wheel1 = (org.w3c.dom.Element) table
                                    .getElementsByTagName("WheelChairIco1")
                                    .item(0);

                            String duration_next_string = A1.getChildNodes()
                                    .item(0).getNodeValue();
                            String wheel1_value = wheel1.getChildNodes()
                                    .item(0).getNodeValue();

                            Log.d(">>>>>>>>> next", duration_next_string);

                            org.w3c.dom.Element A2 = (org.w3c.dom.Element) table
                                    .getElementsByTagName("A2").item(0);
                            org.w3c.dom.Element wheel2 = (org.w3c.dom.Element) table
                                    .getElementsByTagName("WheelChairIco2")
                                    .item(0);

                            String duration_subsequent_string = A2
                                    .getChildNodes().item(0).getNodeValue();
                            String wheel2_value = wheel2.getChildNodes()
                                    .item(0).getNodeValue();

                            // The short forms drop the minutes suffix, so "5 Mins" becomes "5",
                            // and "Arrived" becomes "Arr"; the subsequent time also has "&nbsp;"
                            // removed.
                            nextArrivalTimeShort = duration_next_string
                                    .replace(" Mins", "").replace(" mins", "")
                                    .replace("Arrived", "Arr");
                            subsequentArrivalTimeShort = duration_subsequent_string
                                    .replace(" Mins", "").replace(" mins", "")
                                    .replace("&nbsp;", "");

                            // When the next bus is "N/A", both short forms are set to "N.A.",
                            // whatever the subsequent value was.
                            if (nextArrivalTimeShort.equals("N/A")) {
                                nextArrivalTimeShort = "N.A.";
                                subsequentArrivalTimeShort = "N.A.";
                            }

                            // The wheelchair icon text must be exactly "True" for " (WAB)" to be
                            // added; unlike the other loaders, this one does not set isWab.
                            if (wheel1_value.equals("True")) {
                                duration_next_string += " (WAB)";
                            }

                            if (wheel2_value.equals("True")) {
                                duration_subsequent_string += " (WAB)";
                            }

                            nextArrivalTime = ("Next bus: "
                                    + duration_next_string);

                            subsequentArrivalTime = ("Subsequent bus: "
                                    + duration_subsequent_string
                                    .replace("&nbsp;", ""));
                            code = 200;
                        }
                    }

                }

            } catch (Exception e) {
                // The toast is posted through the handler because the exception is caught on the
                // worker thread.
                String error = "Error: " + e.toString();
                Message msg = new Message();
                msg.obj = error;
                handler.sendMessage(msg);

                Log.d("Failed parsing appspot", "xxxxxxxxxxxxx" + e);

                e.printStackTrace();

                code = 0;
            }

            // If no Table matched, code keeps its previous value while the finished broadcast
            // still goes out.
            hasFinishedLoading = true;

            Intent intent = new Intent(
                    context.getString(R.string.FINISHED_LOADING));
            context.sendBroadcast(intent);
        }
    }

    /**
     * A loader that calls the operator's open nextbus XML API directly. It sends the service,
     * stop, a key, this device's IP and ID, then decodes the next and subsequent bus times and
     * wheelchair/delay codes for the matching result.
     */
    class ParseSBSAPIDirectly implements Runnable {
        public void run() {

            String service_no = (String) map.get("bus_number");

            String real_stop_id = (String) map.get("real_stop_id");

            String deviceId = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

            // This address is sent when no non-loopback interface address is found or when listing
            // the interfaces fails.
            String ipString = "192.168.1.1";

            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String ip = inetAddress.getHostAddress();

                            // the last non-loopback address wins
                            ipString = Formatter
                                    .formatIpAddress(inetAddress.hashCode());

                        }
                    }
                }
            } catch (SocketException ex) {
            }

            // Removes any "%" characters so that the value can go into the query string as it is.
            if (ipString.contains("%")) {
                ipString = ipString.replace("%", "");
            }

            String iriskey = "YOUR_IRIS_KEY";

            // The parameters are concatenated without URL encoding, so the service number, stop ID
            // and device ID are sent as they stand.
            String URL = "http://www.sbstransit.com.sg/open_api/nextbus.aspx?"
                    + "svc=" + service_no + "&busstop=" + real_stop_id
                    + "&iriskey=" + iriskey + "&IP=" + ipString + "&UDID="
                    + deviceId + "&OS=android&name=SGBuses";

            try {
                URL url = new URL(URL);

                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // url.openStream() performs a plain GET, and the DOM parser reads the reply
                // straight from that stream.
                InputStream inputStream = url.openStream();
                Document doc = db.parse(new InputSource(inputStream));

                // normalize text representation
                doc.getDocumentElement().normalize();

                NodeList results = doc.getElementsByTagName("result");

                // Results are matched case-insensitively on service_no; if more than one matches,
                // the later one wins.
                for (int i = 0; i < results.getLength(); i += 1) {

                    org.w3c.dom.Element result = (org.w3c.dom.Element) results
                            .item(i);

                    org.w3c.dom.Element service_no_element = (org.w3c.dom.Element) result
                            .getElementsByTagName("service_no").item(0);

                    String service_no_from_SBS = service_no_element.getChildNodes()
                            .item(0).getNodeValue();

                    if (service_no_from_SBS.toLowerCase().equals(
                            service_no.toLowerCase())) {

                        org.w3c.dom.Element nextbus_element = (org.w3c.dom.Element) result
                                .getElementsByTagName("nextbus").item(0);

                        org.w3c.dom.Element subsequentbus_element = (org.w3c.dom.Element) result
                                .getElementsByTagName("subsequentbus").item(0);

                        String t_value, t_wab, t_subsequent, t_wab_subsequent;

                        t_value = nextbus_element.getElementsByTagName("t")
                                .item(0).getChildNodes().item(0).getNodeValue();
                        t_wab = nextbus_element.getElementsByTagName("wab")
                                .item(0).getChildNodes().item(0).getNodeValue();
                        t_subsequent = subsequentbus_element
                                .getElementsByTagName("t").item(0)
                                .getChildNodes().item(0).getNodeValue();
                        t_wab_subsequent = subsequentbus_element
                                .getElementsByTagName("wab").item(0)
                                .getChildNodes().item(0).getNodeValue();

                        // A non-numeric t or wab value throws NumberFormatException, which reaches
                        // the catch below and is shown as an XML parsing error with code 0.
                        int t_int = Integer.parseInt(t_value);
                        int t_wab_int = Integer.parseInt(t_wab);
                        int t_subsequent_int = Integer.parseInt(t_subsequent);
                        int t_wab_subsequent_int = Integer
                                .parseInt(t_wab_subsequent);

                        String t_string;
                        String t_string_short;
                        // Here -1 and -2 use "N.A." as the short form, unlike the empty string in
                        // setArrivalTime.
                        if (t_int == 0) {
                            t_string = "Arriving";
                            t_string_short = "Arr";
                        } else if (t_int == -1) {
                            t_string = "No prediction available";
                            t_string_short = "N.A.";
                        } else if (t_int == -2) {
                            t_string = "Not operating now";
                            t_string_short = "N.A.";
                        } else {
                            t_string = t_int + " mins";
                            t_string_short = t_int + "";
                        }

                        String t_string_subsequent;
                        String t_string_subsequent_short;
                        if (t_subsequent_int == 0) {
                            t_string_subsequent = "Arriving";
                            t_string_subsequent_short = "Arr";
                        } else if (t_subsequent_int == -1) {
                            t_string_subsequent = "No prediction available";
                            t_string_subsequent_short = "N.A.";
                        } else if (t_subsequent_int == -2) {
                            t_string_subsequent = "Not operating now";
                            t_string_subsequent_short = "N.A.";
                        } else {
                            t_string_subsequent = t_subsequent_int + " mins";
                            t_string_subsequent_short = t_subsequent_int + "";
                        }

                        // wab codes: 1 adds " (WAB)", 2 adds " (WAB) (delayed)" and 3 adds "
                        // (delayed)". For example, t 4 with wab 2 gives "4 mins (WAB) (delayed)".
                        // isWab is set for all three codes, and only by the next bus.
                        if (t_wab_int == 1) {
                            isWab = true;
                            t_string += " (WAB)";
                        } else if (t_wab_int == 2) {
                            isWab = true;
                            t_string += " (WAB) (delayed)";
                        } else if (t_wab_int == 3) {
                            isWab = true;
                            t_string += " (delayed)";
                        }

                        if (t_wab_subsequent_int == 1) {
                            t_string_subsequent += " (WAB)";
                        } else if (t_wab_subsequent_int == 2) {
                            t_string_subsequent += " (WAB) (delayed)";
                        } else if (t_wab_subsequent_int == 3) {
                            t_string_subsequent += " (delayed)";
                        }

                        String nextString = ("Next bus: " + t_string);
                        String subsequentString = ("Subsequent bus: " + t_string_subsequent
                                .replace("&nbsp;", ""));

                        nextArrivalTime = nextString;
                        subsequentArrivalTime = subsequentString;

                        nextArrivalTimeShort = t_string_short;
                        subsequentArrivalTimeShort = t_string_subsequent_short;

                        code = 200;
                    }
                }

            } catch (Exception e) {

                // Exception text can contain the request URL, so the iriskey value is replaced
                // with asterisks before the text is shown in a toast.
                String error = ("Error parsing xml: " + e.toString());
                error = error.replace("YOUR_IRIS_KEY",
                        "*****");
                Message msg = new Message();
                msg.obj = error;
                handler.sendMessage(msg);

                Log.d("failed parsing xml", "error : " + e);
                code = 0;
            }

            // Sent after success, no match or an error alike; with no matching result, code keeps
            // its previous value.
            hasFinishedLoading = true;

            Intent intent = new Intent(
                    context.getString(R.string.FINISHED_LOADING));
            context.sendBroadcast(intent);

        }
    }

    /**
     * A loader for a JSON reply that holds an "info" array. It matches bsvc exactly against this
     * row's bus number and reads arr1/arr2 as minutes and wc1/wc2 as wheelchair flags for the next
     * two buses.
     */
    class ParsePublicTransportData2 implements Runnable {
        public void run() {

            String query = (String) map.get("query_url");
            String busNoToBeLoaded = (String) map.get("bus_number");

            String real_stop_id = (String) map.get("real_stop_id");

            try {
                URL url = new URL(query);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestProperty("User-Agent", userAgentString);

                // A non-200 reply sets code to 0 and still reaches the finished broadcast at the
                // end.
                if (conn.getResponseCode() != 200) {
                    code = 0;
                } else {

                    InputStream inputStream = conn.getInputStream();

                    String str = slurp(inputStream);

                    JSONObject result = new JSONObject(str);

                    // A reply without "info" is treated as an error, and its result_status value
                    // is shown in the toast.
                    if (result.has("info")) {

                        JSONArray info = result.getJSONArray("info");

                        boolean foundBusNumber = false;
                        for (int i = 0; i < info.length(); i++) {
                            JSONObject busInfo = (JSONObject) info.get(i);
                            String service_no = busInfo.getString("bsvc");
                            if (service_no.equals(busNoToBeLoaded)) {

                                int t1, t2, wab1, wab2;
                                String t1_string, t2_string;

                                try {
                                    t1_string = busInfo.getString("arr1");
                                    String t2_string2 = busInfo
                                            .getString("arr2");

                                    t1 = Integer.parseInt(t1_string);
                                    wab1 = Integer.parseInt(busInfo
                                            .getString("wc1"));

                                    t2 = Integer.parseInt(t2_string2);
                                    wab2 = Integer.parseInt(busInfo
                                            .getString("wc2"));

                                    String as1;
                                    // Any positive value gives "N mins", 0 gives "Arriving"/"Arr"
                                    // and any negative value gives "No prediction
                                    // available"/"N.A.", so -1 and -2 are not told apart here.
                                    if (t1 > 0) {
                                        t1_string = (t1 + " mins");
                                        as1 = "" + t1;
                                    } else if (t1 == 0) {
                                        t1_string = "Arriving";
                                        as1 = "Arr";
                                    } else {
                                        t1_string = "No prediction available";
                                        as1 = "N.A.";
                                    }

                                    String as2;
                                    if (t2 > 0) {
                                        t2_string = (t2 + " mins");
                                        as2 = "" + t2;
                                    } else if (t2 == 0) {
                                        t2_string = "Arriving";
                                        as2 = "Arr";
                                    } else {
                                        t2_string = "No prediction available";
                                        as2 = "N.A.";
                                    }

                                    if (wab1 == 1) {
                                        isWab = true;
                                        t1_string += " (WAB)";
                                    }

                                    if (wab2 == 1) {
                                        t2_string += " (WAB)";
                                    }

                                    nextArrivalTime = ("Next bus: "
                                            + t1_string);

                                    subsequentArrivalTime = ("Subsequent bus: " + t2_string
                                            .replace("&nbsp;", ""));

                                    nextArrivalTimeShort = (as1);

                                    subsequentArrivalTimeShort = (as2);

                                    code = 200;
                                } catch (Exception e) {
                                    // If any of the four fields is missing or not an integer, both
                                    // long strings get a generic no-prediction text, code is still
                                    // 200 and the short forms keep their earlier values.
                                    nextArrivalTime = ("Next bus: no prediction available");

                                    subsequentArrivalTime = ("Subsequent bus: no prediction available");
                                    code = 200;

                                }

                                foundBusNumber = true;

                            }
                        }

                        // No info entry matched the bus number, so a "no matches" toast is shown
                        // and the load is marked failed.
                        if (foundBusNumber == false) {
                            String error = "Error: no matches found";

                            Message msg = new Message();
                            msg.obj = error;

                            handler.sendMessage(msg);
                            code = 0;
                        }

                    } else {
                        // getString throws if result_status is also missing; the outer catch then
                        // sets code to 0 without a toast.
                        String error = "Error: result status: "
                                + result.getString("result_status");


                        Message msg = new Message();
                        msg.obj = error;

                        handler.sendMessage(msg);
                        code = 0;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();

                code = 0;
            }

            // Reached on every path, after code has been set for this attempt.
            hasFinishedLoading = true;

            Intent intent = new Intent(
                    context.getString(R.string.FINISHED_LOADING));
            context.sendBroadcast(intent);
        }
    }

    /**
     * A loader that scrapes an HTML table line by line. It finds the first line containing both
     * the bus number and the stop ID, then takes the next two lines holding "<td" as the next and
     * subsequent bus cells.
     */
    class ParsePublicTransportData implements Runnable {

        public void run() {

            String query = (String) map.get("query_url");
            String busNoToBeLoaded = (String) map.get("bus_number");

            String real_stop_id = (String) map.get("real_stop_id");

            try {
                URL url = new URL(query);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestProperty("User-Agent", userAgentString);

                if (conn.getResponseCode() != 200) {
                    code = 0;
                } else {

                    InputStream inputStream = conn.getInputStream();

                    String str = slurp(inputStream);
                    // The parsing below assumes the matching row and each of the following cells
                    // start on their own lines of the page.
                    String[] lines = str.split("\n");

                    List<String> list = new ArrayList<String>();

                    // collect the first two table cells after the matching row
                    boolean found = false;
                    // Each line is checked for a cell before the match test, so the matching
                    // line's own cells are not collected; only later lines are. Matching is
                    // substring containment, not exact cell equality.
                    for (int i = 0; i < lines.length; i++) {
                        String line_check = lines[i];
                        if (found && line_check.indexOf("<td") != -1) {

                            list.add(line_check);
                        }
                        if (line_check.indexOf(busNoToBeLoaded) != -1
                                && line_check.indexOf(real_stop_id) != -1) {

                            found = true;
                        }

                        // The loop stops once two cells are held; with fewer than two by the end
                        // of the page, code is set to 0.
                        if (list.size() == 2) {
                            break;
                        }
                    }

                    if (list.size() == 2) {
                        String nextBus = list.get(0);
                        // The non-greedy pattern removes each tag separately, so "<td class=x>3
                        // Mins</td>" becomes "3 Mins".
                        nextBus = nextBus.replaceAll("\\<.*?>", "");

                        String subsequentBus = list.get(1);
                        subsequentBus = subsequentBus.replaceAll("\\<.*?>", "");

                        // Only the next bus's "Arr" is widened to "Arriving"; the subsequent bus
                        // text is kept as the page shows it.
                        nextBus = nextBus.replace("Arr", "Arriving");

                        nextArrivalTime = ("Next bus: " + nextBus.replace(
                                "&nbsp;", ""));

                        subsequentArrivalTime = ("Subsequent bus: " + subsequentBus
                                .replace("&nbsp;", ""));

                        nextArrivalTimeShort = nextBus.replace("&nbsp;", "");
                        subsequentArrivalTimeShort = subsequentBus.replace(
                                "&nbsp;", "");

                        // Turns the widened form back to "Arr" for the short string, and " Mins"
                        // is then removed, so "3 Mins" becomes "3".
                        if (nextArrivalTimeShort.contains("Arriving")) {
                            nextArrivalTimeShort = "Arr";
                        }

                        nextArrivalTimeShort = nextArrivalTimeShort.replace(
                                " Mins", "");
                        subsequentArrivalTimeShort = subsequentArrivalTimeShort
                                .replace(" Mins", "");

                        code = 200;
                    } else {
                        code = 0;
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();

                code = 0;
            }

            // The finished broadcast follows success, a missing row and errors alike.
            hasFinishedLoading = true;

            Intent intent = new Intent(
                    context.getString(R.string.FINISHED_LOADING));
            context.sendBroadcast(intent);
        }
    }

}
