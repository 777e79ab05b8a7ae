/*
 * Carries a user's unlock rights and counts from JSON; UnlockLimitationResponse reads the single
 * object from the users key.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnlockLimitation extends EpresseBaseObject {

    @JsonProperty("can_unlock")
    public boolean canUnlock;
    @JsonProperty("has_unlocked")
    public boolean hasUnlocked;
    /**
     * The -1 defaults let callers tell a missing count or code from a real 0; the two booleans
     * fall back to false.
     */
    @JsonProperty("total_unlocks")
    public int totalUnlocks = -1;
    @JsonProperty("remaining_unlocks")
    public int remainingUnlocks = -1;
    @JsonProperty("error_code")
    public int errorCode = -1;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UnlockLimitationResponse extends EpresseBaseResponse {
        @JsonProperty("users")
        public UnlockLimitation limitation;
    }
}
