package com.raltaro.api.models;

/**
 * A data source or a table of the Raltaro catalog, as the catalog server lists it: a data source
 * has an id and a title, a table an id, the id of its data source, a schema name and a name.
 */
public class RaltaroTable {

  private int id;
  private String title;
  private int dsId;
  private String schemaName;
  private String name;

  public RaltaroTable(int id, String title, int dsId, String schemaName, String name) {
    this.id = id;
    this.title = title;
    this.dsId = dsId;
    this.schemaName = schemaName;
    this.name = name;
  }

  public int getId() {
    return id;
  }
  public String getTitle() {
    return title;
  }
  public int getDsId() {
    return dsId;
  }
  public String getSchemaName() {
    return schemaName;
  }
  public String getName() {
    return name;
  }
}
