/*
 * Gathers the data streams of a GBMProviderFactory into a list of StorageBasket objects, each
 * built from one stream and a name. setUp asks the factory for each provider in a fixed order:
 * users, folders, data sources, data tables, data columns, dimensions, logical tables, attributes,
 * facts, measures, reports, then images. Each non-null provider adds one basket named by that
 * provider's FILE constant, while the image provider adds one basket per map entry, named by the
 * map key. getStorageArray then hands the filled list to callers.
 */
package com.raltaro.api.utils.gbm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

class GBMStorageManager {

    private final static Logger logger = Logger.getLogger(GBMStorageManager.class);

    /**
     * Read through getGbmProvider on each setUp call, so a factory swapped in with setGbmProvider
     * is used by the next setUp.
     */
    private GBMProviderFactory gbmProvider;
    /**
     * These fields hold the providers fetched by the latest setUp; setUp writes them, but nothing
     * shown here reads them back.
     */
    private BIFolderProvider folderProvider;
    private BIUserProvider userProvider;
    private BIDataSourceProvider dataSourceProvider;
    private BIDataTableProvider dataTableProvider;
    private BIDataColumnProvider dataColumnProvider;
    private BIDimensionProvider dimensionProvider;
    private BILogicalTableProvider logicalTableProvider;
    private BIAttributeProvider attributeProvider;
    private BIFactProvider factProvider;
    private BIMeasureProvider measureProvider;
    private BIReportProvider reportProvider;
    private BIImageProvider imageProvider;

    /**
     * Never cleared, so a second setUp call appends another full set of baskets after the first.
     * getStorageArray returns this list itself, not a copy.
     */
    private List<StorageBasket> storageArray = new ArrayList<>();

    public List<StorageBasket> getStorageArray() {
        return storageArray;
    }

    public GBMStorageManager(GBMProviderFactory gbmProvider) {
        this.gbmProvider = gbmProvider;
    }

    public GBMProviderFactory getGbmProvider() {
        return gbmProvider;
    }

    public void setGbmProvider(GBMProviderFactory gbmProvider) {
        this.gbmProvider = gbmProvider;
    }

    /**
     * A provider that comes back null is skipped with no basket and no message, so the list holds
     * only the kinds the factory supplies. Each stream is fetched here once and handed to its
     * basket unread.
     */
    public void setUp() {

        userProvider = getGbmProvider().getBIUser();
        if (userProvider != null) {
            System.out.println("getBIUser=" + userProvider);
            // The basket name is the constant from the interface, so every factory's user stream
            // gets the same name.
            getStorageArray().add(new StorageBasket(userProvider.getUsers(), BIUserProvider.FILE));
        }

        folderProvider = getGbmProvider().getBIFolder();
        if (folderProvider != null) {
            System.out.println("getBIFolder=" + folderProvider);
            getStorageArray().add(new StorageBasket(folderProvider.getFolders(), BIFolderProvider.FILE));
        }

        dataSourceProvider = getGbmProvider().getBIDataSource();
        if (dataSourceProvider != null) {
            System.out.println("getBIDataSource=" + dataSourceProvider);
            getStorageArray().add(new StorageBasket(dataSourceProvider.getDataSources(), BIDataSourceProvider.FILE));
        }
        dataTableProvider = getGbmProvider().getBIDataTable();
        if (dataTableProvider != null) {
            System.out.println("getBIDataTable=" + dataTableProvider);
            getStorageArray().add(new StorageBasket(dataTableProvider.getDataTables(), BIDataTableProvider.FILE));
        }
        dataColumnProvider = getGbmProvider().getBIDataColumn();
        if (dataColumnProvider != null) {
            System.out.println("getBIDataColumn=" + dataColumnProvider);
            getStorageArray().add(new StorageBasket(dataColumnProvider.getColumns(), BIDataColumnProvider.FILE));
        }
        dimensionProvider = getGbmProvider().getBIDimensionProvider();
        if (dimensionProvider != null) {
            System.out.println("getBIDimensionProvider=" + dimensionProvider);
            getStorageArray().add(new StorageBasket(dimensionProvider.getDimensions(), BIDimensionProvider.FILE));
        }
        logicalTableProvider = getGbmProvider().getBILogicalTable();
        if (logicalTableProvider != null) {
            System.out.println("getBILogicalTable=" + logicalTableProvider);
            getStorageArray().add(new StorageBasket(logicalTableProvider.getLogicalTables(), BILogicalTableProvider.FILE));
        }
        attributeProvider = getGbmProvider().getBIAttribute();
        if (attributeProvider != null) {
            System.out.println("getBIAttribute=" + attributeProvider);
            getStorageArray().add(new StorageBasket(attributeProvider.getAttributes(), BIAttributeProvider.FILE));
        }
        factProvider = getGbmProvider().getBIFact();
        if (factProvider != null) {
            System.out.println("getBIFact=" + factProvider);
            getStorageArray().add(new StorageBasket(factProvider.getFacts(), BIFactProvider.FILE));
        }
        measureProvider = getGbmProvider().getBIMeasure();
        if (measureProvider != null) {
            System.out.println("getBIMeasure=" + measureProvider);
            getStorageArray().add(new StorageBasket(measureProvider.getMeasures(), BIMeasureProvider.FILE));
        }
        reportProvider = getGbmProvider().getBIReport();
        if (reportProvider != null) {
            System.out.println("getBIReport=" + reportProvider);
            getStorageArray().add(new StorageBasket(reportProvider.getReports(), BIReportProvider.FILE));
        }
        imageProvider = getGbmProvider().getImages();
        if (imageProvider != null) {
            System.out.println("getImages=" + imageProvider);
            // The map is fetched once, and each key is used as its basket name exactly as given;
            // PNG_EXT is not applied here.
            Map<String, InputStream> images = imageProvider.getImages();
            for (String fileName : images.keySet()) {
                // Baskets for images follow the returned map's own key order.
                getStorageArray().add(new StorageBasket(images.get(fileName), fileName));
            }
        }

    }


}
