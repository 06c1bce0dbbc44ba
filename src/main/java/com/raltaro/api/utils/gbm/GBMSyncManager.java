/*
 * Reads connection settings from PropHelper into a GBMConfig, loads the Looker provider by
 * reflection and runs a fixed pipeline. First the provider sets itself up. Next a
 * GBMStorageManager built from that provider gathers StorageBaskets, and each basket is written to
 * a temp file renamed to its bi_file name. The collected paths are then posted in one bulk request
 * under the configured BI id, and the provider generates lineage. The steps share state through
 * the config, gbmProvider and storageManager fields, so startProcess must run before anything
 * reads them.
 */
package com.raltaro.api.utils.gbm;

import com.raltaro.api.utils.ApiUtils;
import com.raltaro.api.utils.GBMApiUtils;
import com.raltaro.api.utils.PropHelper;
import com.raltaro.api.utils.files.FileUtils;
import com.raltaro.bi.looker.LookerUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Generic version of BI service
 */
public class GBMSyncManager {

	/**
	 * Property keys looked up in PropHelper's properties; startProcess copies all but REMOVE_OLD
	 * into the GBMConfig, and getRemoveOldValue reads REMOVE_OLD only when the files are posted.
	 */
	public static final String BI_SOURCE_ID = "bi.source.id";
	public static final String BI_FACTORY_PROVIDER  = "bi.base.factory";
	public static final String BI_BASE_SOURCE_URL  = "bi.base.url";
	public static final String BI_API_URL   = "bi.api.url";
	public static final String BI_TOKEN    = "bi.token";
	public static final String REMOVE_OLD = "remove.old";
	public static final String CLIENT_ID = "bi.client.id";
	public static final String CLIENT_SECRET = "bi.client.secret";
	public static final String LOAD_IMAGES = "load.images";

	/**
	 * BI GBM Config
	 */
	private GBMConfig config;

	/**
	 * BI GBM loaded GBM Provider
	 */
	private GBMProviderFactory gbmProvider ;
	/**
	 * Created in persistGBMWorkloadInTemp from the provider, and read by processGBMSync for the
	 * baskets to send.
	 */
	private GBMStorageManager storageManager;  

	private GBMApiUtils  apiUtils       = null;

	/**
	 * Given a connection URL, opens it first, so that the driver stores its settings.
	 */
	public static void main(String args[]) throws SQLException {
		System.out.println("STARTS");
		if (args.length > 0) {
			DriverManager.getConnection(args[0]);
		}
		GBMSyncManager service = new GBMSyncManager();
		service.startProcess();
		System.out.println("END");
	}

	public void startProcess() {
		try {
			PropHelper propHelper = PropHelper.getHelper();
			// Base URL and token come from PropHelper's own getters, while the BI values come from
			// named properties; a missing property leaves the matching config value null.
			config =  new GBMConfig( propHelper.getBaseURL() ,
					propHelper.getToken() ,
					propHelper.getProperties().getProperty( BI_SOURCE_ID ),
					propHelper.getProperties().getProperty( BI_FACTORY_PROVIDER ));
			config.setBiBaseURL( propHelper.getProperties().getProperty( BI_BASE_SOURCE_URL ) );
			config.setBiToken( propHelper.getProperties().getProperty( BI_TOKEN ) );
			config.setProperties(propHelper.getProperties());
			config.setBiApiURL( propHelper.getProperties().getProperty( BI_API_URL ) );
			config.setClientId( propHelper.getProperties().getProperty( CLIENT_ID ) );
			config.setClientSecret( propHelper.getProperties().getProperty( CLIENT_SECRET ) );
			config.setLoadImages( propHelper.getProperties().getProperty( LOAD_IMAGES ) );

			System.out.println(config);
			this.loadProviderFactory();
			this.runProcess();

		} catch (Exception ex) {
			// Any failure in setup or the pipeline is logged twice, first with context and then
			// with its message, and is not rethrown, so main still prints END.
			LookerUtils.logMessage(ex, "Failed startProcess()" , Level.ERROR);
			LookerUtils.logMessage(ex, ex.getMessage() , Level.ERROR);
		}

	}

	private void runProcess( ) throws Exception{
		// Order matters: the provider is set up first, the storage manager is then built from that
		// provider, and only then are its baskets processed.
		initializeSetupProviders();
		persistGBMWorkloadInTemp();
		processGBMSync();
	}


	/**
	 * Dynamically load the Looker provider class.
	 * 
	 * @throws Exception
	 */
	private void loadProviderFactory( ) throws Exception {
		// The class name is fixed here rather than read from BI_FACTORY_PROVIDER; it must be on
		// the classpath, have a public no-argument constructor and implement GBMProviderFactory,
		// or the lookup, instantiation or cast throws.
		Class<?> c = Class.forName("com.raltaro.bi.looker.LookerGBMProvider");
		this.gbmProvider = (GBMProviderFactory) c.newInstance();
		System.out.println( "Created Provider > " + this.gbmProvider.getClass().getName() );
		this.gbmProvider.setConfig(this.getConfig());
		System.out.println( "Invoking the startup routines > " + this.gbmProvider.getClass().getName() );

	}

	private void initializeSetupProviders( ) throws Exception {
		this.gbmProvider.setupProviders();
	}


	private void persistGBMWorkloadInTemp( ) {
		try {
			// Failures here are only logged, so processGBMSync still runs; if the constructor
			// threw, storageManager keeps its previous value.
			this.storageManager =  new GBMStorageManager( this.getGbmProvider() ) ;			
			this.storageManager.setUp();
		} catch (Exception ex) {
			LookerUtils.logMessage(ex, "Error persistGBMWorkloadInTemp()" , Level.ERROR);
			LookerUtils.logMessage(ex, ex.getMessage() , Level.ERROR);
		}
	}


