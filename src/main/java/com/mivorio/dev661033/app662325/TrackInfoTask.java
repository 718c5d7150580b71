package com.mivorio.dev661033.app662325;

/**
 * The running track info task that a screen keeps so it can cancel it: an HtmlFetchTask, an
 * AssetInfoTask or a RemoteInfoTask. A cancelled task reports nothing.
 */
interface TrackInfoTask {

    /**
     * Same signature as AsyncTask.cancel(boolean), so an AsyncTask subclass meets it with no extra
     * method.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
