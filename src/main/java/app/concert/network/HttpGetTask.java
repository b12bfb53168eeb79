/*
 * Performs an HTTP GET with 15-second connect and read timeouts on a background thread and
 * delivers the outcome through HttpCallback. doInBackground wraps the body, or an exception
 * message, in an HttpResult whose code is 0 on success. The failure codes are -2 for an unknown
 * host or refused connection, -3 for a timeout or any non-IO exception, and -1 for other IO
 * errors. onPostExecute sends code 0 to onSuccess and anything else to onFailure.
 */
package app.concert.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/** HTTP GET AsyncTask */
public class HttpGetTask extends AsyncTask<String, Integer, HttpGetTask.HttpResult> {
	public HttpCallback listener;

	@Override
	protected HttpResult doInBackground(String... args) {
		String spec = args[0];
		try {
			URL url = new URL(spec);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.connect();
			// The status is not checked, but getInputStream throws for error statuses, which lands
			// in the IOException branch with code -1.
			conn.getResponseCode();

			InputStreamReader input = new InputStreamReader(conn.getInputStream());
			BufferedReader reader = new BufferedReader(input);
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so a multi-line body is joined with no
				// separators.
				buffer.append(line);
			}
			reader.close();
			input.close();
			return new HttpResult(0, buffer.toString());
		} catch (UnknownHostException e) {
			// 인터넷 연결 종료된경우
			e.printStackTrace();
			return new HttpResult(-2, e.getLocalizedMessage());

		} catch (ConnectException e) {
			e.printStackTrace();
			return new HttpResult(-2, e.getLocalizedMessage());

		} catch (SocketTimeoutException e) {
			// 응답시간이 지난경우
			e.printStackTrace();
			return new HttpResult(-3, e.getLocalizedMessage());
		} catch (IOException e) {
			e.printStackTrace();
			return new HttpResult(-1, e.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return new HttpResult(-3, e.getLocalizedMessage());
		}
	}

	@Override
	protected void onPostExecute(HttpResult result) {
		super.onPostExecute(result);
		if (result == null) return;
		if (result.code == 0) {
			if(listener!=null)
				listener.onSuccess(result.body);
		} else {
			if(listener!=null)
				listener.onFailure(result.code, result.body);
		}
	}

	/**
	 * Non-static inner class, so each result holds a reference to its task.
	 */
	public class HttpResult {
		public int code;
		public String body;

		public HttpResult(int code, String body) { this.code = code; this.body = body; }
	}

}
