/*
 * Bridges Java to a native cloud-account library: the native methods start requests for login,
 * token refresh, bind info, account deletion and player save upload, download and delete, plus
 * simple queries and settings. Each static on-prefixed method takes a success flag and a JSON
 * message, parses the message, adds an "isSuccess" field and passes the re-serialized string to
 * the matching method of the one listener stored by setListener. That listener is a single static
 * field shared by every callback, so results arriving while it is null are dropped.
 */
package com.lanvavo.diguogameshow;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudClient
{
  public native static void init(int gameId, String streamURL, String infoURL, String appId, String appKey);
  public static native int getGameId();

  public native static void deviceLogin();
  public native static void deviceLogin(int type);

  /**
   * Example: isSuccess true with message {"uid":1} reaches the listener as
   * {"uid":1,"isSuccess":true}, and an existing "isSuccess" key in the message is overwritten. If
   * the message is not a JSON object, the JSONException is printed and the listener is not called
   * at all.
   */
  public static void onDeviceLogin(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onDeviceLogin(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public native static void facebookLogin(String userId, String token, boolean syncCloud);

  /**
   * Same parse, add and forward steps as onDeviceLogin, with the result going to onFacebookLogin.
   */
  public static void onFacebookLogin(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onFacebookLogin(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public native static void refreshToken();

  public native static void setConfig(String url, String channel);

  public native static void getCloudBindInfo();

  /**
   * Forwards to onBindInfo in the same way, so a malformed message again means no callback.
   */
  public static void onBindInfo(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onBindInfo(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public native static void deleteAccount(boolean force);

  /**
   * Forwards to onDeleteAccount with the added success flag.
   */
  public static void onDeleteAccount(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onDeleteAccount(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public native static void cancelDeleteAccount(boolean force);

  /**
   * Forwards to onCancelDeleteAccount with the added success flag.
   */
  public static void onCancelDeleteAccount(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onCancelDeleteAccount(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public native static boolean logout(String userId);
  public native static boolean switchUser(String userId);
  public native static String getUserList();
  public native static String getSecretKey();
  public native static String getDeviceId();
  public native static String getInfo();
  public native static void setTimeout(int connectTimeout, int writeTimeout);
  public native static void setDebug(boolean isDebug);
  public native static boolean isDebugMode();

  public native static void uploadPlayer(String rawData, boolean forceClean);
  public native static void downloadPlayer(int slotIndex, boolean hasBonus);
  public native static void deletePlayer();

  /**
   * Upload, download and delete results each go to their own listener method, using the same parse
   * and add-flag steps.
   */
  public static void onUploadPlayer(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onUploadPlayer(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public static void onDownloadPlayer(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onDownloadPlayer(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public static void onDeletePlayer(boolean isSuccess, String message){
    JSONObject jsn = null;
    if(sListener != null){
      try {
        jsn = new JSONObject(message);
        jsn.put("isSuccess", isSuccess);
        sListener.onDeletePlayer(jsn.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Each method receives the message text with "isSuccess" already merged in as a boolean, so
   * implementers read success from the JSON rather than from a separate argument.
   */
  public interface CloudClientListener
  {
    public void onDeviceLogin(String result);
    public void onFacebookLogin(String result);
    public void onBindInfo(String result);
    public void onDeleteAccount(String result);
    public void onCancelDeleteAccount(String result);
    public void onUploadPlayer(String result);
    public void onDownloadPlayer(String result);
    public void onDeletePlayer(String result);
  }

  /**
   * Replaces any earlier listener, since only one is kept; passing null stops all forwarding.
   */
  public static void setListener(CloudClientListener l){
    sListener = l;
  }

  private static CloudClientListener sListener;
}
