/*
 * Mutable holder for one sign-up: credentials, personal and passport data, contact details, the
 * SMS code, and numeric region and district ids. Strings start null, ids start 0 and flags start
 * false. Only some fields have setters: the two error strings and the verified and blocked flags
 * can only be read. Nothing here validates or formats a value.
 */
package uz.uzex.gosnomer.gosnomer.model;

/**
 * The registration form, also filled from the passport registry.
 */
public class RegistrationInfo {
    /**
     * All of these are plain strings, dates included, so a date keeps whatever text form the
     * caller sets.
     */
    private String login, password, email, familyName, firstName, surname, inn, passport, issueDate,
            issuer, address, birthDate, certificate, phone, smsCode, districtError, regionError;
    /**
     * Region and district are numeric ids that default to 0 until set.
     */
    private int regionId, districtId;
    /**
     * Both flags default to false, and the class has no setter for either.
     */
    private boolean verified, blocked;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getPassport() {
        return passport;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    /**
     * Takes a value and keeps nothing of it.
     */
    public void noOpString(String value) {
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getDistrictId() {
        return districtId;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    /**
     * Read-only here: no method of this class assigns districtError or regionError, so a fresh
     * instance returns null for both.
     */
    public String getDistrictError() {
        return districtError;
    }

    public String getRegionError() {
        return regionError;
    }

    /**
     * Reports false unless the field was set by something outside this class's methods.
     */
    public boolean getVerified() {
        return verified;
    }

    public boolean getBlocked() {
        return blocked;
    }
}
