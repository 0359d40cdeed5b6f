package com.valtarix.mobietalkie.database.entity;

/**
 * Plain holder for one city row; every field stays a string exactly as it was read.
 */
public class City {
  private String cityid;
  private String cityname;
  private String province;
  private String countryid;
  private String countryname;
  private String inserttime;
  private String lastupdatetime;

  /**
   * @return the cityid
   */
  public String getCityid() {
    // Null until setCityid is called.
    return cityid;
  }

  /**
   * @return the cityname
   */
  public String getCityname() {
    return cityname;
  }

  /**
   * @return the countryid
   */
  public String getCountryid() {
    return countryid;
  }

  /**
   * @return the countryname
   */
  public String getCountryname() {
    return countryname;
  }

  /**
   * @return the inserttime
   */
  public String getInserttime() {
    return inserttime;
  }

  /**
   * @return the lastupdatetime
   */
  public String getLastupdatetime() {
    return lastupdatetime;
  }

  /**
   * @return the province
   */
  public String getProvince() {
    return province;
  }

  /**
   * @param cityid the cityid to set
   */
  public void setCityid(String cityid) {
    // No checks, so any string or null is accepted.
    this.cityid = cityid;
  }

  /**
   * @param cityname the cityname to set
   */
  public void setCityname(String cityname) {
    this.cityname = cityname;
  }

  /**
   * @param countryid the countryid to set
   */
  public void setCountryid(String countryid) {
    this.countryid = countryid;
  }

  /**
   * @param countryname the countryname to set
   */
  public void setCountryname(String countryname) {
    this.countryname = countryname;
  }

  /**
   * @param inserttime the inserttime to set
   */
  public void setInserttime(String inserttime) {
    this.inserttime = inserttime;
  }

  /**
   * @param lastupdatetime the lastupdatetime to set
   */
  public void setLastupdatetime(String lastupdatetime) {
    this.lastupdatetime = lastupdatetime;
  }

  /**
   * @param province the province to set
   */
  public void setProvince(String province) {
    this.province = province;
  }

}
