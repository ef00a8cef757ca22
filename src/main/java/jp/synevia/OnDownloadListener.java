/*
 * Callback that MainActivity gives to MasterDownloadAsyncTask; its onPostDownload registers store
 * geofences.
 */
package jp.synevia;

/**
 * マスタ情報ダウンロード完了のリスナー
 */
public interface OnDownloadListener {
    void onPostDownload();
}
