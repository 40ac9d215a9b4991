/*
 * Describes one video file by camera type, name, type, size, a group flag and a remote flag, which
 * defaults to true. getFileNameForSort and equals both work only from the file name, so FileName
 * must be set before either is called.
 */
package com.solronix.finevu2.data;

public class VideoFileData {

    int nCameraType;
	String FileName;
	String FileType;
	long FileSize;

    boolean isGroup;
    boolean isRemoteFile = true; // set client file to false, set remote file to true


	public int getCameraType() {
        return nCameraType;
    }

    public void setCameraType(int pnCameraType) {
        nCameraType = pnCameraType;
    }

    public String getFileName() {
		return FileName;
	}
	
	public void setFileName(String fileName) {
		FileName = fileName;
	}
	
	public String getFileType() {
		return FileType;
	}
	
	public void setFileType(String fileType) {
		FileType = fileType;
	}
	
	public long getFileSize() {
		return FileSize;
	}
	
	public void setFileSize(long fileSize) {
		FileSize = fileSize;
	}

    public void setIsGroup(boolean pIsGroup) {
        isGroup = pIsGroup;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setIsRemoteFile(boolean pIsRemoteFile) {
        isRemoteFile = pIsRemoteFile;
    }

    public boolean getIsRemoteFile() {
        return isRemoteFile;
    }

    /**
     * Replaces every uppercase F with 9 and every uppercase R with 0, so X_F.MP4 becomes X_9.MP4
     * and X_R.MP4 becomes X_0.MP4, and a plain string sort puts the R name first. Lowercase f and
     * r are left unchanged, and each F or R anywhere in the name is replaced, not just the first.
     */
    public String getFileNameForSort() {
        String strNameForSort = FileName.replace('F', '9');
        strNameForSort = strNameForSort.replace('R', '0');
        return strNameForSort;
    }

    /**
     * Two entries are equal when their names match ignoring case, e.g. a.mp4 and A.MP4. Camera
     * type, size and flags are not compared.
     */
    @Override
    public boolean equals(Object pData) {

        if (pData != null && pData instanceof VideoFileData) {
            VideoFileData voData = (VideoFileData) pData;
            return getFileName().compareToIgnoreCase(voData.getFileName()) == 0;
        }
        return false;
    }
}
