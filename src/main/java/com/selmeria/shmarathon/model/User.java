/*
 * Holds a member profile parsed from the profile response and passed between screens as a
 * Serializable Intent extra. fromProfile reads each key from the response's data object and hands
 * the values to the constructor in its fixed positional order, and the constructor stores all but
 * two of them; the rest of the class is plain getters and setters. Numeric fields keep the ints
 * read with getInt, uninterpreted.
 */
package com.selmeria.shmarathon.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's profile as shm.member.profile.get returns it; ints are -1 when unset.
 */
public class User implements Serializable {

	/**
	 * Fixed so that a User written into an Intent extra reads back against this class without an
	 * ID mismatch.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String mobile;
	private String email;
	private String nickname;
	private String birth;
	/**
	 * gender, idCardType and the other int fields store the raw numbers from the response; this
	 * class gives them no meaning.
	 */
	private int gender;
	private int idCardType;
	private String idCard;
	/**
	 * Filled from the nationalityCode key, while nationalityName holds the value of the
	 * nationalityName key.
	 */
	private String nationality;
	private String cityCode;
	/**
	 * Has no setter, so it is set only through the constructor.
	 */
	private String areaFullName;
	private String address;
	/**
	 * Passed as the image address to BitmapUtils.display in the profile tab.
	 */
	private String avator;
	private int physicalCondition;
	private int yearsRunning;
	private int weeklyRunningNumber;
	private String firstFullDate;
	private String fullGoodResult;
	private String firstHalfDate;
	private String halfGoodResult;
	private String runningShoesBrand;
	private String runningClothingBrand;
	private String sportsWatchBrand;
	private String sportsDrinkBrand;
	private String cityName;
	private String nationalityName;
	private String runningApp;
	private int monthlyRunningDistance;
	private int education;
	private int profession;
	private int industry;
	private int yearlySalaries;
	private int blood;
	private int startNumber;
	/**
	 * Filled from the wholeNamePin key.
	 */
	private String namePin;

	/** The member as shm.member.profile.get returns it in "data". */
	public static User fromProfile(JSONObject d) throws JSONException {
		// Every key is read with getString or getInt, which throw JSONException when a key is
		// absent, so one missing field fails the whole parse and the profile tab keeps its
		// previous user. The argument order must match the constructor exactly, since many
		// neighbours share a type and a swap would still compile; the literal 0 fills the unused
		// slot.
		return new User(d.getString("name"), d.getString("mobile"), d.getString("email"),
				d.getString("nickname"), d.getString("birth"), d.getInt("gender"),
				d.getInt("idCardType"), d.getString("idCard"), d.getString("nationalityCode"),
				d.getString("cityCode"), d.getString("areaFullName"), d.getString("address"),
				d.getString("avator"), 0, d.getInt("physicalCondition"), d.getInt("yearsRunning"),
				d.getInt("weeklyRunningNumber"), d.getString("firstFullDate"),
				d.getString("fullGoodResult"), d.getString("firstHalfDate"),
				d.getString("halfGoodResult"), d.getString("runningShoesBrand"),
				d.getString("runningClothingBrand"), d.getString("sportsWatchBrand"),
				d.getString("sportsDrinkBrand"), d.getString("cityName"),
				d.getString("nationalityName"), d.getString("memberInfoIsComplete"),
				d.getString("runningApp"), d.getInt("monthlyRunningDistance"), d.getInt("education"),
				d.getInt("profession"), d.getInt("industry"), d.getInt("yearlySalaries"),
				d.getInt("blood"), d.getInt("startNumber"), d.getString("wholeNamePin"));
	}

