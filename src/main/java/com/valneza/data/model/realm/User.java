/*
 * Keeps one Realm row per user id with the profile, presence status, balances and serialized
 * settings and stats. A row either comes from the server's CallInfo through the CallInfo
 * constructor or holds only an id when a peer is first met in a chat. toCallInfo turns a row back
 * into a CallInfo without balances or location. The Parcelable methods carry a full copy between
 * Android components, and writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.valneza.data.model.realm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.nano.MessageNano;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.UserSettings;
import com.valneza.backend.proto.ranking.messages.RankingData.UserStats;
import com.valneza.data.model.type.Gender;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;

/**
 * A user's profile as stored locally: the current user and every peer seen in chats, calls and
 * profiles. Built from the server's CallInfo; the photo is a path on the image host.
 */
public class User extends RealmObject implements Parcelable {

    @PrimaryKey
    private long id;
    private String name;
    private int gender;
    /** yyyy-MM-dd */
    private String birthDate;
    private String countryCode;
    private int color;
    private String photoPath;
    /**
     * The combined code that UserUtils reads: presence in the low byte, profile flags above it.
     */
    private int status;
    private int level;
    private Double latitude;
    private Double longitude;
    private String address;
    private int callRate;
    private String statusMessage;
    private int reviewCount;
    private float reviewScore;
    /**
     * Compared with hearts when UserUtils.isChatRestricted is true for status.
     */
    private int requiredHearts;
    private int point;
    private int cash;
    private long lastLoginTime;
    private Date lastSeen;
    private int count;
    private Date timestamp;
    /** The serialized RankingData.UserSettings. */
    private byte[] settings;
    /** The serialized RankingData.UserStats. */
    private byte[] stats;

    /**
     * Realm builds managed rows through this no-argument constructor.
     */
    public User() {
    }

    /**
     * Only the key is set; CallHistory.getOrCreate stores such a row for a peer it has not seen,
     * and every other field stays at its default until a CallInfo arrives.
     */
    public User(long id) {
        this.id = id;
    }

    public User(CallInfo info) {
        this.id = info.id;
        this.name = info.name;
        this.gender = info.gender;
        this.birthDate = info.birthDate;
        this.countryCode = info.countryCode;
        this.color = info.color;
        this.photoPath = info.photoPath;
        this.status = info.status;
        this.level = info.level;
        this.latitude = info.latitude;
        this.longitude = info.longitude;
        this.address = info.address;
        this.callRate = info.callRate;
        this.statusMessage = info.statusMessage;
        this.reviewCount = info.reviewCount;
        this.reviewScore = info.reviewScore;
        this.requiredHearts = info.requiredHearts;
        this.point = info.point;
        this.cash = info.cash;
        this.lastLoginTime = info.lastLoginTime;
        // Always set, even for 0, which becomes a Date at the epoch rather than null. This
        // constructor leaves count, timestamp, settings and stats untouched.
        this.lastSeen = new Date(info.lastSeen);
    }

