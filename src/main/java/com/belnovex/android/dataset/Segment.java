/*
 * Holds one user profile as a set of string attributes, written through setters and read by no
 * method shown here. Every setter stores its argument unchanged except setJob and setChild, which
 * pass it through String.valueOf. Setter names do not always match the field names they fill, so
 * keep the pairs below in mind when adding or renaming attributes.
 */
package com.belnovex.android.dataset;

/**
 * Each attribute starts as null and stays null until its setter runs, so a partly filled Segment
 * is normal.
 */
public class Segment {

    private String identity;
    private String name;
    private String gender;
    private String birth_date;
    private String age;
    private String marriage_date;
    private String area;
    private String url;
    private String point;
    private String mileage;
    private String grade;
    private String signup_date;
    private String login_date;
    private String job;
    private String ischild;
    private String hp;
    private String email;
    /**
     * adagtext is written by setAdAgreeSms, adagemail by setAdAgreeEmail, and adagappush by
     * setAdAgreePush.
     */
    private String adagtext;
    private String adagemail;
    private String adagappush;
    private String adid;
    private String device_model;
    private String etc0;
    private String etc1;
    private String etc2;
    private String etc3;
    private String etc4;
    private String etc5;




    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthDate(String birth_date) {
        this.birth_date = birth_date;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setMarriageDate(String marriage_date) {
        this.marriage_date = marriage_date;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setSignUpDate(String signup_date) {
        this.signup_date = signup_date;
    }

    public void setLoginDate(String login_date) {
        this.login_date = login_date;
    }

    /**
     * String.valueOf turns a null argument into the four-character text "null", so job is never
     * null once this setter has run.
     */
    public void setJob(String job) { this.job = String.valueOf(job); }

    /**
     * Stores into ischild, not a field named child, and like setJob it turns a null argument into
     * "null".
     */
    public void setChild(String child) {
        this.ischild = String.valueOf(child);
    }

    public void setHp(String hp) {
        this.hp = hp;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAdAgreeSms(String adagtext) {
        this.adagtext = adagtext;
    }

    public void setAdAgreeEmail(String adagemail) {
        this.adagemail = adagemail;
    }

    public void setAdAgreePush(String adagpush) {
        this.adagappush = adagpush;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setDeviceModel(String device_model) {
        this.device_model = device_model;
    }
    public void setEtc0(String etc0) {
        this.etc0 = etc0;
    }

    public void setEtc1(String etc1) {
        this.etc1 = etc1;
    }
    public void setEtc2(String etc2) {
        this.etc2 = etc2;
    }

    public void setEtc3(String etc3) {
        this.etc3 = etc3;
    }
    public void setEtc4(String etc4) {
        this.etc4 = etc4;
    }

    public void setEtc5(String etc5) {
        this.etc5 = etc5;
    }





}
