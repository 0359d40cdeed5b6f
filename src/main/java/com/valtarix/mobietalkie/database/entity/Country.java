/*
 * Holds one country record as plain string fields with a getter and setter for each. No method
 * validates, converts or derives anything, so whatever a caller sets, null included, comes back
 * unchanged.
 */
package com.valtarix.mobietalkie.database.entity;

public class Country {
  private String countryid;
  private String countryname;
  private String shortname;
  private String ename;
  private String countrypic;
  /**
   * Both times are kept as strings; nothing here parses them or checks their format.
   */
  private String inserttime;
  private String lastupdatetime;

  public String getCountryid() {
    return countryid;
  }

  public String getCountryname() {
    return countryname;
  }

  public String getCountrypic() {
    return countrypic;
  }

  public String getEname() {
    return ename;
  }

  public String getInserttime() {
    return inserttime;
  }

  public String getLastupdatetime() {
    return lastupdatetime;
  }

  public String getShortname() {
    return shortname;
  }

  public void setCountryid(String countryid) {
    this.countryid = countryid;
  }

  public void setCountryname(String countryname) {
    this.countryname = countryname;
  }

  public void setCountrypic(String countrypic) {
    this.countrypic = countrypic;
  }

  public void setEname(String ename) {
    this.ename = ename;
  }

  public void setInserttime(String inserttime) {
    this.inserttime = inserttime;
  }

  public void setLastupdatetime(String lastupdatetime) {
    this.lastupdatetime = lastupdatetime;
  }

  public void setShortname(String shortname) {
    this.shortname = shortname;
  }

}
