/*
 * Runs a license check over HTTP and provides a SHA-256 hex helper. getKey starts a new thread
 * that posts the device fingerprint as the body, with headers for the app id, a millisecond
 * timestamp and a hash of that timestamp joined to key2, then parses the JSON reply. The outcome
 * goes to AuthenListener on that worker thread: 0 with the data field on success, the server's
 * code and message on rejection, the HTTP status with "network error" on a non-200 reply, or -1
 * with the exception text for any exception.
 */
package com.lorbelor.palm;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class JXAuthen {
    /**
     * Reads until read returns 0 or less. An IOException leaves the result null. Closing the
     * buffered input also closes the stream passed in.
     */
    private static byte[] getBytesByInputStream(InputStream is) {
        byte[] bytes = null;
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        byte[] buffer = new byte[8192];
        int length = 0;
        try {
            while ((length = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
            bos.flush();
            bytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * Returns an empty string if SHA-256 or UTF-8 is unavailable.
     */
    public static String getSHA256(String str) {
        MessageDigest messageDigest;
        String encodestr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes("UTF-8"));
            encodestr = byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodestr;
    }

    private static String byte2Hex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps signed bytes to 0-255 and the padding keeps two digits: byte
            // -1 gives "ff" and 0x0A gives "0a", so a 32-byte digest yields 64 characters.
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    /**
     * Invoked on getKey's worker thread, not on the caller's thread.
     */
    public interface AuthenListener {
        public void complete(int result, String message, String code);
    }

    public static void getKey(Context context, final String key1, final String key2, final AuthenListener authenListener) {
        new Thread(() -> {
            try {
                String serverComUrl = "http://203.0.113.10:9001/common";
                String authenUrl = "/license/v1/checkLicense";
                String url = serverComUrl + authenUrl;

                String finger = JXLicense.getFingerPrint();
                URL authUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) authUrl.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The same string is sent as x-timestamp and fed into the hash, so the two always
                // match.
                String time = String.valueOf((long) System.currentTimeMillis());

                urlConnection.setRequestProperty("x-app-id", key1);
                urlConnection.setRequestProperty("x-timestamp", time);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // The length comes from the same default-charset getBytes call used to write the
                // body, so it matches the bytes sent.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(finger.getBytes().length));
                String SHA256 = getSHA256(String.valueOf(time) + key2);
                urlConnection.setRequestProperty("x-hash", SHA256);

                urlConnection.setRequestMethod("POST");
                OutputStream outputStream = urlConnection.getOutputStream();
                byte[] bytes = finger.getBytes();
                outputStream.write(bytes);

                // Any JSON or parsing error, or a null body from a failed read, throws and is
                // reported as -1 by the catch below.
                int code = urlConnection.getResponseCode();
                if (code == 200) {
                    InputStream is = urlConnection.getInputStream();
                    String resource = new String(getBytesByInputStream(is));

                    JSONObject jsonObject = new JSONObject(resource);
                    // Going through toString accepts the code whether the JSON holds it as a
                    // number or as a string.
                    int responseCode = Integer.parseInt(jsonObject.get("code").toString());
                    if (responseCode == 0) {
                        String data = jsonObject.get("data").toString();
                        if (authenListener != null) {
                            authenListener.complete(0, "", data);
                        }
                    } else {
                        String msg = jsonObject.get("message").toString();
                        if (authenListener != null) {
                            authenListener.complete(responseCode, msg, "");
                        }
                    }

                } else {
                    if (authenListener != null) {
                        authenListener.complete(code, "network error", "");
                    }
                }
            } catch (Exception e) {
                if (authenListener != null) {
                    authenListener.complete(-1, e.toString(), "");
                }
            }
        }).start();
    }
}
