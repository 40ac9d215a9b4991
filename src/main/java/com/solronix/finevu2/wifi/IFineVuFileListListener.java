/*
 * Single callback that receives a file list as a JSON object.
 */
package com.solronix.finevu2.wifi;

import org.json.JSONObject;

public interface IFineVuFileListListener {
    void onFileList(JSONObject fileList);
}
