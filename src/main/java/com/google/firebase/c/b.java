/*
 * Wraps one string as a value: two instances are equal, and hash alike, exactly when their strings
 * are equal, and toString shows it labelled "token".
 */
package com.google.firebase.c;

import com.google.android.gms.common.internal.Objects;

public class b {
    private String a;

    public b(String str) {
        this.a = str;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof b)) {
            return false;
        }
        return Objects.equal(this.a, ((b) obj).a);
    }

    public int hashCode() {
        return Objects.hashCode(this.a);
    }

    public String toString() {
        return Objects.toStringHelper(this).add("token", this.a).toString();
    }
}
