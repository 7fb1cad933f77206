package Enums;

/**
 * Company the program is built for. The file name part names the catalogue database
 * (LifeCommanderDb_<fileName>.db) and the config file.
 */
public enum CompanyType {
    EnsoElectronics("EnsoElectronics", "Enso Electronics", "/assets/icons/company_logo.png"),
    OlviaNova("OlviaNova", "Olvia Inf", "/assets/icons/company_logo.png");

    private final String fileName;
    private final String companyName;
    private final String logoPath;

    CompanyType(String fileName, String companyName, String logoPath) {
        this.fileName = fileName;
        this.companyName = companyName;
        this.logoPath = logoPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getLogoPath() {
        return logoPath;
    }
}