	private void processGBMSync( ) throws Exception {
		List<StorageBasket> storage = this.storageManager.getStorageArray();
		List<String> filesToSend = new ArrayList<>();
		for (StorageBasket storageBasket : storage) {
			// A basket without a source stream is replaced by the bundled placeholder image; a
			// null path, from a missing resource or a failed copy, drops that basket from the
			// upload.
			if (storageBasket.getSourceIS() == null) {
				String filePath = copyImageNotAvailable(storageBasket);
				if (filePath !=null) filesToSend.add(filePath);

				continue;
			}
			File fileToSend = storageBasket.getPersistedLocalFile();
			System.out.println( "fileToSend::: " + fileToSend);
			// The target is the temp file's folder plus the basket name, so two baskets with the
			// same name map to the same path: the later one deletes and replaces the earlier file,
			// and the path is listed twice.
			File renamedFile = new File(fileToSend.getParent() + File.separator + storageBasket.getName());
			System.out.println( "renamedFile:: " + renamedFile);
			//clean up all existing files
			if (renamedFile.exists()) {
				if(!renamedFile.delete()) {
					System.out.println("Could not delete the file: " + renamedFile.getAbsolutePath());
					// A failed delete ends the whole sync: nothing is posted and generateLineage
					// is not called.
					return;
				}
				System.out.println("Existing bi Files deleted::: ");
			}

			// moveFile copies the file when it cannot be renamed, and throws when it cannot be moved
			// at all.
			FileUtils.moveFile(fileToSend, renamedFile);
			filesToSend.add(renamedFile.getAbsolutePath());
			System.out.println( "Persist! bi_file=" + storageBasket.getName() + " localFile=" + fileToSend.getAbsolutePath());
		}



		// Posting failures are only logged; lineage generation below runs either way.
		try {
			boolean removeOld =  getRemoveOldValue();
			// For example, a BI id of 7 posts to api/v1/bulk_metadata/bi_server/7/.
			ApiUtils.doPOSTFiles(filesToSend, "api/v1/bulk_metadata/bi_server/" + config.getBiId() + "/", removeOld);
		} catch (Exception e) {
			LookerUtils.logMessage(e, "Error posting data to raltaro", Level.ERROR);
			LookerUtils.logMessage(e, e.getMessage(), Level.ERROR);
		}
		
		this.gbmProvider.generateLineage();

	}
	
	/**
	 * Defaults to true when remove.old is absent or empty (the driver stores "" for a URL without
	 * it), or reading it throws. Boolean.parseBoolean treats any other text than "true" (case
	 * ignored) as false.
	 */
	private boolean getRemoveOldValue() {
		boolean removeOld = true;
		try {
			if(PropHelper.getHelper().getProperties().get(REMOVE_OLD) != null && !PropHelper.getHelper().getProperties().get(REMOVE_OLD).toString().isEmpty()) {
				removeOld = Boolean.parseBoolean( PropHelper.getHelper().getProperties().get(REMOVE_OLD).toString());
				System.out.println("Setting remove old value to: "+ removeOld);
				return removeOld;
			} 
		}catch(Exception ex) {
			System.out.println("Error in fetching remove.old from Properties file. Setting it to default true");
			System.out.println(ex.getMessage());
		}
		System.out.println("remove.old not provided in properties file - Setting remove.old to default: true" );
		return removeOld;
	}

	public GBMConfig getConfig() {
		return config;
	}

	public GBMApiUtils getApiUtils() {
		return apiUtils;
	}

	public GBMProviderFactory getGbmProvider() {
		return gbmProvider;
	}

	public void setGbmProvider(GBMProviderFactory gbmProvider) {
		this.gbmProvider = gbmProvider;
	}

	/**
	 * Copies the classpath resource image_not_available.png, looked up relative to this class's
	 * package, into a temp file and renames it to the basket's name, returning the new absolute
	 * path, or null on any failure.
	 */
	private String copyImageNotAvailable(StorageBasket storageBasket) {

		System.out.println("Incoming storageBasket: " + storageBasket);

		try (InputStream inputStream =  GBMSyncManager.class.getResourceAsStream("image_not_available.png")) {
			System.out.println("Adding default image");
			System.out.println("input Stream: "+ inputStream);
			if (inputStream == null) {
				System.out.println("Default image not found: " + storageBasket.getName());
				return null;
			}

			// File.createTempFile needs a prefix of at least three characters, so a shorter basket
			// name throws and the outer catch returns null.
			File localFile =File.createTempFile(storageBasket.getName(), BIImageProvider.PNG_EXT);

			try (OutputStream out=new BufferedOutputStream(new FileOutputStream(localFile))) {
				int c;

				while ((c=inputStream.read())!=-1) {
					out.write(c); 
				}
			}catch (IOException e) {
				System.out.println("Unable to add default image: " + storageBasket.getName());
				System.out.println(e.getMessage());
				return null;
			}
			File renamedFile = new File(localFile.getParent() + File.separator +storageBasket.getName());
			FileUtils.moveFile(localFile, renamedFile);
			System.out.println("destinationFile " + localFile.getAbsolutePath()+  " renameFile="+renamedFile.getAbsolutePath());
			return renamedFile.getAbsolutePath();

		}catch (Exception exception) {
			System.out.println("Unable to add default image: " +storageBasket.getName());
			return null;
		}
	}
}
