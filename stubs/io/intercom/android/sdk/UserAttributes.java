// Stand-in for Intercom's Android SDK (see Intercom.java): holds the attributes that the app sets.
package io.intercom.android.sdk;

public class UserAttributes {

    /**
     * These fields are public here so that a run can read the attributes back, which the SDK's
     * class does not allow.
     */
    public final String userId;
    public final String name;
    public final String email;
    public final String phone;

    private UserAttributes(Builder builder) {
        userId = builder.userId;
        name = builder.name;
        email = builder.email;
        phone = builder.phone;
    }

    public static class Builder {
        private String userId;
        private String name;
        private String email;
        private String phone;

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }

}
