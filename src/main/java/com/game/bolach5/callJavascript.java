/*
 * Cordova plugin called from the game's JavaScript through execute. logOut clears the stored
 * session and signs out of Facebook or Google, and startUpdate hands over to UpdateGame. Any other
 * action name is sent as a form POST to a path under MainActivity.urlGame. That request passes
 * response headers to Session.checkSessionCookie and gets its cookie header from
 * Session.addSessionCookie. The response body or the error text goes back to JavaScript through
 * the CallbackContext.
 */
package com.game.bolach5;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class callJavascript extends CordovaPlugin {
    /**
     * The Cordova activity; used to build Session, intents and the VolleySingleton queue.
     */
    private Context context = null;
    private RequestQueue queue = null;
    private Session session;

    @Override
    public void initialize(CordovaInterface cordova, final CordovaWebView webView) {
        context = cordova.getActivity();
        queue = Volley.newRequestQueue(context);
    }
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // A new Session is built on every call, so logOut and the request below work on this
        // call's instance.
        session = new Session(context);
        String url;
        if (action.equals("logOut")) {
            logOut();
            String message = "Đăng xuất thành công!";
            callbackContext.success(message);
            return true;
        }
        else if (action.equals("startUpdate")) {
            startUpdate(args);
            String message = "Update thành công!";
            callbackContext.success(message);
            return true;
        }
        else
        {
            try {
                // For any other action, args[0] is a path appended to the base address and args[1]
                // is an optional object of form fields.
                url = MainActivity.urlGame + args.getString(0);

                final Map<String, String> mParams = new HashMap<String, String>();
                // org.json's NULL equals null, so a JavaScript null in the second slot sends no
                // fields.
                if (args.length() > 1 && (!args.get(1).equals(null)))
                {
                    JSONObject json = args.getJSONObject(1);
                    Iterator<?> keys = json.keys();
                    while( keys.hasNext() )
                    {
                        String key = String.valueOf( keys.next() );
                        mParams.put(key, json.getString(key));
                    }
                }
                StringRequest request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                callbackContext.success(result);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callbackContext.error(error.toString());
                            }
                        }
                )
                {
                    @Override
                    protected Map<String, String> getParams()
                            throws AuthFailureError {
                        return mParams;
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Hands the response headers to Session before the body is parsed as
                        // usual.
                        session.checkSessionCookie(response.headers);
                        return super.parseNetworkResponse(response);
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = super.getHeaders();

                        // Volley's default headers map is an immutable empty map, so it is
                        // replaced with a HashMap before the cookie is added.
                        if (headers == null || headers.equals(Collections.emptyMap())) {
                            headers = new HashMap<String, String>();
                        }

                        session.addSessionCookie(headers);

                        return headers;
                    }
                };

                // Requests use the VolleySingleton queue; returning true tells Cordova the action
                // is handled, and the reply arrives later through callbackContext.
                VolleySingleton.getInstance(context).getRequestQueue().add(request);

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                // A malformed args array is reported to JavaScript as an error and returns false.
                return false;
            }
        }
    }
    //Đăng xuất
    public void logOut(){
        PlayGame.stop();
        // typeLogin is read before the session is cleared, because it decides which provider to
        // sign out of.
        String typeLogin = session.getTypeLogin();

        session.setToken(null);
        session.setusename(null);
        session.setPasswordWeb(null);
        session.setEmailFacebook(null);
        session.setTypeLogin(null);

        session.setCokie(null);

        // A home login, or any type other than facebook or google, skips the provider sign-out.
        if(!"home".equals(typeLogin))
        {
            if ("facebook".equals(typeLogin))
            {
                LoginManager.getInstance().logOut();
                AccessToken.setCurrentAccessToken(null);
            }
            else if ("google".equals(typeLogin))
            {
                GoogleLogin.signOut();
            }
        }
        Intent startMain = new Intent(context,MainActivity.class);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Started through Cordova with request code 90, so this plugin is the one that receives
        // the result.
        cordova.startActivityForResult(this, startMain, 90);
    }
    //Cap nhat bản mới của game
    public void startUpdate(JSONArray args){
        Log.e("TAG", "ASDASD");

        PlayGame.stop();

        Intent intent = new Intent(context, UpdateGame.class);

        try {
            intent.putExtra("username", args.getString(0));
            intent.putExtra("token", args.getString(1));
            intent.putExtra("typeLogin", args.getString(2));
            cordova.startActivityForResult(this, intent, 90);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
