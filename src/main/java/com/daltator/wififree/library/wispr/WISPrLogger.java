/*
 * Logs a device into a captive-portal hotspot using the WISPr protocol and can later log it off.
 * connect starts a background task that fetches a test page, follows up to five redirects until a
 * WISPAccessGatewayParam XML block or a LoginURL tag is found, posts credentials to that login
 * URL, and parses the XML reply into a response code. A successful login stores its logoff URL
 * both in memory and in connection preferences, and disconnect later posts the credentials to that
 * URL on another task. All callers share one singleton instance and a static Context that
 * initialize must set before connect can log in.
 */
package com.daltator.wififree.library.wispr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Xml;

import com.daltator.wififree.library.http.HttpLibrary;
import com.daltator.wififree.library.http.HttpResponseData;
import com.daltator.wififree.library.models.SSIDModel;
import com.daltator.wififree.library.ssids.SSIDSManager;
import com.daltator.wififree.library.utils.ConnectionPreferencesManager;
import com.daltator.wififree.library.utils.ConnectivityConstants;
import com.daltator.wififree.library.utils.ConnectorUtils;
import com.daltator.wififree.utils.DaltatorPreferencesManager;
import com.daltator.wififree.utils.Ln;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

public class WISPrLogger {

    public static final String WIFI_STATUS_URL = "wifiStatusUrl";
    public static final String WIFI_LOGOUT_URL = "wifiLogoutUrl";

    private static final String TAG_NAME = "WISPAccessGatewayParam";

    /**
     * Results of the disconnect task; only WISPR_DISCONNECTION_OK is reported as success, every
     * other value goes to notifyWISPrDisconnectError.
     */
    public static final int WISPR_DISCONNECTION_ERROR = 2;
    public static final int WISPR_DISCONNECTION_OK = 1;
    public static final int WISPR_DISCONNECTION_IN_PROGRESS = 0;

    /**
     * Progress values published by the connect task, in this order, with the finished value sent
     * last on every path.
     */
    public static final int WISPR_PROGRESS_STARTING = 0;
    public static final int WISPR_PROGRESS_GETTING_XML_DATA = 1;
    public static final int WISPR_PROGRESS_GETTING_LOGIN_URL = 2;
    public static final int WISPR_PROGRESS_LOGIN_IN = 3;
    public static final int WISPR_PROGRESS_WISPRDATA_NOT_FOUND = 4;
    public static final int WISPR_PROGRESS_LOGIN_FINISHED = 999;

    /**
     * Maximum number of redirects getWISPrInfo follows for one lookup before giving up.
     */
    private static final int MAX_REDIRECT_TRIES = 5;
    private static final int INDEX_OF_NO_VALUE = -1;

    public static final int CONNECTING = 1;
    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 2;
    public static final int RESPONSE_CODE_NO_ERROR = 0x0;
    public static final int MSG_TYPE_INITIAL = 100;
    public static final int ALREADY_CONNECTED_OR_NOT_PRESENT = 1;

    /**
     * 50 is the success code read from the gateway's login reply; 100 is also set locally when no
     * WISPr data could be found at all.
     */
    public static final int RESPONSE_CODE_LOGIN_ERR = 100;
    public static final int RESPONSE_CODE_LOGIN_OK = 50;
    public static final int RESPONSE_CODE_NULL = -1;


    private static final String DEFAULT_WISPR_USER_PARAM = "UserName";
    private static final String DEFAULT_WISPR_PASS_PARAM = "Password";
    /**
     * Reported by the connect task when login throws IllegalStateException, IOException or
     * SAXException.
     */
    public static final int RESPONSE_CODE_INTERNAL_ERROR = 0xFF;
    /**
     * Last WISPr info that had a login URL; getWISPrInfo falls back to it when a new lookup fails,
     * and the connect task clears it after each attempt.
     */
    WISPrXMLInfoParser wisprXML;
    private String disconnectURL;
    /**
     * Parsed reply of the latest login, or one created by setLogoffUrl; disconnect and
     * getLogoffUrl read the logoff URL from it.
     */
    private WISPrXMLLoginResponseParser WisprLoginResponseData;

    /**
     * Redirect depth of the current getWISPrInfo lookup, shared across its recursive calls.
     */
    private int numOfTries;

    /**
     * Credentials of the current session, reused as form fields when logging off.
     */
    protected String username;
    protected String password;

