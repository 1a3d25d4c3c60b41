/*
 * Sends event messages over the registration connection's output stream. Each send starts a new
 * SendThread, which builds a JSON object, logs it and hands its text to the singleton's write. The
 * object holds the device id, the event type, a timestamp, the session, the data and a status of
 * 0. write holds the stream's lock for a whole message; failures are printed rather than rethrown,
 * and a missing stream is only logged.
 */
package com.prireto.incar.controller.registration;

import com.prireto.incar.crypto.AppConstants;
import com.prireto.incar.crypto.PreferenceStore;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.util.Objects;

public final class ByodLogger {
  private static String tag = "[ByodRegAPI]";
  public static final ByodLogger INSTANCE;

  public final void send(int eventType, String data) {
    Objects.requireNonNull(data, "data");
    // Returns at once because the message is built and written on its own thread, so two calls may
    // reach the stream in either order.
    new SendThread(eventType, data).start();
  }

  // Writes the message to the registration stream one character at a time.
  private final void write(String str) {
    int num;
    BufferedOutputStream stream = RegistrationClient.INSTANCE.getOutputStream();
    if (stream == null) {
      PreferenceStore.AppLogger.INSTANCE.info(tag, "ERROR in sending " + str);
    } else {
      // One message at a time: concurrent sends would interleave their characters.
      synchronized (stream) {
        try {
          num = str.length();
          for(int index=0;index<num;++index)
          {
              char ch=str.charAt(index);
              // BufferedOutputStream.write(int) keeps only the low eight bits, so each char is
              // sent as a single byte.
              stream.write(ch);
          }
          // Flushing after the full message pushes it out of the buffer now instead of waiting for
          // later writes.
          stream.flush();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  private ByodLogger() {
  }

  static {
    INSTANCE = new ByodLogger();
  }

  public static final class SendThread extends Thread {
    final int eventType;
    final String data;

    @Override
    public void run() {
      JSONObject json = new JSONObject();
      synchronized (json) {
        try {
          json.put(AppConstants.JsonKeys.deviceIdKey(), PreferenceStore.instance.getDeviceId());
          json.put(AppConstants.JsonKeys.commandIdKey(), this.eventType);
          json.put(AppConstants.JsonKeys.timestampKey(), AppConstants.JsonKeys.timestamp());
          json.put(AppConstants.JsonKeys.sessionKey(), AppConstants.JsonKeys.session());
          json.put(AppConstants.JsonKeys.dataKey(), this.data);
          // Messages sent through this path always carry status 0.
          json.put(AppConstants.JsonKeys.statusKey(), 0);

          String str = json.toString();
          PreferenceStore.AppLogger.INSTANCE.info(tag, "SENT: " + str);
          ByodLogger.INSTANCE.write(str);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    SendThread(int eventType, String data) {
      this.eventType = eventType;
      this.data = data;
    }
  }
}
