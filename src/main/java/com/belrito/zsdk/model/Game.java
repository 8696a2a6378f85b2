/*
 * Maps the server's game-setup JSON onto fields with Gson through parse. Small nested classes hold
 * the payment dialog grid, the in-app billing key and the conversion id. Every field is a String
 * or a nested object, so keys absent from the JSON stay null, and numbers such as the grid size
 * arrive as text that the caller must convert. Only the language can be changed after parsing.
 */
package com.belrito.zsdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Game configuration sent by the server before login.
 */
public class Game {

    @SerializedName("lang")
    private String lang;

    @SerializedName("facebook_id")
    private String facebookId;

    @SerializedName("ga_id")
    private String googleAnalyticsId;

    @SerializedName("ga_id_total")
    private String googleAnalyticsIdTotal;

    @SerializedName("ga_id_local")
    private String googleAnalyticsIdLocal;

    @SerializedName("level")
    private String level;

    /**
     * Kept as a String, not a boolean, exactly as the server's value reads.
     */
    @SerializedName("isSubmit")
    private String isSubmit;

    @SerializedName("p_m")
    private P_m p_m;

    @SerializedName("google_iab")
    private GoogleIABConfig googleIAB;

    @SerializedName("adwords")
    private AdwordsConfig adwords;

    /**
     * Gson returns null when json is null or empty, and throws JsonSyntaxException on malformed
     * JSON.
     */
    public static Game parse(String json) {
        return new Gson().fromJson(json, Game.class);
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }

    public String getGoogleAnalyticsIdTotal() {
        return googleAnalyticsIdTotal;
    }

    public String getGoogleAnalyticsIdLocal() {
        return googleAnalyticsIdLocal;
    }

    public String getLevel() {
        return level;
    }

    public String getIsSubmit() {
        return isSubmit;
    }

    public P_m getP_m() {
        return p_m;
    }

    public GoogleIABConfig getGoogleIAB() {
        return googleIAB;
    }

    public AdwordsConfig getAdwordsConfig() {
        return adwords;
    }

    /** Payment dialog settings. */
    public static class P_m {
        @SerializedName("p_d")
        private P_d p_d;

        public P_d getP_d() {
            return p_d;
        }
    }

    /** Grid size of the payment dialog. */
    public static class P_d {
        /**
         * Both counts are text; for example, "3" has to be parsed into the int 3 before use.
         */
        @SerializedName("col")
        private String col;

        @SerializedName("row")
        private String row;

        public String getCol() {
            return col;
        }

        public String getRow() {
            return row;
        }
    }

    public static class GoogleIABConfig {
        @SerializedName("hashkey")
        private String hashkey;

        public String getHashkey() {
            return hashkey;
        }
    }

    public static class AdwordsConfig {
        @SerializedName("conversion_id")
        private String conversionId;

        public String getConversionId() {
            return conversionId;
        }
    }
}