    /**
     * Shared by all callers; without it the connect task skips the login step and reports
     * RESPONSE_CODE_NULL.
     */
    protected static Context context;


    /**
     * Holder class so the singleton is created lazily and thread-safely on first getInstance call,
     * per JVM class initialization rules.
     */
    private static class SingletonHolder {
        public static final WISPrLogger INSTANCE = new WISPrLogger();
    }

    public static void initialize(Context c){
        WISPrLogger.context = c;
    }

    public static boolean hasInitialized(){
        return context!=null;
    }

    public static WISPrLogger getInstance() {
        return SingletonHolder.INSTANCE;
    }


    ///// Async task to connect to the Wi-Fi
    private static class DaltatorWifiTask extends AsyncTask<String, Integer, Integer> {

        private Context context;

        private String userName;
        private String password;

        private WISPrListener listener;

        private WISPrLogger wisprLogger;

        public DaltatorWifiTask(String user, String pass, Context context,
                             WISPrLogger wisprLogger, WISPrListener listener) {
            this.userName = user;
            this.password = pass;

            this.context = context;
            this.wisprLogger = wisprLogger;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(String... params) {
            publishProgress(WISPR_PROGRESS_STARTING);
            int loginResult = RESPONSE_CODE_NULL;
            String loginUrl = null;
            publishProgress(WISPR_PROGRESS_GETTING_XML_DATA);
            // Runs the redirect-following lookup against the connectivity test URL; null means
            // neither gateway XML nor a LoginURL tag was reachable.
            WISPrXMLInfoParser wisprInfo = wisprLogger.getWISPrInfo(ConnectivityConstants.TEST_URL);
            if (wisprInfo != null) {
                publishProgress(WISPR_PROGRESS_GETTING_LOGIN_URL);
                loginUrl = wisprInfo.getLoginURL();
            } else {
                loginResult = RESPONSE_CODE_LOGIN_ERR;
                publishProgress(WISPR_PROGRESS_WISPRDATA_NOT_FOUND);
            }
            // Login is attempted only with a login URL, a context and no earlier error; otherwise
            // the result stays -1 or 100.
            if (loginUrl != null && context != null && loginResult != RESPONSE_CODE_LOGIN_ERR) {
                publishProgress(WISPR_PROGRESS_LOGIN_IN);
                try {
                    loginResult = wisprLogger.login(userName, password, loginUrl, context);
                } catch (IllegalStateException e) {
                    loginResult = RESPONSE_CODE_INTERNAL_ERROR;
                    Ln.e(e,"Error login.");
                } catch (IOException e) {
                    loginResult = RESPONSE_CODE_INTERNAL_ERROR;
                    Ln.e(e,"Error login.");
                } catch (SAXException e) {
                    loginResult = RESPONSE_CODE_INTERNAL_ERROR;
                    Ln.e(e,"Error login.");
                }
            }
            publishProgress(WISPR_PROGRESS_LOGIN_FINISHED);
            return loginResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Listener receives only the progress state; the message is always empty.
            listener.notifyWISPrProgress(values[0], "");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Clears the cached WISPr info so the next connect starts a fresh lookup.
            WISPrLogger.getInstance().removeWISPrInfo();
            // Only code 50 counts as success; credentials are then copied to the singleton for a
            // later disconnect, any other code is passed to the error callback.
            if (result == RESPONSE_CODE_LOGIN_OK) {
                WISPrLogger.getInstance().username = userName;
                WISPrLogger.getInstance().password = password;
                listener.notifyWISPrConnectionSuccessful();
            } else {
                listener.notifyWISPrConnectionError(result);
            }
        }
    }

    ///// Task to disconnect daltator wifi
    private static class WISPrDisconnectTask extends AsyncTask<String, Integer, Integer> {

        private String user;
        private String pass;

        private WISPrListener listener;

        private String logOffURL;