    /**
     * The public profile of a stored user as the server's CallInfo (e.g. the caller of an
     * incoming call); the balances and the location stay out. Unset texts become "".
     */
    public static CallInfo toCallInfo(User user) {
        // Point, cash, latitude, longitude, address and lastLoginTime stay at CallInfo's defaults,
        // so a profile built here carries no balances or location.
        CallInfo info = new CallInfo();
        info.id = user.id;
        // A row made by User(long) has only its id, so every text here would be null; each text
        // field falls back to "" in the same way.
        info.name = user.name != null ? user.name : "";
        info.gender = user.gender;
        info.birthDate = user.birthDate != null ? user.birthDate : "";
        info.countryCode = user.countryCode != null ? user.countryCode : "";
        info.color = user.color;
        info.photoPath = user.photoPath != null ? user.photoPath : "";
        info.status = user.status;
        info.level = user.level;
        info.callRate = user.callRate;
        info.statusMessage = user.statusMessage != null ? user.statusMessage : "";
        info.reviewCount = user.reviewCount;
        info.reviewScore = user.reviewScore;
        info.requiredHearts = user.requiredHearts;
        // A missing last-seen date is sent as 0, which UserUtils.getStatusText shows as plain
        // offline instead of a relative time.
        info.lastSeen = user.lastSeen != null ? user.lastSeen.getTime() : 0;
        return info;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    /** The gender drawable shown after the name. */
    public int getGenderIcon() {
        // Only code 1 (MALE) gets the male icon; UNSET (0) and FEMALE (2) both get the female one.
        return gender == Gender.MALE.ordinal()
                ? R.drawable.ic_gender_male_white_24dp
                : R.drawable.ic_gender_female_white_24dp;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * Whole years from the birth date to today, or null without a readable birth date.
     */
    public Integer getAge() {
        // The value needs at least ten characters, as in yyyy-MM-dd; the separators at positions 4
        // and 7 are not checked.
        if (birthDate == null || birthDate.length() < 10) {
            return null;
        }
        int year;
        int month;
        int day;
        try {
            year = Integer.parseInt(birthDate.substring(0, 4));
            month = Integer.parseInt(birthDate.substring(5, 7));
            day = Integer.parseInt(birthDate.substring(8, 10));
        } catch (NumberFormatException e) {
            return null;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        // Calendar.MONTH counts from 0, so 1 is added to compare with the stored 1-based month.
        int thisMonth = today.get(Calendar.MONTH) + 1;
        // The year difference is cut by one until this year's birthday is reached. For someone
        // born on day 15 of month 6, checked on day 10 of month 6 of a year 24 later, the result
        // is 24 - 1 = 23.
        if (thisMonth < month || (thisMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public int getStatus() {
        return status;
    }

    public int getLevel() {
        return level;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getCallRate() {
        return callRate;
    }

    public void setCallRate(int callRate) {
        this.callRate = callRate;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public float getReviewScore() {
        return reviewScore;
    }

    public int getRequiredHearts() {
        return requiredHearts;
    }

    public int getPoint() {
        return point;
    }

    public int getCash() {
        return cash;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSettings(UserSettings settings) {
        // Stored as the nano protobuf's encoded bytes; a null argument stores null.
        this.settings = settings == null ? null : MessageNano.toByteArray(settings);
    }

    public void setStats(UserStats stats) {
        this.stats = stats == null ? null : MessageNano.toByteArray(stats);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in exactly the order the Parcel constructor reads them. Adding,
        // removing or moving a field on one side only shifts every later read.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(gender);
        dest.writeString(birthDate);
        dest.writeString(countryCode);
        dest.writeInt(color);
        dest.writeString(photoPath);
        dest.writeInt(status);
        dest.writeInt(level);
        // writeValue records the value's type, so a null latitude or longitude survives the trip,
        // which writeDouble could not carry.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(address);
        dest.writeInt(callRate);
        dest.writeString(statusMessage);
        dest.writeInt(reviewCount);
        dest.writeFloat(reviewScore);
        dest.writeInt(requiredHearts);
        dest.writeInt(point);
        dest.writeInt(cash);
        dest.writeLong(lastLoginTime);
        // -1 stands for a null Date, and the Parcel constructor maps -1 back to null.
        dest.writeLong(lastSeen != null ? lastSeen.getTime() : -1);
        dest.writeInt(count);
        dest.writeLong(timestamp != null ? timestamp.getTime() : -1);
        // writeByteArray accepts null and createByteArray returns null for it, so unset settings
        // and stats stay null after unparceling.
        dest.writeByteArray(settings);
        dest.writeByteArray(stats);
    }

    protected User(Parcel in) {
        id = in.readLong();
        name = in.readString();
        gender = in.readInt();
        birthDate = in.readString();
        countryCode = in.readString();
        color = in.readInt();
        photoPath = in.readString();
        status = in.readInt();
        level = in.readInt();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        address = in.readString();
        callRate = in.readInt();
        statusMessage = in.readString();
        reviewCount = in.readInt();
        reviewScore = in.readFloat();
        requiredHearts = in.readInt();
        point = in.readInt();
        cash = in.readInt();
        lastLoginTime = in.readLong();
        long seen = in.readLong();
        lastSeen = seen != -1 ? new Date(seen) : null;
        count = in.readInt();
        long time = in.readLong();
        timestamp = time != -1 ? new Date(time) : null;
        settings = in.createByteArray();
        stats = in.createByteArray();
    }

    /**
     * Android uses this CREATOR to rebuild a User from a Parcel, for example when one is passed in
     * an Intent extra.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
