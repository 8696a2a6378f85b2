/*
 * Describes the in-game notices the server sends as a JSON array. parse turns the array into a
 * list through Gson, with a TypeToken so that each element becomes an IngameNoti.
 */
package com.belrito.zsdk.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * An in-game notice, shown again every {@link #getTime()} minutes.
 */
public class IngameNoti {

    @SerializedName("text")
    private String text;

    @SerializedName("image")
    private String image;

    /**
     * A missing "time" key leaves this primitive at 0.
     */
    @SerializedName("time")
    private int time;

    public static ArrayList<IngameNoti> parse(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<IngameNoti>>() {}.getType());
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public int getTime() {
        return time;
    }
}
