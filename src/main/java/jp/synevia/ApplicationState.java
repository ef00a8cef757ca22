package jp.synevia;

/**
 * アプリケーションの状態
 */
public enum ApplicationState {
    /** Activityが一つも存在しない */
    NO_ACTIVITY,
    /** 開始済みのActivityがある（フォアグラウンド） */
    FOREGROUND,
    /** Activityはあるが開始済みのものがない（バックグラウンド） */
    BACKGROUND
}
