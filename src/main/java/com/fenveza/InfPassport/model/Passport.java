/*
 * Holds one issued passport as immutable values: the constructor stores ten fields as passed and
 * each getter hands one back, with no validation, conversion or derived value, so any parsing or
 * checking of dates and ages has to happen before construction.
 */
package com.fenveza.InfPassport.model;

/**
 * One row of the passports table. The birthdate is kept as stored text, ISO YYYY-MM-DD when it
 * was issued through validation.
 */
public class Passport {

    private final String ownerUuid;
    private final String ownerName;
    private final String realName;
    private final String birthDate;
    /**
     * Kept as text and never recomputed from birthDate here, so it stays whatever value the row
     * held when it was read.
     */
    private final String age;
    private final String gender;
    private final String maritalStatus;
    /**
     * The only primitive field, so unlike the nine String fields it can never be null.
     */
    private final long issuedAtEpochMillis;
    private final String issuedByUuid;
    private final String issuedByName;

    /**
     * Stores each argument as given, null included; all fields are final, so changing a passport
     * means building a new instance.
     */
    public Passport(String ownerUuid, String ownerName, String realName, String birthDate, String age, String gender,
                    String maritalStatus, long issuedAtEpochMillis, String issuedByUuid, String issuedByName) {
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.realName = realName;
        this.birthDate = birthDate;
        this.age = age;
        this.gender = gender;
        this.maritalStatus = maritalStatus;
        this.issuedAtEpochMillis = issuedAtEpochMillis;
        this.issuedByUuid = issuedByUuid;
        this.issuedByName = issuedByName;
    }

    public String getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getRealName() {
        return realName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public long getIssuedAtEpochMillis() {
        return issuedAtEpochMillis;
    }

    public String getIssuedByUuid() {
        return issuedByUuid;
    }

    public String getIssuedByName() {
        return issuedByName;
    }
}
