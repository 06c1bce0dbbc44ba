/*
 * Abstract base whose subclasses supply one provider per kind of BI object, plus an image
 * provider, and implement setupProviders, generateLineage and setFilePath. GBMStorageManager calls
 * each provider getter and skips any that returns null. The config and bootstrap properties are
 * set only through package-private setters, so code outside this package can read them but not
 * replace them.
 */
package com.raltaro.api.utils.gbm;

import java.io.File;
import java.util.Properties;

public abstract class GBMProviderFactory {


    /**
     * Stays null until setConfig is called.
     */
    private GBMConfig config = null;
    private Properties bootstrapProperties;

    public abstract BIFolderProvider getBIFolder();

    public abstract BIUserProvider getBIUser();

    public abstract BIDataSourceProvider getBIDataSource();

    public abstract BIDataTableProvider getBIDataTable();

    public abstract BIDataColumnProvider getBIDataColumn();

    public abstract BIDimensionProvider getBIDimensionProvider();

    public abstract BILogicalTableProvider getBILogicalTable();

    public abstract BIAttributeProvider getBIAttribute();

    public abstract BIFactProvider getBIFact();

    public abstract BIMeasureProvider getBIMeasure();

    public abstract BIReportProvider getBIReport();

    public abstract BIImageProvider getImages();

    public abstract void setupProviders() throws Exception;

    public GBMConfig getConfig() {
        return config;
    }

    void setConfig(GBMConfig config) {
        this.config = config;
    }

    public Properties getBootstrapProperties() {
        return this.bootstrapProperties;
    }

    void setBootstrapProperties(Properties bootstrapProperties) {
        this.bootstrapProperties = bootstrapProperties;
    }

    public abstract void generateLineage();

    public abstract void setFilePath(File filePath);

}
