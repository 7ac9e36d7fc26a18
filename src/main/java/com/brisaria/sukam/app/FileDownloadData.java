package com.brisaria.sukam.app;

/**
 * A file to download: where from, and the folder and name it is written to. filesize, when set,
 * is the size the file should have.
 */
public class FileDownloadData {

	private String fileName;
	private String targetDirectory;
	private String url;
	private String filesize;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
}
