/*
 * Holds the data gathered for one enrollment and moves it across process or component boundaries
 * as an Android Parcel. writeToParcel and the private Parcel constructor must handle the same nine
 * fields in the same order, because a Parcel carries no field names. Profile and KeyPair travel
 * through Java serialization, and the other fields as ints, strings and a string list.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.os.Parcel;
import android.os.Parcelable;

import com.sec.enterprise.knox.cloudmdm.smdms.core.Profile;

import java.security.KeyPair;
import java.util.ArrayList;

public class EnrollmentInfo implements Parcelable {

    public Profile profile;
    public ArrayList<String> permissions;
    public int klm;
    public int elm;
    public String userCred;
    public String device;
    public String mdmCerts;
    public KeyPair keyPair;
    public int proxyAdminUid;

    /**
     * Entry point the Parcelable contract requires: the framework calls createFromParcel to
     * rebuild an instance and newArray to allocate a typed array of the given size.
     */
    public static final Parcelable.Creator<EnrollmentInfo> CREATOR = new Parcelable.Creator<EnrollmentInfo>() {
        @Override
        public EnrollmentInfo createFromParcel(Parcel in) {
            return new EnrollmentInfo(in);
        }

        @Override
        public EnrollmentInfo[] newArray(int size) {
            return new EnrollmentInfo[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. Inserting or moving a field on only one
     * side shifts every later read, so klm would, for example, receive elm's value.
     */
    private EnrollmentInfo(Parcel in) {
        this.profile = (Profile) in.readSerializable();
        this.permissions = in.createStringArrayList();
        this.klm = in.readInt();
        this.elm = in.readInt();
        this.userCred = in.readString();
        this.device = in.readString();
        this.mdmCerts = in.readString();
        this.keyPair = (KeyPair) in.readSerializable();
        this.proxyAdminUid = in.readInt();
    }

    /**
     * Keeps the given references as they are, so the caller's permissions list and key pair are
     * shared rather than copied.
     */
    public EnrollmentInfo(Profile profile, ArrayList<String> permissions, int klm, int elm,
            String userCred, String device, String mdmCerts, KeyPair keyPair, int proxyAdminUid) {
        this.profile = profile;
        this.permissions = permissions;
        this.klm = klm;
        this.elm = elm;
        this.userCred = userCred;
        this.device = device;
        this.mdmCerts = mdmCerts;
        this.keyPair = keyPair;
        this.proxyAdminUid = proxyAdminUid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(profile);
        out.writeStringList(permissions);
        out.writeInt(klm);
        out.writeInt(elm);
        out.writeString(userCred);
        out.writeString(device);
        out.writeString(mdmCerts);
        out.writeSerializable(keyPair);
        out.writeInt(proxyAdminUid);
    }

    /**
     * The text leaves out keyPair and proxyAdminUid but includes userCred and mdmCerts as they
     * stand.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EnrollmentInfo [profile=");
        builder.append(profile);
        builder.append(", permissions=");
        builder.append(permissions);
        builder.append(", klm=");
        builder.append(klm);
        builder.append(", elm=");
        builder.append(elm);
        builder.append(", userCred=");
        builder.append(userCred);
        builder.append(", device=");
        builder.append(device);
        builder.append(", mdmCerts=");
        builder.append(mdmCerts);
        builder.append("]");
        return builder.toString();
    }
}