        public WISPrDisconnectTask(String user, String pass, WISPrListener listener, String logOffURL) {
            this.user = user;
            this.pass = pass;
            this.listener = listener;
            this.logOffURL = logOffURL;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int disconnectionStatus = WISPR_DISCONNECTION_IN_PROGRESS;
            String userNameField = DEFAULT_WISPR_USER_PARAM;
            String passwordField = DEFAULT_WISPR_PASS_PARAM;

            if (logOffURL != null && !logOffURL.equals("")) {
                List<NameValuePair> httpParams = new ArrayList<>();
                httpParams.add(new BasicNameValuePair(userNameField, user));
                httpParams.add(new BasicNameValuePair(passwordField, pass));
                // Marked as error before the request so only a POST that returns without exception
                // becomes OK; the response body is not inspected.
                disconnectionStatus = WISPR_DISCONNECTION_ERROR;
                try {
                    HttpLibrary.doPost(logOffURL, httpParams);
                    disconnectionStatus = WISPR_DISCONNECTION_OK;
                } catch (IllegalStateException e) {
                    disconnectionStatus = WISPR_DISCONNECTION_ERROR;
                } catch (IOException e) {
                    disconnectionStatus = WISPR_DISCONNECTION_ERROR;
                }
            }
            // Stays WISPR_DISCONNECTION_IN_PROGRESS when the logoff URL is null or empty.
            return disconnectionStatus;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == WISPR_DISCONNECTION_OK) {
                listener.notifyWISPrDisconnectSuccessful();
            } else {
                listener.notifyWISPrDisconnectError(result);
            }
        }
    }


