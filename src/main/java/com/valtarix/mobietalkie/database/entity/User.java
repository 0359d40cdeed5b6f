package com.valtarix.mobietalkie.database.entity;

import android.app.Activity;

import com.valtarix.mobietalkie.common.MainApplication;

/**
 * Plain holder for one user row plus the derived distance text. Coordinates default to "0", which
 * setDistance treats as unknown.
 */
public class User {
  private String userid;
  private String username;
  private String password;
  private String nickname;
  private String email;
  private String gender;
  private String birthday;
  private String signature;
  private String introduce;
  private String status;
  private String checked;
  private String icon;
  private String countryid;
  private String cityid;
  private String countryname;
  private String cityname;
  private String longitude = "0";
  private String latitude = "0";
  private String language;
  private String version;
  private String roomname;
  private String inserttime;
  private String lastupdatetime;
  /**
   * Stays "--" until setDistance can work out a distance.
   */
  private String strDistance = "--";

  /**
   * @return the birthday
   */
  public String getBirthday() {
    return birthday;
  }

  /**
   * @return the checked
   */
  public String getChecked() {
    return checked;
  }

  /**
   * @return the cityid
   */
  public String getCityid() {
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
   * Works the distance out again on every call, so a change of either user's position is
   * reflected.
   */
  public String getDistance(Activity activity) {
    setDistance(activity);
    return strDistance;
  }

  /**
   * @return the email
   */
  public String getEmail() {
    return email;
  }

  /**
   * @return the gender
   */
  public String getGender() {
    return gender;
  }

  /**
   * @return the icon
   */
  public String getIcon() {
    return icon;
  }

  /**
   * @return the inserttime
   */
  public String getInserttime() {
    return inserttime;
  }

  /**
   * @return the introduce
   */
  public String getIntroduce() {
    return introduce;
  }

  /**
   * @return the language
   */
  public String getLanguage() {
    return language;
  }

  /**
   * @return the lastupdatetime
   */
  public String getLastupdatetime() {
    return lastupdatetime;
  }

  /**
   * @return the latitude
   */
  public String getLatitude() {
    return latitude;
  }

  /**
   * @return the longitude
   */
  public String getLongitude() {
    return longitude;
  }

  /**
   * @return the nickname
   */
  public String getNickname() {
    return nickname;
  }

  /**
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  /**
   * @return the roomname
   */
  public String getRoomname() {
    return roomname;
  }

  /**
   * @return the signature
   */
  public String getSignature() {
    return signature;
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * @return the userid
   */
  public String getUserid() {
    return userid;
  }

  /**
   * @return the username
   */
  public String getUsername() {
    return username;
  }

  /**
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @param birthday the birthday to set
   */
  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  /**
   * @param checked the checked to set
   */
  public void setChecked(String checked) {
    this.checked = checked;
  }

  /**
   * @param cityid the cityid to set
   */
  public void setCityid(String cityid) {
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
   * Leaves strDistance unchanged when either point is "0" or this user's coordinate is empty.
   * Otherwise the current user's coordinates from MainApplication are compared with this user's.
   * Both must parse as decimal degrees; any other text throws NumberFormatException.
   */
  public void setDistance(Activity activity) {
    if ("".equals(longitude) || "".equals(latitude) || "0".equals(longitude)
        || "0".equals(latitude)
        || "0".equals(((MainApplication) activity.getApplication()).getCurrentUser().getLatitude())
        || "0".equals(((MainApplication) activity.getApplication()).getCurrentUser().getLongitude())) {

    } else {
      double firstLatitude = Double.parseDouble(((MainApplication) activity.getApplication())
          .getCurrentUser().getLatitude());
      double firstLongitude = Double.parseDouble(((MainApplication) activity.getApplication())
          .getCurrentUser().getLongitude());
      double secondLatitude = Double.parseDouble(latitude);
      double secondLongitude = Double.parseDouble(longitude);

      double distance = 0;

      // Identical points would give 0/0 in the formula below, so they are answered with 0
      // directly.
      if ((firstLatitude == secondLatitude) && (firstLongitude == secondLongitude)) {
        distance = 0;
      } else {
        // Vincenty's inverse formula on an ellipsoid (single pass), result in kilometres
        double radiansBY = secondLatitude * Math.PI / 180.0;
        double deltaLongitude = secondLongitude * Math.PI / 180.0 - firstLongitude * Math.PI / 180.0;
        // 0.9966471893 is 1 minus the ellipsoid flattening, which turns geodetic latitude into
        // reduced latitude.
        double reducedA = Math.atan(Math.tan(firstLatitude * Math.PI / 180.0) * 0.9966471893);
        double sinA = Math.sin(reducedA);
        double cosA = Math.cos(reducedA);
        double reducedB = Math.atan(Math.tan(radiansBY) * 0.9966471893);
        double sinB = Math.sin(reducedB);
        double cosB = Math.cos(reducedB);
        double sinSigmaSquared = Math.sin(deltaLongitude) * cosB * cosB * Math.sin(deltaLongitude)
            + (cosA * sinB - sinA * cosB * Math.cos(deltaLongitude))
            * (cosA * sinB - sinA * cosB * Math.cos(deltaLongitude));
        double cosSigma = sinA * sinB + cosA * cosB * Math.cos(deltaLongitude);
        // atan2 keeps sigma between 0 and pi, also when cosSigma is 0 or negative (points more than
        // a quarter of the globe apart).
        double sigma = Math.atan2(Math.sqrt(sinSigmaSquared), cosSigma);
        double sinAlpha;
        // A zero sigma would divide by zero, so sinAlpha is set to 0.
        if (sinSigmaSquared == 0.0) {
          sinAlpha = 0.0;
        } else {
          sinAlpha = cosA * cosB * Math.sin(deltaLongitude) / Math.sqrt(sinSigmaSquared);
        }
        double cos2SigmaM;
        // cos²alpha is 0 only for a path along the equator, where cos2SigmaM is defined to be 0.
        if (Math.cos(Math.asin(sinAlpha)) * Math.cos(Math.asin(sinAlpha)) == 0.0) {
          cos2SigmaM = 0.0;
        } else {
          cos2SigmaM = cosSigma - 2.0 * sinA * sinB
              / (Math.cos(Math.asin(sinAlpha)) * Math.cos(Math.asin(sinAlpha)));
        }
        double cosAlpha = Math.cos(Math.asin(sinAlpha));
        // u² = cos²alpha·(a²−b²)/b², with the two constants being a²−b² and b² in square metres.
        double uSquared = Math.cos(Math.asin(sinAlpha)) * cosAlpha * 2.723316074331797E11
            / 4.040829998333582E13;
        // The Vincenty A and B series are taken from u² after a single pass, with no iteration on
        // lambda. For points near opposite sides of the globe this can be off by a noticeable
        // amount.
        double coefficientB = (uSquared * (-128.0 + (74.0 - 47.0 * uSquared) * uSquared) + 256.0)
            * (uSquared / 1024.0);
        double deltaSigma = ((cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)
            - coefficientB / 6.0 * cos2SigmaM * (sinSigmaSquared * 4.0 + -3.0)
            * (-3.0 + 4.0 * cos2SigmaM * cos2SigmaM))
            * (coefficientB / 4.0) + cos2SigmaM) * (Math.sqrt(sinSigmaSquared) * coefficientB);
        // Uses b = 6356752.31414 m times the A series, then divides by 1000 to get kilometres.
        distance = (sigma - deltaSigma) * (6.35675231414091E06
            * (1.0 + uSquared / 16384.0
            * (4096.0 + (-768.0 + (320.0 - 175.0 * uSquared) * uSquared) * uSquared))) / 1000.0;
      }
      distance = Math.abs(distance);
      // Anything under 1 km is shown as "<1". Longer distances lose their fraction by cutting at
      // the last '.'; for example 12.87 gives "12".
      if (distance < 1)
        strDistance = "<1";
      else
        strDistance = String.valueOf(distance).substring(0,
            String.valueOf(distance).lastIndexOf("."));
    }
  }

  /**
   * @param email the email to set
   */
  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * @param gender the gender to set
   */
  public void setGender(String gender) {
    this.gender = gender;
  }

  /**
   * @param icon the icon to set
   */
  public void setIcon(String icon) {
    this.icon = icon;
  }

  /**
   * @param inserttime the inserttime to set
   */
  public void setInserttime(String inserttime) {
    this.inserttime = inserttime;
  }

  /**
   * @param introduce the introduce to set
   */
  public void setIntroduce(String introduce) {
    this.introduce = introduce;
  }

  /**
   * @param language the language to set
   */
  public void setLanguage(String language) {
    this.language = language;
  }

  /**
   * @param lastupdatetime the lastupdatetime to set
   */
  public void setLastupdatetime(String lastupdatetime) {
    this.lastupdatetime = lastupdatetime;
  }

  /**
   * @param latitude the latitude to set
   */
  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  /**
   * @param longitude the longitude to set
   */
  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  /**
   * @param nickname the nickname to set
   */
  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  /**
   * @param password the password to set
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * @param roomname the roomname to set
   */
  public void setRoomname(String roomname) {
    this.roomname = roomname;
  }

  /**
   * @param signature the signature to set
   */
  public void setSignature(String signature) {
    this.signature = signature;
  }

  /**
   * @param status the status to set
   */
  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * @param userid the userid to set
   */
  public void setUserid(String userid) {
    this.userid = userid;
  }

  /**
   * @param username the username to set
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(String version) {
    this.version = version;
  }

}
