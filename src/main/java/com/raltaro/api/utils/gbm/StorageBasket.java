/*
 * Pairs a source InputStream with the bi_file name it should be saved under, and on request copies
 * the stream into a fresh temp file. GBMSyncManager checks getSourceIS to detect a missing source
 * and calls getPersistedLocalFile to obtain the file it then renames and sends.
 */
package com.raltaro.api.utils.gbm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

class StorageBasket {
	private Logger logger = Logger.getLogger( StorageBasket.class);

	//same as bi_file field value in BI model
	private String name;

	//source stream
	private InputStream sourceIS;

	//local file
	private File localFile = null;

	public StorageBasket(InputStream source, String basketName) {
		sourceIS =source;
		this.name = basketName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InputStream getSourceIS() {
		return sourceIS;
	}

	public void setSourceIS(InputStream sourceIS) {
		this.sourceIS = sourceIS;
	}


	private File getLocalFile() {
		return localFile;
	}

	/**
	 * Returns null without creating a file when no stream is set; otherwise each call copies the
	 * stream again into a new, randomly named temp file.
	 */
	public File getPersistedLocalFile() throws Exception {
		if (this.getSourceIS() == null) {
			System.out.println("Unable to read source. (null)!!" + " basket="+ this.getName());
			return null;
		}

		this.transferSourceToLocalStream();
		return this.getLocalFile();
	}


	private void transferSourceToLocalStream() throws IOException{

		System.out.println( "before localFile::: " + localFile);
		// The name joins a random UUID, an underscore and the PNG extension inside java.io.tmpdir,
		// so baskets get distinct files before they are renamed to their bi_file names.
		localFile = new File(System.getProperty("java.io.tmpdir") + File.separator + UUID.randomUUID().toString() + "_"+BIImageProvider.PNG_EXT);
		int totalBytes;
		try (FileOutputStream fos = new FileOutputStream(this.getLocalFile())) {
			// IOUtils.copy returns -1 as the count when more than Integer.MAX_VALUE bytes were
			// copied.
			totalBytes = IOUtils.copy(this.getSourceIS(), fos);
		} catch (IOException e) {
			// A partial copy is not left behind in the temp folder.
			localFile.delete();
			throw e;
		}

		System.out.println(String.format("Transfer of [%s] to local store completed. localFS=[%s], totalBytes=[%d]" , 
				this.getName(), 
				this.getLocalFile().getName(),
				totalBytes));

	}

	@Override
	public String toString() {
		return "StorageBasket [logger=" + logger + ", name=" + name + ", sourceIS=" + sourceIS + ", localFile="
				+ localFile + "]";
	}

}
