/*
 * Sends one command to the lock server and waits for one reply line in doInBackground, then
 * reports the outcome on the UI thread in onPostExecute. A reply goes to onCommonSuccess. A
 * connection or read error, or a server that closes without sending a line, goes to onCommonFail
 * with code -1 and a message. Each instance runs once, as AsyncTask allows only one execute.
 */
package http;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 车锁通信: sends one command line to the lock server and reads its reply line; the callback runs on
 * the UI thread.
 */
public class NetConnection extends AsyncTask<Void, Void, String> {
    // The lock server: a setting pointing at this machine.
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8081;

    public interface CommonCallback {
        void onCommonSuccess(String result);

        void onCommonFail(int errorCode, String errorMsg);
    }

    private final CommonCallback callback;
    private final String command;
    private String errorMsg;

    public NetConnection(Context context, CommonCallback callback, String command) {
        this.callback = callback;
        this.command = command;
    }

    @Override
    protected String doInBackground(Void... params) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 5000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write((command + "\n").getBytes("UTF-8"));
            out.flush();
            // Waits at most the 10 s read timeout; an empty line still counts as a reply and
            // reaches onCommonSuccess.
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            if (reply == null) {
                errorMsg = "no reply";
            }
            return reply;
        } catch (IOException e) {
            // Kept in a field because doInBackground can return only the reply; onPostExecute
            // reads it when the result is null.
            errorMsg = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            callback.onCommonSuccess(result);
        } else {
            callback.onCommonFail(-1, errorMsg);
        }
    }
}
