/*
 * Sends args[1] as a POST body to the URL in args[0] on a background thread, with 15-second
 * timeouts. It then reads the response text into an HttpResult. onPostExecute passes code 0 to the
 * listener's onSuccess. Any IOException, including error statuses raised by getInputStream,
 * becomes code -1 with the exception message.
 */
package app.concert.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP POST AsyncTask */
public class HttpPostTask extends AsyncTask<String, Integer, HttpPostTask.HttpResult> {
	public HttpCallback listener;

	@Override
	protected HttpResult doInBackground(String... args) {
		String spec = args[0];
		// Callers must pass both URL and body; a missing second argument throws outside the caught
		// IOException.
		String dataString = args[1];
		try {
			URL url = new URL(spec);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);

			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The body is encoded with the platform default charset.
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(dataString);
			writer.flush();
			// The body must be fully written before getInputStream, which completes the request
			// and waits for the response.
			writer.close();

			InputStreamReader input = new InputStreamReader(conn.getInputStream());
			BufferedReader reader = new BufferedReader(input);
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are appended without their terminators.
				buffer.append(line);
			}
			reader.close();
			input.close();
			String response = buffer.toString();

			HttpResult httpResult = new HttpResult(0, response);
			return httpResult;
		} catch (IOException e) {
			e.printStackTrace();
			return new HttpResult(-1, e.getLocalizedMessage());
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

	public class HttpResult {
		public int code;
		public String body;

		public HttpResult(int code, String body) { this.code = code; this.body = body; }
	}
}
