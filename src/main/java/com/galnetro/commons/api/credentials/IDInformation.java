/*
 * Holds a device unique ID, the package that created it and its creation time in seconds, and
 * converts it to and from the JSON kept in the unique ID files. Credentials compares two of these
 * with isOlderThan to keep the oldest ID. It uses equals to tell whether the internal and public
 * copies already match and need no rewrite.
 */
package com.galnetro.commons.api.credentials;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class IDInformation {
    private static final String UNIQUE_IDENTIFIER = "uniqueID";
    private static final String UNIQUE_IDENTIFIER_CREATION_DATE = "uniqueIDCreationDate";
    private static final String UNIQUE_IDENTIFIER_INITIATOR = "uniqueIDInitiator";

    public String id = null;
    String initiatorPackage = null;
    public Long createdDate = null;

    /**
     * A key that is missing or holds another JSON type leaves its field null instead of throwing.
     * The date accepts Integer as well as Long because a small number can be parsed back as
     * Integer.
     */
    IDInformation(JSONObject idJSONInfos) throws JSONException {
        if (idJSONInfos.has(UNIQUE_IDENTIFIER) && idJSONInfos.get(UNIQUE_IDENTIFIER) instanceof String)
            this.id = idJSONInfos.getString(UNIQUE_IDENTIFIER);

        if (idJSONInfos.has(UNIQUE_IDENTIFIER_INITIATOR) && idJSONInfos.get(UNIQUE_IDENTIFIER_INITIATOR) instanceof String)
            this.initiatorPackage = idJSONInfos.getString(UNIQUE_IDENTIFIER_INITIATOR);

        if (idJSONInfos.has(UNIQUE_IDENTIFIER_CREATION_DATE)
            && (idJSONInfos.get(UNIQUE_IDENTIFIER_CREATION_DATE) instanceof Long || idJSONInfos.get(UNIQUE_IDENTIFIER_CREATION_DATE) instanceof Integer))
            this.createdDate = idJSONInfos.getLong(UNIQUE_IDENTIFIER_CREATION_DATE);
    }

    IDInformation(String id, String initiatorPackage, Long createdDate) {
        this.id = id;
        this.initiatorPackage = initiatorPackage;
        this.createdDate = createdDate;
    }

    JSONObject getJSONRepresentation() throws JSONException {
        JSONObject json = new JSONObject();

        // Null fields are left out, and the JSON constructor maps the missing keys back to null,
        // so a round trip keeps the same values.
        if (this.id != null)
            json.put(UNIQUE_IDENTIFIER, this.id);
        if (this.initiatorPackage != null)
            json.put(UNIQUE_IDENTIFIER_INITIATOR, this.initiatorPackage);
        if (this.createdDate != null)
            json.put(UNIQUE_IDENTIFIER_CREATION_DATE, this.createdDate);
        return json;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof IDInformation))
            return false;
        IDInformation otherInfos = (IDInformation) otherObject;
        // All three fields must match, so the same id from a different initiator package is not
        // equal. Two missing fields match.
        return Objects.equals(this.id, otherInfos.id)
            && Objects.equals(this.initiatorPackage, otherInfos.initiatorPackage)
            && Objects.equals(this.createdDate, otherInfos.createdDate);
    }

    boolean isOlderThan(IDInformation idInfos) {
        // Without both creation dates, only a known date counts as older
        if (this.createdDate == null || idInfos == null || idInfos.createdDate == null)
            return (this.createdDate != null);
        // The comparison is strict, so dates of 100 and 200 make 100 older, and equal dates give
        // false both ways. On equal dates resolveIDInfos therefore keeps the external infos.
        return this.createdDate < idInfos.createdDate;
    }
}
