/*
 * Builds a license request from the user's contact details: the constructor trims, bounds and
 * validates every field, throwing IllegalArgumentException with a user message on failure, so a
 * constructed object always holds acceptable values. subject and body then assemble the email text
 * from those fields and I18n.t strings.
 */
package cz.calritor.vodapp;

/** Validated contact details and a prefilled license request message. */
final class LicenseRequest {
    final String device, company, contact, email, phone, billing;
    LicenseRequest(String device,String company,String contact,String email,String phone,String billing){
        // Single-line fields are trimmed and limited in length. billing may span lines. A null
        // argument fails with a NullPointerException from trim.
        this.device=LicenseCrypto.normalizeDevice(device); this.company=line(company,200); this.contact=line(contact,200);
        this.email=line(email,254); this.phone=line(phone,80); this.billing=billing.trim();
        // The email is checked with Smtp.email after trimming. Phone and billing may be empty.
        if(this.company.isEmpty()||this.contact.isEmpty()||!Smtp.email(this.email))
            throw new IllegalArgumentException(I18n.t("Vyplňte firmu nebo zákazníka, kontaktní osobu a platný kontaktní e-mail."));
        if(this.billing.length()>2000||this.billing.indexOf('\0')>=0)
            throw new IllegalArgumentException(I18n.t("Fakturační údaje jsou příliš dlouhé nebo neplatné."));
    }
    /**
     * (?s) lets . cross line breaks, so a CR, LF or NUL anywhere in the value is rejected.
     */
    private static String line(String value,int max){ String out=value.trim(); if(out.length()>max||out.matches("(?s).*[\\r\\n\\x00].*"))
            throw new IllegalArgumentException(I18n.t("Zkontrolujte délku a zápis kontaktních údajů.")); return out; }
    String subject(){ return I18n.t("VODAPP – žádost o licenci – ")+device; }
    /**
     * An empty phone prints "—" and empty billing prints a placeholder sentence, so every label in
     * the body is always followed by a value.
     */
    String body(){ return I18n.t("Dobrý den, žádám o trvalou licenci VODAPP.\n\n")+I18n.t("ID zařízení: ")+device
            +I18n.t("\nVerze aplikace: ")+AppVersion.NAME
            +I18n.t("\n\nFirma / zákazník: ")+company+I18n.t("\nKontaktní osoba: ")+contact
            +I18n.t("\nKontaktní e-mail: ")+email+I18n.t("\nTelefon: ")+(phone.isEmpty()?"—":phone)
            +I18n.t("\nFakturační údaje: \n")+(billing.isEmpty()?I18n.t("Doplníme při objednávce."):billing)
            +I18n.t("\n\nProsím o zaslání licenčního klíče na uvedený kontaktní e-mail.\n"); }
}
