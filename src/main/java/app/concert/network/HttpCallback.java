package app.concert.network;

/** 서버로부터 받은 JSON 데이터를 처리하기 위한 콜백 인터페이스 */
public interface HttpCallback {
	/**
	 * Receives the response body with line breaks removed.
	 */
	public void onSuccess(String data);
	/**
	 * status is a negative client-side code, not an HTTP status.
	 */
	public void onFailure(int status, String data);
}
