package app.concert.network;

/** 다운로드 후처리를 위한 콜백 인터페이스 */
public interface DownloadListener {
	/**
	 * 다운로드 종료 후
	 * @param successMsg 메시지
	 */
	public void onDownloadSuccess(String successMsg);
	/**
	 * 다운로드 에러 시
	 * @param errorMsg 메시지
	 */
	public void onDownloadError(String errorMsg);
}