	/** unused (its caller passes 0) and memberInfoIsComplete are taken but not kept: nothing reads them. */
	public User(String name, String mobile, String email, String nickname, String birth, int gender,
			int idCardType, String idCard, String nationality, String cityCode, String areaFullName,
			String address, String avator, int unused, int physicalCondition, int yearsRunning,
			int weeklyRunningNumber, String firstFullDate, String fullGoodResult, String firstHalfDate,
			String halfGoodResult, String runningShoesBrand, String runningClothingBrand,
			String sportsWatchBrand, String sportsDrinkBrand, String cityName, String nationalityName,
			String memberInfoIsComplete, String runningApp, int monthlyRunningDistance, int education,
			int profession, int industry, int yearlySalaries, int blood, int startNumber, String namePin) {
		this.name = name;
		this.mobile = mobile;
		this.email = email;
		this.nickname = nickname;
		this.birth = birth;
		this.gender = gender;
		this.idCardType = idCardType;
		this.idCard = idCard;
		this.nationality = nationality;
		this.cityCode = cityCode;
		this.areaFullName = areaFullName;
		this.address = address;
		this.avator = avator;
		// physicalCondition follows avator here because the int between them in the parameter list
		// is not stored.
		this.physicalCondition = physicalCondition;
		this.yearsRunning = yearsRunning;
		this.weeklyRunningNumber = weeklyRunningNumber;
		this.firstFullDate = firstFullDate;
		this.fullGoodResult = fullGoodResult;
		this.firstHalfDate = firstHalfDate;
		this.halfGoodResult = halfGoodResult;
		this.runningShoesBrand = runningShoesBrand;
		this.runningClothingBrand = runningClothingBrand;
		this.sportsWatchBrand = sportsWatchBrand;
		this.sportsDrinkBrand = sportsDrinkBrand;
		this.cityName = cityName;
		this.nationalityName = nationalityName;
		this.runningApp = runningApp;
		this.monthlyRunningDistance = monthlyRunningDistance;
		this.education = education;
		this.profession = profession;
		this.industry = industry;
		this.yearlySalaries = yearlySalaries;
		this.blood = blood;
		this.startNumber = startNumber;
		this.namePin = namePin;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Shown as the name in the profile tab header.
	 */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getIdCardType() {
		return idCardType;
	}

	public void setIdCardType(int idCardType) {
		this.idCardType = idCardType;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getAreaFullName() {
		return areaFullName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAvator() {
		return avator;
	}

	public void setAvator(String avator) {
		this.avator = avator;
	}

	public int getPhysicalCondition() {
		return physicalCondition;
	}

	public void setPhysicalCondition(int physicalCondition) {
		this.physicalCondition = physicalCondition;
	}

	public int getYearsRunning() {
		return yearsRunning;
	}

	public void setYearsRunning(int yearsRunning) {
		this.yearsRunning = yearsRunning;
	}

	public int getWeeklyRunningNumber() {
		return weeklyRunningNumber;
	}

	public void setWeeklyRunningNumber(int weeklyRunningNumber) {
		this.weeklyRunningNumber = weeklyRunningNumber;
	}

	public String getFirstFullDate() {
		return firstFullDate;
	}

	public void setFirstFullDate(String firstFullDate) {
		this.firstFullDate = firstFullDate;
	}

	public String getFullGoodResult() {
		return fullGoodResult;
	}

	public void setFullGoodResult(String fullGoodResult) {
		this.fullGoodResult = fullGoodResult;
	}

	public String getFirstHalfDate() {
		return firstHalfDate;
	}

	public void setFirstHalfDate(String firstHalfDate) {
		this.firstHalfDate = firstHalfDate;
	}

	public String getHalfGoodResult() {
		return halfGoodResult;
	}

	public void setHalfGoodResult(String halfGoodResult) {
		this.halfGoodResult = halfGoodResult;
	}

	public String getRunningShoesBrand() {
		return runningShoesBrand;
	}

	public void setRunningShoesBrand(String runningShoesBrand) {
		this.runningShoesBrand = runningShoesBrand;
	}

	public String getRunningClothingBrand() {
		return runningClothingBrand;
	}

	public void setRunningClothingBrand(String runningClothingBrand) {
		this.runningClothingBrand = runningClothingBrand;
	}

	public String getSportsWatchBrand() {
		return sportsWatchBrand;
	}

	public void setSportsWatchBrand(String sportsWatchBrand) {
		this.sportsWatchBrand = sportsWatchBrand;
	}

	public String getSportsDrinkBrand() {
		return sportsDrinkBrand;
	}

	public void setSportsDrinkBrand(String sportsDrinkBrand) {
		this.sportsDrinkBrand = sportsDrinkBrand;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getNationalityName() {
		return nationalityName;
	}

	public void setNationalityName(String nationalityName) {
		this.nationalityName = nationalityName;
	}

	public String getRunningApp() {
		return runningApp;
	}

	public void setRunningApp(String runningApp) {
		this.runningApp = runningApp;
	}

	public int getMonthlyRunningDistance() {
		return monthlyRunningDistance;
	}

	public void setMonthlyRunningDistance(int monthlyRunningDistance) {
		this.monthlyRunningDistance = monthlyRunningDistance;
	}

	public int getEducation() {
		return education;
	}

	public void setEducation(int education) {
		this.education = education;
	}

	public int getProfession() {
		return profession;
	}

	public void setProfession(int profession) {
		this.profession = profession;
	}

	public int getIndustry() {
		return industry;
	}

	public void setIndustry(int industry) {
		this.industry = industry;
	}

	public int getYearlySalaries() {
		return yearlySalaries;
	}

	public void setYearlySalaries(int yearlySalaries) {
		this.yearlySalaries = yearlySalaries;
	}

	public int getBlood() {
		return blood;
	}

	public void setBlood(int blood) {
		this.blood = blood;
	}

	public int getStartNumber() {
		return startNumber;
	}

	public void setStartNumber(int startNumber) {
		this.startNumber = startNumber;
	}

	public String getNamePin() {
		return namePin;
	}

	public void setNamePin(String namePin) {
		this.namePin = namePin;
	}
}
