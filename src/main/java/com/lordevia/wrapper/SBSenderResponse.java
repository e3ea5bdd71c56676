/*
 * Gson target for the list reply; getItemList returns null when the JSON has no items key.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SBSenderResponse {

    @SerializedName("items")
    private List<SenderItem> items;

    public SBSenderResponse() {
    }

    public List<SenderItem> getItemList() {
        return items;
    }
}
