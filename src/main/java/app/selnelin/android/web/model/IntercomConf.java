/*
 * Read-only holder for a user configuration. The field names match the JSON keys, so a default
 * Gson fills them by name, and any key that is absent leaves its getter returning null.
 */
package app.selnelin.android.web.model;

public class IntercomConf {

    private String user_id;
    private Boolean iw_enabled;
    private String name;
    private String email;
    private String phone;

    public String getUser_id() {
        return user_id;
    }

    public Boolean getIw_enabled() {
        return iw_enabled;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

}
