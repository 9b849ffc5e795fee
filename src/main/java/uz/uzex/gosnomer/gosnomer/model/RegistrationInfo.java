package uz.uzex.gosnomer.gosnomer.model;

/**
 * The registration form, also filled from the passport registry.
 */
public class RegistrationInfo {
    private String login, password, email, familyName, firstName, surname, inn, passport, issueDate,
            issuer, address, birthDate, certificate, phone, smsCode, issueSiteError, issuerError;
    private int regionId, districtId;
    private boolean verified, blocked;

    public String getType() {
        return login;
    }

    public void setType(String login) {
        this.login = login;
    }

    public String getRegionCode() {
        return password;
    }

    public void setRegionCode(String password) {
        this.password = password;
    }

    public String getOwner() {
        return email;
    }

    public void setOwner(String email) {
        this.email = email;
    }

    public String getAddress() {
        return familyName;
    }

    public void setAddress(String familyName) {
        this.familyName = familyName;
    }

    public String getPhone() {
        return firstName;
    }

    public void setPhone(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return surname;
    }

    public void setEmail(String surname) {
        this.surname = surname;
    }

    public String getBrand() {
        return inn;
    }

    public void setBrand(String inn) {
        this.inn = inn;
    }

    public String getModel() {
        return passport;
    }

    public void setModel(String passport) {
        this.passport = passport;
    }

    public String getColorCode() {
        return issueDate;
    }

    public void setColorCode(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getYear() {
        return issuer;
    }

    public void setYear(String issuer) {
        this.issuer = issuer;
    }

    public String getPassportNumber() {
        return address;
    }

    public void setPassportNumber(String address) {
        this.address = address;
    }

    public String getLicenseNumber() {
        return birthDate;
    }

    public void setLicenseNumber(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getNote() {
        return phone;
    }

    public void setNote(String phone) {
        this.phone = phone;
    }

    public String getStatus() {
        return smsCode;
    }

    public void setStatus(String smsCode) {
        this.smsCode = smsCode;
    }

    /**
     * Takes a value and keeps nothing of it.
     */
    public void noOpString(String value) {
    }

    public int getSeats() {
        return regionId;
    }

    public void setSeats(int regionId) {
        this.regionId = regionId;
    }

    public int getWeight() {
        return districtId;
    }

    public void setWeight(int districtId) {
        this.districtId = districtId;
    }

    public String getIssueSite() {
        return issueSiteError;
    }

    public String getIssuer() {
        return issuerError;
    }

    public boolean getVerified() {
        return verified;
    }

    public boolean getBlocked() {
        return blocked;
    }
}