    /**
     * Run as Async task to connect the Daltator wifi network
     */
    @SuppressLint("NewApi")
    public void connect(String username, String password, WISPrListener listener) {

        this.username = username;
        this.password = password;

        // From Honeycomb on, the thread pool executor lets this task run in parallel with other
        // AsyncTasks instead of on the serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new DaltatorWifiTask(username, password, context, this, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new DaltatorWifiTask(username, password, context, this, listener).execute();
        }
    }

    /**
     * Run as Async task to disconnect the Daltator wifi network.
     */
    @SuppressLint("NewApi")
    public void disconnect(WISPrListener listener) {
        if (WisprLoginResponseData != null) {
            String logOffURL = WisprLoginResponseData.getLogoffURL();
            if (logOffURL == null || logOffURL.equals("")) {
                logOffURL = ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.LAST_DISCONNECT_URL);
            }
            if (logOffURL == null || logOffURL.equals("")) {
                listener.notifyWISPrDisconnectError(WISPR_DISCONNECTION_ERROR);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new WISPrDisconnectTask(username, password, listener, logOffURL).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new WISPrDisconnectTask(username, password, listener, logOffURL).execute();
            }
        } else {
            listener.notifyWISPrDisconnectError(WISPR_DISCONNECTION_ERROR);
        }
    }


    /**
     * Will do the login process in the Daltator wifi network returning the login response
     * from the server
     *
     * @throws IllegalStateException
     * @throws IOException
     * @throws SAXException
     */
    public int login(String user, String password, String loginURL, Context context)
            throws IllegalStateException,
            IOException,
            SAXException {
        int res = RESPONSE_CODE_NULL;
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String userNameField = DEFAULT_WISPR_USER_PARAM;
        String passwordField = DEFAULT_WISPR_PASS_PARAM;

        // The current SSID's model decides the username format and form field names; with no model
        // the defaults UserName and Password are used with the raw user.
        String ssidName = ConnectorUtils.getCurrentSSID(context);

        SSIDModel ssidModel = SSIDSManager.getSSIDModel(context, ssidName);

        String logUserName = user;

        if (ssidModel != null) {
            if (ssidModel.isDaltator) { //It is a daltator network
                userNameField = DEFAULT_WISPR_USER_PARAM;
                passwordField = DEFAULT_WISPR_PASS_PARAM;
            } else {
                if (ssidModel.userNamePattern != null && !ssidModel.userNamePattern.equals("")) {

                    logUserName = ssidModel.userNamePattern.replace("{user}", user.lastIndexOf('@') > INDEX_OF_NO_VALUE ? user.substring(0, user.lastIndexOf('@')) : user);

                    String realmString = DaltatorPreferencesManager.getStringValue(DaltatorPreferencesManager.OPERATOR_NAME);
                    logUserName = logUserName.replace("{realm}", realmString);
                }

                // WISPr SSIDs use the default field names; other protocols take field names from
                // the model, each falling back to the default when null or empty.
                if (ssidModel.protocol.equalsIgnoreCase("WISPr")) {
                    userNameField = DEFAULT_WISPR_USER_PARAM;
                    passwordField = DEFAULT_WISPR_PASS_PARAM;
                } else {
                    userNameField = ssidModel.userNameField;
                    if (userNameField == null || userNameField.equals("")) {
                        userNameField = DEFAULT_WISPR_USER_PARAM;
                    }

                    passwordField = ssidModel.passwordField;
                    if (passwordField == null || passwordField.equals("")) {
                        passwordField = DEFAULT_WISPR_PASS_PARAM;
                    }
                }
            }
        }

        params.add(new BasicNameValuePair(userNameField, logUserName));

        params.add(new BasicNameValuePair(passwordField, password));
        // Fixed extra form fields sent with every login alongside the credentials.
        params.add(new BasicNameValuePair("button", "Login"));
        params.add(new BasicNameValuePair("OriginatingServer", ConnectivityConstants.TEST_URL));
        params.add(new BasicNameValuePair("FNAME", "0"));

        String response = HttpLibrary.doPost(loginURL, params);
        if (response != null) {
            // The reply is trimmed to its WISPAccessGatewayParam block before SAX parsing into the
            // login response parser.
            String wisprResponse = getWISPrXML(response);
            WisprLoginResponseData = new WISPrXMLLoginResponseParser();
            Xml.parse(wisprResponse, WisprLoginResponseData);

            res = WisprLoginResponseData.getResponseCode();
            // The logoff URL is persisted only on success and only when non-empty, so a failed
            // login keeps the previously saved URL.
            if (res == RESPONSE_CODE_LOGIN_OK){
                String logoffUrl = WisprLoginResponseData.getLogoffURL();
                if(logoffUrl!=null && !logoffUrl.equals("")){
                    ConnectionPreferencesManager.setStringValue(ConnectionPreferencesManager.LAST_DISCONNECT_URL, logoffUrl);
                }
            }
        }

        return res;

    }

    /**
     * Fetches the page and parses WISPr data from it; if none is found, follows the Location
     * header or meta refresh URL recursively, incrementing numOfTries before each step so at most
     * five redirects are followed. A result without a usable login URL is replaced by the cached
     * wisprXML when that one has one.
     */
    public WISPrXMLInfoParser getWISPrInfo(String pageURL) {
        WISPrXMLInfoParser wisprInfo = null;
        HttpResponseData response = getAccessResponse(pageURL);
        if (response != null) {
            wisprInfo = parseWispr(response);
            if (wisprInfo == null) {
                String redirect = getRedirectURLfromResponse(response);
                if (redirect != null
                        && numOfTries < MAX_REDIRECT_TRIES) {
                    numOfTries++;
                    wisprInfo = getWISPrInfo(redirect);
                }
            } else {
                wisprXML = wisprInfo;
            }
        }

        // A result with a non-empty login URL refreshes the cache; otherwise the cached value, if
        // it has a login URL, is returned instead.
        if (wisprInfo != null && (wisprInfo.getLoginURL() != null && !wisprInfo.getLoginURL().equals(""))) {
            wisprXML = wisprInfo;
        } else {
            if (wisprXML != null && (wisprXML.getLoginURL() != null && !wisprXML.getLoginURL().equals(""))) {
                wisprInfo = wisprXML;
            }
        }
        // Reset so the next top-level lookup starts with a full redirect budget.
        numOfTries = 0;
        return wisprInfo;
    }

    /**
     * Tries the full gateway XML block first, then falls back to a bare LoginURL tag, returning
     * null when both are absent or empty.
     */
    private WISPrXMLInfoParser parseWispr(HttpResponseData response) {
        WISPrXMLInfoParser data = getWISPrXMLInfo(response.getResponseBody());
        if (data == null) {
            String loginURL = getWISPrLoginURL(response.getResponseBody());
            if (loginURL != null && !loginURL.equals("")) {
                data = new WISPrXMLInfoParser();
                data.setLoginURL(loginURL);
            }
        }
        return data;
    }

    /**
     * Prefers the HTTP Location header; when absent, scans the HTML body for meta refresh tags,
     * and the last matching tag wins since the loop does not stop early.
     */
    public String getRedirectURLfromResponse(HttpResponseData res) {
        String newUrl = null;
        if (res != null) {
            HttpResponse fullResponse = res.getFullResponse();
            if (fullResponse != null) {
                Header header = fullResponse.getFirstHeader("Location");
                if (header != null) {
                    newUrl = header.getValue();
                }
            }
        }

        // Some captive portals put the redirect inside the body as a meta refresh tag
        if (newUrl == null) {
            Document doc = Jsoup.parse(res.getResponseBody());
            Elements elements = doc.getElementsByTag("meta");
            for (Element element : elements) {
                if (element.attr("http-equiv").equalsIgnoreCase("refresh")) {
                    String content = element.attr("content");
                    // Only the lowercase "url=" marker is found; the URL is everything after its
                    // four characters to the end of the content.
                    int start = content.indexOf("url=");
                    int end = -1;
                    if (start > -1) {
                        start = start + 4;
                    }
                    end = content.length();
                    String url = null;
                    if (start > -1 && end > -1) {
                        url = content.substring(start, end);
                    }
                    if (url != null) {
                        url = url.replace("%2F", "/").replace("%3A", ":");
                        newUrl = url;
                    }
                }
            }

        }
        return newUrl;
    }

    /**
     * Returns null on any I/O or state error, which getWISPrInfo treats as no page.
     */
    private HttpResponseData getAccessResponse(String URL) {

        HttpResponseData response = null;
        try {
            response = HttpLibrary.doGet(URL);
        } catch (IllegalStateException | IOException e) {
        }

        return response;

    }

    /**
     * Returns null when no XML block is found or parsing throws anything.
     */
    private WISPrXMLInfoParser getWISPrXMLInfo(String html) {
        String xml;
        WISPrXMLInfoParser wisprInfo = null;
        try {

            xml = getWISPrXML(html);

            if (xml == null || xml.trim().equalsIgnoreCase("")) {
                wisprInfo = null;
            } else {
                wisprInfo = new WISPrXMLInfoParser();
                Xml.parse(xml, wisprInfo);
            }
        } catch (Exception e) {
            wisprInfo = null;
        }
        return wisprInfo;
    }


    /**
     * Returns the text from the opening WISPAccessGatewayParam tag through its closing tag, or an
     * empty string if either is missing.
     */
    public String getWISPrXML(String source) {
        String ret = "";
        int start = source.indexOf("<" + TAG_NAME);
        int end = source.indexOf("</" + TAG_NAME + ">", start);

        if ((start > INDEX_OF_NO_VALUE)
                && (end > INDEX_OF_NO_VALUE)) {
            // The end offset adds TAG_NAME.length() + 3 for "</", the 22-character name and ">",
            // so the 25-character closing tag is included; bare ampersands not starting an entity
            // are escaped so the XML parser accepts them.
            ret = source.substring(start,
                    end + TAG_NAME.length() + 3).replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
        }

        return ret;
    }

    /**
     * Returns the text between the first LoginURL tags, or an empty string if either tag is
     * missing.
     */
    public String getWISPrLoginURL(String source) {
        String ret = "";
        int start = source.indexOf("<LoginURL>");
        if (start > INDEX_OF_NO_VALUE) {
            // Skips the 10 characters of "<LoginURL>" so the value starts right after the tag.
            start += 10;
        }
        int end = source.indexOf("</LoginURL>", start);
        if ((start > INDEX_OF_NO_VALUE)
                && (end > INDEX_OF_NO_VALUE)) {
            ret = source.substring(start, end);
        }

        return ret;
    }

    public void processLogOff() {
    }

    /**
     * Drops the cached WISPr info so getWISPrInfo cannot fall back to it.
     */
    public void removeWISPrInfo() {
        wisprXML = null;
    }

    /**
     * Uses the last login reply's logoff URL, falling back to the one saved in preferences; may
     * return null.
     */
    public String getLogoffUrl() {
        String logoffUrl = null;
        if (WisprLoginResponseData != null) {
            logoffUrl = WisprLoginResponseData.getLogoffURL();
        }
        if (logoffUrl == null || logoffUrl.equals("")) {
            logoffUrl = ConnectionPreferencesManager.getStringValue(ConnectionPreferencesManager.LAST_DISCONNECT_URL);
        }
        return logoffUrl;
    }

    /**
     * Keeps the URL both in memory and in preferences so disconnect works even without a prior
     * login in this process.
     */
    public void setLogoffUrl(String logoffUrl) {
        if (WisprLoginResponseData == null) {
            WisprLoginResponseData = new WISPrXMLLoginResponseParser();
        }
        WisprLoginResponseData.setLogoffUrl(logoffUrl);

        ConnectionPreferencesManager.setStringValue(ConnectionPreferencesManager.LAST_DISCONNECT_URL, logoffUrl);
    }

}
