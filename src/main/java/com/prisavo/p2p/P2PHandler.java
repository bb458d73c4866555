/*
 * Starts or stops a native P2P service by running open_p2p.sh or close_p2p.sh from the native
 * directory under the app's storage root, through CommandExecutor. isP2PStarted is static and only
 * records which of the two methods ran last; it is set whatever the script did.
 */
package com.prisavo.p2p;

import android.content.Context;
import android.util.Log;

import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

public class P2PHandler {
    Context mContext = null;
    FileOperateUtil util = null;
    public static boolean isP2PStarted = false;

    public P2PHandler(Context context) {
        this.mContext = context;
        util = FileOperateUtil.getFileOperateUtil(mContext);
    }

    /**
     * Star P2P open the p2p server
     */
    public void startP2P() {
        //启动P2P加速
        Log.d("p2p","p2p start command --> "+ util.getRootNativePath() + "/open_p2p.sh");
        // The relative "./open_p2p.sh" depends on the "cd" into the native directory sent just
        // before it in the same command list.
        CommandExecutor.getCommandExecutor().execCommands(new String[]{"cd "+ FileOperateUtil.getFileOperateUtil(mContext).getRootNativePath(), "./open_p2p.sh"});
        isP2PStarted = true;
    }

    /**
     * stopP2P close the p2p server
     */
    public void stopP2P(){
        Log.d("p2p", "End P2P");
        CommandExecutor.getCommandExecutor().execCommands(new String[]{"cd "+ FileOperateUtil.getFileOperateUtil(mContext).getRootNativePath(), "./close_p2p.sh"});
        isP2PStarted = false;
    }

}
